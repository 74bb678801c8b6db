/*
 * Checks how a saved inventory snapshot is put back: each item goes to its recorded slot, and an
 * item whose off-hand or armour slot is already occupied goes into the player's storage slots
 * instead.
 */
package relish.relishDeath;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

import relish.relishDeath.inventory.InventorySnapshot;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A snapshot restored to its slots; what cannot go back to its own slot is added to the inventory. */
class InventorySnapshotTest extends ServerTestBase {

    @Test
    void anOccupiedOffHandOrArmourSlotKeepsItsItemAndTheSnapshotItemGoesToTheInventory() {
        run("join Gus");
        Player gus = server.player("Gus");
        PlayerInventory inv = gus.getInventory();
        inv.setItemInOffHand(new ItemStack(Material.TOTEM_OF_UNDYING));
        inv.setHelmet(new ItemStack(Material.GOLDEN_HELMET));
        InventorySnapshot snapshot = new InventorySnapshot();
        // In the Bukkit player inventory, slot 40 is the off hand and slot 39 is the helmet. Both
        // slots are already filled above.
        snapshot.setItems(Map.of(40, new ItemStack(Material.SHIELD), 39, new ItemStack(Material.IRON_HELMET)));

        // The inventory has free storage, so the method returns 0 here.
        assertEquals(0, snapshot.restoreWithOverflow(gus, false));
        assertEquals(Material.TOTEM_OF_UNDYING, inv.getItemInOffHand().getType());
        assertEquals(Material.GOLDEN_HELMET, inv.getHelmet().getType());
        // Sorting by enum ordinal makes the check independent of the order in which the map is
        // iterated.
        assertEquals(List.of(Material.SHIELD, Material.IRON_HELMET), Arrays.stream(inv.getStorageContents())
                .filter(s -> s != null && !s.getType().isAir()).map(ItemStack::getType).sorted().toList());
    }
}
