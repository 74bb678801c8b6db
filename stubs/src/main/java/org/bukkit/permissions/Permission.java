// Stand-in for the Paper API: org.bukkit.permissions.Permission, a declared node with its default and children.
package org.bukkit.permissions;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Permission {
    private final String name, description;
    private final PermissionDefault def;
    private final Map<String, Boolean> children;

    public Permission(String name, String description, PermissionDefault def, Map<String, Boolean> children) {
        this.name = name; this.description = description == null ? "" : description;
        this.def = def == null ? PermissionDefault.OP : def;
        this.children = new LinkedHashMap<>(children == null ? Map.of() : children);
    }

    public Permission(String name, PermissionDefault def) { this(name, null, def, null); }

    public String getName() { return name; }
    public String getDescription() { return description; }
    public PermissionDefault getDefault() { return def; }
    /**
     * A read-only view here; Paper returns the live children map, which callers may change.
     */
    public Map<String, Boolean> getChildren() { return Collections.unmodifiableMap(children); }
}
