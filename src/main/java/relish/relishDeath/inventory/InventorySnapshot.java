package relish.relishDeath.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.config.ConfigManager;
import relish.relishDeath.util.MessageUtil;

/**
 * Snapshot of player inventory for death/restoration
 * Supports slot-specific item storage and restoration
 * Handles keep on death config settings
 */
public class InventorySnapshot {

    /**
     * Stacks taken from the player, keyed by raw PlayerInventory slot index 0 to 40. Captures
     * store clones, and slots whose items the player keeps are absent.
     */
    private final Map<Integer, ItemStack> slotMap = new HashMap<>();
    /**
     * Set only when slot 39 was captured. setItems and clear reset it.
     */
    private boolean hadHelmet;

    // Slot constants based on PlayerInventory layout:
    // 0-8: Hotbar
    // 9-35: Main inventory (3 rows of 9)
    // 36-39: Armor (boots, leggings, chestplate, helmet)
    // 40: Off-hand
    private static final int HOTBAR_START = 0;
    private static final int HOTBAR_END = 8;
    private static final int MAIN_INV_START = 9;
    private static final int MAIN_INV_END = 35;
    private static final int ARMOR_START = 36;
    private static final int ARMOR_END = 39;
    private static final int OFFHAND_SLOT = 40;

    // Armor slot indices
    private static final int ARMOR_BOOTS = 0;
    private static final int ARMOR_LEGGINGS = 1;
    private static final int ARMOR_CHESTPLATE = 2;
    private static final int ARMOR_HELMET = 3;

    /**
     * Capture player inventory respecting keep on death config settings
     * This is the main entry point - reads config and decides what to capture
     */
    public void captureWithKeepSettings(Player player, ConfigManager config, Logger logger) {
        // A null player or config leaves the snapshot unchanged, including any previous contents.
        if (player == null || config == null) return;

        // Process main categories respecting keep settings
        captureWithCustomKeepSettings(player,
                config.isKeepHotbarOnDeath(),
                config.isKeepArmorOnDeath(),
                config.isKeepOffhandOnDeath(),
                config.getKeepInventoryPercent(),
                logger);
    }

    /**
     * Capture inventory with custom keep settings (respects both booleans and percentage)
     */
    public void captureWithCustomKeepSettings(Player player, boolean keepHotbar, boolean keepArmor, boolean keepOffhand, int keepPercent, Logger logger) {
        // Captured slots are the ones the player loses. keepPercent decides how many non-empty
        // slots in a range survive.
        if (player == null) return;

        PlayerInventory inv = player.getInventory();
        if (inv == null) return;

        // Clear previous items
        slotMap.clear();
        hadHelmet = false;

        int totalItems = 0;
        // Counts slots 0 to 40, one per non-empty stack regardless of stack size. Used only for
        // the debug line.
        for (int i = 0; i < 41; i++) { // All 41 slots
            ItemStack item = inv.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                totalItems++;
            }
        }

        // A null logger suppresses both debug lines. The messages go through the plugin's debug
        // method, not this logger.
        if (logger != null) {
            RelishDeath plugin = RelishDeath.getPlugin(RelishDeath.class);
            plugin.debug("Player " + player.getName() + " has " + totalItems + " total items in inventory");
        }

        // With keepHotbar off, the hotbar is captured in full regardless of keepPercent. With it
        // on, keepPercent applies.
        if (keepHotbar) {
            captureSlotRange(inv, HOTBAR_START, HOTBAR_END, keepPercent, logger);
        } else {
            captureAllInSlotRange(inv, HOTBAR_START, HOTBAR_END);
        }

        // The main inventory always follows keepPercent and has no boolean of its own.
        captureSlotRange(inv, MAIN_INV_START, MAIN_INV_END, keepPercent, logger);

        // Capture Armor
        if (keepArmor) {
            captureSelectedSlots(inv, new int[]{ARMOR_START, ARMOR_START + 1, ARMOR_START + 2, ARMOR_START + 3}, keepPercent);
        } else {
            // Percent 0 captures every worn piece.
            captureSelectedSlots(inv, new int[]{ARMOR_START, ARMOR_START + 1, ARMOR_START + 2, ARMOR_START + 3}, 0);
        }

        // Capture Off-hand
        if (keepOffhand) {
            captureSelectedSlots(inv, new int[]{OFFHAND_SLOT}, keepPercent);
        } else {
            captureSelectedSlots(inv, new int[]{OFFHAND_SLOT}, 0);
        }

        if (logger != null) {
            RelishDeath plugin = RelishDeath.getPlugin(RelishDeath.class);
            plugin.debug("Final captured items count: " + slotMap.size());
        }
    }

    private void captureAllInSlotRange(PlayerInventory inv, int startSlot, int endSlot) {
        for (int i = startSlot; i <= endSlot; i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                slotMap.put(i, item.clone());
            }
        }
    }

    private void captureSlotRange(PlayerInventory inv, int startSlot, int endSlot, int keepPercent, Logger logger) {
        // If keepPercent is 100, do NOT capture anything. Exit immediately.
        if (keepPercent >= 100) {
            return;
        }

        // If keepPercent is 0, just capture everything found in this range
        if (keepPercent <= 0) {
            for (int i = startSlot; i <= endSlot; i++) {
                ItemStack item = inv.getItem(i);
                if (item != null && item.getType() != Material.AIR) {
                    slotMap.put(i, item.clone());
                }
            }
            return;
        }

        // For partial keep, we need to calculate percentage
        List<Integer> slotsWithItems = new ArrayList<>();
        for (int i = startSlot; i <= endSlot; i++) {
            ItemStack item = inv.getItem(i);
            if (item != null && item.getType() != Material.AIR) {
                slotsWithItems.add(i);
            }
        }

        if (slotsWithItems.isEmpty()) return;

        // Calculate how many items to KEEP
        int totalItems = slotsWithItems.size();
        // Counts non-empty slots, not item amounts, and rounds the kept share up. 5 stacks at 30%
        // keeps ceil(1.5) = 2 and captures 3. 1 stack at 1% keeps 1 and captures none.
        int itemsToKeep = (int) Math.ceil(totalItems * (keepPercent / 100.0));
        int itemsToCapture = totalItems - itemsToKeep;

        // If we round to capturing 0 items, stop
        if (itemsToCapture <= 0) return;

        // Randomly shuffle to select which ones survive
        Collections.shuffle(slotsWithItems);

        // Capture the first N items (which are now random due to shuffle)
        for (int i = 0; i < itemsToCapture; i++) {
            int slot = slotsWithItems.get(i);
            ItemStack item = inv.getItem(slot);
            if (item != null) {
                slotMap.put(slot, item.clone());
            }
        }
    }

    private void captureSelectedSlots(PlayerInventory inv, int[] slots, int keepPercent) {
        if (slots == null || slots.length == 0) return;

        // If keepPercent is 100, do NOT capture anything. Exit immediately.
        if (keepPercent >= 100) {
            return;
        }

        // Check items in these slots
        List<Integer> slotsWithItems = new ArrayList<>();
        for (int slot : slots) {
            ItemStack item = inv.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                slotsWithItems.add(slot);
            }
        }

        if (slotsWithItems.isEmpty()) return;

        // If 0% keep, capture everything in these slots
        if (keepPercent <= 0) {
            for (int slot : slotsWithItems) {
                ItemStack item = inv.getItem(slot);
                if (item != null && item.getType() != Material.AIR) {
                    slotMap.put(slot, item.clone());
                    // Slot 39 is the helmet, and hadHelmet records that it was taken.
                    if (slot == ARMOR_END) {
                        this.hadHelmet = true;
                    }
                }
            }
            return;
        }
        // Same rounding as captureSlotRange: four armor pieces at 50% keeps 2 and captures 2
        // chosen at random.
        int itemsToKeep = (int) Math.ceil(slotsWithItems.size() * (keepPercent / 100.0));
        int itemsToCapture = slotsWithItems.size() - itemsToKeep;

        if (itemsToCapture <= 0) return;

        Collections.shuffle(slotsWithItems);

        for (int i = 0; i < itemsToCapture; i++) {
            int slot = slotsWithItems.get(i);
            ItemStack item = inv.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                slotMap.put(slot, item.clone());
                if (slot == ARMOR_END) {
                    this.hadHelmet = true;
                }
            }
        }
    }

    /**
     * Capture player inventory
     * Stores ALL items (hotbar, main, armor, offhand) in slot map
     */
    public void capture(Player player) {
        // Ignores keep settings and captures every slot. Hotbar and main stacks are stored
        // whenever non-null, even if air; getItemCount and hasItem filter air out.
        if (player == null) return;

        PlayerInventory inv = player.getInventory();
        if (inv == null) return;

        slotMap.clear();
        hadHelmet = false;

        // Hotbar slots (0-8)
        for (int i = HOTBAR_START; i <= HOTBAR_END; i++) {
            ItemStack item = inv.getItem(i);
            if (item != null) {
                slotMap.put(i, item.clone());
            }
        }

        // Main inventory slots (9-35)
        for (int i = MAIN_INV_START; i <= MAIN_INV_END; i++) {
            ItemStack item = inv.getItem(i);
            if (item != null) {
                slotMap.put(i, item.clone());
            }
        }

        // Armor slots (36-39)
        ItemStack[] armorContents = inv.getArmorContents();
        // getArmorContents lists boots first, so index i maps to slot 36 + i and index 3 is the
        // helmet.
        for (int i = 0; i < armorContents.length; i++) {
            ItemStack item = armorContents[i];
            if (item != null) {
                slotMap.put(ARMOR_START + i, item.clone());
                if (i == ARMOR_HELMET) {
                    hadHelmet = true;
                }
            }
        }

        // Off-hand (40)
        ItemStack offhand = inv.getItemInOffHand();
        if (offhand != null && offhand.getType() != Material.AIR) {
            slotMap.put(OFFHAND_SLOT, offhand.clone());
        }
    }

    /**
     * Clear ONLY the items that were captured to prevent dupes
     */
    public void clearCapturedItems(Player player) {
        if (player == null) return;
        PlayerInventory inv = player.getInventory();
        if (inv == null) return;

        // Iterate through what we captured and remove it from live inventory
        for (Integer slot : slotMap.keySet()) {
            // Only captured slots are cleared, so kept items stay where they are.
            if (slot >= HOTBAR_START && slot <= MAIN_INV_END) {
                inv.setItem(slot, null);
            } else if (slot >= ARMOR_START && slot <= ARMOR_END) {
                int armorIndex = slot - ARMOR_START;
                ItemStack[] armor = inv.getArmorContents();
                armor[armorIndex] = null;
                // The whole armor array is rewritten once per captured piece.
                inv.setArmorContents(armor);
            } else if (slot == OFFHAND_SLOT) {
                inv.setItemInOffHand(null);
            }
        }

        // Pushes the changed slots to the client.
        player.updateInventory();
    }

    /**
     * Restore items to player inventory
     * @return Map of items that couldn't be restored (inventory full)
     */
    public Map<Integer, ItemStack> restore(Player player) {
        // Never overwrites an occupied slot. Items that do not fit go into the returned map under
        // their original slot.
        if (player == null) return new HashMap<>();

        PlayerInventory inv = player.getInventory();
        if (inv == null) return new HashMap<>();

        Map<Integer, ItemStack> remainingItems = new HashMap<>();

        // Armor is gathered here and written in one setArmorContents call after the loop.
        ItemStack[] armor = new ItemStack[4];
        boolean hasArmor = false;

        // First pass: restore non-armor items to their original slots
        for (Map.Entry<Integer, ItemStack> entry : slotMap.entrySet()) {
            int slot = entry.getKey();
            ItemStack item = entry.getValue();

            if (item == null) continue;

            try {
                if (slot >= ARMOR_START && slot <= ARMOR_END) {
                    // Armor slot - collect for later
                    int armorIndex = slot - ARMOR_START;
                    armor[armorIndex] = item.clone();
                    hasArmor = true;
                } else if (slot == OFFHAND_SLOT) {
                    // Off-hand - only if free, else add to remaining
                    ItemStack existing = inv.getItemInOffHand();
                    if (existing == null || existing.getType() == Material.AIR) {
                        inv.setItemInOffHand(item.clone());
                    } else {
                        remainingItems.put(slot, item.clone());
                    }
                } else if (slot >= HOTBAR_START && slot <= MAIN_INV_END) {
                    // Hotbar or main inventory
                    // Check if slot is available
                    ItemStack existing = inv.getItem(slot);
                    if (existing == null || existing.getType() == Material.AIR) {
                        inv.setItem(slot, item.clone());
                    } else {
                        // Slot occupied - add to remaining
                        remainingItems.put(slot, item.clone());
                    }
                }
            } catch (Exception e) {
                // If anything goes wrong, add to remaining
                remainingItems.put(slot, item.clone());
            }
        }

        // Second pass: restore armor
        if (hasArmor) {
            try {
                // Get existing armor
                ItemStack[] existingArmor = inv.getArmorContents();

                // Only restore armor for slots we have items for; a worn piece stays and ours is remaining
                for (int i = 0; i < 4; i++) {
                    if (armor[i] != null) {
                        // A worn piece stays in place, and the stored one is returned as
                        // remaining.
                        if (existingArmor[i] == null || existingArmor[i].getType() == Material.AIR) {
                            existingArmor[i] = armor[i];
                        } else {
                            remainingItems.put(ARMOR_START + i, armor[i]);
                        }
                    }
                }

                inv.setArmorContents(existingArmor);
            } catch (Exception e) {
                // If armor can't be set, add to remaining items
                for (int i = 0; i < 4; i++) {
                    if (armor[i] != null) {
                        remainingItems.put(ARMOR_START + i, armor[i]);
                    }
                }
            }
        }

        // Update player's inventory display
        player.updateInventory();
        return remainingItems;
    }

    /**
     * Restore items and handle overflow (inventory full)
     * Attempts to add overflow items to inventory, then opens the inventory if still full
     * @param player Player to restore to
     * @param openGuiOnOverflow Whether to open the inventory if items don't fit
     * @return Number of items that couldn't be restored
     */
    public int restoreWithOverflow(Player player, boolean openGuiOnOverflow) {
        // First restore to original slots
        Map<Integer, ItemStack> remaining = restore(player);
        // A null player yields an empty map here, so this returns 0 before the inventory is
        // touched.
        if (remaining.isEmpty()) { // If all items fit in their original slots, we're done
            return 0;
        }

        // Try to add remaining items to any available slot
        PlayerInventory inv = player.getInventory();
        Map<Integer, ItemStack> stillRemaining = new HashMap<>();

        for (Map.Entry<Integer, ItemStack> entry : remaining.entrySet()) {
            ItemStack item = entry.getValue();

            // Try to add to inventory
            Map<Integer, ItemStack> overflow = inv.addItem(item);

            // addItem was given a single stack, so the leftover map holds at most that one stack.
            if (!overflow.isEmpty()) {
                // Still couldn't fit this item
                stillRemaining.put(entry.getKey(), overflow.values().iterator().next());
            }
        }

        // Open inventory if items remain and option is enabled
        if (!stillRemaining.isEmpty() && openGuiOnOverflow) {
            // Opens the player's own inventory as a prompt. This method places the leftover stacks
            // nowhere else.
            player.openInventory(inv);
            player.sendMessage(MessageUtil.getConfig("system.inventory-full-queued"));
            player.sendMessage(MessageUtil.getConfig("system.inventory-remaining-items", "count", String.valueOf(stillRemaining.size())));
        }
        // Counts leftover stacks, not item amounts.
        return stillRemaining.size();
    }

    /**
     * Get item at specific slot
     */
    public ItemStack getItem(int slot) {
        return slotMap.get(slot);
    }

    /**
     * Get all items in this snapshot
     */
    public Map<Integer, ItemStack> getAllItems() {
        // Copies the map only; the stacks themselves are shared with the snapshot.
        return new HashMap<>(slotMap);
    }

    /**
     * Get all captured items EXCEPT the helmet
     */
    public Map<Integer, ItemStack> getAllItemsExceptHelmet() {
        Map<Integer, ItemStack> items = new HashMap<>(slotMap);
        // Slot 39 is the helmet slot.
        items.remove(ARMOR_END);
        return items;
    }

    /**
     * Set items
     */
    public void setItems(Map<Integer, ItemStack> items) {
        slotMap.clear();
        // Loaded items leave hadHelmet false, so hadHelmetEquipped is false after setItems even
        // when slot 39 is filled. hasHelmet still checks the slot.
        hadHelmet = false;
        if (items != null) {
            slotMap.putAll(items);
        }
    }

    /**
     * Get count of items in snapshot
     */
    public int getItemCount() {
        return (int) slotMap.values().stream()
                .filter(item -> item != null && item.getType() != Material.AIR)
                .count();
    }

    /**
     * Check if snapshot is empty
     */
    public boolean isEmpty() {
        return slotMap.isEmpty();
    }

    /**
     * Check if snapshot has item at specific slot
     */
    public boolean hasItem(int slot) {
        ItemStack item = slotMap.get(slot);
        return item != null && item.getType() != Material.AIR;
    }

    public ItemStack getHelmet() {
        return slotMap.get(ARMOR_END);
    }

    public boolean hasHelmet() {
        // True if the helmet was captured or slot 39 holds a non-air stack.
        return hadHelmet || hasItem(ARMOR_END);
    }

    public boolean hadHelmetEquipped() {
        return hadHelmet;
    }

    /**
     * Clear all items
     */
    public void clear() {
        slotMap.clear();
        hadHelmet = false;
    }

    @Override
    public String toString() {
        return "InventorySnapshot{" +
                "items=" + getItemCount() +
                ", hasHelmet=" + hasHelmet() +
                ", slots=" + slotMap.keySet() +
                '}';
    }
}
