// Stand-in of a server's command senders for this project's console host: each message received is
// kept, and printed with who got it, colour codes stripped.
package stubhost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

abstract class HostSender implements CommandSender {
    final HostServer server;
    final List<String> messages = new CopyOnWriteArrayList<>();

    HostSender(HostServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(String message) {
        final String plain = ChatColor.stripColor(message);
        messages.add(plain);
        server.print("[" + getName() + "] " + plain);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) sendMessage(message);
    }

    @Override
    public Server getServer() { return server; }
}
