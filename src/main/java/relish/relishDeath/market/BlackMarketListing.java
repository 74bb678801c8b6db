/*
 * Holds one black-market listing built from a stored record: its id, original owner, item map,
 * price, listing and expiry times, death details and XP. The helpers read the system clock to
 * decide expiry and to format ages for display. The item map is stored and returned without
 * copying.
 */
package relish.relishDeath.market;

import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Represents a black market listing.
 */
public class BlackMarketListing {
    private final UUID listingId;
    private final UUID originalOwnerUuid;
    private final String originalOwnerName;
    /**
     * Keys come unchanged from the stored record, and values may be null, which getItemCount
     * skips.
     */
    private final Map<Integer, ItemStack> items;
    private final double price;
    private final long listedTime;
    private final long expirationTime;
    private final String deathCause;
    private final String deathLocation;
    private final int xpAmount;

    public BlackMarketListing(UUID listingId, UUID originalOwnerUuid, String originalOwnerName,
                              Map<Integer, ItemStack> items, double price, long listedTime,
                              String deathCause, String deathLocation, int xpAmount, long expiresAt) {
        this.listingId = listingId;
        this.originalOwnerUuid = originalOwnerUuid;
        this.originalOwnerName = originalOwnerName;
        this.items = items;
        this.price = price;
        this.listedTime = listedTime;
        // Any non-positive expiresAt becomes Long.MAX_VALUE, which isExpired and
        // getTimeUntilExpiration treat as never expiring, so 0 and -1 both show "Never".
        this.expirationTime = (expiresAt > 0 && expiresAt != -1) ? expiresAt : Long.MAX_VALUE;
        this.deathCause = deathCause;
        this.deathLocation = deathLocation;
        this.xpAmount = xpAmount;
    }

    public UUID getListingId() {
        return listingId;
    }

    public UUID getOriginalOwnerUuid() {
        return originalOwnerUuid;
    }

    public String getOriginalOwnerName() {
        return originalOwnerName;
    }

    public Map<Integer, ItemStack> getItems() {
        return items;
    }

    public double getPrice() {
        return price;
    }

    public long getListedTime() {
        return listedTime;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    public String getDeathCause() {
        return deathCause;
    }

    public String getDeathLocation() {
        return deathLocation;
    }

    public int getXpAmount() {
        return xpAmount;
    }

    public boolean isExpired() {
        if (expirationTime == Long.MAX_VALUE) {
            return false;
        }
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * Sums stack amounts, not entries, so stacks of 64 and 1 give 65.
     */
    public int getItemCount() {
        int count = 0;
        for (ItemStack item : items.values()) {
            if (item != null) {
                count += item.getAmount();
            }
        }
        return count;
    }

    public String getTimeSinceListed() {
        // Uses whole minutes, rounded down: 150 minutes gives "2h ago". There is no day unit, so
        // three days shows "72h ago", and a listedTime in the future gives "Just now".
        long diff = System.currentTimeMillis() - listedTime;
        long minutes = diff / 60000;

        if (minutes < 1) {
            return "Just now";
        } else if (minutes < 60) {
            return minutes + "m ago";
        } else {
            long hours = minutes / 60;
            return hours + "h ago";
        }
    }

    public String getTimeUntilExpiration() {
        if (expirationTime == Long.MAX_VALUE) {
            return "Never";
        }
        long diff = expirationTime - System.currentTimeMillis();
        if (diff <= 0) {
            return "Expired";
        }
        // For example, 5,400,000 ms left gives 1 hour and 30 minutes, so "1h 30m". Under an hour
        // only minutes are shown, and under a minute this prints "0m".
        long hours = diff / 3600000;
        long minutes = (diff % 3600000) / 60000;
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        return minutes + "m";
    }
}
