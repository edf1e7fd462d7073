// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory.meta;

import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

/** What an item carries beyond its material and amount. */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    Component displayName();

    void displayName(Component name);

    boolean hasItemName();

    Component itemName();

    void itemName(Component name);

    boolean hasCustomModelData();

    int getCustomModelData();

    void setCustomModelData(Integer data);

    PersistentDataContainer getPersistentDataContainer();

    boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction);

    Map<Enchantment, Integer> getEnchants();

    int getEnchantLevel(Enchantment ench);

    boolean isUnbreakable();

    void setUnbreakable(boolean unbreakable);

    ItemMeta clone();
}
