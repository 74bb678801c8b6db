// Stand-in for the Paper API: org.bukkit.util.io.BukkitObjectInputStream, an ObjectInputStream that reads back
// the ItemStacks written by BukkitObjectOutputStream (via ItemStack.deserialize).
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.bukkit.inventory.ItemStack;

public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof SerializedItem wrapped) {
            try {
                return ItemStack.deserialize(wrapped.map);
            } catch (RuntimeException e) {
                throw new IOException("Failed to deserialize an ItemStack: " + e.getMessage(), e);
            }
        }
        return super.resolveObject(obj);
    }
}
