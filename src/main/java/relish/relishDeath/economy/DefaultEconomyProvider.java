/*
 * Fallback provider that prices items from the configured default price and supports no balance
 * operations.
 */
package relish.relishDeath.economy;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

import relish.relishDeath.RelishDeath;

public class DefaultEconomyProvider implements EconomyProvider {
    
    private final RelishDeath plugin;
    
    public DefaultEconomyProvider(RelishDeath plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getName() {
        return "Default";
    }
    
    @Override
    public boolean isEnabled() {
        return true;
    }
    
    /**
     * False keeps EconomyManager from picking this provider for balances.
     */
    @Override
    public boolean supportsEconomy() {
        return false;
    }
    
    @Override
    public double getItemValue(ItemStack item) {
        if (item == null) return 0.0;
        // Price times stack size: a default price of 1.5 and a stack of 16 give 24.0.
        return plugin.getConfigManager().getDefaultItemPrice() * item.getAmount();
    }
    
    @Override
    public double getBalance(UUID playerUuid) {
        return 0.0;
    }
    
    /**
     * Every balance operation here reports failure or zero.
     */
    @Override
    public boolean hasBalance(UUID playerUuid, double amount) {
        return false;
    }
    
    @Override
    public boolean withdraw(UUID playerUuid, double amount) {
        return false;
    }
    
    @Override
    public boolean deposit(UUID playerUuid, double amount) {
        return false;
    }
    
    @Override
    public String formatAmount(double amount) {
        // Two decimals in the default locale, so 3.456 becomes "$3.46".
        return String.format("$%.2f", amount);
    }
}
