// Stand-in for BeastLib's me.meltalia.beastlib.filemanager.PlayerYaml: one player's file, <data folder>/Players/<uuid>.yml.
package me.meltalia.beastlib.filemanager;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;

public class PlayerYaml {
    private final Plugin plugin;
    private final File file;
    private final FileConfiguration config;

    public PlayerYaml(UUID uuid, Plugin plugin) {
        this.plugin = plugin;
        this.file = new File(new File(plugin.getDataFolder(), "Players"), uuid + ".yml");
        this.config = YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration getFile() {
        return config;
    }

    public void saveFile() {
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save " + file, e);
        }
    }
}
