// Stand-in of a server's online player for this project's console host: an offline-mode UUID made
// from the name, op or single permission nodes, a game mode and a place in the one world.
package stubhost;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

final class HostPlayer extends HostSender implements Player {
    private final String name;
    private final UUID id;
    final Set<String> permissions = new HashSet<>();
    boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    Location location;
    private EntityDamageEvent lastDamageCause;
    private int totalExperience;

    HostPlayer(HostServer server, String name, UUID id) {
        super(server);
        this.name = name;
        this.id = id;
        this.location = new Location(server.world, 0, 64, 0);
    }

    @Override
    public String getName() { return name; }

    @Override
    public String getDisplayName() { return name; }

    @Override
    public UUID getUniqueId() { return id; }

    @Override
    public boolean isOnline() { return server.getPlayer(id) == this; }

    @Override
    public boolean hasPlayedBefore() { return server.hasPlayed(id); }

    @Override
    public Player getPlayer() { return isOnline() ? this : null; }

    /**
     * Ops get every node here and others only the nodes added; a server also applies permission
     * defaults and child nodes.
     */
    @Override
    public boolean hasPermission(String node) { return op || permissions.contains(node); }

    @Override
    public boolean isOp() { return op; }

    @Override
    public GameMode getGameMode() { return gameMode; }

    @Override
    public void setGameMode(GameMode mode) { this.gameMode = mode; }

    @Override
    public EntityType getType() { return EntityType.PLAYER; }

    @Override
    public Location getLocation() { return location; }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }

    @Override
    public void setLastDamageCause(EntityDamageEvent event) { this.lastDamageCause = event; }

    /**
     * Each level takes 17 points here; in the game the points per level grow with the level.
     */
    @Override
    public int getLevel() { return totalExperience / 17; }

    @Override
    public float getExp() { return (totalExperience % 17) / 17f; }

    @Override
    public int getTotalExperience() { return totalExperience; }

    @Override
    public void giveExp(int amount) { totalExperience += amount; }

    /**
     * Does nothing; a server resends its command list to the client.
     */
    @Override
    public void updateCommands() {
    }
}
