// Stand-in for item-nbt-api (relocated into the plug-in's package): an NBT compound; toString() is its string form.
package relish.relishDeath.libs.nbtapi.iface;

import java.util.Set;

public interface ReadWriteNBT {
    Set<String> getKeys();

    /** The string stored under key, or "" when there is none. */
    String getString(String key);

    @Override
    String toString();
}
