// Stand-in for the Paper API: com.destroystokyo.paper.profile.PlayerProfile (id and name; no textures).
package com.destroystokyo.paper.profile;

import java.util.Objects;
import java.util.UUID;

/**
 * Paper declares this type as an interface; here it is a concrete class holding only an id and a
 * name.
 */
public class PlayerProfile implements org.bukkit.profile.PlayerProfile {
    private UUID id;
    private String name;

    public PlayerProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) throw new IllegalArgumentException("Profile needs an id or a name");
        this.id = id;
        this.name = name;
    }

    @Override public UUID getUniqueId() { return id; }
    public UUID getId() { return id; }
    public void setId(UUID id) { this.id = id; }
    @Override public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isComplete() { return id != null && name != null; }
    public PlayerProfile clone() { return new PlayerProfile(id, name); }

    @Override public boolean equals(Object o) {
        return o instanceof PlayerProfile p && Objects.equals(id, p.id) && Objects.equals(name, p.name);
    }

    @Override public int hashCode() { return Objects.hash(id, name); }

    @Override public String toString() { return "PlayerProfile{" + id + ", " + name + "}"; }
}
