/*
 * Binds to the RelishEconomy plugin through reflection, so this code compiles without it. The
 * constructor fetches the plugin's singleton, its account, price and currency managers, and the
 * methods used later, and caches the default currency's name. enabled turns true only if every
 * lookup succeeds. Balance calls then invoke the cached methods with that currency name, and
 * prices come from a per-material lookup.
 */
package relish.relishDeath.economy;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class RelishEconomyProvider implements EconomyProvider {
    
    private Plugin relishEconomy;
    /**
     * Receivers for the cached Method calls below; they stay null when setup stops early.
     */
    private Object accountManager;
    private Object priceManager;
    private Object currencyManager;
    
    private Method getBalanceMethod;
    private Method addBalanceMethod;
    private Method subtractBalanceMethod;
    private Method getPriceMethod;
    private Method getDefaultCurrencyMethod;
    private Method getCurrencyNameMethod;
    
    /**
     * Every balance call passes this name; while it is null, balance operations return 0.0 or
     * false even though enabled is true.
     */
    private String defaultCurrencyName;
    private boolean enabled = false;
    
    public RelishEconomyProvider() {
        initialize();
    }
    
    private void initialize() {
        try {
            relishEconomy = Bukkit.getPluginManager().getPlugin("RelishEconomy");
            // A missing or disabled plugin leaves enabled false before any reflection.
            if (relishEconomy == null || !relishEconomy.isEnabled()) {
                return;
            }
            
            Class<?> economyClass = Class.forName("relish.economy.RelishEconomy");
            Method getInstanceMethod = economyClass.getMethod("getInstance");
            // getInstance is invoked with a null receiver, so it must be static.
            Object instance = getInstanceMethod.invoke(null);
            
            // Get managers
            accountManager = economyClass.getMethod("getAccountManager").invoke(instance);
            priceManager = economyClass.getMethod("getPriceManager").invoke(instance);
            currencyManager = economyClass.getMethod("getCurrencyManager").invoke(instance);
            
            // Get AccountManager methods
            Class<?> accountManagerClass = accountManager.getClass();
            getBalanceMethod = accountManagerClass.getMethod("getBalance", UUID.class, String.class);
            addBalanceMethod = accountManagerClass.getMethod("addBalance", UUID.class, String.class, double.class);
            // A differing signature throws NoSuchMethodException, which the catch turns into a
            // disabled provider.
            subtractBalanceMethod = accountManagerClass.getMethod("subtractBalance", UUID.class, String.class, double.class);
            
            // Get PriceManager method
            Class<?> priceManagerClass = priceManager.getClass();
            // Prices are looked up by Material only, so enchantments, other item data and stack
            // size do not change the result.
            getPriceMethod = priceManagerClass.getMethod("getPrice", Material.class);
            
            // Get default currency
            Class<?> currencyManagerClass = currencyManager.getClass();

            getDefaultCurrencyMethod = currencyManagerClass.getMethod("getDefaultCurrency");
            Object defaultCurrency = getDefaultCurrencyMethod.invoke(currencyManager);
            
            // A null default currency still enables the provider, but only getItemValue will give
            // results.
            if (defaultCurrency != null) {
                Class<?> currencyClass = defaultCurrency.getClass();
                getCurrencyNameMethod = currencyClass.getMethod("getName");
                defaultCurrencyName = (String) getCurrencyNameMethod.invoke(defaultCurrency);
            }
            
            enabled = true;
        } catch (Exception e) {
            enabled = false;
        }
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    @Override
    public double getItemValue(ItemStack item) {
        if (!enabled || item == null) return 0.0;
        
        try {
            // Any failure or non-numeric result yields 0.0, which EconomyManager treats as no
            // price.
            Object result = getPriceMethod.invoke(priceManager, item.getType());
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
        } catch (Exception ignored) {
        }
        
        return 0.0;
    }
    
    @Override
    public double getBalance(UUID playerUuid) {
        if (!enabled || playerUuid == null || defaultCurrencyName == null) return 0.0;
        
        try {
            Object result = getBalanceMethod.invoke(accountManager, playerUuid, defaultCurrencyName);
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
        } catch (Exception ignored) {
        }
        
        return 0.0;
    }
    
    @Override
    public boolean hasBalance(UUID playerUuid, double amount) {
        // Compares against getBalance, so an unreadable balance counts as 0.0; with a balance of
        // 50, amounts up to 50 pass.
        return getBalance(playerUuid) >= amount;
    }
    
    @Override
    public boolean withdraw(UUID playerUuid, double amount) {
        if (!enabled || playerUuid == null || defaultCurrencyName == null) return false;
        
        try {
            if (!hasBalance(playerUuid, amount)) {
                return false;
            }
            
            // The subtract call's return value is not read; true means only that the call did not
            // throw. Exceptions raised inside the target arrive wrapped in
            // InvocationTargetException and land in the catch.
            subtractBalanceMethod.invoke(accountManager, playerUuid, defaultCurrencyName, amount);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    @Override
    public boolean deposit(UUID playerUuid, double amount) {
        if (!enabled || playerUuid == null || defaultCurrencyName == null) return false;
        
        try {
            addBalanceMethod.invoke(accountManager, playerUuid, defaultCurrencyName, amount);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    
    @Override
    public String formatAmount(double amount) {
        // Formats locally rather than through the plugin's currency.
        return String.format("$%.2f", amount);
    }
    
    @Override
    public String getName() {
        return "RelishEconomy";
    }
    
    @Override
    public boolean supportsEconomy() {
        return true;
    }
    
    @Override
    public boolean supportsItemValues() {
        return true;
    }
}
