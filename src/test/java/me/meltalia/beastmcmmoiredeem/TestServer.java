/*
 * Builds a StandInServer in a temporary root and loads BeastLib, mcMMO, PlaceholderAPI and this
 * plug-in, in that order, from the locations their classes were loaded from. It then enables them.
 * An optional config.yml is written into the plug-in's data folder before the server is built, and
 * preset writes other files under the root beforehand, so the plug-in reads both when it is
 * enabled. join and run call flushPendingSaves on the credit storage after acting. run and the
 * static message helpers return chat lines with colour codes stripped.
 */
package me.meltalia.beastmcmmoiredeem;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.gmail.nossr50.api.ExperienceAPI;
import me.clip.placeholderapi.PlaceholderAPI;
import me.meltalia.beastlib.api.BeastLibAPI;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.standin.StandInConsole;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;

/**
 * Starts the stand-in server the way the README's start command does: BeastLib, mcMMO and PlaceholderAPI
 * stand-ins plus the plug-in's class folder, each loaded from its plugin.yml.
 */
public final class TestServer {

    /**
     * The server root; the plug-in's data folder is plugins/BeastMcMMORedeem under it.
     */
    final File root;
    final StandInServer server;

    /**
     * beastLib and config may be null. A null beastLib means the folder or jar of BeastLibAPI's
     * class, and a null config means no config.yml is written.
     */
    private TestServer(File root, File beastLib, String config) throws IOException {
        this.root = root;
        if (config != null) {
            // The file is written before the server is built, so the plug-in finds it on enable.
            write("config.yml", config);
        }
        this.server = new StandInServer(root);
        // Dependencies load before the plug-in that uses them, and enablePlugins runs only after
        // all four are loaded.
        server.loadPlugin(beastLib == null ? codeSource(BeastLibAPI.class) : beastLib);
        server.loadPlugin(codeSource(ExperienceAPI.class));
        server.loadPlugin(codeSource(PlaceholderAPI.class));
        server.loadPlugin(codeSource(BeastMcMMORedeemPlugin.class));
        server.enablePlugins();
    }

    static TestServer start(File root) throws IOException {
        return new TestServer(root, null, null);
    }

    /** Starts with a config.yml written first; the plug-in adds the bundled defaults it lacks. */
    public static TestServer start(File root, String config) throws IOException {
        return new TestServer(root, null, config);
    }

    static TestServer startWithBeastLib(File root, File beastLib) throws IOException {
        return new TestServer(root, beastLib, null);
    }

    /** Writes a file under the server root before start, e.g. plugins/mcMMO/config.yml. */
    static void preset(File root, String path, String text) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public BeastMcMMORedeemPlugin plugin() {
        return (BeastMcMMORedeemPlugin) server.getPlugin("BeastMcMMORedeem");
    }

    File dataFile(String path) {
        return new File(root, "plugins/BeastMcMMORedeem/" + path);
    }

    /**
     * Works like preset but relative to plugins/BeastMcMMORedeem, and needs an instance.
     */
    void write(String path, String text) throws IOException {
        File file = dataFile(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    StandInPlayer join(String name, boolean op) {
        StandInPlayer player = server.join(name, op);
        plugin().getCreditStorage().flushPendingSaves();
        return player;
    }

    StandInConsole console() {
        return server.getConsoleSender();
    }

    /** Runs a command line and returns what the sender was told, colour codes stripped. */
    List<String> run(CommandSender sender, String line) {
        // Counting the sender's lines before dispatch lets the result hold only what this command
        // produced. With 3 lines before and 5 after, the last 2 are returned; this relies on lines
        // only ever being appended.
        List<String> before = new ArrayList<>(messages(sender));
        server.dispatchCommand(sender, line);
        plugin().getCreditStorage().flushPendingSaves();
        return messages(sender).subList(before.size(), messages(sender).size());
    }

    static List<String> messages(CommandSender sender) {
        // Only players and the console are handled; any other sender type fails the cast with
        // ClassCastException.
        List<String> raw = sender instanceof StandInPlayer ? ((StandInPlayer) sender).messages() : ((StandInConsole) sender).messages();
        List<String> plain = new ArrayList<>();
        // The list is copied while its monitor is held, so appends that synchronize on the same
        // list cannot interleave with the loop.
        synchronized (raw) {
            for (String message : raw) {
                plain.add(ChatColor.stripColor(message));
            }
        }
        return plain;
    }

    static String last(CommandSender sender) {
        List<String> all = messages(sender);
        // Returns an empty string, not an exception, when the sender has no messages.
        return all.isEmpty() ? "" : all.get(all.size() - 1);
    }

    public void stop() {
        server.stop();
    }

    /**
     * Gives the classes folder or jar holding the class. The checked URISyntaxException is
     * rethrown unchecked, so callers need not declare it.
     */
    private static File codeSource(Class<?> type) {
        try {
            return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
