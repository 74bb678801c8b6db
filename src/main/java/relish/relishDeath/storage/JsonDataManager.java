/*
 * Keeps the plugin's active chests, death records, trust pairs and death backups as one JSON
 * document in data.json, in the plugin's data folder. The constructor builds a Gson that stores
 * each Location as its serialized map, then loads the file into a single RelishDeathData held in
 * memory. Every getter reads that object, and every mutator changes it and then calls saveData.
 * saveData serializes on the calling thread and writes the file asynchronously, through a
 * temporary file and a move. cleanup moves chests whose expiration time has passed into death
 * records.
 */
package relish.relishDeath.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.data.DeathRecord;
import relish.relishDeath.data.RelishChestData;

public class JsonDataManager {
    private final RelishDeath plugin;
    private final File dataFile;
    private final Gson gson;

    /**
     * The only in-memory copy. Its maps are keyed by a UUID's string form, except deathBackups,
     * which is keyed by the caller's backup id.
     */
    private RelishDeathData data;
    /**
     * The newest serialized snapshot; it is volatile so the async writer reads the string set by
     * the latest caller.
     */
    private volatile String latestJson;

    public JsonDataManager(RelishDeath plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data.json");
        // A location is kept as Bukkit's plain map of it (world name, x, y, z, yaw, pitch), not the World object
        this.gson = new GsonBuilder().setPrettyPrinting()
                .registerTypeAdapter(Location.class, (JsonSerializer<Location>) (location, type, context) -> context.serialize(location.serialize()))
                .registerTypeAdapter(Location.class, (JsonDeserializer<Location>) (json, type, context) -> Location.deserialize(context.deserialize(json, Map.class)))
                .create();
        // Loading runs in the constructor, so the data is ready as soon as the object exists.
        loadData();
    }

    private void loadData() {
        // On a first run an empty file is written right away.
        if (!dataFile.exists()) {
            data = new RelishDeathData();
            saveData();
            plugin.getLogger().info("Created new data.json file");
            return;
        }

        try (FileReader reader = new FileReader(dataFile)) {
            data = gson.fromJson(reader, RelishDeathData.class);
            // Gson returns null for an empty file, so an empty data set is used instead.
            if (data == null) {
                data = new RelishDeathData();
            }
            plugin.getLogger().info("Loaded data from data.json - " +
                    data.activeChests.size() + " chests, " +
                    data.deathRecords.size() + " deaths, " +
                    data.trustRelationships.size() + " trust entries");
        } catch (Exception e) {
            // Keep the unreadable file aside, so the next save does not write over its records
            File kept = new File(dataFile.getParent(), "data-backup-" + System.currentTimeMillis() + ".json");
            plugin.getLogger().severe("Failed to load data.json (kept as " + kept.getName() + "): " + e.getMessage());
            dataFile.renameTo(kept);
            // Loading goes on with empty data, so the plugin keeps running even when the file
            // could not be read.
            data = new RelishDeathData();
        }
    }

    public CompletableFuture<Void> saveData() {
        // Serialized here, on the caller's thread, so the maps are not read while they change
        latestJson = gson.toJson(data);
        // The returned future completes normally even when writing fails; the error reaches only
        // the log.
        return CompletableFuture.runAsync(() -> {
            // One save at a time (they share the temp file), each writing the newest data
            synchronized (dataFile) {
            try {
                dataFile.getParentFile().mkdirs();

                // The content goes to a temp file first, so data.json holds either the old or the
                // new full content and never a partial write.
                File tempFile = new File(dataFile.getParent(), "data.json.tmp");
                try (FileWriter writer = new FileWriter(tempFile)) {
                    writer.write(latestJson);
                }

                // If the file system cannot move atomically, Files.move throws an IOException,
                // which is logged below.
                Files.move(tempFile.toPath(), dataFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

            } catch (IOException e) {
                plugin.getLogger().severe("Failed to save data.json: " + e.getMessage());
            }
            }
        });
    }

    // Active Chests Management
    public void addActiveChest(RelishChestData chest) {
        // Adding a chest whose UUID already exists replaces the earlier entry.
        data.activeChests.put(chest.getUuid().toString(), chest);
        saveData();
    }

    public RelishChestData getActiveChest(UUID uuid) {
        return data.activeChests.get(uuid.toString());
    }

    public void removeActiveChest(UUID uuid) {
        data.activeChests.remove(uuid.toString());
        saveData();
    }

    public Collection<RelishChestData> getAllActiveChests() {
        // Returns the map's live view, not a copy, so it changes as chests are added or removed.
        return data.activeChests.values();
    }

    public List<RelishChestData> getPlayerChests(UUID playerUuid) {
        // Scans every chest; the list from toList is unmodifiable.
        return data.activeChests.values().stream()
                .filter(chest -> chest.getOwnerUuid().equals(playerUuid))
                .toList();
    }

    // Death Records Management
    public void addDeathRecord(DeathRecord death) {
        data.deathRecords.put(death.getUuid().toString(), death);
        saveData();
    }

    public DeathRecord getDeathRecord(UUID uuid) {
        return data.deathRecords.get(uuid.toString());
    }

    public void removeDeathRecord(UUID uuid) {
        data.deathRecords.remove(uuid.toString());
        saveData();
    }

    public List<DeathRecord> getPlayerDeaths(UUID playerUuid) {
        return data.deathRecords.values().stream()
                .filter(death -> death.getOwnerUuid().equals(playerUuid))
                .toList();
    }

    // Trust Management
    public void addTrust(UUID ownerUuid, UUID trustedUuid) {
        // Creates the owner's set on the first trust. Adding a pair that already exists leaves the
        // set as it is but still saves.
        data.trustRelationships.computeIfAbsent(ownerUuid.toString(), k -> new HashSet<>())
                .add(trustedUuid.toString());
        saveData();
    }

    public void removeTrust(UUID ownerUuid, UUID trustedUuid) {
        Set<String> trusted = data.trustRelationships.get(ownerUuid.toString());
        if (trusted != null) {
            trusted.remove(trustedUuid.toString());
            // An owner with no trusted players left loses their entry, so trust_relationships
            // counts only owners who trust someone.
            if (trusted.isEmpty()) {
                data.trustRelationships.remove(ownerUuid.toString());
            }
        }
        saveData();
    }

    public boolean canAccess(UUID ownerUuid, UUID accessorUuid) {
        // An owner can always reach their own items without any entry.
        if (ownerUuid.equals(accessorUuid)) return true;

        Set<String> trusted = data.trustRelationships.get(ownerUuid.toString());
        return trusted != null && trusted.contains(accessorUuid.toString());
    }

    public Set<UUID> getTrustedPlayers(UUID ownerUuid) {
        Set<String> trusted = data.trustRelationships.get(ownerUuid.toString());
        if (trusted == null) return new HashSet<>();

        // Builds a new set of parsed UUIDs, so changes to it do not reach the stored data.
        return trusted.stream()
                .map(UUID::fromString)
                .collect(HashSet::new, HashSet::add, HashSet::addAll);
    }

    // Death Backups Management
    public void addDeathBackup(String backupId, Map<String, Object> backupData) {
        data.deathBackups.put(backupId, backupData);
        saveData();
    }

    public Map<String, Object> getDeathBackup(String backupId) {
        return data.deathBackups.get(backupId);
    }

    public Map<String, Map<String, Object>> getAllDeathBackups() {
        // A shallow copy: the outer map is new, but each backup map is shared with the stored
        // data.
        return new HashMap<>(data.deathBackups);
    }

    // Migration Methods
    public void moveChestToDeath(RelishChestData chest) {
        // Remove from active chests
        removeActiveChest(chest.getUuid());

        // Add to death records
        DeathRecord death = new DeathRecord();
        // The record keeps the chest's UUID, so the same id finds the chest before expiry and the
        // death record after. Only the fields set here are carried over.
        death.setUuid(chest.getUuid());
        death.setOwnerUuid(chest.getOwnerUuid());
        death.setOwnerName(chest.getOwnerName());
        death.setCreationTime(chest.getCreationTime());
        death.setDeathLocation(chest.getDeathLocation());
        death.setDeathCause(chest.getDeathCause());
        death.setItemCount(chest.getItemCount());
        death.setXpAmount(chest.getXpAmount());
        death.setItemsJson(chest.getItemsJson());
        death.setHelmetData(chest.getHelmetData());

        // Together with removeActiveChest this starts two saves. The first snapshot has the chest
        // removed and no record; the second holds both changes.
        addDeathRecord(death);
    }

    public void cleanup() {
        long currentTime = System.currentTimeMillis();

        // Clean expired chests
        List<RelishChestData> expiredChests = data.activeChests.values().stream()
                .filter(chest -> chest.getExpirationTime() != Long.MAX_VALUE)
                .filter(chest -> currentTime >= chest.getExpirationTime())
                .toList();

        for (RelishChestData chest : expiredChests) {
            moveChestToDeath(chest);
        }

        if (!expiredChests.isEmpty()) {
            plugin.getLogger().info("Moved " + expiredChests.size() + " expired chests to death records");
        }
    }

    public Map<String, Integer> getStatistics() {
        Map<String, Integer> stats = new HashMap<>();
        stats.put("active_chests", data.activeChests.size());
        stats.put("death_records", data.deathRecords.size());
        // Counts owners, not owner–trusted pairs.
        stats.put("trust_relationships", data.trustRelationships.size());
        stats.put("death_backups", data.deathBackups.size());
        return stats;
    }

    // Data Structure Classes
    public static class RelishDeathData {
        public Map<String, RelishChestData> activeChests = new HashMap<>();
        public Map<String, DeathRecord> deathRecords = new HashMap<>();
        public Map<String, Set<String>> trustRelationships = new HashMap<>();
        public Map<String, Map<String, Object>> deathBackups = new HashMap<>();
    }
}
