// Stand-in for the Paper API: org.bukkit.profile.PlayerProfile, a player's id and name (as used for skull owners).
package org.bukkit.profile;

import java.util.UUID;

/**
 * Bukkit's profile also carries textures.
 */
public interface PlayerProfile {
    UUID getUniqueId();

    String getName();
}
