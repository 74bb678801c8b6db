// Stand-in for PacketEvents: the server manager; the plug-in only holds a reference to it.
package com.github.retrooper.packetevents.manager.server;

/**
 * Empty here; the real one offers getVersion and more.
 */
public final class ServerManager {
}
