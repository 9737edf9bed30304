// The console host: a stand-in server run in the current folder that loads one plug-in jar and reads
// the host's input lines from standard input, e.g. `java -jar stubs-server.jar CyberTokens.jar`.
package stubhost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Handler;
import java.util.logging.Logger;

public final class ConsoleHost {
    private ConsoleHost() {
    }

    public static void main(String[] args) throws Exception {
        // Log records are printed by the server with the rest of its output.
        for (Handler handler : Logger.getLogger("").getHandlers()) Logger.getLogger("").removeHandler(handler);
        if (args.length != 1) {
            System.err.println("Usage: java -jar <stubs jar> <plug-in jar>");
            System.exit(2);
        }
        final HostServer server = new HostServer(new File("."), new File(args[0]), System.out);
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equalsIgnoreCase("stop")) break;
            try {
                server.run(line);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        server.stop();
        System.exit(0);
    }
}
