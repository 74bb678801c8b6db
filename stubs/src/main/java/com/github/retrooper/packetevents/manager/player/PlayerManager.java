// Stand-in for PacketEvents: the player manager. Gives a User per Bukkit Player, and keeps what is sent to
// each player (by UUID) so a test can see that particles reached them: sentPackets(UUID), sentPacketCount(UUID).
package com.github.retrooper.packetevents.manager.player;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;

import com.github.retrooper.packetevents.protocol.player.User;

/**
 * Test-only: real PacketEvents has no record, sentPackets or clearSentPackets.
 */
public final class PlayerManager {
    /** The most recent packets kept per player; older ones are dropped (the count keeps growing). */
    public static final int KEPT_PER_PLAYER = 10_000;

    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Object>> sent = new ConcurrentHashMap<>();
    private final Map<UUID, AtomicLong> counts = new ConcurrentHashMap<>();

    /** The User of a Bukkit Player; null for anything else. */
    public User getUser(Object player) {
        if (!(player instanceof Player p)) {
            return null;
        }
        return users.compute(p.getUniqueId(),
                (id, old) -> old != null && old.getName().equals(p.getName()) ? old : new User(id, p.getName(), this));
    }

    /** Called by User.sendPacket: the packet has reached that player. */
    public void record(UUID player, Object packet) {
        Deque<Object> kept = sent.computeIfAbsent(player, id -> new ArrayDeque<>());
        synchronized (kept) {
            kept.addLast(packet);
            if (kept.size() > KEPT_PER_PLAYER) {
                kept.removeFirst();
            }
        }
        counts.computeIfAbsent(player, id -> new AtomicLong()).incrementAndGet();
    }

    /** The packets (e.g. WrapperPlayServerParticle) sent to a player, oldest first (the last KEPT_PER_PLAYER). */
    public List<Object> sentPackets(UUID player) {
        Deque<Object> kept = sent.get(player);
        if (kept == null) {
            return List.of();
        }
        synchronized (kept) {
            return new ArrayList<>(kept);
        }
    }

    /** How many packets were ever sent to a player. */
    public long sentPacketCount(UUID player) {
        AtomicLong n = counts.get(player);
        return n == null ? 0L : n.get();
    }

    public void clearSentPackets(UUID player) {
        sent.remove(player);
        counts.remove(player);
    }
}
