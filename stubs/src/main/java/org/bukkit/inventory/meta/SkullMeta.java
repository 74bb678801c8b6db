// Stand-in for the Paper API: org.bukkit.inventory.meta.SkullMeta, a player head's owner (by profile or offline player).
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import java.util.Map;
import java.util.UUID;

public class SkullMeta extends ItemMeta {
    private PlayerProfile profile;

    public boolean hasOwner() { return profile != null; }

    public PlayerProfile getPlayerProfile() { return profile == null ? null : profile.clone(); }
    public void setPlayerProfile(PlayerProfile profile) { this.profile = profile == null ? null : profile.clone(); }

    public org.bukkit.profile.PlayerProfile getOwnerProfile() { return getPlayerProfile(); }
    public void setOwnerProfile(org.bukkit.profile.PlayerProfile p) {
        // Keeps only the id and name of the given profile; Paper's SkullMeta keeps the whole
        // profile, including its texture properties.
        this.profile = p == null ? null : new PlayerProfile(p.getUniqueId(), p.getName());
    }

    public OfflinePlayer getOwningPlayer() {
        if (profile == null) return null;
        return profile.getId() != null ? Bukkit.getOfflinePlayer(profile.getId()) : Bukkit.getOfflinePlayer(profile.getName());
    }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        profile = owner == null ? null : new PlayerProfile(owner.getUniqueId(), owner.getName());
        return true;
    }

    public String getOwner() { return profile == null ? null : profile.getName(); }

    @Override public SkullMeta clone() { return (SkullMeta) super.clone(); }

    @Override public Map<String, Object> serialize() {
        Map<String, Object> map = super.serialize();
        if (profile != null) {
            if (profile.getId() != null) map.put("skull-owner-uuid", profile.getId().toString());
            if (profile.getName() != null) map.put("skull-owner-name", profile.getName());
        }
        return map;
    }

    @Override public void fromMap(Map<String, Object> map) {
        super.fromMap(map);
        Object id = map.get("skull-owner-uuid");
        Object name = map.get("skull-owner-name");
        if (id != null || name != null) {
            profile = new PlayerProfile(id == null ? null : UUID.fromString(id.toString()), name == null ? null : name.toString());
        }
    }
}
