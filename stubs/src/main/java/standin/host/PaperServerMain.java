// Stand-in Paper host (not part of the game): `PaperServerMain <port> [serverDir]` starts a Paper-like
// server with the plugin of plugin.yml on 127.0.0.1:<port>, ticks it 20 times a second on the
// "Server thread" and reads console lines from standard input (plugin commands such as
// `voxasvoice status`, plus `op <player>`, `perm <player> <permission> [true|false]`,
// `give <player> <MATERIAL>`, `stop`).
package standin.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class PaperServerMain {
    private PaperServerMain() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: PaperServerMain <port> [serverDir]");
            System.exit(2);
        }
        configureLogging();
        Thread.currentThread().setName("Server thread");
        PaperServer server = new PaperServer(new File(args.length > 1 ? args[1] : "."));
        server.start(Integer.parseInt(args[0]));

        Thread consoleReader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    server.post(() -> server.console(command));
                }
            } catch (Exception ignored) {
                // Standard input closed: the server keeps running until `stop`.
            }
        }, "Console reader");
        consoleReader.setDaemon(true);
        consoleReader.start();

        TickLoop.run(server::isRunning, server::tick);
        System.exit(0);
    }

    /** Console lines as `[HH:mm:ss LEVEL]: [Logger] message`. */
    private static void configureLogging() {
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        Handler handler = new ConsoleHandler() {
            {
                setOutputStream(System.out);
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                String name = r.getLoggerName() == null || r.getLoggerName().isEmpty() ? "" : "[" + r.getLoggerName() + "] ";
                String thrown = "";
                if (r.getThrown() != null) {
                    java.io.StringWriter w = new java.io.StringWriter();
                    r.getThrown().printStackTrace(new java.io.PrintWriter(w));
                    thrown = System.lineSeparator() + w;
                }
                return "[" + new SimpleDateFormat("HH:mm:ss").format(new Date(r.getMillis())) + " " + r.getLevel() + "]: "
                        + name + formatMessage(r) + System.lineSeparator() + thrown;
            }
        });
        root.addHandler(handler);
    }
}
