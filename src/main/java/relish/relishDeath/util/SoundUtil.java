/*
 * Plays short feedback sounds for UI and item events at the player's own location. Each public
 * method passes one fixed sound, volume and pitch to a single private routine, which does nothing
 * if an argument is null, the config manager is absent or sounds are disabled.
 */
package relish.relishDeath.util;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

import relish.relishDeath.RelishDeath;

/**
 * Lightweight sound helper for UI and item interaction feedback.
 */
public final class SoundUtil {

    private SoundUtil() {
    }

    public static void uiOpen(RelishDeath plugin, Player player) {
        play(plugin, player, Sound.BLOCK_CHEST_OPEN, 0.65f, 1.15f);
    }

    public static void uiClick(RelishDeath plugin, Player player) {
        play(plugin, player, Sound.UI_BUTTON_CLICK, 0.55f, 1.2f);
    }

    public static void uiSuccess(RelishDeath plugin, Player player) {
        play(plugin, player, Sound.BLOCK_NOTE_BLOCK_PLING, 0.8f, 1.5f);
    }

    public static void uiError(RelishDeath plugin, Player player) {
        play(plugin, player, Sound.BLOCK_NOTE_BLOCK_BASS, 0.7f, 0.8f);
    }

    public static void itemPickup(RelishDeath plugin, Player player) {
        play(plugin, player, Sound.ENTITY_ITEM_PICKUP, 0.45f, 1.25f);
    }

    private static void play(RelishDeath plugin, Player player, Sound sound, float volume, float pitch) {
        if (plugin == null || player == null || sound == null) {
            return;
        }
        // The setting is read on every call, so no sound state is kept in this class.
        if (plugin.getConfigManager() == null || !plugin.getConfigManager().isSoundEnabled()) {
            return;
        }

        // Exceptions are swallowed so a failed sound never interrupts the calling handler.
        try {
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (Exception ignored) {
            // Sound playback failures are ignored.
        }
    }
}
