/*
 * Holds one stored death: the owner, creation and expiration times, location, cause, counts,
 * purchase state and item data. Items are kept in itemsData as slot → a single-entry map whose
 * "nbt" key holds an NBT string. setItems and getItems convert ItemStacks to and from that form,
 * and the helmet is held the same way in its own field. The constructor and setItemsJson parse
 * JSON into itemsData, and getItemsJson writes itemsData back out with Gson. Purchase state is
 * derived only from whether purchasedByUuid is set.
 */
package relish.relishDeath.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import relish.relishDeath.libs.nbtapi.NBT;

public class DeathRecord {

    private int id;
    private UUID uuid;
    private UUID ownerUuid;
    private String ownerName;
    private long creationTime;
    private long expirationTime;
    /**
     * The working form of the items, which getItemsJson serializes; itemsJson only keeps the last
     * string passed in.
     */
    private Map<Integer, Map<String, Object>> itemsData;
    private Map<String, Object> helmetData;
    private double purchasePrice;
    private UUID purchasedByUuid;
    /**
     * Boxed so that null can mean "not purchased", together with purchasedByUuid.
     */
    private Long purchaseTimestamp;
    private String deathCause;
    private Location deathLocation;
    private int itemCount;
    private int xpAmount;
    private String itemsJson;

    /**
     * Pretty printing makes the stored items JSON span several lines.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public DeathRecord() {
        // Starts with empty items so getItems and getItemsJson work before any data is set.
        this.itemsData = new HashMap<>();
    }

    public DeathRecord(int id, UUID ownerUuid, String ownerName,
                       long creationTime, Location deathLocation, String deathCause,
                       int itemCount, int xpAmount, String itemsJson,
                       boolean purchased, UUID purchasedByUuid, long purchaseTimestamp) {
        this.id = id;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.creationTime = creationTime;
        this.deathLocation = deathLocation;
        this.deathCause = deathCause;
        this.itemCount = itemCount;
        this.xpAmount = xpAmount;
        this.itemsJson = itemsJson;
        // The buyer id and time are kept only when purchased is true. Otherwise both are null and
        // isPurchased returns false, even if a buyer id was passed.
        this.purchasedByUuid = purchased ? purchasedByUuid : null;
        this.purchaseTimestamp = purchased ? purchaseTimestamp : null;
        this.itemsData = new HashMap<>();
        // Replaces the empty map set just above with the parsed items; null, empty or unparseable
        // JSON leaves it empty.
        loadItemsJson(itemsJson);
    }

    public void setItems(Map<Integer, ItemStack> items) {
        // Replaces all previous item data; a null map leaves the record with no items.
        itemsData = new HashMap<>();
        if (items == null) {
            return;
        }
        for (Map.Entry<Integer, ItemStack> entry : items.entrySet()) {
            ItemStack item = entry.getValue();
            if (item == null || item.getType() == Material.AIR) {
                continue;
            }
            try {
                // An item that fails to serialize is dropped without notice, so itemCount is not
                // updated to match.
                itemsData.put(entry.getKey(), Map.of("nbt", NBT.itemStackToNBT(item).toString()));
            } catch (Exception ignored) {
                // Skip items that can't be serialized
            }
        }
    }

    public Map<Integer, ItemStack> getItems() {
        Map<Integer, ItemStack> items = new HashMap<>();
        if (itemsData == null) {
            return items;
        }
        for (Map.Entry<Integer, Map<String, Object>> entry : itemsData.entrySet()) {
            try {
                // Reverses setItems. Entries that fail to parse or decode to AIR are left out, and
                // a new map is returned on each call.
                ItemStack item = NBT.itemStackFromNBT(NBT.parseNBT((String) entry.getValue().get("nbt")));
                if (item != null && item.getType() != Material.AIR) {
                    items.put(entry.getKey(), item);
                }
            } catch (Exception ignored) {
                // Skip items that can't be deserialized
            }
        }
        return items;
    }

    public void setHelmetItem(ItemStack helmet) {
        // A null or AIR helmet clears the stored helmet rather than keeping the old one.
        if (helmet == null || helmet.getType() == Material.AIR) {
            helmetData = null;
            return;
        }
        try {
            helmetData = Map.of("nbt", NBT.itemStackToNBT(helmet).toString());
        } catch (Exception ignored) {
            helmetData = null;
        }
    }

    public ItemStack getHelmetItem() {
        if (helmetData == null) {
            return null;
        }
        try {
            // Returns null both when no helmet is stored and when the stored NBT cannot be
            // decoded.
            return NBT.itemStackFromNBT(NBT.parseNBT((String) helmetData.get("nbt")));
        } catch (Exception ignored) {
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public double getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public UUID getPurchasedByUuid() {
        return purchasedByUuid;
    }

    public void setPurchasedByUuid(UUID purchasedByUuid) {
        this.purchasedByUuid = purchasedByUuid;
    }

    public Long getPurchaseTimestamp() {
        return purchaseTimestamp;
    }

    public void setPurchaseTimestamp(Long purchaseTimestamp) {
        this.purchaseTimestamp = purchaseTimestamp;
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

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getXpAmount() {
        return xpAmount;
    }

    public void setXpAmount(int xpAmount) {
        this.xpAmount = xpAmount;
    }

    public String getItemsJson() {
        if (itemsData != null) {
            // itemsData wins whenever it is set. The constructors and loadItemsJson always leave
            // it non-null, so the itemsJson fallback (or "{}") is reached only after
            // setItemsData(null). Gson writes the Integer slot keys as JSON strings.
            return GSON.toJson(itemsData);
        }
        return itemsJson != null ? itemsJson : "{}";
    }

    public void setItemsJson(String itemsJson) {
        this.itemsJson = itemsJson;
        // Re-parses the string, discarding any items set earlier through setItems.
        loadItemsJson(itemsJson);
    }

    public Map<Integer, Map<String, Object>> getItemsData() {
        return itemsData;
    }

    public void setItemsData(Map<Integer, Map<String, Object>> itemsData) {
        // Stored as given, not copied; null here makes getItems return an empty map.
        this.itemsData = itemsData;
    }

    public Map<String, Object> getHelmetData() {
        return helmetData;
    }

    public void setHelmetData(Map<String, Object> helmetData) {
        this.helmetData = helmetData;
    }

    public boolean isPurchased() {
        // Depends only on the buyer id; the purchase price and timestamp do not affect it.
        return purchasedByUuid != null;
    }

    public String getFormattedLocation() {
        if (deathLocation != null && deathLocation.getWorld() != null) {
            // Uses "world @ x, y, z". "Unknown" is returned when either the location or its world
            // is null.
            return String.format("%s @ %d, %d, %d",
                    deathLocation.getWorld().getName(),
                    deathLocation.getBlockX(),
                    deathLocation.getBlockY(),
                    deathLocation.getBlockZ());
        }
        return "Unknown";
    }

    private void loadItemsJson(String json) {
        // Reset first so that empty input never leaves stale items from an earlier call.
        itemsData = new HashMap<>();
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            // The TypeToken keeps the generic type, so Gson turns the string keys back into
            // Integer slots; the inner values use Gson's default Object mapping.
            Type type = new TypeToken<Map<Integer, Map<String, Object>>>() {}.getType();
            Map<Integer, Map<String, Object>> parsed = GSON.fromJson(json, type);
            if (parsed != null) {
                itemsData = parsed;
            }
        } catch (Exception ignored) {
            // Malformed JSON yields an empty item map instead of throwing.
            itemsData = new HashMap<>();
        }
    }
}
