/*
 * Exercises the JSON file store through fresh JsonDataManager instances: each instance reads the
 * file when created, so reading with a new one proves what actually reached disk. The tests cover
 * many back-to-back saves, a chest with its location and item metadata, cleanup turning an expired
 * chest into a death record, and a truncated file being set aside rather than replaced.
 */
package relish.relishDeath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import relish.relishDeath.data.DeathRecord;
import relish.relishDeath.data.RelishChestData;
import relish.relishDeath.storage.JsonDataManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The data.json store (storage/JsonDataManager): chests, deaths and trust kept in one file. */
class JsonStorageTest extends ServerTestBase {

    private static Path dataFile() {
        return root.resolve("plugins/RelishDeath/data.json");
    }

    @Test
    void manyChangesInARowAreAllSavedWhole() throws Exception {
        // Each test that reads the file back starts without data.json, so leftovers cannot satisfy
        // it.
        Files.deleteIfExists(dataFile());
        JsonDataManager store = new JsonDataManager(plugin());
        UUID owner = UUID.randomUUID();
        List<CompletableFuture<Void>> saves = new ArrayList<>();
        // All 500 changes and their saves are queued from the main thread in one task, so the
        // saves overlap with each other.
        Bukkit.getScheduler().callSyncMethod(plugin(), () -> {
            for (int i = 0; i < 500; i++) {
                store.addTrust(owner, UUID.randomUUID());
                saves.add(store.saveData());
            }
            return null;
        }).get();
        // Waiting for every future, not just the last, surfaces any save that failed.
        for (CompletableFuture<Void> save : saves) {
            save.get();
        }
        // A store reading the file afresh must see all 500 trusts, so no save that finished later
        // may have written an older state.
        assertEquals(500, new JsonDataManager(plugin()).getTrustedPlayers(owner).size());
    }

    @Test
    void aChestIsSavedWithItsPlaceAndItemsAndReadBack() throws Exception {
        Files.deleteIfExists(dataFile());
        ItemStack named = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = named.getItemMeta();
        // A custom display name checks that item metadata survives the round trip, not just the
        // type and amount.
        meta.setDisplayName("Edge");
        named.setItemMeta(meta);
        RelishChestData chest = new RelishChestData();
        chest.setOwnerUuid(UUID.randomUUID());
        // The negative z checks that signed coordinates are kept.
        chest.setDeathLocation(new Location(server.world(), 7, 65, -3));
        chest.setItems(Map.of(4, named));
        new JsonDataManager(plugin()).addActiveChest(chest);

        // addActiveChest saves in the background, so the test polls with new readers until the
        // chest appears.
        await("the saved chest", () -> new JsonDataManager(plugin()).getActiveChest(chest.getUuid()) != null);
        RelishChestData read = new JsonDataManager(plugin()).getActiveChest(chest.getUuid());
        assertEquals(chest.getDeathLocation(), read.getDeathLocation());
        assertEquals(named, read.getItems().get(4));
    }

    @Test
    void anExpiredChestBecomesADeathRecordWithItsItemsAndHelmet() {
        RelishChestData chest = new RelishChestData();
        chest.setOwnerUuid(UUID.randomUUID());
        // An expiry one second in the past makes cleanup treat the chest as expired.
        chest.setExpirationTime(System.currentTimeMillis() - 1_000);
        chest.setItems(Map.of(0, new ItemStack(Material.DIAMOND, 3)));
        chest.setHelmetItem(new ItemStack(Material.IRON_HELMET));
        JsonDataManager store = new JsonDataManager(plugin());
        store.addActiveChest(chest);
        store.cleanup();
        // The death record is found by the chest's own UUID.
        DeathRecord death = store.getDeathRecord(chest.getUuid());
        assertEquals(new ItemStack(Material.DIAMOND, 3), death.getItems().get(0));
        assertEquals(new ItemStack(Material.IRON_HELMET), death.getHelmetItem());
    }

    @Test
    void anUnreadableDataFileIsKeptAsideNotSavedOver() throws Exception {
        // The JSON is cut off mid-object, so parsing it must fail.
        Files.writeString(dataFile(), "{\"activeChests\": {\"a\": ");
        JsonDataManager store = new JsonDataManager(plugin());
        store.addTrust(UUID.randomUUID(), UUID.randomUUID());
        // Saving after a failed load must first copy the unreadable text to a data-backup- file
        // before writing.
        store.saveData().get();
        try (Stream<Path> files = Files.list(dataFile().getParent())) {
            assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("data-backup-")
                    && readQuietly(file).equals("{\"activeChests\": {\"a\": ")));
        }
    }
}
