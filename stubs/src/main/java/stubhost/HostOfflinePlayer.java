// Stand-in of a server's offline player for this project's console host.
package stubhost;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

final class HostOfflinePlayer implements OfflinePlayer {
    private final HostServer server;
    private final String name;
    private final UUID id;

    HostOfflinePlayer(HostServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public boolean isOnline() { return getPlayer() != null; }

    /**
     * Reads the host's players.yml, whereas a server checks for the player's data file in its
     * world.
     */
    @Override
    public boolean hasPlayedBefore() { return server.hasPlayed(id); }

    @Override
    public Player getPlayer() { return server.getPlayer(id); }

    @Override
    public boolean equals(Object other) { return other instanceof OfflinePlayer && id.equals(((OfflinePlayer) other).getUniqueId()); }

    @Override
    public int hashCode() { return id.hashCode(); }
}
