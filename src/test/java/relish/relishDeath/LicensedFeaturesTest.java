/*
 * Tests the licensed features: trust, the stash, the black market, admin backups, and concurrent
 * database work. No licence check can pass, so the commands are driven only as far as the refusal.
 * The feature code behind the check is then called directly through the plug-in's managers, often
 * on the main thread via onMain. An economy plug-in jar is installed once and the server restarted
 * before any test, so the market has an economy. duringAGraveSave holds one grave save
 * half-written while other database work runs, and checks that both finish correctly.
 */
package relish.relishDeath;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import relish.relishDeath.backup.DeathBackup;
import relish.relishDeath.database.SmartSQLiteManager;
import relish.relishDeath.queue.ItemQueueManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 9-12 and /rd admin restore. No licence server exists, so every licence check refuses: the commands are
 * run up to that refusal, and the features are tested behind the check, calling the plug-in's own code past it.
 */
class LicensedFeaturesTest extends ServerTestBase {

    /**
     * The refusal message ends with this text after the feature name in parentheses.
     */
    private static final String LOCKED = " needs a RelishDeath license.";

    /** The black market lists only with an economy: RelishEconomy (soft dependency), stood in by relish.economy.RelishEconomy. */
    @BeforeAll
    static void addAnEconomy() throws IOException {
        // The jar holds only a plugin.yml, which names RelishEconomy as the plug-in and gives its
        // main class.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(root.resolve("plugins/RelishEconomy.jar")))) {
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write("name: RelishEconomy\nmain: relish.economy.RelishEconomy\nversion: '1'\n".getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
        }
        // Plug-ins are discovered at startup, so the server must restart to load the new jar.
        restartServer();
    }

    private static <T> T onMain(Callable<T> task) throws Exception {
        // get() blocks the test thread until the task has run on the server thread, and rethrows
        // any failure.
        return Bukkit.getScheduler().callSyncMethod(plugin(), task).get();
    }

    private static boolean shownLine(String player, String start, String part) {
        // Leading spaces from the GUI dump are trimmed first. Any line that starts correctly and
        // contains the part counts.
        return shown(player).stream().anyMatch(line -> line.trim().startsWith(start) && line.contains(part));
    }

    @Test
    void theCommandsAnswerWithTheLicenceRefusalAfterTheirOwnChecks() throws Exception {
        run("join Nia");
        run("join Ole");
        run("join Root op");
        run("as Nia rd trust Ole");
        run("as Nia rd untrust Ole");
        run("as Nia rd stash");
        run("as Nia rd blackmarket");
        run("as Root rd admin restore Nia");
        // Both trust and untrust are refused, so the trust refusal appears twice.
        assertEquals(2, shown("Nia").stream().filter(("This feature (trust_system)" + LOCKED)::equals).count(), shown("Nia").toString());
        assertTrue(shown("Nia").contains("This feature (admin_recovery)" + LOCKED));
        assertTrue(shown("Nia").contains("This feature (black_market)" + LOCKED));
        assertTrue(shown("Root").contains("This feature (admin_recovery)" + LOCKED), shown("Root").toString());
        // Nothing from the refused trust command reached the database.
        assertFalse(plugin().getSmartSQLiteManager().canAccess(server.player("Nia").getUniqueId(), server.player("Ole").getUniqueId()).get());

        // With the permission denied, the permission message comes before the licence check.
        // Unsetting it restores the default for later tests.
        run("perm Nia relishdeath.trust false");
        run("as Nia rd trust Ole");
        run("perm Nia relishdeath.trust unset");
        assertTrue(shown("Nia").contains("You don't have permission to do that."));

        Path config = root.resolve("plugins/RelishDeath/config.yml");
        String original = Files.readString(config);
        // Disabling trust in the config shows the disabled message for untrust. The finally block
        // restores and reloads the config even if the command fails.
        Files.writeString(config, original.replace("trust:\n  enabled: true", "trust:\n  enabled: false"));
        try {
            run("rd reload");
            run("as Nia rd untrust Ole");
        } finally {
            Files.writeString(config, original);
            run("rd reload");
        }
        assertTrue(shown("Nia").contains("The trust system is disabled."), shown("Nia").toString());
    }

    @Test
    void trustIsKeptButOpensNoGraveWhileTheLicenceRefuses() throws Exception {
        run("join Tia");
        run("join Fay");
        UUID owner = server.player("Tia").getUniqueId();
        UUID friend = server.player("Fay").getUniqueId();
        UUID earlier = UUID.randomUUID(); // trusted before (say, before a restart): in the database, not in the cache
        // Written straight to the database, this trust is not yet in the trust manager's cache.
        assertTrue(plugin().getSmartSQLiteManager().addTrust(owner, earlier).get());

        assertTrue(plugin().getTrustManager().addTrusted(owner, friend).get());
        assertTrue(plugin().getSmartSQLiteManager().canAccess(owner, friend).get());
        assertTrue(plugin().getTrustManager().canAccess(owner, friend));
        // The cache must pick up the earlier trust from the database, so the test polls for it.
        await("the earlier trusted player", () -> plugin().getTrustManager().canAccess(owner, earlier));

        // RelishChestManager.handleGraveInteraction consults trust only when canUseFeature("trust_system")
        run("give Tia DIAMOND 2");
        run("kill Tia");
        await("Tia's grave", () -> !plugin().getRelishChestManager().getPlayerChests(owner).isEmpty());
        run("use Fay");
        awaitShown("Fay", "This is not your grave.");
        // Even a trusted friend is refused while the licence check fails, and the grave stays in
        // place.
        assertFalse(server.player("Fay").getInventory().contains(Material.DIAMOND));
        assertEquals(1, plugin().getRelishChestManager().getPlayerChests(owner).size());

        assertTrue(plugin().getTrustManager().removeTrusted(owner, friend).get());
        assertFalse(plugin().getSmartSQLiteManager().canAccess(owner, friend).get());
        assertFalse(plugin().getTrustManager().canAccess(owner, friend));
        // Removing the trust a second time returns false, because there is nothing left to remove.
        assertFalse(plugin().getTrustManager().removeTrusted(owner, friend).get());
    }

    @Test
    void stashPackagesShowAndAreClaimedThroughTheStashGui() throws Exception {
        run("join Sam");
        Player sam = server.player("Sam");
        onMain(() -> {
            plugin().getItemQueueManager().queueItems(sam.getUniqueId(),
                    Map.of(0, new ItemStack(Material.DIAMOND, 3), 1, new ItemStack(Material.GOLD_INGOT, 2)), "Expired Grave");
            plugin().getStoredItemsGUI().openStoredItemsGUI(sam);
            return null;
        });
        assertTrue(shown("Sam").contains("gui: Stash"), shown("Sam").toString());
        assertTrue(shownLine("Sam", "slot 0: CHEST x1 \"Expired Grave\"", "Items: 2"));

        // The first click opens the package. Two more clicks on slot 0 take its two items.
        run("click Sam 0");
        assertTrue(shown("Sam").contains("gui: Stash: Expired Grave"), shown("Sam").toString());
        run("click Sam 0");
        run("click Sam 0");
        awaitShown("Sam", "Your stash is empty.");
        assertTrue(sam.getInventory().containsAtLeast(new ItemStack(Material.DIAMOND), 3));
        assertTrue(sam.getInventory().containsAtLeast(new ItemStack(Material.GOLD_INGOT), 2));
        // A fully claimed package is removed from the queue.
        assertTrue(plugin().getItemQueueManager().getPackages(sam.getUniqueId()).isEmpty());

        // page 2 starts at the 46th icon, drawn newest first: its first slot is the first package queued
        onMain(() -> {
            for (int i = 1; i <= 46; i++) {
                plugin().getItemQueueManager().queueItems(sam.getUniqueId(), Map.of(0, new ItemStack(Material.STONE)), "Pack " + i);
            }
            plugin().getStoredItemsGUI().openStoredItemsGUI(sam);
            return null;
        });
        server.clearShown();
        // 46 packages are one more than a 45-icon page holds. Slot 53 turns to page 2, which holds
        // only the oldest package.
        run("click Sam 53");
        assertTrue(shownLine("Sam", "slot 0: CHEST x1 \"Pack 1\"", ""), shown("Sam").toString());
        run("click Sam 0");
        assertTrue(shown("Sam").contains("gui: Stash: Pack 1"), shown("Sam").toString());
        run("click Sam 0");
        // Claiming the single item removes that package, leaving 45 of the 46.
        await("the claimed package to go", () -> plugin().getItemQueueManager().getPackages(sam.getUniqueId()).size() == 45);
        assertTrue(plugin().getItemQueueManager().getPackages(sam.getUniqueId()).stream().noneMatch(pack -> pack.getSource().equals("Pack 1")));
        assertTrue(sam.getInventory().contains(Material.STONE));
    }

    @Test
    void marketListingsShowButABuyStopsAtTheLicence() throws Exception {
        run("join Ben");
        Player ben = server.player("Ben");
        UUID listing = UUID.randomUUID();
        long now = System.currentTimeMillis();
        // an expired grave goes to the market this way (RelishChestManager.expireChestToMarket)
        assertTrue(plugin().getSmartSQLiteManager().saveGrave(listing, UUID.randomUUID(), "Cole",
                new Location(server.world(), 5, 65, 5), "Fell", now, now + 60_000, 7,
                Map.of(0, new ItemStack(Material.DIAMOND, 2)), null).get());
        // Moving the grave to a death record lists it on the market, which is what the GUI reads.
        assertTrue(plugin().getSmartSQLiteManager().moveGraveToDeathRecord(listing).get());

        onMain(() -> { plugin().getBlackMarketGUI().openBlackMarket(ben); return null; });
        awaitShown("Ben", "gui: Black Market");
        assertTrue(shownLine("Ben", "slot 10: PLAYER_HEAD x1 \"Grave of Cole\"", "Click to buy"), shown("Ben").toString());
        // a double-click with a pane like the border's, taken from Ben's own inventory, collects none of the view
        onMain(() -> { ben.getInventory().setItem(9, ben.getOpenInventory().getTopInventory().getItem(0).clone()); return null; });
        run("click Ben 45");
        run("click Ben 45 double");
        // The cursor still holds just its own pane, so no border panes were pulled from the view.
        assertEquals(1, ben.getItemOnCursor().getAmount());
        // Clicking again puts the pane back, leaving the cursor empty before the buy.
        run("click Ben 45");

        run("click Ben 10");
        assertTrue(shown("Ben").contains("This feature (black_market)" + LOCKED), shown("Ben").toString());
        // The refused buy leaves the balance, the listing, the stash and the XP all unchanged.
        assertEquals(1000.0, plugin().getEconomyManager().getBalance(ben.getUniqueId()));
        assertEquals(1, plugin().getSmartSQLiteManager().getAllMarketItems().get().size());
        assertTrue(plugin().getItemQueueManager().getPackages(ben.getUniqueId()).isEmpty());
        assertEquals(0, ben.getTotalExperience());
    }

    @Test
    void backupsSavedPastTheCheckAreViewedRestoredSentToTheStashAndDeleted() throws Exception {
        run("join Adm op");
        run("join Vic");
        run("give Vic DIAMOND 4");
        run("kill Vic");
        // The grave message confirms the death was handled. No backup is expected, since making
        // one is behind the licence.
        awaitShown("Vic", "Your grave keeps");
        run("respawn Vic");
        run("as Adm rd saves Vic");
        run("as Adm rd saves");
        awaitShown("Adm", "Vic has no backups.");
        awaitShown("Adm", "gui: Death Backups");
        // With no backups, the all-players list shows a barrier in the middle and a book that
        // counts 0.
        assertTrue(shownLine("Adm", "slot 22: BARRIER x1 \"No backups\"", ""));
        assertTrue(shownLine("Adm", "slot 40: BOOK", "Backups: 0"));

        Player vic = server.player("Vic");
        // The backup is saved straight to the database, skipping the licence check, with level 5
        // and six iron ingots.
        assertTrue(plugin().getSmartSQLiteManager().saveBackup(UUID.randomUUID(), vic.getUniqueId(), "Vic",
                new Location(server.world(), 3, 65, 3), "Fell", System.currentTimeMillis(), 5, 0.5f, 100,
                Map.of(0, new ItemStack(Material.IRON_INGOT, 6))).get());

        openVicsBackup("as Adm rd saves Vic"); // the per-player list
        assertTrue(shownLine("Adm", "slot 27: IRON_INGOT x6", ""), shown("Adm").toString());
        // The ingot goes to hotbar slot 0, which is raw slot 81 in a six-row view.
        run("give Adm IRON_INGOT"); // a double-click on it in the admin's own inventory leaves the backup's ingots
        run("click Adm 81");
        run("click Adm 81 double");
        assertEquals(1, server.player("Adm").getItemOnCursor().getAmount());
        run("click Adm 81");
        // Slot 51 restores the backup: Vic gets the items and level 5 back.
        run("click Adm 51");
        assertTrue(shown("Adm").contains("Restored the backup of Vic."));
        assertTrue(shown("Vic").contains("An admin restored your items."));
        await("the restore", () -> vic.getInventory().containsAtLeast(new ItemStack(Material.IRON_INGOT), 6));
        assertEquals(5, vic.getLevel());

        openVicsBackup("as Adm rd saves");
        // Slot 53 sends the backup's items to Vic's stash, named after the admin.
        run("click Adm 53");
        assertTrue(shown("Adm").contains("Sent the backup of Vic to their stash."));
        ItemQueueManager.QueuedPackage sent = plugin().getItemQueueManager().getPackages(vic.getUniqueId()).get(0);
        assertEquals("Admin Restore (Adm)", sent.getSource());
        assertEquals(Material.IRON_INGOT, sent.getItems().get(0).getType());

        openVicsBackup("as Adm rd saves");
        // Slot 52 deletes the backup, so the later list is empty.
        run("click Adm 52");
        awaitShown("Adm", "Deleted a backup of Vic.");
        assertTrue(plugin().getSmartSQLiteManager().getPlayerBackups(vic.getUniqueId()).get().isEmpty());
    }

    @Test
    void aDeathBackupHoldsTheInventoryAsItWasWhenItWasMade() throws Exception {
        run("join Ida");
        run("give Ida GOLD_INGOT 3");
        Player ida = server.player("Ida");
        DeathBackup backup = onMain(() -> {
            // The inventory is locked while the backup starts, and is cleared before the lock is
            // released. The backup still holds the gold, so its contents must be taken before the
            // future is returned.
            synchronized (ida.getInventory()) { // the death goes on and clears the inventory before anyone else reads it
                CompletableFuture<DeathBackup> made = plugin().getDeathBackupManager().createDeathBackup(ida, "Fell");
                ida.getInventory().clear();
                return made;
            }
        }).get();
        assertEquals(new ItemStack(Material.GOLD_INGOT, 3), backup.getInventory().get(0));
        await("the saved backup", () -> plugin().getSmartSQLiteManager().getPlayerBackups(ida.getUniqueId()).join().size() == 1);
        // Deleting the backup afterwards keeps it from showing in other tests.
        assertTrue(plugin().getDeathBackupManager().deleteBackup(backup.getBackupId()).get());
    }

    private static CompletableFuture<Boolean> saveGrave(UUID grave, long expires, ItemStack item) {
        // The expiry time decides whether the saved grave counts as expired.
        return plugin().getSmartSQLiteManager().saveGrave(grave, UUID.randomUUID(), "Cole",
                new Location(server.world(), 5, 65, 5), "Fell", System.currentTimeMillis(), expires, 7, Map.of(0, item), null);
    }

    /** Runs the work on the other database worker while a grave save is half done (its items still being written). */
    private static <T> T duringAGraveSave(Supplier<CompletableFuture<T>> work) throws Exception {
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        // Serialising the item is the point where the save is held. The save signals writing, then
        // waits for go.
        ItemStack slow = new ItemStack(Material.DIAMOND) {
            @Override public Map<String, Object> serialize() {
                writing.countDown();
                try { go.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return super.serialize();
            }
        };
        UUID grave = UUID.randomUUID();
        CompletableFuture<Boolean> save = saveGrave(grave, System.currentTimeMillis() + 60_000, slow);
        // The save is known to be stuck mid-write before the other work starts.
        assertTrue(writing.await(10, TimeUnit.SECONDS));
        CompletableFuture<T> other = work.get();
        // Half a second gives the other database worker time to take up the work while the save is
        // still held.
        Thread.sleep(500); // the other worker takes the work up meanwhile
        go.countDown();
        assertTrue(save.get());
        T result = other.get();
        // The held save must still store its single item in full. The grave is then deleted so no
        // test sees it.
        assertEquals(1, plugin().getSmartSQLiteManager().loadGrave(grave).get().items.size());
        assertTrue(plugin().getSmartSQLiteManager().deleteGrave(grave).get());
        return result;
    }

    @Test
    void movingAGraveToTheMarketDuringAnotherSaveReportsItsSuccess() throws Exception {
        SmartSQLiteManager db = plugin().getSmartSQLiteManager();
        UUID listing = UUID.randomUUID();
        assertTrue(saveGrave(listing, System.currentTimeMillis() + 60_000, new ItemStack(Material.STONE)).get());
        assertTrue(duringAGraveSave(() -> db.moveGraveToDeathRecord(listing)));
        // The move reported success, and the market listing it created can be deleted.
        assertTrue(db.deleteMarketListing(listing).get()); // it was listed
    }

    @Test
    void expiredGraveCleanupDuringAnotherSaveCountsTheGraveItMoved() throws Exception {
        SmartSQLiteManager db = plugin().getSmartSQLiteManager();
        UUID expired = UUID.randomUUID();
        assertTrue(saveGrave(expired, System.currentTimeMillis() - 1_000, new ItemStack(Material.STONE)).get());
        // Cleanup must report 1, the one expired grave it moved, even while the other save is
        // held.
        assertEquals(1, duringAGraveSave(db::cleanupExpiredGraves));
        assertTrue(db.deleteMarketListing(expired).get());
    }

    @Test
    void deletingABackupDuringAnotherSaveReportsItsSuccess() throws Exception {
        SmartSQLiteManager db = plugin().getSmartSQLiteManager();
        UUID owner = UUID.randomUUID();
        UUID backup = UUID.randomUUID();
        assertTrue(db.saveBackup(backup, owner, "Del", new Location(server.world(), 3, 65, 3), "Fell",
                System.currentTimeMillis(), 1, 0f, 7, Map.of(0, new ItemStack(Material.STONE))).get());
        // The delete must report success even though it runs while the other save is held.
        assertTrue(duringAGraveSave(() -> plugin().getDeathBackupManager().deleteBackup(backup)));
        assertTrue(db.getPlayerBackups(owner).get().isEmpty());
    }

    private static void openVicsBackup(String command) {
        server.clearShown();
        run(command);
        awaitShown("Adm", "gui: Death Backups");
        // Every caller opens Vic's only backup, which sits at slot 10 with its cause shown.
        assertTrue(shownLine("Adm", "slot 10: PLAYER_HEAD x1 \"Vic\"", "Cause: Fell"), shown("Adm").toString());
        run("click Adm 10");
        awaitShown("Adm", "gui: Backup: Vic");
    }
}
