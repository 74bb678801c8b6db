// Stand-in for PacketEvents: a connected player; packets sent to it are kept by the PlayerManager.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

import com.github.retrooper.packetevents.manager.player.PlayerManager;

public final class User {
    private final UUID uuid;
    private final String name;
    private final PlayerManager manager;

    /**
     * PacketEvents builds a User around a network channel; this one has none.
     */
    public User(UUID uuid, String name, PlayerManager manager) {
        this.uuid = uuid;
        this.name = name;
        this.manager = manager;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void sendPacket(Object packet) {
        if (packet == null) {
            throw new IllegalArgumentException("packet is null");
        }
        manager.record(uuid, packet);
    }
}
