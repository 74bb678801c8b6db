// Stand-in for the Paper API: org.bukkit.permissions.PermissionDefault, who has a node by default.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** true/false/op/not op (and the usual spellings: isop, operator, notop, !op, non-op ...). */
    public static PermissionDefault getByName(String name) {
        String n = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z!]", "");
        return switch (n) {
            case "true", "yes" -> TRUE;
            case "false", "no" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "notop", "!op", "notoperator", "!operator", "notadmin", "!admin", "nonop" -> NOT_OP;
            default -> null;
        };
    }
}
