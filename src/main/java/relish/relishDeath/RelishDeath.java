/*
 * Bootstraps the plugin. onEnable builds one instance of each manager and GUI and hands each this
 * plugin, so they reach one another through the getters. It then registers the listeners and the
 * rd command and starts the timed services. The license check runs on a scheduler worker while
 * enabling continues, so premium checks answer from the locked state until it finishes. onDisable
 * stops the running services, records the shutdown time and closes the database last. The getters
 * return null for any service onEnable has not yet assigned.
 */
package relish.relishDeath;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

import relish.relishDeath.backup.DeathBackupManager;
import relish.relishDeath.chest.RelishChestManager;
import relish.relishDeath.commands.RdCommand;
import relish.relishDeath.config.ConfigManager;
import relish.relishDeath.database.SmartSQLiteManager;
import relish.relishDeath.economy.EconomyManager;
import relish.relishDeath.events.AdminDeathBackupGUIListener;
import relish.relishDeath.events.BlackMarketGUIListener;
import relish.relishDeath.events.DeathEventHandler;
import relish.relishDeath.events.GraveCollectGUIListener;
import relish.relishDeath.events.StoredItemsGUIListener;
import relish.relishDeath.gui.AdminDeathBackupGUI;
import relish.relishDeath.gui.BlackMarketGUI;
import relish.relishDeath.gui.GraveCollectGUI;
import relish.relishDeath.gui.StoredItemsGUI;
import relish.relishDeath.hologram.HologramManager;
import relish.relishDeath.license.LicenseManager;
import relish.relishDeath.market.BlackMarketManager;
import relish.relishDeath.notification.NotificationManager;
import relish.relishDeath.packet.PacketManager;
import relish.relishDeath.queue.ItemQueueManager;
import relish.relishDeath.respawn.AutoRespawnManager;
import relish.relishDeath.trust.TrustManager;
import relish.relishDeath.util.MessageUtil;
import relish.relishDeath.visual.ParticlePathRenderer;

public class RelishDeath extends JavaPlugin {

    /**
     * There is one instance per service, created in onEnable. Each field stays null if onEnable
     * stops before reaching its assignment, which is why onDisable checks every one before use.
     */
    private ConfigManager configManager;
    private LicenseManager licenseManager;
    private PacketManager packetManager;
    private SmartSQLiteManager smartSQLiteManager;
    private EconomyManager economyManager;
    private ItemQueueManager itemQueueManager;
    private HologramManager hologramManager;
    private TrustManager trustManager;
    private DeathBackupManager deathBackupManager;
    private RelishChestManager relishChestManager;
    private BlackMarketManager blackMarketManager;
    private StoredItemsGUI storedItemsGUI;
    private AdminDeathBackupGUI adminDeathBackupGUI;
    private GraveCollectGUI graveCollectGUI;
    private BlackMarketGUI blackMarketGUI;
    private NotificationManager notificationManager;
    private AutoRespawnManager autoRespawnManager;
    private ParticlePathRenderer particlePathRenderer;
    private DeathEventHandler deathEventHandler;

    @Override
    public void onEnable() {
        // These are built before any other manager, so configuration and messages are in place
        // before any constructor below runs.
        configManager = new ConfigManager(this);
        MessageUtil.init(this);

        licenseManager = new LicenseManager(this);
        // verify() blocks on an HTTP request with a 5 s connect and 10 s request timeout, so it
        // runs as an async task. Until it finishes, canUseFeature reports every premium feature as
        // locked, because licensed starts false.
        Bukkit.getScheduler().runTaskAsynchronously(this, this::verifyLicense);

        packetManager = new PacketManager(this);

        smartSQLiteManager = new SmartSQLiteManager(this);
        // initialize() is called here, before the economy, grave and GUI managers are constructed,
        // so the database has been set up by the time any of them is built.
        smartSQLiteManager.initialize();

        economyManager = new EconomyManager(this);
        itemQueueManager = new ItemQueueManager(this);
        hologramManager = new HologramManager(this);

        trustManager = new TrustManager(this);
        deathBackupManager = new DeathBackupManager(this);
        relishChestManager = new RelishChestManager(this);

        blackMarketManager = new BlackMarketManager(this);
        storedItemsGUI = new StoredItemsGUI(this);
        adminDeathBackupGUI = new AdminDeathBackupGUI(this);
        graveCollectGUI = new GraveCollectGUI(this);
        blackMarketGUI = new BlackMarketGUI(this);
        notificationManager = new NotificationManager(this);
        autoRespawnManager = new AutoRespawnManager(this);
        particlePathRenderer = new ParticlePathRenderer(this);
        deathEventHandler = new DeathEventHandler(this);

        // Listeners are registered only after every manager exists, so no event handler can reach
        // a getter that still returns null.
        PluginManager pluginManager = getServer().getPluginManager();
        pluginManager.registerEvents(deathEventHandler, this);
        pluginManager.registerEvents(autoRespawnManager, this);
        pluginManager.registerEvents(new GraveCollectGUIListener(this), this);
        pluginManager.registerEvents(new StoredItemsGUIListener(this), this);
        pluginManager.registerEvents(new AdminDeathBackupGUIListener(this), this);
        pluginManager.registerEvents(new BlackMarketGUIListener(this), this);

        RdCommand rdCommand = new RdCommand(this);
        // getCommand returns null when plugin.yml declares no rd command; the executor and tab
        // completer are then simply left unset instead of throwing.
        PluginCommand command = getCommand("rd");
        if (command != null) {
            command.setExecutor(rdCommand);
            command.setTabCompleter(rdCommand);
        }

        // Startup work comes last, once listeners and the command are in place. The chest manager
        // is initialized, the hologram, particle and notification timers start, and old death
        // backups are pruned.
        relishChestManager.initialize();
        hologramManager.start();
        particlePathRenderer.start();
        notificationManager.start();
        deathBackupManager.cleanupOldBackupsOnStartup();
    }

    @Override
    public void onDisable() {
        // Timers, respawn handling and queues are stopped first. The shutdown time is recorded
        // next, and the database is closed only after every other step.
        if (particlePathRenderer != null) particlePathRenderer.stop();
        if (notificationManager != null) notificationManager.stop();
        if (hologramManager != null) hologramManager.stop();
        if (autoRespawnManager != null) autoRespawnManager.stop();
        if (itemQueueManager != null) itemQueueManager.stop();
        if (blackMarketManager != null) blackMarketManager.stop();
        if (relishChestManager != null) relishChestManager.recordShutdownTime();
        if (smartSQLiteManager != null) smartSQLiteManager.close();
    }

    /**
     * Ask the license server about the configured key. Blocking: run it off the main thread.
     */
    public void verifyLicense() {
        licenseManager.verify();
    }

    /**
     * Log a debug line when debug.enabled is set; safe from worker threads.
     */
    public void debug(String message) {
        // The setting is looked up on every call rather than cached; an absent key counts as
        // false, and then nothing is logged.
        if (getConfig().getBoolean("debug.enabled", false)) {
            getLogger().info("[Debug] " + message);
        }
    }

    /**
     * The getters hand out the shared instances; called before onEnable, or after an enable that
     * failed part-way, they may return null.
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public PacketManager getPacketManager() {
        return packetManager;
    }

    public SmartSQLiteManager getSmartSQLiteManager() {
        return smartSQLiteManager;
    }

    public EconomyManager getEconomyManager() {
        return economyManager;
    }

    public ItemQueueManager getItemQueueManager() {
        return itemQueueManager;
    }

    public HologramManager getHologramManager() {
        return hologramManager;
    }

    public TrustManager getTrustManager() {
        return trustManager;
    }

    public DeathBackupManager getDeathBackupManager() {
        return deathBackupManager;
    }

    public RelishChestManager getRelishChestManager() {
        return relishChestManager;
    }

    public BlackMarketManager getBlackMarketManager() {
        return blackMarketManager;
    }

    public StoredItemsGUI getStoredItemsGUI() {
        return storedItemsGUI;
    }

    public AdminDeathBackupGUI getAdminDeathBackupGUI() {
        return adminDeathBackupGUI;
    }

    public GraveCollectGUI getGraveCollectGUI() {
        return graveCollectGUI;
    }

    public BlackMarketGUI getBlackMarketGUI() {
        return blackMarketGUI;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public AutoRespawnManager getAutoRespawnManager() {
        return autoRespawnManager;
    }

    public ParticlePathRenderer getParticlePathRenderer() {
        return particlePathRenderer;
    }

    public DeathEventHandler getDeathEventHandler() {
        return deathEventHandler;
    }
}
