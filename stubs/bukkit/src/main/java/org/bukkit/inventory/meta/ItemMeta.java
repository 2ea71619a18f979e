// Stand-in for the Bukkit API: only the members this project's code calls.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Unlike Bukkit's ItemMeta, this stub does not extend ConfigurationSerializable or
 * PersistentDataHolder.
 */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    void setCustomModelData(Integer data);

    void addItemFlags(ItemFlag... flags);

    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void setUnbreakable(boolean unbreakable);

    boolean addAttributeModifier(Attribute attribute, AttributeModifier modifier);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
