// Stand-in for the Paper API: org.bukkit.inventory.meta.ItemMeta (Adventure display name and lore, legacy string forms,
// custom model data). A concrete class stands in for Paper's interface.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ItemMeta implements Cloneable {
    private static final MiniMessage MM = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Component displayName;
    private List<Component> lore;
    private Integer customModelData;

    public boolean hasDisplayName() { return displayName != null; }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }

    public String getDisplayName() { return displayName == null ? "" : LEGACY.serialize(displayName); }
    public void setDisplayName(String name) { this.displayName = name == null ? null : LEGACY.deserialize(name); }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lines) { this.lore = lines == null ? null : new ArrayList<>(lines); }

    public List<String> getLore() {
        if (lore == null) return null;
        List<String> out = new ArrayList<>();
        for (Component c : lore) out.add(LEGACY.serialize(c));
        return out;
    }

    public void setLore(List<String> lines) {
        if (lines == null) { lore = null; return; }
        lore = new ArrayList<>();
        for (String s : lines) lore.add(LEGACY.deserialize(s));
    }

    public boolean hasCustomModelData() { return customModelData != null; }
    public int getCustomModelData() { return customModelData == null ? 0 : customModelData; }
    public void setCustomModelData(Integer data) { this.customModelData = data; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta m = (ItemMeta) super.clone();
            if (lore != null) m.lore = new ArrayList<>(lore);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Plain values only (texts as MiniMessage strings), read back by {@link #fromMap}. */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("display-name", MM.serialize(displayName));
        if (lore != null) {
            List<String> lines = new ArrayList<>();
            for (Component c : lore) lines.add(MM.serialize(c));
            map.put("lore", lines);
        }
        if (customModelData != null) map.put("custom-model-data", customModelData);
        return map;
    }

    /** Fills this meta from a map written by {@link #serialize()}. */
    @SuppressWarnings("unchecked")
    public void fromMap(Map<String, Object> map) {
        // Bukkit's ItemMeta has no such method; there serialized meta is read back through
        // ConfigurationSerialization.
        Object name = map.get("display-name");
        if (name != null) displayName = MM.deserialize(name.toString());
        Object l = map.get("lore");
        if (l instanceof List<?> list) {
            lore = new ArrayList<>();
            for (Object o : list) lore.add(MM.deserialize(String.valueOf(o)));
        }
        Object cmd = map.get("custom-model-data");
        if (cmd instanceof Number n) customModelData = n.intValue();
    }

    /** True when nothing is set, so an item with this meta equals one without meta. */
    public boolean isEmpty() { return serialize().isEmpty(); }

    // Texts compare by their MiniMessage form, so an item equals itself after a serialize/deserialize round trip.
    @Override public boolean equals(Object o) {
        return o instanceof ItemMeta m && o.getClass() == getClass() && serialize().equals(m.serialize());
    }

    @Override public int hashCode() { return Objects.hash(getClass(), serialize()); }

    @Override public String toString() { return getClass().getSimpleName() + serialize(); }
}
