// Stand-in for the Paper API: org.bukkit.command.Command, a named command with aliases, usage and permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String description = "", usageMessage, permission, permissionMessage;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /**
     * The default gives no suggestions here, where Paper's suggests the online player names that
     * match the last argument.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return List.of(); }

    public String getName() { return name; }
    /**
     * The label is always the name here; Paper keeps a separate label that can be changed.
     */
    public String getLabel() { return name; }
    public String getDescription() { return description; }
    public Command setDescription(String d) { description = d == null ? "" : d; return this; }
    public String getUsage() { return usageMessage; }
    public Command setUsage(String u) { usageMessage = u == null ? "" : u; return this; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> a) { aliases = new ArrayList<>(a); return this; }
    public String getPermission() { return permission; }
    public void setPermission(String p) { permission = p; }
    public String getPermissionMessage() { return permissionMessage; }
    public Command setPermissionMessage(String m) { permissionMessage = m; return this; }

    /** True when the sender may use this command (no permission set, or the sender has it). */
    public boolean testPermissionSilent(CommandSender target) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (target.hasPermission(p)) return true;
        return false;
    }

    public boolean testPermission(CommandSender target) {
        if (testPermissionSilent(target)) return true;
        target.sendMessage(permissionMessage != null ? permissionMessage
                : "I'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is a mistake.");
        return false;
    }

    @Override public String toString() { return getClass().getName() + "(" + name + ")"; }
}
