/*
 * Integration tests for the admin side of the rd command, run on the test server from
 * ServerTestBase. Each test joins players and runs console or player commands through run(). It
 * then checks the lines a player or the console was shown, the plugin's managers and the files
 * under plugins/RelishDeath. Results that arrive later, such as graves, deleted rows and player
 * lookups, are polled with await or awaitShown. Edited files are put back, or regenerated by a
 * reload, before a test ends; the last test also stops and boots the server.
 */
package relish.relishDeath;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;

import relish.relishDeath.data.RelishChestData;
import relish.relishDeath.hologram.ClientSideModernHologram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 13 (/rd admin), 14 (/rd reload, license, info, help, tab completion) and the stop side of job 1. */
class AdminCommandsTest extends ServerTestBase {

    private static Path data() {
        return root.resolve("plugins/RelishDeath");
    }

    /** The player dies at x with a stack of diamonds and respawns; returns their grave. */
    private static RelishChestData graveOf(String name, int x) {
        // Each caller passes its own x, so graves never share a spot and the 3-block hologram
        // count sees only one grave. The grave is awaited, and get(0) assumes the player had no
        // earlier grave.
        run("join " + name);
        run("tp " + name + " " + x + " 65 0");
        run("give " + name + " DIAMOND 3");
        run("kill " + name);
        UUID id = server.player(name).getUniqueId();
        await(name + "'s grave", () -> !plugin().getRelishChestManager().getPlayerChests(id).isEmpty());
        run("respawn " + name);
        return plugin().getRelishChestManager().getPlayerChests(id).get(0);
    }

    /**
     * Counts hologram-tagged entities within 3 blocks of the grave; a result of 0 means the
     * grave's hologram is gone.
     */
    private static long hologramEntitiesAt(Location grave) {
        return server.world().getEntities().stream()
                .filter(e -> e.getScoreboardTags().contains(ClientSideModernHologram.HOLOGRAM_TAG))
                .filter(e -> e.getLocation().distance(grave) < 3)
                .count();
    }

    private static boolean graveRowExists(UUID grave) {
        // join() blocks on the database query, so this checks the stored rows rather than the
        // chest manager's in-memory list.
        return plugin().getSmartSQLiteManager().getAllActiveGraves().join().stream()
                .anyMatch(g -> g.uuid.equals(grave));
    }

    private static boolean shownLine(String player, String line) {
        return shown(player).contains(line);
    }

    @Test
    void adminListsReportsVisitsAndClearsAnotherPlayersGraves() {
        // Warden is an op and may use the admin subcommands. The hologram is awaited first so that
        // its later removal can be checked.
        run("join Warden op");
        RelishChestData grave = graveOf("Vic", 200);
        await("the grave's hologram", () -> hologramEntitiesAt(grave.getDeathLocation()) > 0);

        run("as Warden rd admin");
        assertTrue(shownLine("Warden", "RelishDeath Admin"), shown("Warden").toString());

        run("as Warden rd admin graves Vic");
        assertTrue(shownLine("Warden", "Graves of Vic"));
        // Graves are numbered from 1 and listed with world, block coordinates and stack count; the
        // single stack of 3 diamonds shows as 1 items.
        assertTrue(shown("Warden").stream().anyMatch(l -> l.startsWith("#1 world @ 200, 65, 0 - 1 items")),
                shown("Warden").toString());

        run("as Warden rd admin info Vic");
        awaitShown("Warden", "Player Vic");
        assertTrue(shownLine("Warden", "Active graves: 1"));
        assertTrue(shownLine("Warden", "Status: Online"));

        run("as Warden rd admin tp Vic 1");
        assertTrue(shownLine("Warden", "Teleported to the grave of Vic at world @ 200, 65, 0."));
        assertTrue(server.player("Warden").getLocation().distance(grave.getDeathLocation()) < 9);

        run("as Warden rd admin cleargraves Vic");
        assertTrue(shownLine("Warden", "Cleared 1 graves of Vic."));
        UUID vic = server.player("Vic").getUniqueId();
        assertTrue(plugin().getRelishChestManager().getPlayerChests(vic).isEmpty());
        // Clearing removes the grave from memory at once, as the assertion above shows, while the
        // database row and the hologram go later and are polled.
        await("the grave row to be deleted", () -> !graveRowExists(grave.getUuid()));
        await("the grave's hologram to go", () -> hologramEntitiesAt(grave.getDeathLocation()) == 0);
        run("as Warden rd admin graves Vic");
        assertTrue(shownLine("Warden", "Vic has no active graves."));
    }

    @Test
    void adminCommandsRefuseNonOpsAndAnswerUsageAndUnknownPlayers() {
        run("join Keeper op");
        run("join Pleb");
        for (String sub : List.of("graves", "cleargraves", "info", "tp")) {
            // Cleared each round so the exact-list check on Pleb sees only this subcommand's
            // reply.
            server.clearShown();
            run("as Pleb rd admin " + sub + " Keeper");
            // Permission is refused before the name is looked at: Pleb names a real player and
            // still gets only this one line.
            assertEquals(List.of("You don't have permission to do that."), shown("Pleb"), sub);

            run("as Keeper rd admin " + sub);
            assertTrue(shown("Keeper").stream().anyMatch(l -> l.startsWith("Usage: /rd admin ")), sub + ": " + shown("Keeper"));
            run("as Keeper rd admin " + sub + " Nobody");
            // An unknown name is answered by a message that is awaited, since it may arrive after
            // run returns.
            awaitShown("Keeper", "Player not found.");
        }
    }

    @Test
    void reloadRereadsTheFilesAndRepairsAMissingOrBrokenConfig() throws Exception {
        Path lang = data().resolve("lang/en.yml");
        Path config = data().resolve("config.yml");
        String originalLang = Files.readString(lang);
        run("join Reloader op");
        run("join Nosy");

        run("as Nosy rd reload");
        assertTrue(shownLine("Nosy", "You don't have permission to do that."));

        // Both reload messages get unique text, one for players and one for the console, so the
        // replies prove the edited file was reread.
        Files.writeString(lang, originalLang
                .replace("command-reload: \"<green>RelishDeath configuration reloaded.</green>\"", "command-reload: \"Fresh words.\"")
                .replace("reload-success: \"<green>RelishDeath configuration reloaded.</green>\"", "reload-success: \"Console fresh words.\""));
        // (?m)^ ties the match to a line start, so only the top-level trust section's enabled flag
        // is switched off.
        Files.writeString(config, Files.readString(config).replaceFirst("(?m)^trust:\\n  enabled: true", "trust:\n  enabled: false"));
        run("as Reloader rd reload");
        assertTrue(shownLine("Reloader", "Fresh words."), shown("Reloader").toString());
        // untrust now reports the trust system as disabled, which shows config.yml was reread too.
        run("as Reloader rd untrust Nosy");
        assertTrue(shownLine("Reloader", "The trust system is disabled."), shown("Reloader").toString());

        // Deleting config.yml makes reload write a fresh default file with config-version 2. Trust
        // is on again there, so untrust now reaches the license gate, which locks trust_system
        // while unlicensed.
        Files.delete(config);
        run("rd reload");
        assertTrue(server.console().contains("Console fresh words."), server.console().toString());
        assertTrue(Files.readString(config).contains("config-version: 2"));
        run("as Reloader rd untrust Nosy");
        awaitShown("Reloader", "This feature (trust_system) needs a RelishDeath license.");

        // Unparsable YAML is replaced by the default file too. It is first kept as config-backup-
        // followed by eight and six digits and an optional counter, and the backup's content must
        // equal the broken text exactly.
        Files.writeString(config, "graves: [unclosed\n  : :\n");
        run("rd reload");
        assertTrue(Files.readString(config).contains("config-version: 2"));
        try (Stream<Path> files = Files.list(data())) {
            assertTrue(files.filter(f -> f.getFileName().toString().matches("config-backup-\\d{8}-\\d{6}(-\\d+)?\\.yml"))
                    .anyMatch(f -> readQuietly(f).equals("graves: [unclosed\n  : :\n")), "no backup of the broken config");
        }

        Files.writeString(lang, originalLang);
        run("rd reload");
    }

    @Test
    void reloadTurnsTheLegacyExpireActionDeleteIntoDrop() throws Exception {
        Path config = data().resolve("config.yml");
        String original = Files.readString(config);
        // delete is the old name of the drop action: after reload the manager answers drop, and
        // the file itself is rewritten to say so.
        Files.writeString(config, original.replace("on-expire: black-market", "on-expire: delete"));
        run("rd reload");
        assertEquals("drop", plugin().getConfigManager().getOnGraveExpireAction());
        assertTrue(Files.readString(config).contains("on-expire: drop"));

        Files.writeString(config, original);
        run("rd reload");
    }

    @Test
    void anOldLanguageFileIsReadByItsLegacyKeysAndEnglishFillsItsGaps() throws Exception {
        Path lang = data().resolve("lang/en.yml");
        String original = Files.readString(lang);
        // Four edits turn the file into an older layout. The stash help line moves to its older
        // key store, and the stash GUI section moves to stored-items. The packages lore line gets
        // new text, and the unlock tip is removed.
        Files.writeString(lang, original
                .replace("  stash: \"<yellow>/rd stash</yellow> <gray>- Open your stash of stored items</gray>\"",
                        "  store: \"<yellow>/rd stash</yellow> <gray>- Old store words</gray>\"")
                .replace("  stash:\n    title: \"<dark_gray>Stash</dark_gray>\"", "  stored-items:\n    title: \"Old stash\"")
                .replace("<gray>Packages: <white>{packages}</white></gray>", "Old packages {packages}")
                .replace("  tip: \"<gray>Tip: /rd unlock [number] lets anyone open that grave.</gray>\"\n", ""));
        run("join Linguist op");
        run("rd reload");
        run("as Linguist rd help");
        // The old keys are still read, and the removed tip comes back from the built-in English
        // text.
        assertTrue(shownLine("Linguist", "/rd stash - Old store words"), shown("Linguist").toString());
        assertTrue(plugin().getConfigManager().getLanguageStringList("gui.stash.info.lore").contains("Old packages {packages}"));
        assertTrue(shownLine("Linguist", "Tip: /rd unlock [number] lets anyone open that grave."), shown("Linguist").toString());

        Files.writeString(lang, original);
        run("rd reload");
    }

    @Test
    void licenseShowsEveryPremiumFeatureLockedToOpsAndTheConsole() {
        // The check runs on a worker thread at start, so it is awaited before the status is shown.
        await("the licence check", () -> plugin().getLicenseManager().isLicenseChecked());
        run("join Boss op");
        run("join Peon");
        run("as Boss rd license");
        run("rd license");
        run("as Peon rd license");

        // The op and the console get the same report: an Unlicensed status and each of the four
        // premium features marked with x.
        for (List<String> lines : List.of(shown("Boss"), server.console())) {
            assertTrue(lines.contains("RelishDeath License"), lines.toString());
            assertTrue(lines.stream().anyMatch(l -> l.startsWith("Status: Unlicensed")), lines.toString());
            for (String feature : List.of("Admin Recovery System", "Black Market", "Trust System", "Economy Integration")) {
                assertTrue(lines.contains(" - x " + feature), lines.toString());
            }
        }
        assertTrue(shownLine("Peon", "You don't have permission to view the license."));
        assertFalse(shownLine("Peon", "RelishDeath License"));
    }

    @Test
    void infoHelpAndTabCompletionFollowThePlayersPermissions() {
        run("join Chief op");
        run("join Joe");

        run("as Chief rd info");
        List<String> info = shown("Chief");
        // info reports the plugin.yml version, the live grave count, PacketEvents and the fallback
        // economy used when no economy plugin is present.
        assertTrue(info.contains("Version: " + plugin().getDescription().getVersion()), info.toString());
        assertTrue(info.contains("Active graves: " + plugin().getRelishChestManager().getActiveChestCount()));
        assertTrue(info.contains("PacketEvents available"));
        assertTrue(info.contains("Economy: default (no economy plugin)"));

        run("as Chief rd help");
        run("as Joe rd help");
        assertTrue(shownLine("Chief", "/rd admin - Admin grave tools"));
        assertTrue(shownLine("Chief", "/rd license - Show the license status"));
        assertTrue(shownLine("Joe", "/rd tp [number] - Teleport beside a grave"));
        // Admin lines are hidden from a plain player's help, and once relishdeath.teleport is set
        // false the tp line goes too.
        assertFalse(shown("Joe").stream().anyMatch(l -> l.startsWith("/rd reload") || l.startsWith("/rd saves")
                || l.startsWith("/rd admin") || l.startsWith("/rd license")), shown("Joe").toString());
        run("perm Joe relishdeath.teleport false");
        server.clearShown();
        run("as Joe rd help");
        assertFalse(shownLine("Joe", "/rd tp [number] - Teleport beside a grave"));

        List<String> admin = List.of("reload", "saves", "admin", "license");
        assertTrue(server.tabComplete("Chief", "rd ").containsAll(admin));
        // A null sender is the console, which is offered the admin subcommands just as an op is.
        assertTrue(server.tabComplete(null, "rd ").containsAll(admin));
        List<String> joe = server.tabComplete("Joe", "rd ");
        assertTrue(joe.containsAll(List.of("list", "locate", "restore", "info", "help")), joe.toString());
        assertTrue(joe.stream().noneMatch(admin::contains) && !joe.contains("tp"), joe.toString());
        // Completion filters by prefix: rd l gives the three subcommands starting with l, sorted
        // here because their order is not asserted.
        assertEquals(List.of("license", "list", "locate"), server.tabComplete("Chief", "rd l").stream().sorted().toList());

        assertTrue(server.tabComplete("Chief", "rd saves ").containsAll(List.of("Chief", "Joe")));
        assertEquals(List.of("Joe"), server.tabComplete("Chief", "rd admin graves J"));
        assertEquals(List.of("cleargraves"), server.tabComplete("Chief", "rd admin c"));
        assertEquals(List.of(), server.tabComplete("Joe", "rd saves "));
        assertEquals(List.of(), server.tabComplete("Joe", "rd admin graves "));
    }

    @Test
    void stopClosesTheDatabaseAndAGraveOutlivesARestart() throws Exception {
        RelishChestData grave = graveOf("Lazarus", -200);
        Path config = data().resolve("config.yml");
        // continue-offline is switched off before the stop and back on at the end, so only this
        // restart runs with it off.
        Files.writeString(config, Files.readString(config).replace("continue-offline: true", "continue-offline: false"));
        run("rd reload");

        long before = System.currentTimeMillis();
        server.stop();
        Path shutdown = data().resolve("last_shutdown.txt");
        // Shutdown writes the current epoch millis to last_shutdown.txt, so the value must lie
        // between before and now.
        long recorded = Long.parseLong(Files.readString(shutdown).trim());
        assertTrue(recorded >= before && recorded <= System.currentTimeMillis(), String.valueOf(recorded));
        // SQLite removes its -wal file when the connection closes cleanly, so its absence shows
        // the database was closed.
        assertFalse(Files.exists(data().resolve("relishdeath.db-wal")), "the database was left open");

        boot();
        run("join Lazarus");
        UUID id = server.player("Lazarus").getUniqueId();
        await("the grave to load", () -> !plugin().getRelishChestManager().getPlayerChests(id).isEmpty());
        RelishChestData reloaded = plugin().getRelishChestManager().getPlayerChests(id).get(0);
        assertEquals(grave.getUuid(), reloaded.getUuid());
        // After boot, the grave is found again under the same id, and the shutdown marker no
        // longer exists.
        assertFalse(Files.exists(shutdown));
        run("as Lazarus rd list");
        assertTrue(shown("Lazarus").stream().anyMatch(l -> l.startsWith("#1 world @ -200, 65, 0")), shown("Lazarus").toString());

        Files.writeString(config, Files.readString(config).replace("continue-offline: false", "continue-offline: true"));
        run("rd reload");
    }
}
