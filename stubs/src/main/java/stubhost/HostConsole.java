// Stand-in of a server's console sender for this project's console host: it has every permission.
package stubhost;

import org.bukkit.command.ConsoleCommandSender;

final class HostConsole extends HostSender implements ConsoleCommandSender {
    HostConsole(HostServer server) {
        super(server);
    }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String name) { return true; }

    @Override
    public boolean isOp() { return true; }
}
