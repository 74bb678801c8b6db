// Stand-in for the Paper API: org.bukkit.inventory.ItemStack (type, amount, meta) with a plain-value map form.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type == null ? Material.AIR : type;
        this.amount = amount;
    }

    public ItemStack(ItemStack other) {
        this(other.type, other.amount);
        this.meta = other.meta == null ? null : other.meta.clone();
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type == null ? Material.AIR : type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta (a fresh one when none is set); null for air, as in Bukkit. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta != null ? meta.clone() : newMeta(type);
    }

    public boolean setItemMeta(ItemMeta m) {
        meta = m == null ? null : m.clone();
        // This stub always returns true and stores the meta even on air; Bukkit returns false when
        // the meta does not suit the type.
        return true;
    }

    static ItemMeta newMeta(Material type) {
        String n = type.name();
        // Only skull meta or plain meta is made here; Paper has many more meta kinds.
        return n.endsWith("_HEAD") || n.endsWith("_SKULL") ? new SkullMeta() : new ItemMeta();
    }

    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(effectiveMeta(), other.effectiveMeta());
    }

    private ItemMeta effectiveMeta() { return meta == null || meta.isEmpty() ? null : meta; }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack s && amount == s.amount && isSimilar(s);
    }

    @Override public int hashCode() { return Objects.hash(type, amount, effectiveMeta()); }

    @Override public ItemStack clone() {
        try {
            ItemStack s = (ItemStack) super.clone();
            if (meta != null) s.meta = meta.clone();
            return s;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** type, amount (when not 1) and meta (a map), holding only strings, numbers, lists and maps. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        if (amount != 1) map.put("amount", amount);
        // Meta is stored as a map here; Bukkit stores the ItemMeta object and also adds a
        // data-version entry.
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        Object t = args.get("type");
        Material type = t == null ? null : Material.matchMaterial(t.toString());
        if (type == null) throw new IllegalArgumentException("Unknown item type: " + t);
        Object a = args.get("amount");
        ItemStack stack = new ItemStack(type, a instanceof Number n ? n.intValue() : 1);
        Object m = args.get("meta");
        if (m instanceof Map<?, ?> metaMap && !type.isAir()) {
            ItemMeta meta = newMeta(type);
            meta.fromMap((Map<String, Object>) metaMap);
            stack.meta = meta;
        }
        return stack;
    }

    @Override public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
