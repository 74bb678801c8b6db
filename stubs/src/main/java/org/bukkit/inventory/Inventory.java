// Stand-in for the Paper API: org.bukkit.inventory.Inventory, slots of item stacks with a holder and a title.
// As on Paper, setItem stores a copy and getItem returns the stored stack itself (changing it changes the slot).
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Inventory implements Iterable<ItemStack> {
    protected final ItemStack[] items;
    private final InventoryHolder holder;
    private final InventoryType type;
    private final Component title;
    private final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();
    private int maxStackSize = 64;

    public Inventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        if (size < 0 || (type == InventoryType.CHEST && (size % 9 != 0 || size > 54 || size < 9))) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        this.items = new ItemStack[size];
        this.holder = holder;
        this.type = type;
        this.title = title == null ? Component.text(type.getDefaultTitle()) : title;
    }

    protected static boolean empty(ItemStack s) { return s == null || s.getType().isAir() || s.getAmount() <= 0; }

    public int getSize() { return items.length; }
    public InventoryType getType() { return type; }
    public InventoryHolder getHolder() { return holder; }
    /**
     * The useSnapshot flag is ignored here; on Paper it decides whether a block holder is given as
     * a snapshot.
     */
    public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
    /** The title views of this inventory show (stand-in helper; Paper keeps it on the view). */
    public Component title() { return title; }
    public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    public void addViewer(HumanEntity h) { if (!viewers.contains(h)) viewers.add(h); }
    public void removeViewer(HumanEntity h) { viewers.remove(h); }
    /**
     * This stub always returns null; Paper returns the holder's location when there is one.
     */
    public Location getLocation() { return null; }
    public int getMaxStackSize() { return maxStackSize; }
    public void setMaxStackSize(int size) { maxStackSize = size; }

    public synchronized ItemStack getItem(int index) { return empty(items[index]) ? null : items[index]; }

    public synchronized void setItem(int index, ItemStack item) { items[index] = empty(item) ? null : item.clone(); }

    public synchronized ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) out[i] = getItem(i);
        return out;
    }

    public synchronized void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    /** The slots addItem and firstEmpty use (all of them, except for a player's inventory). */
    protected int storageSize() { return items.length; }

    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storageSize()); }

    public synchronized void setStorageContents(ItemStack[] contents) {
        if (contents.length > storageSize()) throw new IllegalArgumentException("Invalid inventory size (" + contents.length + ")");
        for (int i = 0; i < storageSize(); i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    /** Fills matching stacks first, then empty slots; returns what did not fit, by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack s = stacks[i];
            // A null element is skipped silently here, while Bukkit's addItem throws on a null
            // element.
            if (empty(s)) continue;
            int left = s.getAmount();
            int max = Math.min(s.getMaxStackSize(), maxStackSize);
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                ItemStack cur = items[slot];
                if (!empty(cur) && cur.isSimilar(s) && cur.getAmount() < max) {
                    int move = Math.min(left, max - cur.getAmount());
                    cur.setAmount(cur.getAmount() + move);
                    left -= move;
                }
            }
            for (int slot = 0; slot < storageSize() && left > 0; slot++) {
                if (empty(items[slot])) {
                    ItemStack put = s.clone();
                    put.setAmount(Math.min(left, max));
                    items[slot] = put;
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = s.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** Removes matching amounts (similar stacks); returns what could not be removed, by argument index. */
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack s = stacks[i];
            // A null element is skipped silently here, while Bukkit's removeItem throws on a null
            // element.
            if (empty(s)) continue;
            int left = s.getAmount();
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                ItemStack cur = items[slot];
                if (!empty(cur) && cur.isSimilar(s)) {
                    int take = Math.min(left, cur.getAmount());
                    cur.setAmount(cur.getAmount() - take);
                    if (cur.getAmount() <= 0) items[slot] = null;
                    left -= take;
                }
            }
            if (left > 0) {
                ItemStack rest = s.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    public synchronized boolean contains(Material material) { return first(material) >= 0; }

    public synchronized boolean contains(ItemStack item) {
        if (item == null) return false;
        for (ItemStack s : items) if (item.equals(s)) return true;
        return false;
    }

    public synchronized boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) return false;
        int n = 0;
        for (ItemStack s : items) if (!empty(s) && s.isSimilar(item)) n += s.getAmount();
        return n >= amount;
    }

    public synchronized int first(Material material) {
        for (int i = 0; i < items.length; i++) if (!empty(items[i]) && items[i].getType() == material) return i;
        return -1;
    }

    public synchronized int first(ItemStack item) {
        for (int i = 0; i < items.length; i++) if (item != null && item.equals(items[i])) return i;
        return -1;
    }

    public synchronized int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (empty(items[i])) return i;
        return -1;
    }

    public synchronized boolean isEmpty() {
        for (ItemStack s : items) if (!empty(s)) return false;
        return true;
    }

    public synchronized void clear(int index) { items[index] = null; }
    public synchronized void clear() { Arrays.fill(items, null); }

    public synchronized void remove(Material material) {
        for (int i = 0; i < items.length; i++) if (!empty(items[i]) && items[i].getType() == material) items[i] = null;
    }

    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
