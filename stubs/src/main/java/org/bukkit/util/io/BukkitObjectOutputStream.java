// Stand-in for the Paper API: org.bukkit.util.io.BukkitObjectOutputStream, an ObjectOutputStream that writes
// ItemStacks as their serialize() map.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (obj instanceof ItemStack item) {
            return new SerializedItem(item.serialize());
        }
        return super.replaceObject(obj);
    }
}
