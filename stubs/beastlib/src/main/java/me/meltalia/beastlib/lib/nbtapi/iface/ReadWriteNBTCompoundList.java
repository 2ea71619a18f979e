// Stand-in for NBT-API's ReadWriteNBTCompoundList (de.tr7zw item-nbt-api, shaded by BeastLib): a list of compounds.
package me.meltalia.beastlib.lib.nbtapi.iface;

public interface ReadWriteNBTCompoundList {

    ReadWriteNBT addCompound();
}
