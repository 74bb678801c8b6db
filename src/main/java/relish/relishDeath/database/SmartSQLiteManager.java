package relish.relishDeath.database;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.libs.nbtapi.NBT;
import relish.relishDeath.libs.nbtapi.iface.ReadWriteNBT;

/**
 * SQLite storage for graves, backups, market listings and trust data.
 * Inventories are stored as serialized item maps.
 */
public class SmartSQLiteManager {
    
    /**
     * Owning plugin, used for its data folder, its logger, debug output and the config manager
     * read when a grave moves to the market.
     */
    private final RelishDeath plugin;
    /**
     * Database file relishdeath.db inside the plugin's data folder; initialize builds the JDBC URL
     * from its absolute path.
     */
    private final File databaseFile;
    /**
     * Single shared connection, null until initialize runs. Every operation both uses it and
     * synchronizes on it, so statements from the two worker threads never interleave, and each
     * transaction sees only the autocommit mode that its own task set.
     */
    private Connection connection;
    /**
     * Runs the asynchronous operations; close shuts it down at plugin stop.
     */
    private final ExecutorService executor;
    
    /**
     * Prefix of the SQLite JDBC URL; the database file's absolute path is appended to it.
     */
    private static final String DB_URL_PREFIX = "jdbc:sqlite:";
    
    /**
     * Builds the file handle and the worker pool but opens no connection. initialize must run
     * before any other method, because each one locks on and uses the connection field.
     */
    public SmartSQLiteManager(RelishDeath plugin) {
        this.plugin = plugin;
        this.databaseFile = new File(plugin.getDataFolder(), "relishdeath.db");
        
        // Two daemon worker threads for database work
        ThreadPoolExecutor pool = new ThreadPoolExecutor(
                2,
                2,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                r -> {
                    // Worker threads are daemons named RelishDeath-DB, so a pending database task
                    // does not by itself keep the JVM alive.
                    Thread t = new Thread(r, "RelishDeath-DB");
                    t.setDaemon(true);
                    return t;
                }
        );
        // Core threads may also time out, so after 60 seconds without work both threads exit and
        // the pool starts new ones on the next submission. The queue is unbounded, so while the
        // pool runs, extra tasks wait in line instead of being rejected.
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
        
        // Ensure directory exists
        plugin.getDataFolder().mkdirs();
    }
    
    /**
     * Open the connection, apply settings and create tables
     */
    public void initialize() {
        try {
            // Load the SQLite JDBC driver
            Class.forName("org.sqlite.JDBC");
            String url = DB_URL_PREFIX + databaseFile.getAbsolutePath();
            // The SQLite driver creates the file when it does not exist, so the first start yields
            // an empty database that createTables then fills with schema.
            connection = DriverManager.getConnection(url);
            
            // Apply performance settings
            optimizeConnection();
            
            // Create tables and indexes
            createTables();
            
            plugin.getLogger().fine("Smart SQLite database initialized: " + databaseFile.getName());
            
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to initialize SQLite database: " + e.getMessage());
            // Any failure, including a missing driver class, is logged and rethrown unchecked, so
            // plugin startup sees the error instead of going on with a null connection.
            throw new RuntimeException("Database initialization failed", e);
        }
    }
    
    /**
     * Apply SQLite performance settings
     */
    private void optimizeConnection() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            // WAL checkpoint and busy_timeout
            stmt.execute("PRAGMA wal_checkpoint(PASSIVE)");
            // With a busy timeout of 5000 ms, a statement blocked by another lock on the file
            // keeps retrying for up to five seconds before it fails with a busy error.
            stmt.execute("PRAGMA busy_timeout=5000");
            // Enable WAL mode for better concurrency
            stmt.execute("PRAGMA journal_mode=WAL");
            
            // Optimize for performance
            stmt.execute("PRAGMA synchronous=NORMAL");  // Balance safety vs speed
            // A positive cache_size counts pages, so the cache holds up to 10000 pages; its size
            // in bytes depends on the database page size.
            stmt.execute("PRAGMA cache_size=10000");    // 10000 pages
            stmt.execute("PRAGMA temp_store=MEMORY");   // Use memory for temp tables
            
            // Enable memory-mapped I/O for better performance
            stmt.execute("PRAGMA mmap_size=268435456"); // 256MB mmap
            
            // SQLite keeps foreign key enforcement off by default and sets it per connection, so
            // without this line the ON DELETE CASCADE on items would not fire. The delete methods
            // here also remove items rows explicitly.
            stmt.execute("PRAGMA foreign_keys=ON");      // Enable foreign key constraints
            
            plugin.getLogger().fine("SQLite optimizations applied");
        }
    }
    
    /**
     * Create tables and indexes
     */
    private void createTables() throws SQLException {
        // One deaths table holds graves, backups and market listings, told apart by type, and each
        // has an integer id that items rows point to. expiration_time defaults to -1, which the
        // expiry queries treat as never expiring. items allows one inventory per record through
        // UNIQUE(death_id), so writers delete the old row before they insert. trust pairs are
        // unique. IF NOT EXISTS makes this harmless on every start, but it never alters a table
        // that already exists.
        try (Statement stmt = connection.createStatement()) {
            // Single table for all death-related data
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS deaths (
                    id INTEGER PRIMARY KEY,
                    uuid TEXT UNIQUE NOT NULL,
                    type TEXT NOT NULL CHECK (type IN ('grave', 'backup', 'market')),
                    owner_uuid TEXT NOT NULL,
                    owner_name TEXT NOT NULL,
                    world_name TEXT NOT NULL,
                    x REAL NOT NULL,
                    y REAL NOT NULL,
                    z REAL NOT NULL,
                    yaw REAL DEFAULT 0,
                    pitch REAL DEFAULT 0,
                    death_cause TEXT,
                    creation_time INTEGER NOT NULL,
                    expiration_time INTEGER DEFAULT -1,
                    xp_amount INTEGER DEFAULT 0,
                    level INTEGER DEFAULT 0,
                    exp_progress REAL DEFAULT 0.0,
                    item_count INTEGER DEFAULT 0,
                    public_access INTEGER DEFAULT 0,
                    purchase_price REAL DEFAULT 0,
                    purchased_by TEXT,
                    purchase_time INTEGER,
                    backup_id TEXT,
                    created_at DATETIME DEFAULT CURRENT_TIMESTAMP
                )
            """);
            
            // Items table holding one serialized inventory per death record
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS items (
                    id INTEGER PRIMARY KEY,
                    death_id INTEGER NOT NULL,
                    inventory_nbt TEXT NOT NULL,
                    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
                    FOREIGN KEY (death_id) REFERENCES deaths(id) ON DELETE CASCADE,
                    UNIQUE(death_id)
                )
            """);
            
            // Trust table for player access control
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS trust (
                    id INTEGER PRIMARY KEY,
                    owner_uuid TEXT NOT NULL,
                    trusted_uuid TEXT NOT NULL,
                    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
                    UNIQUE(owner_uuid, trusted_uuid)
                )
            """);

            // Store packages table
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS store_packages (
                    id INTEGER PRIMARY KEY,
                    player_uuid TEXT NOT NULL,
                    package_uuid TEXT UNIQUE NOT NULL,
                    queue_time INTEGER NOT NULL,
                    source TEXT,
                    inventory_nbt TEXT NOT NULL,
                    created_at DATETIME DEFAULT CURRENT_TIMESTAMP
                )
            """);

            // Indexes are created after the tables on the same statement, because each index needs
            // its table to exist.
            createIndexes(stmt);
            
            plugin.getLogger().fine("Unified database tables created/verified");
        }
    }

    
    /**
     * Create database indexes
     */
    private void createIndexes(Statement stmt) throws SQLException {
        // These back the lookups the methods make: deaths by uuid, type, owner and expiration time
        // (for expiry scans), items by death id, trust by owner, and store packages by player and
        // queue time.
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_deaths_uuid ON deaths(uuid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_deaths_type ON deaths(type)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_deaths_owner ON deaths(owner_uuid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_deaths_expiration ON deaths(expiration_time)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_items_death ON items(death_id)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_trust_owner ON trust(owner_uuid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_store_player ON store_packages(player_uuid)");
        stmt.execute("CREATE INDEX IF NOT EXISTS idx_store_queue_time ON store_packages(queue_time)");
    }
    
    // ==================== GRAVE OPERATIONS ====================
    
    /**
     * Save a grave and its serialized inventory
     */
    public CompletableFuture<Boolean> saveGrave(UUID graveUuid, UUID ownerUuid, String ownerName,
                                               Location location, String deathCause, long creationTime,
                                               long expirationTime, int xpAmount, 
                                               Map<Integer, ItemStack> items, ItemStack helmet) {
        // Inserts one grave row and at most one items row in a single transaction on the worker
        // pool. The future completes with true on commit; on any failure it logs, rolls back and
        // completes with false instead of throwing. The location and its world are read directly,
        // so callers must pass a location whose world is set. A graveUuid already present in
        // deaths breaks the UNIQUE uuid column, so the insert fails and the result is false.
        return CompletableFuture.supplyAsync(() -> {
            plugin.debug("Attempting to save grave: " + graveUuid + " for owner " + ownerName);
            // The lock is held for the whole transaction, so no other task can run statements on
            // the shared connection between setAutoCommit(false) and commit or rollback.
            synchronized (connection) {
                boolean initialAutoCommit = true;
                try {
                    // The current autocommit mode is saved before it is switched off and restored
                    // in finally, so the next task gets the same mode whether this one commits or
                    // fails.
                    initialAutoCommit = connection.getAutoCommit();
                    connection.setAutoCommit(false);
                    
                    // Both helpers filter the same way, so item_count always matches the number of
                    // entries written to items. Example: items {0: sword, 39: iron helmet} with a
                    // separate diamond helmet gives the stored map {0: sword, 103: diamond helmet}
                    // and a count of 2.
                    Map<Integer, ItemStack> storedItems = buildStoredGraveItems(items, helmet);
                    int storedItemCount = countStoredGraveItems(items, helmet);

                    // Insert into deaths table
                    int recordId;
                    try (PreparedStatement stmt = connection.prepareStatement("""
                    INSERT INTO deaths
                    (uuid, type, owner_uuid, owner_name, world_name, x, y, z, yaw, pitch,
                     death_cause, creation_time, expiration_time, xp_amount, item_count, public_access)
                    VALUES (?, 'grave', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)
                """, Statement.RETURN_GENERATED_KEYS)) {
                        stmt.setString(1, graveUuid.toString());
                        stmt.setString(2, ownerUuid.toString());
                        stmt.setString(3, ownerName);
                        stmt.setString(4, location.getWorld().getName());
                        stmt.setDouble(5, location.getX());
                        stmt.setDouble(6, location.getY());
                        stmt.setDouble(7, location.getZ());
                        stmt.setFloat(8, location.getYaw());
                        stmt.setFloat(9, location.getPitch());
                        stmt.setString(10, deathCause);
                        stmt.setLong(11, creationTime);
                        stmt.setLong(12, expirationTime);
                        stmt.setInt(13, xpAmount);
                        // item_count stores the filtered count, not items.size(), so null and air
                        // entries are not counted.
                        stmt.setInt(14, storedItemCount);

                        int rowsInserted = stmt.executeUpdate();
                        plugin.debug("Inserted " + rowsInserted + " row(s) into deaths table for grave " + graveUuid);

                        // The generated key is the new row id, and items rows reference it; a
                        // missing key raises SQLException, which rolls the whole transaction back.
                        try (ResultSet rs = stmt.getGeneratedKeys()) {
                            if (rs.next()) {
                                recordId = rs.getInt(1);
                                plugin.debug("Generated record ID: " + recordId);
                            } else {
                                throw new SQLException("Failed to get record ID");
                            }
                        }
                    }

                    // DELETE existing items first for this record
                    try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM items WHERE death_id = ?")) {
                        // items allows only one row per death_id, so any row already tied to this
                        // id is removed first, and the insert below cannot hit the unique
                        // constraint.
                        stmt.setInt(1, recordId);
                        int rowsDeleted = stmt.executeUpdate();
                        plugin.debug("Deleted " + rowsDeleted + " existing items for record " + recordId);
                    }

                    // Insert the serialized inventory
                    plugin.debug("Preparing to insert items for grave " + graveUuid + ", stored count: " + storedItemCount);
                    // When every slot is empty or air and there is no helmet, no items row is
                    // written; readers find no row and treat the inventory as empty.
                    if (!storedItems.isEmpty()) {
                        String serializedInventory = serializeInventory(storedItems);

                        try (PreparedStatement stmt = connection.prepareStatement("""
                        INSERT INTO items (death_id, inventory_nbt)
                        VALUES (?, ?)
                    """)) {
                            stmt.setInt(1, recordId);
                            stmt.setString(2, serializedInventory);

                            int itemsInserted = stmt.executeUpdate();
                            plugin.debug("Inserted " + itemsInserted + " item(s) into items table");
                        }
                    } else {
                        plugin.debug("No items to save for grave " + graveUuid);
                    }

                    // Both rows become visible only at commit. If serialization or either insert
                    // throws before this point, the catch block rolls back and neither row
                    // remains.
                    connection.commit();
                    plugin.debug("Successfully saved grave " + graveUuid);
                    return true;
                    
                } catch (Exception e) {
                    try {
                        // Rollback is tried only while autocommit is still off, which holds for
                        // any failure after setAutoCommit(false).
                        if (!connection.getAutoCommit()) {
                            plugin.debug("Rolling back transaction for grave " + graveUuid);
                            connection.rollback();
                        }
                    } catch (SQLException rollbackEx) {
                        plugin.getLogger().severe("Rollback failed: " + rollbackEx.getMessage());
                    }
                    plugin.getLogger().severe("Failed to save grave: " + e.getMessage());
                    e.printStackTrace();
                    return false;
                } finally {
                    try {
                        // The mode is restored on both success and failure. An error here is only
                        // logged, so the future's result does not change.
                        connection.setAutoCommit(initialAutoCommit);
                    } catch (SQLException e) {
                        plugin.getLogger().severe("Failed to reset auto-commit: " + e.getMessage());
                    }
                }
            }
        }, executor);
    }
    
    /**
     * Save a death backup and its serialized inventory
     */
    public CompletableFuture<Boolean> saveBackup(UUID backupUuid, UUID playerUuid, String playerName,
                                               Location location, String deathCause, long deathTime,
                                               int level, float expProgress, int totalXp,
                                               Map<Integer, ItemStack> items) {
        // Stores a backup row and its serialized inventory in one transaction, with the same lock,
        // autocommit and rollback handling as saveGrave. Unlike graves, the item map is written as
        // given: there is no air filtering and no helmet slot handling, and item_count is
        // items.size(), so null or air entries are counted. A null items map is allowed and gives
        // a count of 0 and no items row.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                boolean initialAutoCommit = true;
                try {
                    initialAutoCommit = connection.getAutoCommit();
                    connection.setAutoCommit(false);
                
                // Insert into deaths table
                int recordId;
                try (PreparedStatement stmt = connection.prepareStatement("""
                    INSERT INTO deaths
                    (uuid, type, owner_uuid, owner_name, world_name, x, y, z, yaw, pitch,
                     death_cause, creation_time, xp_amount, level, exp_progress,
                     item_count, backup_id)
                    VALUES (?, 'backup', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """, Statement.RETURN_GENERATED_KEYS)) {
                    
                    stmt.setString(1, backupUuid.toString());
                    stmt.setString(2, playerUuid.toString());
                    stmt.setString(3, playerName);
                    // A null location, or one without a world, is stored as world name unknown at
                    // the origin with zero rotation. Readers then find no world by that name and
                    // leave the location null.
                    if (location == null || location.getWorld() == null) {
                        // No death location available - store sentinel values
                        stmt.setString(4, "unknown");
                        stmt.setDouble(5, 0.0);
                        stmt.setDouble(6, 0.0);
                        stmt.setDouble(7, 0.0);
                        stmt.setFloat(8, 0.0f);
                        stmt.setFloat(9, 0.0f);
                    } else {
                        stmt.setString(4, location.getWorld().getName());
                        stmt.setDouble(5, location.getX());
                        stmt.setDouble(6, location.getY());
                        stmt.setDouble(7, location.getZ());
                        stmt.setFloat(8, location.getYaw());
                        stmt.setFloat(9, location.getPitch());
                    }
                    stmt.setString(10, deathCause);
                    stmt.setLong(11, deathTime);
                    stmt.setInt(12, totalXp);
                    stmt.setInt(13, level);
                    stmt.setFloat(14, expProgress);
                    stmt.setInt(15, items != null ? items.size() : 0);
                    // backup_id holds the same value as uuid.
                    stmt.setString(16, backupUuid.toString());
                    
                    stmt.executeUpdate();
                    
                    try (ResultSet rs = stmt.getGeneratedKeys()) {
                        if (rs.next()) {
                            recordId = rs.getInt(1);
                        } else {
                            throw new SQLException("Failed to get record ID");
                        }
                    }
                }
                
                // Insert the serialized inventory
                if (items != null && !items.isEmpty()) {
                    // The items row is skipped for a null or empty map, and readers then get an
                    // empty inventory for this backup.
                    try (PreparedStatement stmt = connection.prepareStatement("""
                        INSERT INTO items (death_id, inventory_nbt)
                        VALUES (?, ?)
                    """)) {
                        
                        stmt.setInt(1, recordId);
                        stmt.setString(2, serializeInventory(items));
                        stmt.executeUpdate();
                    }
                }
                
                connection.commit();
                plugin.debug("Saved death backup for " + playerName + 
                                   " with " + (items != null ? items.size() : 0) + " items using NBT-API");
                return true;
                
            } catch (Exception e) {
                try {
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                    }
                } catch (SQLException rollbackEx) {
                    plugin.getLogger().severe("Rollback failed: " + rollbackEx.getMessage());
                }
                plugin.getLogger().severe("Failed to save backup: " + e.getMessage());
                e.printStackTrace();
                return false;
            } finally {
                try {
                    connection.setAutoCommit(initialAutoCommit);
                } catch (SQLException e) {
                    plugin.getLogger().severe("Failed to reset auto-commit: " + e.getMessage());
                }
            }
            }
        }, executor);
    }
    
    /**
     * Load a grave and its inventory
     */
    public CompletableFuture<GraveData> loadGrave(UUID graveUuid) {
        // Reads one grave by uuid and decodes its inventory. The future completes with null when
        // no grave row matches or when any step throws. Only rows of type grave are found, so a
        // uuid that has already moved to the market also gives null. A stored helmet is split out
        // of the decoded map into the helmet field.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                try {
                GraveData graveData;
                int recordId;
                
                // Load grave data
                try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT * FROM deaths WHERE uuid = ? AND type = 'grave'")) {
                    
                    stmt.setString(1, graveUuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (!rs.next()) {
                            // Returning inside the synchronized block releases the lock, and the
                            // try blocks close the result set and statement.
                            return null;
                        }
                        
                        graveData = new GraveData();
                        recordId = rs.getInt("id");
                        graveData.uuid = UUID.fromString(rs.getString("uuid"));
                        graveData.ownerUuid = UUID.fromString(rs.getString("owner_uuid"));
                        graveData.ownerName = rs.getString("owner_name");
                        
                        // A world that is not loaded yields a null location, while the other
                        // fields are still filled.
                        World world = Bukkit.getWorld(rs.getString("world_name"));
                        if (world != null) {
                            graveData.location = new Location(world,
                                rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                                rs.getFloat("yaw"), rs.getFloat("pitch"));
                        }
                        
                        graveData.deathCause = rs.getString("death_cause");
                        graveData.creationTime = rs.getLong("creation_time");
                        graveData.expirationTime = rs.getLong("expiration_time");
                        graveData.xpAmount = rs.getInt("xp_amount");
                        graveData.itemCount = rs.getInt("item_count");
                        // public_access is stored as 0 or 1, which getBoolean reads as false or
                        // true.
                        graveData.publicAccess = rs.getBoolean("public_access");
                    }
                }
                
                if (graveData == null) {
                    return null;
                }
                
                // Load stored items; slot 103 holds the grave helmet
                graveData.items = new HashMap<>();
                
                try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT inventory_nbt FROM items WHERE death_id = ?")) {
                    
                    stmt.setInt(1, recordId);
                    try (ResultSet rs = stmt.executeQuery()) {
                        // Only the first row is read; items holds at most one row per death_id.
                        if (rs.next()) {
                            String inventoryNbt = rs.getString("inventory_nbt");
                            if (inventoryNbt != null && !inventoryNbt.isEmpty()) {
                                Map<Integer, ItemStack> allItems = deserializeInventory(inventoryNbt);
                                // Key 103 is where buildStoredGraveItems puts a separate helmet.
                                // When that key is present, key 39 is removed as well, so a helmet
                                // never appears in both items and helmet. Without key 103, key 39
                                // stays in items as an ordinary slot.
                                if (allItems.containsKey(103)) {
                                    graveData.helmet = allItems.remove(103);
                                    allItems.remove(39);
                                }
                                graveData.items = allItems;
                            }
                        }
                    }
                }
                
                // The item_count column is replaced by a count of the decoded data, so the value
                // reflects what was actually decoded; items {0: sword} plus a helmet gives 2.
                graveData.itemCount = countStoredGraveItems(graveData.items, graveData.helmet);
                return graveData;
                
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to load grave: " + e.getMessage());
                // Errors complete with null, the same value as a missing grave, so callers cannot
                // tell the two apart from the result alone.
                return null;
            }
            }
        }, executor);
    }
    
    /**
     * Get a player's backups, newest first
     */
    public CompletableFuture<List<BackupData>> getPlayerBackups(UUID playerUuid) {
        // Lists one player's backups newest first by creation_time, each with its decoded
        // inventory. An exception stops the scan, and the future completes with the backups read
        // up to that point, so a failure can give a partial or empty list instead of an error.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                List<BackupData> backups = new ArrayList<>();
                
                try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT * FROM deaths WHERE owner_uuid = ? AND type = 'backup' ORDER BY creation_time DESC")) {
                    
                    stmt.setString(1, playerUuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        
                        // loadItemsForRecord runs a second statement on the same connection while
                        // this result set is still open. This task already holds the lock, so no
                        // other task can use the connection in between.
                        while (rs.next()) {
                            BackupData backup = new BackupData();
                            backup.uuid = UUID.fromString(rs.getString("uuid"));
                            backup.ownerUuid = UUID.fromString(rs.getString("owner_uuid"));
                            backup.ownerName = rs.getString("owner_name");
                            backup.deathCause = rs.getString("death_cause");
                            backup.deathTime = rs.getLong("creation_time");
                            backup.level = rs.getInt("level");
                            backup.expProgress = rs.getFloat("exp_progress");
                            backup.xpAmount = rs.getInt("xp_amount");
                            backup.itemCount = rs.getInt("item_count");
                            
                            // As in loadGrave, a world that is not loaded leaves location null.
                            World world = Bukkit.getWorld(rs.getString("world_name"));
                            if (world != null) {
                                backup.location = new Location(world,
                                    rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                                    rs.getFloat("yaw"), rs.getFloat("pitch"));
                            }
                            
                            // Load stored items
                            backup.items = loadItemsForRecord(rs.getInt("id"));
                            backups.add(backup);
                        }
                    }
                    
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to get player backups: " + e.getMessage());
                }
                
                return backups;
            }
        }, executor);
    }
    
    /**
     * Get the 100 most recent backups
     */
    public CompletableFuture<List<BackupData>> getAllBackups() {
        // Uses the same mapping as getPlayerBackups but covers every player and stops at the 100
        // newest rows; older backups are not returned here.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                List<BackupData> backups = new ArrayList<>();
                
                try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT * FROM deaths WHERE type = 'backup' ORDER BY creation_time DESC LIMIT 100");
                     ResultSet rs = stmt.executeQuery()) {
                    
                    while (rs.next()) {
                        BackupData backup = new BackupData();
                        backup.uuid = UUID.fromString(rs.getString("uuid"));
                        backup.ownerUuid = UUID.fromString(rs.getString("owner_uuid"));
                        backup.ownerName = rs.getString("owner_name");
                        backup.deathCause = rs.getString("death_cause");
                        backup.deathTime = rs.getLong("creation_time");
                        backup.level = rs.getInt("level");
                        backup.expProgress = rs.getFloat("exp_progress");
                        backup.xpAmount = rs.getInt("xp_amount");
                        backup.itemCount = rs.getInt("item_count");
                        
                        World world = Bukkit.getWorld(rs.getString("world_name"));
                        if (world != null) {
                            backup.location = new Location(world,
                                rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                                rs.getFloat("yaw"), rs.getFloat("pitch"));
                        }
                        
                        // Backup inventories are returned as stored, with no helmet slot handling.
                        backup.items = loadItemsForRecord(rs.getInt("id"));
                        backups.add(backup);
                    }
                    
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to get all backups: " + e.getMessage());
                }
                
                return backups;
            }
        }, executor);
    }
    
    /**
     * Get the 100 most recent market listings
     */
    public CompletableFuture<List<GraveData>> getAllMarketItems() {
        // Returns up to the 100 newest market rows as GraveData, reusing the grave fields.
        // creation_time here is the moment the row became a listing, because
        // moveGraveToDeathRecordInternal rewrites it.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                List<GraveData> marketItems = new ArrayList<>();
                
                try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT * FROM deaths WHERE type = 'market' ORDER BY creation_time DESC LIMIT 100");
                     ResultSet rs = stmt.executeQuery()) {
                    
                    while (rs.next()) {
                        GraveData item = new GraveData();
                        item.uuid = UUID.fromString(rs.getString("uuid"));
                        item.ownerUuid = UUID.fromString(rs.getString("owner_uuid"));
                        item.ownerName = rs.getString("owner_name");
                        item.deathCause = rs.getString("death_cause");
                        item.creationTime = rs.getLong("creation_time");
                        item.expirationTime = rs.getLong("expiration_time");
                        item.xpAmount = rs.getInt("xp_amount");
                        item.itemCount = rs.getInt("item_count");
                        item.publicAccess = rs.getBoolean("public_access");
                        
                        World world = Bukkit.getWorld(rs.getString("world_name"));
                        if (world != null) {
                            item.location = new Location(world,
                                rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                                rs.getFloat("yaw"), rs.getFloat("pitch"));
                        }
                        
                        // loadItemsForRecord does not split out key 103, so a helmet carried over
                        // from a grave stays in items under that key and helmet stays null.
                        item.items = loadItemsForRecord(rs.getInt("id"));
                        marketItems.add(item);
                    }
                    
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to get market items: " + e.getMessage());
                }
                
                return marketItems;
            }
        }, executor);
    }
    
    /**
     * Decodes the single items row for a record id and returns an empty map when there is no row
     * or the row holds an empty string. It takes no lock itself and passes SQLException to the
     * caller, so it must be called from code that already holds the connection monitor.
     */
    private Map<Integer, ItemStack> loadItemsForRecord(int recordId) throws SQLException {
        Map<Integer, ItemStack> items = new HashMap<>();
        
        try (PreparedStatement stmt = connection.prepareStatement(
            "SELECT inventory_nbt FROM items WHERE death_id = ?")) {
            stmt.setInt(1, recordId);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    String inventoryNbt = rs.getString("inventory_nbt");
                    if (inventoryNbt != null && !inventoryNbt.isEmpty()) {
                        items = deserializeInventory(inventoryNbt);
                    }
                }
            }
        }
        
        return items;
    }
    
    // ==================== TRUST SYSTEM ====================
    
    public CompletableFuture<Boolean> addTrust(UUID ownerUuid, UUID trustedUuid) {
        // Records that ownerUuid trusts trustedUuid. INSERT OR IGNORE turns a repeated pair into a
        // no-op, so the result is true only when a new row was added; an existing pair and an
        // error both give false.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                try (PreparedStatement stmt = connection.prepareStatement(
                    "INSERT OR IGNORE INTO trust (owner_uuid, trusted_uuid) VALUES (?, ?)")) {
                    stmt.setString(1, ownerUuid.toString());
                    stmt.setString(2, trustedUuid.toString());
                    return stmt.executeUpdate() > 0;
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to add trust: " + e.getMessage());
                    return false;
                }
            }
        }, executor);
    }

    public CompletableFuture<Boolean> removeTrust(UUID ownerUuid, UUID trustedUuid) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                try (PreparedStatement stmt = connection.prepareStatement(
                    "DELETE FROM trust WHERE owner_uuid = ? AND trusted_uuid = ?")) {
                    stmt.setString(1, ownerUuid.toString());
                    stmt.setString(2, trustedUuid.toString());
                    // True only when a row was removed; a pair that was never trusted gives false,
                    // the same as an error.
                    return stmt.executeUpdate() > 0;
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to remove trust: " + e.getMessage());
                    return false;
                }
            }
        }, executor);
    }
    
    public CompletableFuture<Boolean> canAccess(UUID ownerUuid, UUID accessorUuid) {
        // Owners always have access to their own records. This check returns an already completed
        // future and touches neither the database nor the executor.
        if (ownerUuid.equals(accessorUuid)) {
            return CompletableFuture.completedFuture(true);
        }
        
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT 1 FROM trust WHERE owner_uuid = ? AND trusted_uuid = ?")) {
                    stmt.setString(1, ownerUuid.toString());
                    stmt.setString(2, accessorUuid.toString());
                    
                    try (ResultSet rs = stmt.executeQuery()) {
                        // Trust runs one way: only a row with this owner and this accessor grants
                        // access, not the reverse pair. Errors are logged and answered as no
                        // access.
                        return rs.next();
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to check trust: " + e.getMessage());
                    return false;
                }
            }
        }, executor);
    }

    /**
     * Replaces a grave's stored inventory and XP in one transaction. It applies the same helmet
     * and air filtering as saveGrave, so later loads split the helmet the same way. The result is
     * false for a null uuid, for an unknown or non-grave uuid, and for any failure, which is
     * rolled back.
     */
    public CompletableFuture<Boolean> updateGraveInventory(UUID graveUuid, int xpAmount, Map<Integer, ItemStack> items, ItemStack helmet) {
        if (graveUuid == null) {
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                boolean initialAutoCommit = true;
                try {
                    initialAutoCommit = connection.getAutoCommit();
                    connection.setAutoCommit(false);

                    int recordId = -1;
                    try (PreparedStatement stmt = connection.prepareStatement(
                            "SELECT id FROM deaths WHERE uuid = ? AND type = 'grave'")) {
                        stmt.setString(1, graveUuid.toString());
                        try (ResultSet rs = stmt.executeQuery()) {
                            if (rs.next()) {
                                recordId = rs.getInt("id");
                            }
                        }
                    }

                    // The return still runs finally, which restores autocommit; nothing has been
                    // written yet, so no commit or rollback is needed.
                    if (recordId <= 0) {
                        return false;
                    }

                    Map<Integer, ItemStack> storedItems = buildStoredGraveItems(items, helmet);
                    int itemCount = countStoredGraveItems(items, helmet);

                    try (PreparedStatement stmt = connection.prepareStatement(
                            "UPDATE deaths SET xp_amount = ?, item_count = ? WHERE id = ?")) {
                        // Negative values are clamped to zero before storing; an xpAmount of -5 is
                        // stored as 0.
                        stmt.setInt(1, Math.max(0, xpAmount));
                        stmt.setInt(2, Math.max(0, itemCount));
                        stmt.setInt(3, recordId);
                        stmt.executeUpdate();
                    }

                    // The old items row is deleted before the new one is inserted, because items
                    // allows one row per death_id. If the new map is empty, the grave is left with
                    // no items row.
                    try (PreparedStatement stmt = connection.prepareStatement(
                            "DELETE FROM items WHERE death_id = ?")) {
                        stmt.setInt(1, recordId);
                        stmt.executeUpdate();
                    }

                    if (!storedItems.isEmpty()) {
                        try (PreparedStatement stmt = connection.prepareStatement(
                                "INSERT INTO items (death_id, inventory_nbt) VALUES (?, ?)")) {
                            stmt.setInt(1, recordId);
                            stmt.setString(2, serializeInventory(storedItems));
                            stmt.executeUpdate();
                        }
                    }

                    connection.commit();
                    return true;
                } catch (Exception e) {
                    try {
                        if (!connection.getAutoCommit()) {
                            connection.rollback();
                        }
                    } catch (SQLException rollbackEx) {
                        plugin.getLogger().severe("Rollback failed: " + rollbackEx.getMessage());
                    }
                    plugin.getLogger().severe("Failed to update grave inventory: " + e.getMessage());
                    return false;
                } finally {
                    try {
                        connection.setAutoCommit(initialAutoCommit);
                    } catch (SQLException e) {
                        plugin.getLogger().severe("Failed to reset auto-commit: " + e.getMessage());
                    }
                }
            }
        }, executor);
    }

    /**
     * Returns the set of players an owner trusts. A null owner gets an empty set without touching
     * the database, and a failed query returns whatever was read before the error.
     */
    public CompletableFuture<Set<UUID>> getTrustedPlayers(UUID ownerUuid) {
        if (ownerUuid == null) {
            return CompletableFuture.completedFuture(new HashSet<>());
        }
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                Set<UUID> trusted = new HashSet<>();
                try (PreparedStatement stmt = connection.prepareStatement(
                        "SELECT trusted_uuid FROM trust WHERE owner_uuid = ?")) {
                    stmt.setString(1, ownerUuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            // A trusted_uuid that is not a valid UUID string is skipped, so one
                            // bad row does not drop the others.
                            try {
                                trusted.add(UUID.fromString(rs.getString("trusted_uuid")));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to get trusted players: " + e.getMessage());
                }
                return trusted;
            }
        }, executor);
    }

    /**
     * Counts an owner's trust rows; a null owner, no rows and an error all give 0.
     */
    public CompletableFuture<Integer> getTrustCount(UUID ownerUuid) {
        if (ownerUuid == null) {
            return CompletableFuture.completedFuture(0);
        }
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                try (PreparedStatement stmt = connection.prepareStatement(
                        "SELECT COUNT(*) AS cnt FROM trust WHERE owner_uuid = ?")) {
                    stmt.setString(1, ownerUuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            return rs.getInt("cnt");
                        }
                        return 0;
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to get trust count: " + e.getMessage());
                    return 0;
                }
            }
        }, executor);
    }

    /**
     * Sets a grave's public_access flag to 1 or 0 and completes with whether the stored value now
     * matches the request. Only rows of type grave change, so a market or backup uuid gives false.
     */
    public CompletableFuture<Boolean> setGravePublicAccess(UUID graveUuid, boolean publicAccess) {
        if (graveUuid == null) {
            return CompletableFuture.completedFuture(false);
        }
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                int desired = publicAccess ? 1 : 0;
                try (PreparedStatement stmt = connection.prepareStatement(
                        "UPDATE deaths SET public_access = ? WHERE uuid = ? AND type = 'grave'")) {
                    stmt.setInt(1, desired);
                    stmt.setString(2, graveUuid.toString());
                    int updated = stmt.executeUpdate();
                    // An update count above zero means the grave row was found and written.
                    if (updated > 0) {
                        return true;
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to update grave public access: " + e.getMessage());
                    return false;
                }
                // Reached only when the update touched no row: a missing grave gives false, and
                // otherwise the stored value is compared with the requested one.
                try (PreparedStatement stmt = connection.prepareStatement(
                        "SELECT public_access FROM deaths WHERE uuid = ? AND type = 'grave'")) {
                    stmt.setString(1, graveUuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (!rs.next()) {
                            return false;
                        }
                        return rs.getInt("public_access") == desired;
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to update grave public access: " + e.getMessage());
                    return false;
                }
            }
        }, executor);
    }

    /**
     * Loads all of one player's graves newest first, decoding each inventory from the joined items
     * row and splitting the helmet at key 103 as loadGrave does. Unlike loadGrave, itemCount keeps
     * the stored item_count column instead of counting the decoded items.
     */
    public CompletableFuture<List<GraveData>> getPlayerGraves(UUID playerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                List<GraveData> graves = new ArrayList<>();
                // The LEFT JOIN keeps graves that have no items row; their inventory_nbt is null
                // and they get an empty map. Because items has one row per death_id, each grave
                // appears at most once.
                try (PreparedStatement stmt = connection.prepareStatement(
                        "SELECT d.*, i.inventory_nbt FROM deaths d LEFT JOIN items i ON i.death_id = d.id WHERE d.owner_uuid = ? AND d.type = 'grave' ORDER BY d.creation_time DESC")) {
                    stmt.setString(1, playerUuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            // Each row is built in its own try, so a row with a bad UUID or an
                            // inventory that cannot be decoded is logged and skipped while the
                            // other graves still load.
                            try {
                                GraveData grave = new GraveData();
                                grave.uuid = UUID.fromString(rs.getString("uuid"));
                                grave.ownerUuid = UUID.fromString(rs.getString("owner_uuid"));
                                grave.ownerName = rs.getString("owner_name");
                                grave.deathCause = rs.getString("death_cause");
                                grave.creationTime = rs.getLong("creation_time");
                                grave.expirationTime = rs.getLong("expiration_time");
                                grave.xpAmount = rs.getInt("xp_amount");
                                grave.itemCount = rs.getInt("item_count");
                                grave.publicAccess = rs.getBoolean("public_access");

                                World world = Bukkit.getWorld(rs.getString("world_name"));
                                if (world != null) {
                                    grave.location = new Location(world,
                                            rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                                            rs.getFloat("yaw"), rs.getFloat("pitch"));
                                }

                                // Empty text and null both give an empty map, so items is never
                                // null for a grave built here.
                                String inventoryNbt = rs.getString("inventory_nbt");
                                if (inventoryNbt != null && !inventoryNbt.isEmpty()) {
                                    Map<Integer, ItemStack> allItems = deserializeInventory(inventoryNbt);
                                    if (allItems.containsKey(103)) {
                                        grave.helmet = allItems.remove(103);
                                        allItems.remove(39);
                                    }
                                    grave.items = allItems;
                                } else {
                                    grave.items = new HashMap<>();
                                }

                                graves.add(grave);
                            } catch (Exception e) {
                                plugin.getLogger().warning("Failed to load grave row: " + e.getMessage());
                            }
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to get player graves: " + e.getMessage());
                }
                return graves;
            }
        }, executor);
    }

    /**
     * Applies the same per-row mapping as getPlayerGraves to every grave of every owner, with no
     * limit. Rows already moved to the market are left out by the type filter, while graves past
     * their expiration time that have not moved yet are still included.
     */
    public CompletableFuture<List<GraveData>> getAllActiveGraves() {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                List<GraveData> graves = new ArrayList<>();
                try (PreparedStatement stmt = connection.prepareStatement(
                        "SELECT d.*, i.inventory_nbt FROM deaths d LEFT JOIN items i ON i.death_id = d.id WHERE d.type = 'grave' ORDER BY d.creation_time DESC");
                     ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        try {
                            GraveData grave = new GraveData();
                            grave.uuid = UUID.fromString(rs.getString("uuid"));
                            grave.ownerUuid = UUID.fromString(rs.getString("owner_uuid"));
                            grave.ownerName = rs.getString("owner_name");
                            grave.deathCause = rs.getString("death_cause");
                            grave.creationTime = rs.getLong("creation_time");
                            grave.expirationTime = rs.getLong("expiration_time");
                            grave.xpAmount = rs.getInt("xp_amount");
                            grave.itemCount = rs.getInt("item_count");
                            grave.publicAccess = rs.getBoolean("public_access");

                            World world = Bukkit.getWorld(rs.getString("world_name"));
                            if (world != null) {
                                grave.location = new Location(world,
                                        rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                                        rs.getFloat("yaw"), rs.getFloat("pitch"));
                            }

                            String inventoryNbt = rs.getString("inventory_nbt");
                            if (inventoryNbt != null && !inventoryNbt.isEmpty()) {
                                Map<Integer, ItemStack> allItems = deserializeInventory(inventoryNbt);
                                if (allItems.containsKey(103)) {
                                    grave.helmet = allItems.remove(103);
                                    allItems.remove(39);
                                }
                                grave.items = allItems;
                            } else {
                                grave.items = new HashMap<>();
                            }

                            graves.add(grave);
                        } catch (Exception e) {
                            plugin.getLogger().warning("Failed to load grave row: " + e.getMessage());
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to get all active graves: " + e.getMessage());
                }
                return graves;
            }
        }, executor);
    }

    /**
     * Delete a grave and its items. Removes the record from deaths and items tables.
     */
    public CompletableFuture<Boolean> deleteGrave(UUID graveUuid) {
        // Removes one grave and its inventory in a transaction. The result is true only when a
        // grave row with this uuid existed and both deletes committed.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                boolean initialAutoCommit = true;
                try {
                    initialAutoCommit = connection.getAutoCommit();
                    connection.setAutoCommit(false);

                    // Find the record id for this grave
                    int recordId = -1;
                    try (PreparedStatement stmt = connection.prepareStatement(
                            "SELECT id FROM deaths WHERE uuid = ? AND type = 'grave'")) {
                        stmt.setString(1, graveUuid.toString());
                        try (ResultSet rs = stmt.executeQuery()) {
                            if (rs.next()) {
                                recordId = rs.getInt("id");
                            }
                        }
                    }

                    // No matching grave, including a uuid that belongs to a backup or market row,
                    // gives false without deleting anything.
                    if (recordId == -1) {
                        return false;
                    }

                    // Delete items linked to this record
                    try (PreparedStatement stmt = connection.prepareStatement(
                            "DELETE FROM items WHERE death_id = ?")) {
                        // Items are deleted explicitly instead of relying only on ON DELETE
                        // CASCADE, and before the parent row, so no items row ever points at a
                        // missing record.
                        stmt.setInt(1, recordId);
                        stmt.executeUpdate();
                    }

                    // Delete the death record itself
                    try (PreparedStatement stmt = connection.prepareStatement(
                            "DELETE FROM deaths WHERE id = ?")) {
                        stmt.setInt(1, recordId);
                        stmt.executeUpdate();
                    }

                    connection.commit();
                    return true;
                } catch (Exception e) {
                    try {
                        if (!connection.getAutoCommit()) {
                            connection.rollback();
                        }
                    } catch (SQLException rollbackEx) {
                        plugin.getLogger().severe("Rollback failed: " + rollbackEx.getMessage());
                    }
                    plugin.getLogger().severe("Failed to delete grave: " + e.getMessage());
                    return false;
                } finally {
                    try {
                        connection.setAutoCommit(initialAutoCommit);
                    } catch (SQLException e) {
                        plugin.getLogger().warning("Failed to reset auto-commit: " + e.getMessage());
                    }
                }
            }
        }, executor);
    }

    /**
     * Delete a market listing.
     */
    public CompletableFuture<Boolean> deleteMarketListing(UUID listingUuid) {
        // Works like deleteGrave, but only for rows of type market.
        return CompletableFuture.supplyAsync(() -> {
            // The null check runs on the worker thread, so even a null uuid completes
            // asynchronously with false.
            if (listingUuid == null) {
                return false;
            }
            synchronized (connection) {
                boolean initialAutoCommit = true;
                try {
                    initialAutoCommit = connection.getAutoCommit();
                    connection.setAutoCommit(false);

                    int recordId = -1;
                    try (PreparedStatement stmt = connection.prepareStatement(
                            "SELECT id FROM deaths WHERE uuid = ? AND type = 'market'")) {
                        stmt.setString(1, listingUuid.toString());
                        try (ResultSet rs = stmt.executeQuery()) {
                            if (rs.next()) {
                                recordId = rs.getInt("id");
                            }
                        }
                    }

                    if (recordId == -1) {
                        return false;
                    }

                    try (PreparedStatement stmt = connection.prepareStatement(
                            "DELETE FROM items WHERE death_id = ?")) {
                        stmt.setInt(1, recordId);
                        stmt.executeUpdate();
                    }

                    try (PreparedStatement stmt = connection.prepareStatement(
                            "DELETE FROM deaths WHERE id = ?")) {
                        stmt.setInt(1, recordId);
                        stmt.executeUpdate();
                    }

                    connection.commit();
                    return true;
                } catch (Exception e) {
                    try {
                        if (!connection.getAutoCommit()) {
                            connection.rollback();
                        }
                    } catch (SQLException rollbackEx) {
                        plugin.getLogger().severe("Rollback failed: " + rollbackEx.getMessage());
                    }
                    plugin.getLogger().severe("Failed to delete market listing: " + e.getMessage());
                    return false;
                } finally {
                    try {
                        connection.setAutoCommit(initialAutoCommit);
                    } catch (SQLException e) {
                        plugin.getLogger().warning("Failed to reset auto-commit: " + e.getMessage());
                    }
                }
            }
        }, executor);
    }

    /**
     * Turns a grave row into a market listing in place by changing its type and resetting its
     * times. The id stays the same, so its items row follows without being copied. Returns true
     * when a grave row was changed.
     */
    private boolean moveGraveToDeathRecordInternal(UUID graveUuid) {
        // Java intrinsic locks are reentrant, so cleanupExpiredGraves can call this while it
        // already holds the same monitor.
        synchronized (connection) {
        boolean initialAutoCommit = true;
        try {
            initialAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);

            long now = System.currentTimeMillis();
            // The expiration setting is read on every call rather than cached here, so a changed
            // value applies to later moves.
            long expirationHours = plugin.getConfigManager().getBlackMarketExpirationHours();
            // A setting of zero or less stores -1, meaning the listing never expires. Otherwise
            // the hours are converted to milliseconds and added to now: 24 hours adds 24 ×
            // 3,600,000 = 86,400,000 ms.
            long marketExpirationTime = (expirationHours <= 0)
                    ? -1
                    : now + (expirationHours * 60L * 60L * 1000L);

            int updated = 0;
            // The type = 'grave' condition means a second call for the same uuid updates nothing
            // and returns false, so a grave is moved only once.
            try (PreparedStatement stmt = connection.prepareStatement(
                    "UPDATE deaths SET type = 'market', creation_time = ?, expiration_time = ? " +
                            "WHERE uuid = ? AND type = 'grave'")) {
                stmt.setLong(1, now);
                stmt.setLong(2, marketExpirationTime);
                stmt.setString(3, graveUuid.toString());
                updated = stmt.executeUpdate();
            }

            connection.commit();
            // Commit runs even when no row matched, which simply ends an empty transaction.
            return updated > 0;
        } catch (Exception e) {
            try {
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (SQLException rollbackEx) {
                plugin.getLogger().severe("Rollback failed: " + rollbackEx.getMessage());
            }
            plugin.getLogger().severe("Failed to move grave to death record: " + e.getMessage());
            return false;
        } finally {
            try {
                connection.setAutoCommit(initialAutoCommit);
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to reset auto-commit: " + e.getMessage());
            }
        }
        }
    }

    /**
     * Public entry point that runs the grave-to-market conversion on the worker pool.
     */
    public CompletableFuture<Boolean> moveGraveToDeathRecord(UUID graveUuid) {
        return CompletableFuture.supplyAsync(() -> moveGraveToDeathRecordInternal(graveUuid), executor);
    }

    /**
     * Cleanup expired graves - move them to the market
     */
    public CompletableFuture<Integer> cleanupExpiredGraves() {
        // Finds graves whose expiration time has passed and converts each one to a market listing,
        // completing with the number converted. Graves with -1 never expire and are excluded.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
            long currentTime = System.currentTimeMillis();
            int moved = 0;
            
            try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT uuid FROM deaths WHERE type = 'grave' AND expiration_time <= ? AND expiration_time != -1")) {
                stmt.setLong(1, currentTime);
                try (ResultSet rs = stmt.executeQuery()) {
                    // All uuids are collected before any update, so the move statements do not
                    // change rows under this query while it is still being read.
                    List<UUID> expiredGraves = new ArrayList<>();
                    while (rs.next()) {
                        expiredGraves.add(UUID.fromString(rs.getString("uuid")));
                    }

                    // Each grave moves in its own transaction. A failed move is logged inside
                    // moveGraveToDeathRecordInternal, is not counted, and does not stop the rest.
                    for (UUID graveUuid : expiredGraves) {
                        if (moveGraveToDeathRecordInternal(graveUuid)) {
                            moved++;
                        }
                    }

                }
                
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to cleanup expired graves: " + e.getMessage());
            }
            
            return moved;
            }
        }, executor);
    }

    /**
     * Lists grave uuids that are expired relative to the caller's time without changing anything.
     * A time of 1000 matches expiration values of 1000 or less, but never -1.
     */
    public CompletableFuture<List<UUID>> getExpiredGraveUuids(long currentTime) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                List<UUID> expired = new ArrayList<>();
                try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT uuid FROM deaths WHERE type = 'grave' AND expiration_time <= ? AND expiration_time != -1")) {
                    stmt.setLong(1, currentTime);
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            // Invalid uuid strings are skipped one by one, so the other rows are
                            // still returned.
                            try {
                                expired.add(UUID.fromString(rs.getString("uuid")));
                            } catch (Exception ignored) {
                            }
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to get expired graves: " + e.getMessage());
                }
                return expired;
            }
        }, executor);
    }

    /**
     * Shifts every expiring grave's expiration time by durationMs and completes with the number of
     * rows changed, or 0 on error. Never-expiring graves (-1) are left alone. For example,
     * 1,000,000 with a durationMs of 60,000 becomes 1,060,000, and a negative duration moves the
     * time earlier.
     */
    public CompletableFuture<Integer> adjustGraveExpirationTimes(long durationMs) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                int adjustedCount = 0;
                try (PreparedStatement stmt = connection.prepareStatement(
                    "UPDATE deaths SET expiration_time = expiration_time + ? WHERE type = 'grave' AND expiration_time != -1")) {
                    stmt.setLong(1, durationMs);
                    adjustedCount = stmt.executeUpdate();
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to adjust grave expiration times: " + e.getMessage());
                }
                return adjustedCount;
            }
        }, executor);
    }
    
    /**
     * Get database statistics
     */
    public CompletableFuture<Map<String, Integer>> getStatistics() {
        // Collects row counts per deaths type under keys such as grave_deaths, backup_deaths and
        // market_deaths, plus the trust row count under trust. A type with no rows gets no key
        // rather than a 0 entry, and on error the map holds whatever was gathered before it.
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                Map<String, Integer> stats = new HashMap<>();
                
                try {
                // Count deaths by type
                try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT type, COUNT(*) as count FROM deaths GROUP BY type");
                     ResultSet rs = stmt.executeQuery()) {
                    
                    while (rs.next()) {
                        String type = rs.getString("type");
                        int count = rs.getInt("count");
                        stats.put(type + "_deaths", count);
                    }
                }
                
                // Count trust entries
                try (PreparedStatement stmt = connection.prepareStatement("SELECT COUNT(*) FROM trust");
                     ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        stats.put("trust", rs.getInt(1));
                    }
                }
                
                } catch (Exception e) {
                    plugin.getLogger().severe("Failed to get statistics: " + e.getMessage());
                }
                
                return stats;
            }
        }, executor);
    }
    
    // ==================== SERIALIZATION ====================
    
    /**
     * Serialize an ItemStack to an NBT string using NBT-API
     */
    private String serializeItemStackNBT(ItemStack item) {
        // Converts one ItemStack to NBT text through NBT-API; any failure is logged and rethrown
        // unchecked.
        try {
            ReadWriteNBT nbt = NBT.itemStackToNBT(item);
            return nbt.toString();
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to serialize item with NBT-API: " + e.getMessage());
            throw new RuntimeException("NBT serialization failed", e);
        }
    }
    
    /**
     * Deserialize an ItemStack from an NBT string using NBT-API
     */
    private ItemStack deserializeItemStackNBT(String nbtString) {
        // A null or empty string gives null instead of an item; parse or conversion errors are
        // logged and rethrown unchecked.
        try {
            if (nbtString == null || nbtString.isEmpty()) {
                return null;
            }
            
            ReadWriteNBT nbt = NBT.parseNBT(nbtString);
            return NBT.itemStackFromNBT(nbt);
        } catch (Exception e) {
            plugin.getLogger().severe("Failed to deserialize item with NBT-API: " + e.getMessage());
            throw new RuntimeException("NBT deserialization failed", e);
        }
    }

    // Copies non-air items; a given helmet is stored in slot 103 and replaces slot 39
    private Map<Integer, ItemStack> buildStoredGraveItems(Map<Integer, ItemStack> items, ItemStack helmet) {
        // Stacks are cloned, so later changes to the caller's items do not alter what gets
        // serialized.
        Map<Integer, ItemStack> storedItems = new HashMap<>();
        // A helmet counts only when it is non-null and not air. An air helmet is treated as no
        // helmet, and slot 39 from items is then kept.
        boolean hasHelmet = helmet != null && helmet.getType() != Material.AIR;
        if (items != null) {
            for (Map.Entry<Integer, ItemStack> entry : items.entrySet()) {
                Integer slot = entry.getKey();
                ItemStack stack = entry.getValue();
                if (slot == null || stack == null || stack.getType() == Material.AIR) {
                    continue;
                }
                // With a separate helmet, the item in slot 39 is dropped, so the helmet is stored
                // once, under key 103.
                if (hasHelmet && slot == 39) {
                    continue;
                }
                storedItems.put(slot, stack.clone());
            }
        }

        if (hasHelmet) {
            storedItems.put(103, helmet.clone());
        }

        return storedItems;
    }

    /**
     * Counts exactly the entries buildStoredGraveItems would produce, without cloning. For items
     * {5: air, 39: cap, 8: bread} with a helmet, slots 5 and 39 are skipped, bread and the helmet
     * count, and the result is 2.
     */
    private int countStoredGraveItems(Map<Integer, ItemStack> items, ItemStack helmet) {
        int count = 0;
        boolean hasHelmet = helmet != null && helmet.getType() != Material.AIR;
        if (items != null) {
            for (Map.Entry<Integer, ItemStack> entry : items.entrySet()) {
                Integer slot = entry.getKey();
                ItemStack stack = entry.getValue();
                if (slot == null || stack == null || stack.getType() == Material.AIR) {
                    continue;
                }
                if (hasHelmet && slot == 39) {
                    continue;
                }
                count++;
            }
        }
        if (hasHelmet) {
            count++;
        }
        return count;
    }
    
    /**
     * Serialize an inventory map to Base64 using Bukkit's object stream
     */
    private String serializeInventory(Map<Integer, ItemStack> items) {
        // Layout: an int entry count, then for each entry an int slot followed by the ItemStack
        // written through Bukkit's object stream, all Base64-encoded into text for the TEXT
        // column. deserializeInventory reads it back in exactly this order.
        try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
             BukkitObjectOutputStream output = new BukkitObjectOutputStream(byteStream)) {

            output.writeInt(items.size());
            for (Map.Entry<Integer, ItemStack> entry : items.entrySet()) {
                output.writeInt(entry.getKey());
                output.writeObject(entry.getValue());
            }
            output.flush();
            // flush pushes buffered bytes into the byte stream before toByteArray reads it; the
            // streams close only after the return value is built.
            return Base64.getEncoder().encodeToString(byteStream.toByteArray());

        } catch (IOException e) {
            plugin.getLogger().severe("Failed to serialize inventory: " + e.getMessage());
            throw new RuntimeException("Inventory serialization failed", e);
        }
    }

    /**
     * Deserialize an inventory from Base64 Bukkit object stream data,
     * falling back to the legacy NBT "slot_" format
     */
    private Map<Integer, ItemStack> deserializeInventory(String serializedInventory) {
        // Reads the Base64 layout written by serializeInventory. If decoding or reading throws,
        // the same string is parsed instead as an NBT compound whose slot_ keys hold per-item NBT
        // strings. Null or empty input gives an empty map.
        Map<Integer, ItemStack> items = new HashMap<>();

        if (serializedInventory == null || serializedInventory.isEmpty()) {
            return items;
        }

        // Base64 decoding of text with characters outside the Base64 alphabet throws
        // IllegalArgumentException, which is how NBT-format strings reach the fallback branch.
        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(Base64.getDecoder().decode(serializedInventory));
             BukkitObjectInputStream input = new BukkitObjectInputStream(byteStream)) {

            int size = input.readInt();
            for (int i = 0; i < size; i++) {
                int slot = input.readInt();
                Object value = input.readObject();
                // Values that are not ItemStacks, or are air, are dropped, so the result can hold
                // fewer entries than the stored count.
                if (value instanceof ItemStack item && item.getType() != Material.AIR) {
                    items.put(slot, item);
                }
            }
            return items;

        } catch (Exception e) {
            plugin.debug("Falling back to legacy NBT inventory deserialization: " + e.getMessage());
            try {
                ReadWriteNBT inventoryNbt = NBT.parseNBT(serializedInventory);
                for (String key : inventoryNbt.getKeys()) {
                    if (!key.startsWith("slot_")) {
                        continue;
                    }

                    try {
                        // The slot number follows the five-character slot_ prefix, so key slot_12
                        // gives slot 12; a key like slot_x is logged and skipped.
                        int slot = Integer.parseInt(key.substring(5));
                        String itemNbtString = inventoryNbt.getString(key);

                        if (itemNbtString != null && !itemNbtString.isEmpty()) {
                            ReadWriteNBT itemNbt = NBT.parseNBT(itemNbtString);
                            ItemStack item = NBT.itemStackFromNBT(itemNbt);

                            if (item != null && item.getType() != Material.AIR) {
                                items.put(slot, item);
                            }
                        }

                    } catch (NumberFormatException e2) {
                        plugin.getLogger().warning("Invalid slot key in inventory data: " + key);
                    }
                }
            } catch (Exception e2) {
                // If the fallback also fails, the error is logged and the method still returns a
                // map instead of throwing.
                plugin.getLogger().severe("Failed to deserialize inventory: " + e2.getMessage());
            }

            return items;
        }
    }
    
    /**
     * Close database connection and executor
     */
    public void close() {
        // Stops accepting tasks and waits up to 5 seconds for queued ones. It then interrupts any
        // remaining tasks and waits 2 more seconds before closing the connection.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Database tasks did not finish in time. Forcing shutdown...");
                executor.shutdownNow();
                // Give a brief moment for tasks to cancel
                executor.awaitTermination(2, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // The caller's interrupt status is restored, and running tasks are interrupted.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }

        Connection conn = this.connection;
        if (conn == null) {
            return;
        }
        try {
            // Synchronizing on the connection waits until any task still inside its synchronized
            // block leaves it before close runs.
            synchronized (conn) {
                if (!conn.isClosed()) {
                    conn.close();
                }
            }
            plugin.getLogger().fine("Database connection closed");
        } catch (SQLException e) {
            plugin.getLogger().warning("Error closing database: " + e.getMessage());
        }
    }
    
    // ==================== DATA CLASSES ====================
    
    public static class GraveData {
        public UUID uuid;
        public UUID ownerUuid;
        public String ownerName;
        /**
         * Null when the world was not loaded at read time.
         */
        public Location location;
        public String deathCause;
        public long creationTime;
        /**
         * -1 means the record never expires.
         */
        public long expirationTime;
        public int xpAmount;
        /**
         * Grave readers set this either by recounting decoded items or from the stored column,
         * depending on the method.
         */
        public int itemCount;
        public boolean publicAccess;
        /**
         * For grave loads, key 103 has already been moved to helmet; market loads leave it in this
         * map.
         */
        public Map<Integer, ItemStack> items;
        /**
         * Set only by the grave readers when key 103 is present; null otherwise.
         */
        public ItemStack helmet;
    }
    
    public static class BackupData {
        public UUID uuid;
        public UUID ownerUuid;
        public String ownerName;
        public Location location;
        public String deathCause;
        /**
         * Read from the creation_time column.
         */
        public long deathTime;
        public int level;
        public float expProgress;
        public int xpAmount;
        public int itemCount;
        /**
         * Slot-keyed inventory exactly as stored, with no helmet handling.
         */
        public Map<Integer, ItemStack> items;
    }

    /**
     * Delete a specific backup by UUID
     */
    public CompletableFuture<Boolean> deleteBackup(UUID backupUuid) {
        // Runs deleteBackupInternal on the worker pool.
        return CompletableFuture.supplyAsync(() -> deleteBackupInternal(backupUuid), executor);
    }

    /**
     * Deletes one backup and its items in a transaction. It returns false for a null uuid, an
     * unknown uuid, a non-backup row or any failure. It locks the connection itself, so it works
     * when called alone and when called from deleteOldBackups or deleteExtraBackupsForPlayer,
     * which already hold the monitor.
     */
    private boolean deleteBackupInternal(UUID backupUuid) {
        if (backupUuid == null) {
            return false;
        }
        synchronized (connection) {
        boolean initialAutoCommit = true;
        try {
            initialAutoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);

            // Find the record id for this backup
            int recordId = -1;
            try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT id FROM deaths WHERE uuid = ? AND type = 'backup'")) {
                stmt.setString(1, backupUuid.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        recordId = rs.getInt("id");
                    }
                }
            }

            if (recordId == -1) {
                return false;
            }

            // Delete items linked to this record
            try (PreparedStatement stmt = connection.prepareStatement(
                    "DELETE FROM items WHERE death_id = ?")) {
                stmt.setInt(1, recordId);
                stmt.executeUpdate();
            }

            // Delete the death record itself
            try (PreparedStatement stmt = connection.prepareStatement(
                    "DELETE FROM deaths WHERE id = ?")) {
                stmt.setInt(1, recordId);
                stmt.executeUpdate();
            }

            connection.commit();
            return true;
        } catch (Exception e) {
            try {
                if (!connection.getAutoCommit()) {
                    connection.rollback();
                }
            } catch (SQLException rollbackEx) {
                plugin.getLogger().severe("Rollback failed: " + rollbackEx.getMessage());
            }
            plugin.getLogger().severe("Failed to delete backup: " + e.getMessage());
            return false;
        } finally {
            try {
                connection.setAutoCommit(initialAutoCommit);
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to reset auto-commit: " + e.getMessage());
            }
        }
        }
    }

    /**
     * Delete backups older than the specified hours (auto-delete)
     */
    public CompletableFuture<Integer> deleteOldBackups(long autoDeleteHours) {
        // Deletes backups at least autoDeleteHours old and completes with how many were removed.
        // Zero or negative hours disables this and returns 0 before touching the database.
        return CompletableFuture.supplyAsync(() -> {
            if (autoDeleteHours <= 0) {
                return 0; // Auto-delete disabled
            }

            synchronized (connection) {
            try {
                // Cutoff example: with 48 hours, anything created at or before now − 172,800,000
                // ms is selected.
                long cutoffTime = System.currentTimeMillis() - (autoDeleteHours * 60L * 60L * 1000L);
                List<UUID> oldBackupUuids = new ArrayList<>();

                try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT uuid FROM deaths WHERE type = 'backup' AND creation_time <= ?")) {
                    stmt.setLong(1, cutoffTime);
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            oldBackupUuids.add(UUID.fromString(rs.getString("uuid")));
                        }
                    }
                }

                int deleted = 0;
                // Each backup is deleted in its own transaction, so a failure is not counted and
                // does not undo the others.
                for (UUID uuid : oldBackupUuids) {
                    if (deleteBackupInternal(uuid)) {
                        deleted++;
                    }
                }

                plugin.debug("Deleted " + deleted + " old backups older than " + autoDeleteHours + " hours");
                return deleted;
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to delete old backups: " + e.getMessage());
                return 0;
            }
            }
        }, executor);
    }

    /**
     * Delete extra backups beyond the max limit for a player
     */
    public CompletableFuture<Integer> deleteExtraBackupsForPlayer(UUID playerUuid, int maxBackups) {
        // Keeps only one player's newest maxBackups backups and deletes the rest, completing with
        // the number deleted. A limit of zero or less disables it.
        return CompletableFuture.supplyAsync(() -> {
            if (maxBackups <= 0) {
                return 0; // Limit disabled
            }

            synchronized (connection) {
            try {
                // Get all backups for this player ordered by creation time (newest first)
                List<UUID> backupUuids = new ArrayList<>();

                try (PreparedStatement stmt = connection.prepareStatement(
                    "SELECT uuid FROM deaths WHERE type = 'backup' AND owner_uuid = ? ORDER BY creation_time DESC")) {
                    stmt.setString(1, playerUuid.toString());
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            backupUuids.add(UUID.fromString(rs.getString("uuid")));
                        }
                    }
                }

                int deleted = 0;
                // The list is newest first, so indices from maxBackups onward are the oldest: with
                // 5 backups and a limit of 3, indices 3 and 4 are deleted.
                if (backupUuids.size() > maxBackups) {
                    // Delete the oldest backups (those beyond the limit)
                    for (int i = maxBackups; i < backupUuids.size(); i++) {
                        if (deleteBackupInternal(backupUuids.get(i))) {
                            deleted++;
                        }
                    }
                }

                plugin.debug("Deleted " + deleted + " extra backups for player " + playerUuid);
                return deleted;
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to delete extra backups for player: " + e.getMessage());
                return 0;
            }
            }
        }, executor);
    }
}
