// Stand-in for NBT-API's ReadWriteItemNBT (de.tr7zw item-nbt-api, shaded by BeastLib): an item's NBT compound.
package me.meltalia.beastlib.lib.nbtapi.iface;

public interface ReadWriteItemNBT extends ReadWriteNBT {
}
