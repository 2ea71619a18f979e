// Stand-in for BeastLib's YAML loader: BoostedYAML documents in a plug-in's data folder, defaults from its jar.
package me.meltalia.beastlib.api.yaml;

import dev.dejvokep.boostedyaml.YamlDocument;
import dev.dejvokep.boostedyaml.settings.dumper.DumperSettings;
import dev.dejvokep.boostedyaml.settings.general.GeneralSettings;
import dev.dejvokep.boostedyaml.settings.loader.LoaderSettings;
import dev.dejvokep.boostedyaml.settings.updater.UpdaterSettings;
import org.bukkit.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class YamlFiles {
    public static final YamlFiles INSTANCE = new YamlFiles();

    private YamlFiles() {
    }

    public YamlDocument load(Plugin plugin, YamlFileOptions options) throws IOException {
        File file = new File(plugin.getDataFolder(), options.path());
        String resourcePath = options.resourcePath();
        LoaderSettings loader = LoaderSettings.builder()
                .setCreateFileIfAbsent(options.createFileIfMissing())
                .setAutoUpdate(options.autoUpdate())
                .build();
        // New keys from the defaults are added; keys the user added stay.
        UpdaterSettings updater = UpdaterSettings.builder().setKeepAll(true).build();
        if (resourcePath == null) {
            return YamlDocument.create(file, GeneralSettings.DEFAULT, loader, DumperSettings.DEFAULT, updater);
        }
        InputStream defaults = plugin.getResource(resourcePath);
        if (defaults == null) {
            if (options.requireDefaultResource()) {
                throw new IOException("Bundled resource " + resourcePath + " is missing from " + plugin.getName());
            }
            return YamlDocument.create(file, GeneralSettings.DEFAULT, loader, DumperSettings.DEFAULT, updater);
        }
        try (defaults) {
            return YamlDocument.create(file, defaults, GeneralSettings.DEFAULT, loader, DumperSettings.DEFAULT, updater);
        }
    }
}
