// Stand-in for a Bukkit/Paper server's console: loads and enables plug-ins, then runs standard-input lines between
// ticks (20 a second). Verbs stand for what game clients do; any other line is a console command.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;

public final class StandInMain {
    private StandInMain() {
    }

    // Arguments: [--root DIR] PLUGIN... (jars or class folders).
    public static void main(String[] args) throws InterruptedException {
        File root = new File("run");
        List<File> files = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--root") && i + 1 < args.length) {
                root = new File(args[++i]);
            } else {
                files.add(new File(args[i]));
            }
        }
        StandInServer server = new StandInServer(root);
        files.forEach(server::loadPlugin);
        server.enablePlugins();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                System.out.println("[console] " + e);
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            long next = System.nanoTime() + 50_000_000L;
            server.tick(1);
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                // Unlike a real server, where stop is an ordinary console command, this loop
                // catches the line itself, calls server.stop and exits without dispatching it.
                if (line.strip().equals("stop")) {
                    server.stop();
                    System.exit(0);
                }
                run(server, line.stripLeading());
            }
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        }
    }

    private static void run(StandInServer server, String line) {
        String[] words = line.split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        try {
            // A real console dispatches every line as a command; here a blank line is ignored, and
            // lines starting with join, quit, as, chat, click, view or tab never reach a command
            // of that name.
            switch (words[0]) {
                case "" -> {
                }
                case "join" -> server.join(words[1], rest.strip().equals("op"));
                case "quit" -> server.quit(words[1]);
                case "as" -> server.dispatchCommand(server.player(words[1]), rest.startsWith("/") ? rest.substring(1) : rest);
                case "chat" -> server.chat(words[1], rest);
                case "click" -> server.click(words[1], Integer.parseInt(rest.strip()));
                case "view" -> {
                    List<String> view = server.view(words[1]);
                    System.out.println("[view " + words[1] + "] " + view.size() + " filled slots");
                    view.forEach(item -> System.out.println("[view " + words[1] + "] " + item));
                }
                case "tab" -> {
                    CommandSender sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : server.player(words[1]);
                    System.out.println("[tab] " + String.join(", ", server.tabComplete(sender, rest)));
                }
                default -> server.dispatchCommand(server.getConsoleSender(), line.startsWith("/") ? line.substring(1) : line);
            }
        } catch (RuntimeException e) {
            System.out.println("[console] " + line + ": " + e);
        }
    }
}
