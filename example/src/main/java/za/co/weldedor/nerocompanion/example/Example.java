/*
 * Reads the loader name and options, starts the mod through Host, then runs each non-blank line of
 * standard input as the player's command until input ends, and stops the server. Every message the
 * player is sent is printed as it arrives.
 */
package za.co.weldedor.nerocompanion.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts NeroCompanion on the stand-in host and runs each line of standard input as the player's command, printing
 * what the player is sent.
 *
 * <pre>usage: Example neoforge|forge [--client] [--with mod,mod] [--world dir]</pre>
 */
public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws IOException {
        // Without a loader name it prints usage and exits with status 2.
        if (args.length == 0) {
            System.err.println("usage: Example neoforge|forge [--client] [--with mod,mod] [--world dir]");
            System.exit(2);
        }
        // Loader.of upper-cases the name, so any letter case works; an unknown name throws from
        // Enum.valueOf.
        Host.Loader loader = Host.Loader.of(args[0]);
        boolean client = false;
        List<String> siblings = new ArrayList<>();
        Path world = Path.of("run", "world");
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--client" -> client = true;
                // --with and --world take the next argument as their value; --with splits its
                // value on commas into sibling mod ids.
                case "--with" -> siblings.addAll(List.of(args[++i].split(",")));
                case "--world" -> world = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Host host = Host.start(loader, client, world, siblings, System.out::println);
        System.out.println("> NeroCompanion on " + args[0] + (client ? " with the client" : "")
                + "; " + Host.PLAYER_NAME + " is logged in. Type commands, e.g. /nscomp types");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) {
                // Lines are trimmed before they run.
                host.command(line.trim());
            }
        }
        host.stop();
    }
}
