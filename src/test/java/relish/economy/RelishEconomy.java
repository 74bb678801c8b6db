package relish.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Test stand-in for the RelishEconomy plug-in (soft dependency of RelishDeath): only the members
 * RelishEconomyProvider reaches by reflection. The one instance is its account, price and currency manager
 * and its own default currency (named by getName()). Every account starts at 1000; no item has a price.
 */
public class RelishEconomy extends JavaPlugin {

    /**
     * Set by the constructor, so getInstance returns the last instance created.
     */
    private static RelishEconomy instance;
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    public RelishEconomy() { instance = this; }

    public static RelishEconomy getInstance() { return instance; }
    /**
     * All four return this, so every reflective chain ends on the same object.
     */
    public RelishEconomy getAccountManager() { return this; }
    public RelishEconomy getPriceManager() { return this; }
    public RelishEconomy getCurrencyManager() { return this; }
    public RelishEconomy getDefaultCurrency() { return this; }

    /**
     * The currency argument is ignored. An account never written reads as 1000.
     */
    public double getBalance(UUID player, String currency) { return balances.getOrDefault(player, 1000.0); }
    public void addBalance(UUID player, String currency, double amount) { balances.put(player, getBalance(player, currency) + amount); }
    /**
     * No floor check: subtracting 1500 from a fresh account leaves -500.
     */
    public void subtractBalance(UUID player, String currency, double amount) { addBalance(player, currency, -amount); }
    /**
     * Every material is priced 0.
     */
    public double getPrice(Material material) { return 0.0; }
}
