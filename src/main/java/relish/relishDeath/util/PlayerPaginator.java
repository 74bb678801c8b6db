package relish.relishDeath.util;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Manages player-specific page tracking for GUI pagination
 */
public class PlayerPaginator {
    /**
     * Entries are kept until removePlayer is called for that player.
     */
    private static final Map<UUID, Integer> playerPages = new HashMap<>();
    
    /**
     * Get the current page for a player
     * 
     * @param player The player
     * @return Current page number, defaults to 1
     */
    public static int getPlayerPage(Player player) {
        // A player with no stored page starts on page 1. Stored pages are returned as set, with no
        // range check.
        return playerPages.getOrDefault(player.getUniqueId(), 1);
    }
    
    /**
     * Set the current page for a player
     * 
     * @param player The player
     * @param page Page number
     */
    public static void setPlayerPage(Player player, int page) {
        playerPages.put(player.getUniqueId(), page);
    }
    
    /**
     * Remove a player's page data
     * 
     * @param player The player
     */
    public static void removePlayer(Player player) {
        playerPages.remove(player.getUniqueId());
    }
}
