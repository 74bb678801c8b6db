/*
 * Holds one death chest's saved record: owner, timing, cause and place of death, stored
 * experience, an access flag and the dropped items. Items are kept as NBT strings, each inside a
 * one-entry map keyed "nbt". setItems and setHelmetItem serialize stacks into that form, and
 * getItems and getHelmetItem parse them back. Each path that replaces item or helmet data ends in
 * calculateCachedValues, which keeps itemCount in step. Expiry is judged against the wall clock at
 * each call.
 */
package relish.relishDeath.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import relish.relishDeath.libs.nbtapi.NBT;
import relish.relishDeath.util.TimeUtil;

public class RelishChestData {
    
    private UUID uuid;
    private UUID ownerUuid;
    private String ownerName;
    private long creationTime;
    private long expirationTime;
    
    /**
     * Slot index to a one-entry map whose "nbt" value is the serialized stack; empty slots have no
     * key.
     */
    private Map<Integer, Map<String, Object>> itemsData;
    private Map<String, Object> helmetData;
    
    private String deathCause;
    private Location deathLocation;
    
    private boolean publicAccess = false;
    private int xpAmount;
    private int itemCount;
    
    private int playerLevel;
    private float playerExp;
    
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    
    /**
     * A new chest gets a random id and the current time as its creation time; expirationTime stays
     * 0 until set.
     */
    public RelishChestData() {
        this.uuid = UUID.randomUUID();
        this.itemsData = new HashMap<>();
        this.creationTime = System.currentTimeMillis();
    }
    
    /**
     * Reuses a known id; creationTime stays 0 until setCreationTime is called.
     */
    public RelishChestData(UUID uuid) {
        this.uuid = uuid;
        this.itemsData = new HashMap<>();
    }
    
    public void setItems(Map<Integer, ItemStack> items) {
        // Replaces the map outright, so slots missing from the argument are dropped; a null
        // argument leaves no items.
        itemsData = new HashMap<>();
        
        if (items != null) {
            for (Map.Entry<Integer, ItemStack> entry : items.entrySet()) {
                ItemStack item = entry.getValue();
                // Null and air stacks take no slot and are not counted.
                if (item != null && item.getType() != Material.AIR) {
                    try {
                        // A stack whose serialization throws is left out; the other slots are
                        // still stored.
                        itemsData.put(entry.getKey(), Map.of("nbt", NBT.itemStackToNBT(item).toString()));
                    } catch (Exception e) {
                    }
                }
            }
        }
        
        calculateCachedValues();
    }
    
    /**
     * Builds a new map on each call, so adding or removing entries in the result does not touch
     * itemsData.
     */
    public Map<Integer, ItemStack> getItems() {
        Map<Integer, ItemStack> items = new HashMap<>();
        
        if (itemsData != null) {
            for (Map.Entry<Integer, Map<String, Object>> entry : itemsData.entrySet()) {
                try {
                    // Entries that fail to parse or come back as air are skipped, so the result
                    // can hold fewer slots than itemCount.
                    ItemStack item = NBT.itemStackFromNBT(NBT.parseNBT((String) entry.getValue().get("nbt")));
                    if (item != null && item.getType() != Material.AIR) {
                        items.put(entry.getKey(), item);
                    }
                } catch (Exception e) {
                }
            }
        }
        
        return items;
    }
    
    public void setHelmetItem(ItemStack helmet) {
        if (helmet != null && helmet.getType() != Material.AIR) {
            try {
                // A failed serialization clears the helmet rather than keeping an older one.
                this.helmetData = Map.of("nbt", NBT.itemStackToNBT(helmet).toString());
            } catch (Exception e) {
                this.helmetData = null;
            }
        } else {
            this.helmetData = null;
        }
        
        calculateCachedValues();
    }
    
    public ItemStack getHelmetItem() {
        if (helmetData == null) return null;
        
        try {
            // Returns null both when no helmet is stored and when its stored NBT cannot be parsed.
            return NBT.itemStackFromNBT(NBT.parseNBT((String) helmetData.get("nbt")));
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Counts stored entries, not stack sizes: 64 arrows in one slot count as 1, and two non-empty
     * slot maps plus a helmet give 3. Null or empty slot maps are not counted.
     */
    public void calculateCachedValues() {
        int count = 0;
        
        if (itemsData != null) {
            for (Map<String, Object> itemData : itemsData.values()) {
                if (itemData != null && !itemData.isEmpty()) {
                    count++;
                }
            }
        }
        
        if (helmetData != null && !helmetData.isEmpty()) {
            count++;
        }
        
        this.itemCount = count;
    }
    
    /**
     * Long.MAX_VALUE means the chest never expires; otherwise it is expired from the millisecond
     * expirationTime is reached, and an unset 0 reads as expired.
     */
    public boolean isExpired() {
        return expirationTime != Long.MAX_VALUE && System.currentTimeMillis() >= expirationTime;
    }
    
    /**
     * Clamped at zero: 10000 ms before expiry returns 10000, and 5000 ms after it returns 0.
     */
    public long getRemainingTime() {
        return Math.max(0, expirationTime - System.currentTimeMillis());
    }
    
    public String getItemsJson() {
        return GSON.toJson(itemsData);
    }
    
    /**
     * Returns a clone, so moving the result leaves the stored location unchanged; getDeathLocation
     * returns the stored object itself.
     */
    public Location getLocation() {
        return deathLocation != null ? deathLocation.clone() : null;
    }
    
    /**
     * Block coordinates are floored: world "world" at x 10.7, y 64.0, z -5.2 gives "world @ 10,
     * 64, -6".
     */
    public String getFormattedLocation() {
        if (deathLocation == null || deathLocation.getWorld() == null) {
            return "Unknown";
        }
        
        return String.format("%s @ %d, %d, %d",
            deathLocation.getWorld().getName(),
            deathLocation.getBlockX(),
            deathLocation.getBlockY(),
            deathLocation.getBlockZ()
        );
    }
    
    public String getFormattedCountdown() {
        return TimeUtil.formatCountdown(expirationTime);
    }
    
    public UUID getUuid() {
        return uuid;
    }
    
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
    
    public UUID getOwnerUuid() {
        return ownerUuid;
    }
    
    public void setOwnerUuid(UUID ownerUuid) {
        this.ownerUuid = ownerUuid;
    }
    
    public String getOwnerName() {
        return ownerName;
    }
    
    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
    
    public long getCreationTime() {
        return creationTime;
    }
    
    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }
    
    public long getExpirationTime() {
        return expirationTime;
    }
    
    public void setExpirationTime(long expirationTime) {
        this.expirationTime = expirationTime;
    }
    
    public String getDeathCause() {
        return deathCause;
    }
    
    public void setDeathCause(String deathCause) {
        this.deathCause = deathCause;
    }
    
    public Location getDeathLocation() {
        return deathLocation;
    }
    
    public void setDeathLocation(Location deathLocation) {
        this.deathLocation = deathLocation;
    }
    
    public int getXpAmount() {
        return xpAmount;
    }
    
    public void setXpAmount(int xpAmount) {
        this.xpAmount = xpAmount;
    }
    
    public int getItemCount() {
        return itemCount;
    }
    
    /**
     * The value set here holds only until the next item or helmet setter recounts.
     */
    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }
    
    public boolean isPublicAccess() {
        return publicAccess;
    }
    
    public void setPublicAccess(boolean publicAccess) {
        this.publicAccess = publicAccess;
    }
    
    public int getPlayerLevel() {
        return playerLevel;
    }
    
    public void setPlayerLevel(int playerLevel) {
        this.playerLevel = playerLevel;
    }
    
    public float getPlayerExp() {
        return playerExp;
    }
    
    public void setPlayerExp(float playerExp) {
        this.playerExp = playerExp;
    }
    
    public Map<Integer, Map<String, Object>> getItemsData() {
        return itemsData;
    }
    
    /**
     * Stores the given map as is, then recounts itemCount.
     */
    public void setItemsData(Map<Integer, Map<String, Object>> itemsData) {
        this.itemsData = itemsData;
        calculateCachedValues();
    }
    
    public Map<String, Object> getHelmetData() {
        return helmetData;
    }
    
    public void setHelmetData(Map<String, Object> helmetData) {
        this.helmetData = helmetData;
        calculateCachedValues();
    }
    
    @Override
    public String toString() {
        return "RelishChestData{" +
                "uuid=" + uuid +
                ", owner=" + ownerName +
                ", items=" + itemCount +
                ", xp=" + xpAmount +
                ", cause=" + deathCause +
                ", remaining=" + getFormattedCountdown() +
                '}';
    }
}
