// Stand-in for the Paper API: org.bukkit.OfflinePlayer, a player known by id and name whether online or not.
package org.bukkit;

import org.bukkit.entity.Player;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    Player getPlayer();
    boolean hasPlayedBefore();
    long getFirstPlayed();
    long getLastPlayed();
    boolean isOp();
    void setOp(boolean value);
}
