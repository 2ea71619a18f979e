// Stand-in for BeastLib's main class: a library plug-in, loaded so dependants can use its classes.
package me.meltalia.beastlib;

import org.bukkit.plugin.java.JavaPlugin;

public final class BeastLib extends JavaPlugin {
}
