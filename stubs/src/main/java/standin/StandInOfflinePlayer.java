// Stand-in server: an OfflinePlayer for a player who is not online (known from an earlier join, or only by name/id).
package standin;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import java.util.Objects;
import java.util.UUID;

public class StandInOfflinePlayer implements OfflinePlayer {
    private final StandInServer server;
    private final UUID id;
    private final String name;

    StandInOfflinePlayer(StandInServer server, UUID id, String name) {
        this.server = server; this.id = id; this.name = name;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.getPlayer(id) != null; }
    @Override public Player getPlayer() { return server.getPlayer(id); }
    @Override public boolean hasPlayedBefore() { return server.firstPlayed(id) > 0; }
    @Override public long getFirstPlayed() { return server.firstPlayed(id); }
    @Override public long getLastPlayed() { return server.lastPlayed(id); }
    @Override public boolean isOp() { return server.isOp(id); }
    @Override public void setOp(boolean value) { server.setOp(id, value); }

    @Override public boolean equals(Object o) { return o instanceof OfflinePlayer p && Objects.equals(p.getUniqueId(), id); }
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "OfflinePlayer{" + name + ", " + id + "}"; }
}
