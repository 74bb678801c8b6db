// Stand-in for PacketEvents: the entry point; the stand-in server always has the API loaded.
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static final PacketEventsAPI API = new PacketEventsAPI();

    private PacketEvents() {
    }

    /**
     * Never null here; real PacketEvents gives null until setAPI.
     */
    public static PacketEventsAPI getAPI() {
        return API;
    }
}
