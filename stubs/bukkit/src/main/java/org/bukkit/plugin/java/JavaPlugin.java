// Stand-in for the Bukkit API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    // Called by the stand-in server right after it creates the plug-in.
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader loader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = logger;
    }

    // Called by the stand-in server: runs onEnable or onDisable when the state changes.
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    // This plug-in's command from plugin.yml, or null.
    public PluginCommand getCommand(String name) {
        // Uses the name exactly as passed, where Bukkit lowercases it and first tries the bare
        // label before the plugin-prefixed one.
        PluginCommand command = server.getPluginCommand(getName() + ":" + name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    // Only from this plug-in's own jar or class folder, never from the class path.
    @Override
    public InputStream getResource(String filename) {
        URL url = loader.findResource(filename);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        try (InputStream in = getResource("config.yml")) {
            // A missing bundled config.yml is skipped silently, where Bukkit's saveResource throws
            // IllegalArgumentException.
            if (!file.exists() && in != null) {
                dataFolder.mkdirs();
                Files.copy(in, file.toPath());
            }
        } catch (IOException e) {
            logger.severe("Could not save " + file + ": " + e);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) {
            // No defaults are attached from the bundled config.yml, unlike Bukkit's reloadConfig.
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    // The plug-in loaded by the class's loader, else the one whose jar or folder holds the class file.
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        String classFile = clazz.getName().replace('.', '/') + ".class";
        // The second pass, which matches by class file location, has no counterpart in Bukkit,
        // which throws unless the class's own loader is a plug-in class loader.
        for (int pass = 0; pass < 2; pass++) {
            for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
                JavaPlugin java = (JavaPlugin) plugin;
                if (pass == 0 ? clazz.getClassLoader() == java.loader : java.loader.findResource(classFile) != null) {
                    return java;
                }
            }
        }
        throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
    }

    @Override
    public String toString() {
        return getName() + " v" + description.getVersion();
    }
}
