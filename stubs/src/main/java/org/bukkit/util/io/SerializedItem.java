// Stand-in for the Paper API (Bukkit object streams): the serializable form an ItemStack takes inside
// BukkitObjectOutputStream, holding item.serialize() as plain values.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SerializedItem implements Serializable {
    private static final long serialVersionUID = 1L;

    final LinkedHashMap<String, Object> map;

    SerializedItem(Map<String, Object> values) {
        this.map = copy(values);
    }

    /** Copies into serializable collections (nested maps and lists too). */
    private static LinkedHashMap<String, Object> copy(Map<?, ?> values) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        values.forEach((k, v) -> out.put(String.valueOf(k), copyValue(v)));
        return out;
    }

    private static Object copyValue(Object v) {
        if (v instanceof Map<?, ?> m) {
            return copy(m);
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>(l.size());
            for (Object o : l) {
                out.add(copyValue(o));
            }
            return out;
        }
        return v;
    }
}
