// Stand-in for the mcMMO plug-in main class: a plug-in named mcMMO that ships its config.yml (level caps).
package com.gmail.nossr50;

import org.bukkit.plugin.java.JavaPlugin;

public class mcMMO extends JavaPlugin {

    @Override
    public void onEnable() {
        // Only saves config.yml, unlike real mcMMO.
        saveDefaultConfig();
    }
}
