// Stand-in for NBT-API's MinecraftVersion (de.tr7zw item-nbt-api, shaded by BeastLib): the switches for its
// update check, metrics and package warning, which this stand-in does not have, so they are no-ops.
package me.meltalia.beastlib.lib.nbtapi.utils;

public final class MinecraftVersion {

    private MinecraftVersion() {
    }

    public static void disableUpdateCheck() {
    }

    public static void disableBStats() {
    }

    public static void disablePackageWarning() {
    }
}
