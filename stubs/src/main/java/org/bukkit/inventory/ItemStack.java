// Stand-in for the Paper server API, written for this project.
package org.bukkit.inventory;

import com.beltevio.standin.StandinItemMeta;
import io.papermc.paper.datacomponent.DataComponentBuilder;
import io.papermc.paper.datacomponent.DataComponentType;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of a material with an amount, item meta and data components. */
public class ItemStack implements Cloneable, Serializable {
    private Material type;
    private int amount;
    private StandinItemMeta meta;
    private LinkedHashMap<String, Object> data = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Only the material's limit is used; a MAX_STACK_SIZE data component set on the stack is
     * ignored, unlike Paper, where that component decides the limit.
     */
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta (changes need setItemMeta); null for air. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : StandinItemMeta.forType(type, meta);
    }

    /** Stores a copy; false for air. */
    public boolean setItemMeta(ItemMeta meta) {
        if (type.isAir()) return false;
        this.meta = meta == null ? null : StandinItemMeta.forType(type, (StandinItemMeta) meta);
        return true;
    }

    public int getEnchantmentLevel(Enchantment ench) { return meta == null ? 0 : meta.getEnchantLevel(ench); }

    /**
     * Components are kept by name, and only the ones set here are stored. So a component the
     * material has by default gives null in this stub, unlike Paper, which returns the material's
     * default value.
     */
    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) { return (T) data.get(type.name()); }

    public <T> void setData(DataComponentType.Valued<T> type, T value) { data.put(type.name(), value); }

    public <T> void setData(DataComponentType.Valued<T> type, DataComponentBuilder<T> builder) { setData(type, builder.build()); }

    /** Same material, meta and data components; the amount is not compared. */
    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        return o.type == type && o.hasItemMeta() == hasItemMeta() && (!hasItemMeta() || o.meta.equals(meta)) && o.data.equals(data);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            c.data = new LinkedHashMap<>(data);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }

    @Override
    public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null, data); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", meta" : "") + "}"; }
}
