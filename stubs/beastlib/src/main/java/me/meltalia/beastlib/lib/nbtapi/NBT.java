// Stand-in for NBT-API's NBT (de.tr7zw item-nbt-api, shaded by BeastLib): an item's custom compound, kept as a
// flow-style YAML string in the item meta's persistent data container so it stays with the item.
package me.meltalia.beastlib.lib.nbtapi;

import dev.dejvokep.boostedyaml.libs.org.snakeyaml.engine.v2.api.Dump;
import dev.dejvokep.boostedyaml.libs.org.snakeyaml.engine.v2.api.DumpSettings;
import dev.dejvokep.boostedyaml.libs.org.snakeyaml.engine.v2.api.Load;
import dev.dejvokep.boostedyaml.libs.org.snakeyaml.engine.v2.api.LoadSettings;
import dev.dejvokep.boostedyaml.libs.org.snakeyaml.engine.v2.common.FlowStyle;
import me.meltalia.beastlib.lib.nbtapi.iface.ReadWriteItemNBT;
import me.meltalia.beastlib.lib.nbtapi.iface.ReadWriteNBT;
import me.meltalia.beastlib.lib.nbtapi.iface.ReadWriteNBTCompoundList;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public final class NBT {
    private static final NamespacedKey KEY = NamespacedKey.fromString("beastlib:nbt");

    private NBT() {
    }

    @SuppressWarnings("unchecked")
    public static void modify(ItemStack item, Consumer<ReadWriteItemNBT> action) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        String stored = meta.getPersistentDataContainer().get(KEY, PersistentDataType.STRING);
        Map<String, Object> root = new LinkedHashMap<>();
        if (stored != null) {
            root.putAll((Map<String, Object>) new Load(LoadSettings.builder().build()).loadFromString(stored));
        }
        action.accept(new Compound(root));
        String dumped = new Dump(DumpSettings.builder().setDefaultFlowStyle(FlowStyle.FLOW).build()).dumpToString(root);
        meta.getPersistentDataContainer().set(KEY, PersistentDataType.STRING, dumped.trim());
        item.setItemMeta(meta);
    }

    private record Compound(Map<String, Object> values) implements ReadWriteItemNBT {

        @Override
        @SuppressWarnings("unchecked")
        public ReadWriteNBT getOrCreateCompound(String key) {
            if (!(values.get(key) instanceof Map)) {
                values.put(key, new LinkedHashMap<String, Object>());
            }
            return new Compound((Map<String, Object>) values.get(key));
        }

        @Override
        @SuppressWarnings("unchecked")
        public ReadWriteNBTCompoundList getCompoundList(String key) {
            if (!(values.get(key) instanceof List)) {
                values.put(key, new ArrayList<Map<String, Object>>());
            }
            List<Object> list = (List<Object>) values.get(key);
            return () -> {
                Map<String, Object> compound = new LinkedHashMap<>();
                list.add(compound);
                return new Compound(compound);
            };
        }

        @Override
        public void setString(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void setUUID(String key, UUID value) {
            // Stores the UUID as its string text, unlike NBT-API, which stores a UUID as an int
            // array.
            values.put(key, value.toString());
        }
    }
}
