// Stand-in for BeastLib's me.meltalia.beastlib.api.BeastLibAPI: only the members BeastMcMMORedeem calls.
package me.meltalia.beastlib.api;

import me.meltalia.beastlib.api.yaml.YamlFiles;
import me.meltalia.beastlib.utils.BUtils;

public interface BeastLibAPI {

    BUtils<?> getUtils();

    default YamlFiles getYamlFiles() {
        return YamlFiles.INSTANCE;
    }
}
