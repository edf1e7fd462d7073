// Stand-in for the Paper server host, written for this project.
package com.beltevio.standin;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.TranslatableComponent;
import net.kyori.adventure.text.TranslationArgument;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.persistence.PersistentDataContainer;

/** The item meta the stand-in hands out: every item's meta is Damageable and Repairable; maps get MapMeta. */
public class StandinItemMeta implements Damageable, Repairable, Serializable {
    private transient Component displayName, itemName;
    private Integer customModelData;
    private PersistentDataContainer pdc = new PersistentDataContainer();
    private LinkedHashMap<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private boolean unbreakable;
    private int damage, repairCost;
    private Integer mapId;

    /** The meta of a filled map. */
    public static final class ForMap extends StandinItemMeta implements MapMeta {
    }

    /** A fresh meta for a material, copying the values of {@code from} when given. */
    public static StandinItemMeta forType(Material type, StandinItemMeta from) {
        StandinItemMeta m = type == Material.FILLED_MAP ? new ForMap() : new StandinItemMeta();
        if (from != null) {
            m.displayName = from.displayName;
            m.itemName = from.itemName;
            m.customModelData = from.customModelData;
            m.pdc = from.pdc.copy();
            m.enchants = new LinkedHashMap<>(from.enchants);
            m.unbreakable = from.unbreakable;
            m.damage = from.damage;
            m.repairCost = from.repairCost;
            m.mapId = from.mapId;
        }
        return m;
    }

    /** True when the meta holds nothing, so the stack counts as having no meta. */
    public boolean isEmpty() {
        return displayName == null && itemName == null && customModelData == null && pdc.isEmpty() && enchants.isEmpty()
                && !unbreakable && damage == 0 && repairCost == 0 && mapId == null;
    }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public Component displayName() { return displayName; }
    @Override public void displayName(Component name) { displayName = name; }
    @Override public boolean hasItemName() { return itemName != null; }
    @Override public Component itemName() { return itemName; }
    @Override public void itemName(Component name) { itemName = name; }
    @Override public boolean hasCustomModelData() { return customModelData != null; }

    @Override
    public int getCustomModelData() {
        if (customModelData == null) throw new IllegalStateException("We don't have CustomModelData! Check hasCustomModelData first!");
        return customModelData;
    }

    @Override public void setCustomModelData(Integer data) { customModelData = data; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        // The ignoreLevelRestriction flag is ignored, so any level is stored. In Bukkit, when the
        // flag is false and the level is outside the enchantment's allowed range, the meta is left
        // unchanged and false is returned. The return value here is true unless the same level was
        // already stored, since put gives back the previous level.
        return !Objects.equals(enchants.put(ench, level), level);
    }

    @Override public Map<Enchantment, Integer> getEnchants() { return Map.copyOf(enchants); }
    @Override public int getEnchantLevel(Enchantment ench) { return enchants.getOrDefault(ench, 0); }
    @Override public boolean isUnbreakable() { return unbreakable; }
    @Override public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    @Override public boolean hasDamage() { return damage > 0; }
    @Override public int getDamage() { return damage; }
    @Override public void setDamage(int damage) { this.damage = damage; }
    @Override public boolean hasRepairCost() { return repairCost > 0; }
    @Override public int getRepairCost() { return repairCost; }
    @Override public void setRepairCost(int cost) { repairCost = cost; }
    public boolean hasMapId() { return mapId != null; }
    public int getMapId() { return mapId == null ? -1 : mapId; }
    public void setMapId(int id) { mapId = id; }

    @Override
    public StandinItemMeta clone() {
        return forType(this instanceof ForMap ? Material.FILLED_MAP : Material.STONE, this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.itemName, itemName) && Objects.equals(m.customModelData, customModelData)
                && m.pdc.equals(pdc) && m.enchants.equals(enchants) && m.unbreakable == unbreakable && m.damage == damage
                && m.repairCost == repairCost && Objects.equals(m.mapId, mapId);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, itemName, customModelData, pdc, enchants, damage, mapId); }

    // Adventure components are not Serializable: names are written as nested lists instead.
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(encode(displayName));
        out.writeObject(encode(itemName));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        displayName = decode(in.readObject());
        itemName = decode(in.readObject());
    }

    private static Object encode(Component c) throws NotSerializableException {
        if (c == null) return null;
        List<Object> out = new ArrayList<>();
        if (c instanceof TextComponent t) {
            out.add(t.content());
            out.add(null);
            out.add(null);
        } else if (c instanceof TranslatableComponent t) {
            List<Object> args = new ArrayList<>();
            for (TranslationArgument a : t.arguments()) args.add(a.value() instanceof Component ac ? encode(ac) : a.value());
            out.add(t.key());
            out.add(t.fallback());
            out.add(args);
        } else {
            throw new NotSerializableException(c.getClass().getName());
        }
        out.add(c.color() == null ? null : c.color().value());
        LinkedHashMap<String, String> decorations = new LinkedHashMap<>();
        c.decorations().forEach((d, s) -> {
            if (s != TextDecoration.State.NOT_SET) decorations.put(d.name(), s.name());
        });
        out.add(decorations);
        List<Object> children = new ArrayList<>();
        for (Component child : c.children()) children.add(encode(child));
        out.add(children);
        return out;
    }

    private static Component decode(Object o) {
        if (o == null) return null;
        List<?> l = (List<?>) o;
        Component c;
        if (l.get(2) == null) {
            c = Component.text((String) l.get(0));
        } else {
            List<TranslationArgument> args = new ArrayList<>();
            for (Object a : (List<?>) l.get(2)) {
                args.add(a instanceof Boolean b ? TranslationArgument.bool(b)
                        : a instanceof Number n ? TranslationArgument.numeric(n) : TranslationArgument.component(decode(a)));
            }
            c = Component.translatable().key((String) l.get(0)).fallback((String) l.get(1)).arguments(args).build();
        }
        if (l.get(3) != null) c = c.color(TextColor.color((Integer) l.get(3)));
        for (var e : ((Map<?, ?>) l.get(4)).entrySet()) {
            c = c.decoration(TextDecoration.valueOf((String) e.getKey()), TextDecoration.State.valueOf((String) e.getValue()));
        }
        List<Component> children = new ArrayList<>();
        for (Object child : (List<?>) l.get(5)) children.add(decode(child));
        return c.children(children);
    }
}
