// Stand-in for the Paper API: org.bukkit.command.ConsoleCommandSender, the server console (op, every permission).
// What it is sent goes to the stand-in server's console output.
package org.bukkit.command;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Server;
import standin.StandInServer;

public class ConsoleCommandSender implements CommandSender {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private final StandInServer server;

    public ConsoleCommandSender(StandInServer server) { this.server = server; }

    @Override public void sendMessage(String message) {
        // Legacy § colour codes are parsed and then stripped, so the console output holds plain
        // text only.
        if (message != null) server.showConsole(PLAIN.serialize(LegacyComponentSerializer.legacySection().deserialize(message)));
    }

    @Override public void sendMessage(Component message) { server.showConsole(PLAIN.serialize(message)); }
    @Override public void sendMessage(Component message, ChatType.Bound boundChatType) { sendMessage(message); }
    @SuppressWarnings("deprecation")
    @Override public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }

    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }
    @Override public boolean hasPermission(String name) { return true; }
    @Override public boolean isPermissionSet(String name) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean value) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
}
