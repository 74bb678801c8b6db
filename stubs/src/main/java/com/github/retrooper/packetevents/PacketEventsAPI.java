// Stand-in for PacketEvents: the API object (server and player managers).
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.manager.server.ServerManager;

public final class PacketEventsAPI {
    private final ServerManager serverManager = new ServerManager();
    private final PlayerManager playerManager = new PlayerManager();

    PacketEventsAPI() {
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public PlayerManager getPlayerManager() {
        return playerManager;
    }
}
