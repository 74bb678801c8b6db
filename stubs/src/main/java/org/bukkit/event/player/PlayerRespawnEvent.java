// Stand-in for the Paper API: org.bukkit.event.player.PlayerRespawnEvent (the respawn location can be changed).
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public enum RespawnReason { DEATH, END_PORTAL, PLUGIN }

    private Location respawnLocation;
    private final boolean isBedSpawn, isAnchorSpawn;
    private final RespawnReason reason;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean isBedSpawn, boolean isAnchorSpawn, RespawnReason reason) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.isBedSpawn = isBedSpawn;
        this.isAnchorSpawn = isAnchorSpawn;
        this.reason = reason;
    }

    public Location getRespawnLocation() { return respawnLocation; }

    public void setRespawnLocation(Location location) {
        if (location == null || location.getWorld() == null) throw new IllegalArgumentException("Respawn location can not be null");
        this.respawnLocation = location;
    }

    public boolean isBedSpawn() { return isBedSpawn; }
    public boolean isAnchorSpawn() { return isAnchorSpawn; }
    public RespawnReason getRespawnReason() { return reason; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
