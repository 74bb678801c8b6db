/*
 * Contract each economy backend implements for item pricing and player balances; EconomyManager
 * selects implementations by the two capability flags.
 */
package relish.relishDeath.economy;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public interface EconomyProvider {
    
    String getName();
    
    boolean isEnabled();
    
    /**
     * Both flags default to true; implementations override them to opt out.
     */
    default boolean supportsEconomy() {
        return true;
    }
    
    default boolean supportsItemValues() {
        return true;
    }
    
    double getItemValue(ItemStack item);
    
    double getBalance(UUID playerUuid);
    
    boolean hasBalance(UUID playerUuid, double amount);
    
    boolean withdraw(UUID playerUuid, double amount);
    
    boolean deposit(UUID playerUuid, double amount);
    
    String formatAmount(double amount);
}
