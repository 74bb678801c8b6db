/*
 * Gets item prices from the SellGUI plugin by reflection and takes no part in balances. The
 * constructor resolves a static pricing method on the plugin's API class, trying getItemValue
 * first and getValue second, and enabled turns true only when one of them is found. Balance
 * methods return fixed neutral values.
 */
package relish.relishDeath.economy;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class SellGUIItemValueProvider implements EconomyProvider {
    
    private Plugin sellGUI;
    private Method getValueMethod;
    
    private Method getBalanceMethod;
    private Method addBalanceMethod;
    private Method removeBalanceMethod;
    
    private boolean enabled = false;
    
    public SellGUIItemValueProvider() {
        initialize();
    }
    
    private void initialize() {
        try {
            sellGUI = Bukkit.getPluginManager().getPlugin("SellGUI");
            if (sellGUI == null || !sellGUI.isEnabled()) {
                return;
            }
            
            // A missing class or missing second method name ends in the empty catch with enabled
            // still false.
            Class<?> sellGUIAPIClass = Class.forName("com.mikewilliams.sellgui.api.SellGUIAPI");
            
            try {
                getValueMethod = sellGUIAPIClass.getMethod("getItemValue", ItemStack.class);
            } catch (NoSuchMethodException e) {
                getValueMethod = sellGUIAPIClass.getMethod("getValue", ItemStack.class);
            }
            
            enabled = true;
        } catch (Exception e) {
        }
    }
    
    @Override
    public String getName() {
        return "SellGUI (Item Values)";
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    @Override
    public boolean supportsEconomy() {
        // False keeps EconomyManager from choosing this provider for balances, though it can still
        // be the item value source.
        return false;
    }
    
    @Override
    public double getItemValue(ItemStack item) {
        if (!enabled || item == null) return 0.0;
        
        try {
            // Static call with a null receiver; the whole stack is passed, unlike the per-material
            // lookup in RelishEconomyProvider.
            Object result = getValueMethod.invoke(null, item);
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
        } catch (Exception ignored) {
        }
        
        // Failures and non-numeric results give 0.0, which EconomyManager replaces with the
        // default price.
        return 0.0;
    }
    
    @Override
    public double getBalance(UUID playerUuid) {
        return 0.0;
    }
    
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
        return String.format("$%.2f", amount);
    }
}
