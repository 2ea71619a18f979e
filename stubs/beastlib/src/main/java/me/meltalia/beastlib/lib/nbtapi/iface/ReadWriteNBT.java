// Stand-in for NBT-API's ReadWriteNBT (de.tr7zw item-nbt-api, shaded by BeastLib): an NBT compound's writers.
package me.meltalia.beastlib.lib.nbtapi.iface;

import java.util.UUID;

public interface ReadWriteNBT {

    ReadWriteNBT getOrCreateCompound(String key);

    ReadWriteNBTCompoundList getCompoundList(String key);

    void setString(String key, String value);

    void setUUID(String key, UUID value);
}
