/*
 * Integration tests for the player grave commands list, locate and tp, their replies when a grave
 * is missing or misnumbered, and the config rules applied at death. Each death goes through dieAt,
 * which fixes the items and XP so the grave's contents are known. answer() isolates the lines a
 * single command produced. Config-driven tests edit config.yml through editConfig and put it back
 * in a finally block with restoreConfig; each is followed by a reload and ten ticks.
 */
package relish.relishDeath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.junit.jupiter.api.Test;

import com.github.retrooper.packetevents.PacketEvents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 5, 6, 7 (/rd list, locate, tp), their error paths, and the death-time rules: grave limit, head drop, PvP drop. */
class GraveCommandsTest extends ServerTestBase {

    /** The player gets the item and 5 levels, dies on block x 65 z and respawns at the spawn (0.5 65 0.5). */
    private static void dieAt(String name, int x, int z, String item) {
        // Level 5 is 55 XP in total (5 squared plus 6 times 5), the figure the list and locate
        // tests expect; the +0.5 puts the player at the block's centre.
        run("give " + name + " " + item);
        run("xp " + name + " 5");
        run("tp " + name + " " + (x + 0.5) + " 65 " + (z + 0.5));
        run("kill " + name);
        run("respawn " + name);
    }

    /** Runs a line and returns what the player was shown by it. */
    private static List<String> answer(String player, String line) {
        // Lines are counted before the command so only the new ones are returned; a reply arriving
        // after run returns is not included.
        int before = shown(player).size();
        run(line);
        List<String> all = shown(player);
        return all.subList(before, all.size());
    }

    private static UUID uuid(String player) {
        return server.player(player).getUniqueId();
    }

    private static int graves(String player) {
        return plugin().getRelishChestManager().getPlayerActiveGraveCount(uuid(player));
    }

    /** Edits config.yml as an admin would (the text must be there) and runs rd reload from the console. */
    private static String editConfig(String... fromTo) throws Exception {
        Path file = root.resolve("plugins/RelishDeath/config.yml");
        String original = Files.readString(file);
        String text = original;
        // fromTo holds pairs: even entries are the text to find and odd ones its replacement. Each
        // search text must be present, so an edit cannot silently miss.
        for (int i = 0; i < fromTo.length; i += 2) {
            assertTrue(text.contains(fromTo[i]), "config.yml has no " + fromTo[i]);
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.writeString(file, text);
        run("rd reload");
        server.ticks(10); // the reload loads the graves again (async), as at start
        return original;
    }

    private static void restoreConfig(String original) throws Exception {
        Files.writeString(root.resolve("plugins/RelishDeath/config.yml"), original);
        run("rd reload");
        server.ticks(10);
    }

    @Test
    void listShowsEachGraveWithItsDetails() {
        run("join Ann");
        dieAt("Ann", 20, 20, "DIAMOND 5");
        run("give Ann STONE"); // not in the grave

        List<String> list = answer("Ann", "as Ann rd list");
        assertEquals("Your Graves", list.get(0), list.toString());
        // The remaining time matches 4m Ns: with under five minutes left, formatDuration prints no
        // day or hour part.
        assertTrue(list.stream().anyMatch(l -> l.matches("#1 world @ 20, 65, 20 - 1 items - 4m \\d+s")), list.toString());
        // 55 is the XP of the 5 levels given in dieAt.
        assertTrue(list.contains("   Cause: Ann died | XP: 55"), list.toString());
    }

    @Test
    void locateSendsTheParticlePathToThePlayerAndTellsTheDistance() throws Exception {
        run("join Ben");
        dieAt("Ben", -20, 20, "DIAMOND 5");

        // counted in one main-thread job, so the renderer's own timer cannot add to it
        long sent = Bukkit.getScheduler().callSyncMethod(plugin(), () -> {
            long before = PacketEvents.getAPI().getPlayerManager().sentPacketCount(uuid("Ben"));
            run("as Ben rd locate 1");
            return PacketEvents.getAPI().getPlayerManager().sentPacketCount(uuid("Ben")) - before;
        }).get();
        assertTrue(sent > 0, "no particles reached Ben");
        List<String> shown = shown("Ben");
        // The player stands at spawn (0.5, 65, 0.5), and the grave at block -20, 20 lies about 20
        // blocks off on each horizontal axis, so it is about 28.3 blocks away.
        assertTrue(shown.contains("#1 world @ -20, 65, 20 - 28.3 blocks away"), shown.toString());
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("   1 items | 55 XP | 4m ")), shown.toString());
    }

    @Test
    void tpLandsOnSafeGroundBesideTheGrave() {
        run("join Cal");
        dieAt("Cal", 30, -30, "DIAMOND 5");

        assertTrue(answer("Cal", "as Cal rd tp 1").contains("Teleported beside your grave."));
        Location at = server.player("Cal").getLocation();
        Block feet = at.getBlock();
        // The landing spot must differ from the grave's own column and lie within 2 blocks of it
        // on x and z. It also needs solid ground below and two free blocks.
        assertTrue(at.getBlockX() != 30 || at.getBlockZ() != -30, "landed on the grave's column: " + at);
        assertTrue(Math.abs(at.getBlockX() - 30) <= 2 && Math.abs(at.getBlockZ() + 30) <= 2, "not beside the grave: " + at);
        assertTrue(feet.getRelative(0, -1, 0).getType().isSolid(), "no ground under " + at);
        assertTrue(!feet.getType().isSolid() && !feet.getRelative(0, 1, 0).getType().isSolid(), "no room at " + at);
    }

    @Test
    void eachCommandAnswersWhenThereIsNoGraveOrAWrongNumber() {
        run("join Dee");
        assertEquals(List.of("You have no active graves."), answer("Dee", "as Dee rd list"));
        assertEquals(List.of("You have no graves to locate."), answer("Dee", "as Dee rd locate"));
        assertEquals(List.of("You have no graves to teleport to."), answer("Dee", "as Dee rd tp"));
        assertEquals(List.of("You have no graves to restore."), answer("Dee", "as Dee rd restore"));
        assertEquals(List.of("You have no graves to unlock."), answer("Dee", "as Dee rd unlock"));

        dieAt("Dee", -30, -30, "DIAMOND 5");
        assertEquals(1, graves("Dee"));
        // With one grave, 0, 2 and 3 are out of range and x is not a number; every case gets the
        // same reply.
        for (String line : List.of("rd locate 0", "rd tp 2", "rd restore x", "rd unlock 2", "rd tp x", "rd locate 3")) {
            assertEquals(List.of("Invalid grave number."), answer("Dee", "as Dee " + line), line);
        }
    }

    @Test
    void pastTheGraveLimitItemsDropAtTheDeathSpot() throws Exception {
        // The limit is set to 1, so the first death makes the only allowed grave.
        String original = editConfig("  max-per-player: 5\n", "  max-per-player: 1\n");
        try {
            run("join Eli");
            dieAt("Eli", 40, 40, "DIAMOND 5");
            assertEquals(1, graves("Eli"));

            run("give Eli EMERALD 2");
            run("tp Eli 50.5 65 40.5");
            run("kill Eli");
            // The second death, at x 50, exceeds the limit, so the emeralds drop where the player
            // stood and the grave count stays at 1.
            assertTrue(server.drops().contains("dropped EMERALD x2 at world 50.5 65 40.5"), server.drops().toString());
            awaitShown("Eli", "You have reached the limit of 1 graves; your items were dropped.");
            assertEquals(1, graves("Eli"));
            run("respawn Eli");
        } finally {
            restoreConfig(original);
        }
    }

    @Test
    void headDropKeptXpAndPvpDropModeFollowTheConfig() throws Exception {
        // Every death now drops the victim's head, half the XP stays with the player, and PvP
        // deaths drop items instead of making a grave.
        String original = editConfig("\n  player-head-drop-percent: 0\n", "\n  player-head-drop-percent: 100\n",
                "\n  keep-xp-percent: 0\n", "\n  keep-xp-percent: 50\n",
                "  mode: grave\n", "  mode: drop\n");
        try {
            run("join Fay");
            dieAt("Fay", -40, 40, "DIAMOND 5");
            assertTrue(server.drops().stream().anyMatch(l -> l.startsWith("dropped PLAYER_HEAD x1 \"Fay's Head\"")),
                    server.drops().toString());
            assertEquals(1, graves("Fay"));
            // half of the 55 XP of level 5 stays with the player, through the respawn
            assertEquals(27, plugin().getRelishChestManager().getPlayerChests(uuid("Fay")).get(0).getXpAmount());
            // The grave holds 27, which is 55 halved and rounded down. Level 3 covers 27 to 39
            // total XP, so the player's kept half shows as level 3.
            assertEquals(3, server.player("Fay").getLevel());

            run("join Gus");
            run("join Hal");
            run("give Gus GOLD_INGOT 4");
            run("tp Gus -39.5 65 -44.5");
            int before = server.drops().size();
            // A kill by another player follows the PvP mode: items drop at the spot, no head drops
            // and no grave is made.
            run("kill Gus by Hal");
            List<String> drops = server.drops().subList(before, server.drops().size());
            assertTrue(drops.contains("dropped GOLD_INGOT x4 at world -39.5 65 -44.5"), drops.toString());
            assertTrue(drops.stream().noneMatch(l -> l.contains("PLAYER_HEAD")), "PvP head drop is 0: " + drops);
            assertEquals(0, graves("Gus"));
            run("respawn Gus");
        } finally {
            restoreConfig(original);
        }
    }
}
