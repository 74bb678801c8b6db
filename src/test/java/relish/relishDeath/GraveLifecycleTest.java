/*
 * Tests the grave lifecycle on a running test server by driving players with console lines and
 * checking three things: the grave row the SQLite manager returns, the grave cached by the chest
 * manager, and the tagged hologram entities near the grave. Each test kills its own player at a
 * distinct x (100 to 800), so one grave's entities never fall inside another grave's search box.
 * dieAt and awaitGrave set a grave up. awaitGone checks that all three traces of it have cleared.
 */
package relish.relishDeath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import relish.relishDeath.database.SmartSQLiteManager;
import relish.relishDeath.hologram.ClientSideModernHologram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Graves: made on death, opened by a click, /rd restore or the collect GUI, unlocked for others, expired. */
class GraveLifecycleTest extends ServerTestBase {

    @Test
    void deathPutsItemsAndXpInAGraveWithHologramAndTellsThePlayerWhere() {
        dieAt("Alex", 100, "xp Alex 10", "give Alex DIAMOND 5", "give Alex IRON_SWORD");
        Player alex = server.player("Alex");
        // After the kill, every inventory slot must be empty or air, because the grave has taken
        // everything.
        assertTrue(Arrays.stream(alex.getInventory().getContents()).allMatch(s -> s == null || s.getType().isAir()));
        assertEquals(0, alex.getLevel());

        // The grave row is written asynchronously, so the test polls for it instead of reading it
        // straight away.
        await("the grave row", () -> rows("Alex").size() == 1);
        SmartSQLiteManager.GraveData row = rows("Alex").get(0);
        // Level 10 is stored as total experience points: 10² + 6·10 = 160, the vanilla amount
        // needed to reach level 10.
        assertEquals(160, row.xpAmount);
        // Two stacks are counted, the five diamonds and the sword, rather than six single items.
        assertEquals(2, row.itemCount);
        Location grave = row.location;
        // The grave sits at the block where the player was teleported before the kill.
        assertEquals(List.of(100, 65, 100), List.of(grave.getBlockX(), grave.getBlockY(), grave.getBlockZ()));

        await("the grave entities", () -> graveEntities(grave).size() == 6); // head, 4 text lines, interaction
        List<Entity> entities = graveEntities(grave);
        assertTrue(entities.stream().anyMatch(e -> e instanceof ItemDisplay head
                && head.getItemStack().getType() == Material.PLAYER_HEAD));
        assertTrue(entities.stream().anyMatch(e -> e instanceof Interaction));
        // The countdown line reads minutes and seconds, and starts in the fourth minute just after
        // death.
        assertTrue(entities.stream().anyMatch(e -> e instanceof TextDisplay text
                && PlainTextComponentSerializer.plainText().serialize(text.text()).matches("4m \\d+s")),
                "a hologram line shows the countdown");

        awaitShown("Alex", "Location: world [100, 65, 100] - Cause: Alex died");
        assertTrue(shown("Alex").stream().anyMatch(l -> l.startsWith("Your grave keeps 2 items and 160 XP for 4m ")));
        // The countdown message is shown before the auto-respawn, which is then awaited.
        assertTrue(shown("Alex").contains("Respawning in 5..."));
        await("the auto-respawn", () -> !alex.isDead());
        awaitShown("Alex", "title: You died | Your items are in your grave");
    }

    @Test
    void clickingTheGraveOrRestoreGivesItemsAndXpBackAndRemovesTheGrave() {
        dieAt("Bea", 200, "xp Bea 10", "give Bea DIAMOND 5");
        Location grave = awaitGrave("Bea");
        run("respawn Bea");
        // Two blocks from the grave, so the use reaches the grave's interaction entity.
        run("tp Bea 200 65 202");
        run("use Bea");
        awaitShown("Bea", "You collected your grave.");
        assertEquals(5, server.player("Bea").getInventory().getItem(0).getAmount());
        assertEquals(10, server.player("Bea").getLevel());
        // Opening the grave must remove it everywhere: the row, the cached grave and the entities.
        awaitGone("Bea", grave);

        run("kill Bea");
        grave = awaitGrave("Bea");
        run("respawn Bea");
        // Clearing the shown lines keeps the first collection's message from satisfying the next
        // awaitShown.
        server.clearShown();
        // Restore by index 1 addresses the player's only grave, without standing at it.
        run("as Bea rd restore 1");
        awaitShown("Bea", "You collected your grave.");
        assertEquals(Material.DIAMOND, server.player("Bea").getInventory().getItem(0).getType());
        assertEquals(10, server.player("Bea").getLevel());
        awaitGone("Bea", grave);
    }

    @Test
    void whatDoesNotFitWaitsInTheCollectGuiUntilTakenThenTheGraveGoes() {
        dieAt("Cora", 300, "xp Cora 5", "give Cora DIAMOND 5", "give Cora IRON_SWORD");
        Location grave = awaitGrave("Cora");
        run("respawn Cora");
        // 2240 = 35 × 64, so 35 of the 36 storage slots hold full stone stacks.
        run("give Cora STONE 2240"); // 35 of the 36 slots
        run("tp Cora 300 65 302");
        run("use Cora"); // the diamonds take the last slot, the sword is left over
        awaitShown("Cora", "gui: Grave");
        assertTrue(shown("Cora").contains("  slot 0: IRON_SWORD x1"), shown("Cora").toString());
        // The XP is returned at once, even though part of the items must wait in the GUI.
        assertEquals(5, server.player("Cora").getLevel());

        run("click Cora 0");
        awaitShown("Cora", "Your inventory is full.");
        // A refused take leaves the grave in the database.
        assertEquals(1, graveRows("Cora"));

        // In a six-row chest view, raw slot 54 is the first slot of the player's main inventory.
        // Picking its stone up empties that slot.
        run("click Cora 54"); // a stack of stone onto the cursor frees a slot
        run("click Cora 0");
        awaitShown("Cora", "You collected your grave.");
        assertTrue(Arrays.stream(server.player("Cora").getInventory().getContents())
                .anyMatch(s -> s != null && s.getType() == Material.IRON_SWORD));
        awaitGone("Cora", grave);
    }

    @Test
    void aDoubleClickInTheOwnInventoryCollectsNothingFromTheCollectGui() {
        dieAt("Ivy", 800, "give Ivy DIAMOND 5");
        awaitGrave("Ivy");
        run("respawn Ivy");
        // 2304 = 36 × 64 fills every storage slot, so the diamonds stay in the collect GUI.
        run("give Ivy STONE 2304"); // every slot: the diamonds wait in the collect GUI
        run("tp Ivy 800 65 802");
        run("use Ivy");
        awaitShown("Ivy", "gui: Grave");
        run("click Ivy 54"); // stone onto the cursor frees the slot the one diamond goes to
        // The single diamond lands in the slot just emptied, which is raw slot 54 of the view.
        run("give Ivy DIAMOND");
        run("click Ivy 54"); // swapped: the diamond is on the cursor
        // A double-click gathers matching items onto the cursor. The cursor must stay at one, so
        // none of the GUI's diamonds are pulled.
        run("click Ivy 54 double");
        assertEquals(1, server.player("Ivy").getItemOnCursor().getAmount());
    }

    @Test
    void anotherPlayerCannotOpenAGraveUntilItsOwnerUnlocksIt() {
        dieAt("Dan", 400, "give Dan DIAMOND 5");
        Location grave = awaitGrave("Dan");
        run("join Eve");
        run("tp Eve 400 65 402");
        run("use Eve");
        awaitShown("Eve", "This is not your grave.");
        // A refused open keeps the grave intact.
        assertEquals(1, graveRows("Dan"));

        run("respawn Dan");
        run("as Dan rd unlock 1");
        awaitShown("Dan", "Grave #1 is now unlocked.");
        run("use Eve");
        awaitShown("Eve", "You collected your grave.");
        assertEquals(new ItemStack(Material.DIAMOND, 5), server.player("Eve").getInventory().getItem(0));
        // The grave is still listed under Dan, so its removal is checked through Dan.
        awaitGone("Dan", grave);
    }

    @Test
    void anExpiringGraveRemindsItsOwnerThenDropsItsItemsWithoutALicence() {
        dieAt("Finn", 500, "give Finn DIAMOND 5");
        Location grave = awaitGrave("Finn");
        run("respawn Finn");
        // The first notice shows the notifier has already picked the grave up before its time is
        // shortened.
        awaitShown("Finn", "Your grave keeps 1 items"); // the notifier has seen the grave with about 5 minutes left
        UUID id = plugin().getRelishChestManager().getPlayerChests(server.player("Finn").getUniqueId()).get(0).getUuid();

        // 170 000 ms is 2 min 50 s, so the next reminder must read "2m".
        plugin().getRelishChestManager().getActiveGrave(id).expirationTime = System.currentTimeMillis() + 170_000;
        awaitShown("Finn", "Grave #1 at world @ 500, 65, 500 expires in 2m ");

        long due = System.currentTimeMillis() - 1;
        plugin().getRelishChestManager().getActiveGrave(id).expirationTime = due;
        // The cached grave and the hologram each hold their own expiry time, so both are set in
        // the past.
        plugin().getHologramManager().getHologram(id).setExpirationTime(due);
        await("the items dropped at the grave", () -> server.drops().stream()
                .anyMatch(l -> l.startsWith("dropped DIAMOND x5 at world 501")));
        awaitGone("Finn", grave);
    }

    @Test
    void aDeathCancelledByAnotherPluginLeavesItemsAndXpWithThePlayer() {
        Listener revive = new Listener() {
            @EventHandler
            public void onDeath(PlayerDeathEvent event) {
                if (event.getEntity().getName().equals("Gus")) event.setCancelled(true);
            }
        };
        // The listener is registered before the kill, so it sees the death event along with the
        // plug-in's own handler.
        Bukkit.getPluginManager().registerEvents(revive, plugin());
        try {
            dieAt("Gus", 600, "xp Gus 10", "give Gus DIAMOND 5");
            // Five ticks let any scheduled grave work run before the absence of a grave is
            // checked.
            server.ticks(5);
        } finally {
            // Unregistering in finally keeps the cancelling listener from affecting later tests,
            // even if one fails.
            HandlerList.unregisterAll(revive);
        }
        Player gus = server.player("Gus");
        assertFalse(gus.isDead());
        assertEquals(new ItemStack(Material.DIAMOND, 5), gus.getInventory().getItem(0));
        assertEquals(10, gus.getLevel());
        assertEquals(0, graveRows("Gus"));
        assertTrue(plugin().getRelishChestManager().getPlayerChests(gus.getUniqueId()).isEmpty());
    }

    @Test
    void aPrivateGraveStaysHiddenFromOthersWhenItsEntitiesAreMadeAgain() throws Exception {
        Path config = root.resolve("plugins/RelishDeath/config.yml");
        String original = Files.readString(config);
        // The config edit is undone in finally, and a second reload returns later tests to public
        // holograms.
        Files.writeString(config, original.replace("private-holograms: false", "private-holograms: true"));
        try {
            run("rd reload");
            server.ticks(10); // the reload loads the graves again (async), as at start
            dieAt("Hana", 700, "give Hana DIAMOND 5");
            Location grave = awaitGrave("Hana");
            run("join Ivo");
            run("tp Ivo 700 65 697");
            Player ivo = server.player("Ivo");
            // Ivo's first look loads Hana's trust list, which hides the grave once more; then Ivo is a viewer
            await("the grave hidden from Ivo", () -> graveEntities(grave).stream().noneMatch(ivo::canSee));
            server.ticks(10);
            ClientSideModernHologram hologram =
                    plugin().getHologramManager().getPlayerHolograms(server.player("Hana").getUniqueId()).get(0);
            await("Ivo to view the grave", () -> hologram.getViewers().contains(ivo.getUniqueId()));

            // Removing one tagged entity forces the hologram to build all six entities again.
            graveEntities(grave).get(0).remove(); // e.g. its chunk unloaded
            await("the grave entities made again", () -> graveEntities(grave).size() == 6);
            // The rebuilt entities must keep the private visibility, not show themselves to every
            // player.
            assertTrue(graveEntities(grave).stream().noneMatch(ivo::canSee));
        } finally {
            Files.writeString(config, original);
            run("rd reload");
            server.ticks(10);
        }
    }

    // --- a player dies at (x, 65, x) after the given console lines

    private static void dieAt(String name, int x, String... lines) {
        // Joining, teleporting to (x, 65, x), running the setup lines and then killing makes the
        // grave's position predictable.
        run("join " + name);
        run("tp " + name + " " + x + " 65 " + x);
        for (String line : lines) run(line);
        run("kill " + name);
    }

    private static Location awaitGrave(String name) {
        // Both the row and the cached grave must exist, because they are written on separate
        // paths.
        await(name + "'s grave", () -> graveRows(name) == 1
                && plugin().getRelishChestManager().getPlayerChests(server.player(name).getUniqueId()).size() == 1);
        Location grave = rows(name).get(0).location;
        // Entities are awaited separately because the hologram is built after the grave is stored.
        await("the grave entities", () -> !graveEntities(grave).isEmpty());
        return grave;
    }

    /** The grave is gone: no cached grave, no database row, no hologram entities. */
    private static void awaitGone(String name, Location grave) {
        await(name + "'s grave to go", () -> graveRows(name) == 0 && graveEntities(grave).isEmpty()
                && plugin().getRelishChestManager().getPlayerChests(server.player(name).getUniqueId()).isEmpty());
    }

    private static List<SmartSQLiteManager.GraveData> rows(String name) {
        // join() blocks the test thread until the asynchronous query completes.
        return plugin().getSmartSQLiteManager().getPlayerGraves(server.player(name).getUniqueId()).join();
    }

    private static int graveRows(String name) {
        return rows(name).size();
    }

    private static List<Entity> graveEntities(Location grave) {
        // The box is 2 blocks wide each way and 4 blocks high, enough for the head and text lines
        // above the grave. The hologram tag keeps other entities out of the count.
        return server.world().getNearbyEntities(grave, 2, 4, 2).stream()
                .filter(e -> e.getScoreboardTags().contains(ClientSideModernHologram.HOLOGRAM_TAG))
                .toList();
    }
}
