/*
 * Chooses economy backends once, at construction, and routes balance and item-pricing calls to
 * them. Candidate providers are added in priority order, with the default provider always last.
 * Two scans then pick the first provider that handles balances and the first that handles item
 * values; these can be different providers, and the balance one can be null. Balance calls are
 * gated on the config flag and that provider, while item prices pass through a time-limited cache
 * and fall back to the configured default price.
 */
package relish.relishDeath.economy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

import relish.relishDeath.RelishDeath;

public class EconomyManager {
    
    private final RelishDeath plugin;
    /**
     * Order matters: both selection scans take the first match.
     */
    private final List<EconomyProvider> providers;
    private EconomyProvider economyProvider;    // For balance/transaction operations
    private EconomyProvider itemValueProvider;  // For item value calculations
    /**
     * Maps a material-plus-hashCode key to a computed value and the time it was stored.
     */
    private final Map<String, CacheEntry> valueCache;
    /**
     * Cache lifetime in milliseconds, read from config once; 5 minutes gives 300000.
     */
    private final long cacheTTLMs;
    
    public EconomyManager(RelishDeath plugin) {
        this.plugin = plugin;
        this.providers = new ArrayList<>();
        this.valueCache = new HashMap<>();
        
        int cacheTTL = plugin.getConfigManager().getItemValueCacheTTLMinutes();
        this.cacheTTLMs = cacheTTL * 60 * 1000L;
        
        // Runs after cacheTTLMs is set and reads the plugin's config manager during construction.
        initializeProviders();
    }
    
    private static class CacheEntry {
        final double value;
        final long timestamp;
        
        CacheEntry(double value) {
            this.value = value;
            this.timestamp = System.currentTimeMillis();
        }
        
        /**
         * Strictly greater, so an entry exactly ttlMs old is still served.
         */
        boolean isExpired(long ttlMs) {
            return System.currentTimeMillis() - timestamp > ttlMs;
        }
    }
    
    private void initializeProviders() {
        // Priority 1: RelishEconomy (for both balances AND item values)
        if (plugin.getServer().getPluginManager().getPlugin("RelishEconomy") != null) {
            // A constructor exception is logged and that provider skipped, so one failing plugin
            // does not stop the others loading.
            try {
                RelishEconomyProvider relishEconomy = new RelishEconomyProvider();
                // Only providers that finished their own setup join the list; a plugin that is
                // present but failed to bind stays out.
                if (relishEconomy.isEnabled()) {
                    providers.add(relishEconomy);
                    plugin.getLogger().fine("RelishEconomy economy provider loaded");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load RelishEconomy economy: " + e.getMessage());
            }
        }
        
        // Priority 2: SellGUI (for item values only)
        if (plugin.getServer().getPluginManager().getPlugin("SellGUI") != null) {
            try {
                SellGUIItemValueProvider sellGUI = new SellGUIItemValueProvider();
                if (sellGUI.isEnabled()) {
                    providers.add(sellGUI);
                    plugin.getLogger().fine("SellGUI provider loaded");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load SellGUI provider: " + e.getMessage());
            }
        }
        
        // Priority 3: Vault
        if (plugin.getServer().getPluginManager().getPlugin("Vault") != null) {
            try {
                VaultEconomyProvider vault = new VaultEconomyProvider();
                if (vault.isEnabled()) {
                    providers.add(vault);
                    plugin.getLogger().fine("Vault economy provider loaded");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to load Vault economy: " + e.getMessage());
            }
        }
        
        // Always add default as last fallback (handles item values only)
        DefaultEconomyProvider defaultProvider = new DefaultEconomyProvider(plugin);
        providers.add(defaultProvider);
        
        // Select the first provider in priority order that supports balance operations
        economyProvider = null;
        for (EconomyProvider provider : providers) {
            // The default provider and SellGUIItemValueProvider both return false here, so
            // economyProvider stays null unless a balance-capable provider loaded.
            if (provider != null && provider.isEnabled() && provider.supportsEconomy()) {
                economyProvider = provider;
                break;
            }
        }
        
        // Select the first provider in priority order that supports item values
        itemValueProvider = null;
        for (EconomyProvider provider : providers) {
            // The default provider keeps the interface's true here and its isEnabled returns true,
            // so it is the final candidate.
            if (provider != null && provider.isEnabled() && provider.supportsItemValues()) {
                itemValueProvider = provider;
                break;
            }
        }
        if (itemValueProvider == null) {
            itemValueProvider = defaultProvider;
        }
        
        plugin.getLogger().fine("Economy provider: " + (economyProvider == null ? "None" : economyProvider.getName()) +
                                " | Item values: " + (itemValueProvider == null ? "None" : itemValueProvider.getName()));
    }
    
    /**
     * True only when economy is on in config and a balance provider was selected and still reports
     * enabled.
     */
    public boolean isEnabled() {
        return plugin.getConfigManager().isEconomyEnabled() && 
               economyProvider != null && 
               economyProvider.isEnabled();
    }
    
    public double getItemValue(ItemStack item) {
        if (item == null) return 0.0;
        
        // The key combines material name and stack hashCode, so same-material stacks with equal
        // hash codes share one cached value.
        String cacheKey = item.getType().name() + "_" + item.hashCode();
        
        CacheEntry cached = valueCache.get(cacheKey);
        // A hit returns before the provider is asked; an expired entry is recomputed and
        // overwritten, not removed here.
        if (cached != null && !cached.isExpired(cacheTTLMs)) {
            return cached.value;
        }
        
        double value = 0.0;
        if (itemValueProvider != null && itemValueProvider.isEnabled()) {
            value = itemValueProvider.getItemValue(item);
        }
        // Zero or negative results fall back to default price times stack size: default 0.5 and a
        // provider returning 0 for 64 items give 32.0.
        if (value <= 0.0) {
            value = plugin.getConfigManager().getDefaultItemPrice() * item.getAmount();
        }
        
        valueCache.put(cacheKey, new CacheEntry(value));
        
        cleanExpiredCache();
        
        return value;
    }
    
    private void cleanExpiredCache() {
        // Sweeping starts only past 1000 entries and removes only expired ones, so live entries
        // can keep the map above that size.
        if (valueCache.size() > 1000) {
            valueCache.entrySet().removeIf(entry -> entry.getValue().isExpired(cacheTTLMs));
        }
    }
    
    /**
     * Sums per-stack values, skipping null slots, and never returns less than one default price:
     * default 1.0 and stacks worth 0.2 and 0.3 give max(0.5, 1.0) = 1.0.
     */
    public double calculateChestValue(Map<Integer, ItemStack> items) {
        if (items == null || items.isEmpty()) {
            // An empty or null chest is still valued at the default price once.
            return plugin.getConfigManager().getDefaultItemPrice();
        }
        
        double totalValue = 0.0;
        
        for (ItemStack item : items.values()) {
            if (item == null) continue;
            
            double value = getItemValue(item);
            if (value <= 0.0) {
                value = plugin.getConfigManager().getDefaultItemPrice() * item.getAmount();
            }
            
            totalValue += value;
        }
        
        return Math.max(totalValue, plugin.getConfigManager().getDefaultItemPrice());
    }
    
    /**
     * Each balance method here applies the same gate and returns a neutral result (false, 0.0 or
     * plain dollar text) when economy is off or no balance provider is active.
     */
    public boolean hasBalance(UUID playerUuid, double amount) {
        if (!plugin.getConfigManager().isEconomyEnabled() || 
            economyProvider == null || 
            !economyProvider.isEnabled()) {
            return false;
        }
        
        return economyProvider.hasBalance(playerUuid, amount);
    }
    
    public boolean withdraw(UUID playerUuid, double amount) {
        if (!plugin.getConfigManager().isEconomyEnabled() || 
            economyProvider == null || 
            !economyProvider.isEnabled()) {
            return false;
        }
        
        return economyProvider.withdraw(playerUuid, amount);
    }
    
    public boolean deposit(UUID playerUuid, double amount) {
        if (!plugin.getConfigManager().isEconomyEnabled() || 
            economyProvider == null || 
            !economyProvider.isEnabled()) {
            return false;
        }
        
        return economyProvider.deposit(playerUuid, amount);
    }
    
    public String formatAmount(double amount) {
        if (!plugin.getConfigManager().isEconomyEnabled() || 
            economyProvider == null || 
            !economyProvider.isEnabled()) {
            // Same pattern as the default provider, so amounts look alike with economy off.
            return String.format("$%.2f", amount);
        }
        
        return economyProvider.formatAmount(amount);
    }
    
    public double getBalance(UUID playerUuid) {
        if (!plugin.getConfigManager().isEconomyEnabled() || 
            economyProvider == null || 
            !economyProvider.isEnabled()) {
            return 0.0;
        }
        
        return economyProvider.getBalance(playerUuid);
    }
    
    /**
     * Get the primary economy provider (for balances)
     */
    public EconomyProvider getEconomyProvider() {
        return economyProvider;
    }
    
    /**
     * Get the item value provider
     */
    public EconomyProvider getItemValueProvider() {
        return itemValueProvider;
    }
    
    /**
     * Get the economy provider, or the item value provider if there is none
     */
    public EconomyProvider getActiveProvider() {
        return economyProvider != null ? economyProvider : itemValueProvider;
    }
}
