/*
 * Loads one YAML document through BeastLib's YAML loader, which creates the file from the bundled
 * resource of the same path if it is missing and auto-updates it when the caller asks.
 */
package me.meltalia.beastmcmmoiredeem.filemanager;

import java.io.IOException;

import me.meltalia.beastlib.api.yaml.YamlFileOptions;
import me.meltalia.beastlib.lib.boostedyaml.YamlDocument;
import me.meltalia.beastmcmmoiredeem.BeastMcMMORedeemPlugin;

/**
 * A YAML file in the data folder, created and updated from the bundled resource of the same path.
 */
public class FileYml {

    private final YamlDocument config;

    public FileYml(BeastMcMMORedeemPlugin pl, String path, boolean autoUpdate) {
        try {
            this.config = pl.getYamlFiles().load(pl, YamlFileOptions.builder(path)
                    .setResourcePath(path)
                    .setAutoUpdate(autoUpdate)
                    .setCreateFileIfMissing(true)
                    .setRequireDefaultResource(true)
                    .build());
        } catch (IOException e) {
            // The failure is rethrown unchecked, so the caller gets no FileYml at all rather than
            // one holding a null document.
            throw new IllegalStateException("Failed to load " + path, e);
        }
    }

    public YamlDocument getConfig() {
        return config;
    }
}
