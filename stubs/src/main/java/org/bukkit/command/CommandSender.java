// Stand-in for the Paper API: org.bukkit.command.CommandSender, who runs a command (a player or the console).
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.Server;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    default void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }

    String getName();

    Server getServer();

    boolean hasPermission(String name);

    boolean isPermissionSet(String name);

    boolean isOp();

    void setOp(boolean value);
}
