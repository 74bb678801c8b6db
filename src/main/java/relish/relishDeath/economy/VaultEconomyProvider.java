/*
 * Talks to a Vault economy entirely through reflection, so no Vault classes are needed at compile
 * time. The constructor looks up the registered Economy service and its five methods once; enabled
 * becomes true only when every lookup succeeds. Each money operation invokes the cached Method on
 * that provider. It falls back to 0, false or a plain dollar string whenever the provider is
 * disabled, the player id is null or the call throws.
 */
package relish.relishDeath.economy;

import java.lang.reflect.Method;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;

public class VaultEconomyProvider implements EconomyProvider {

    private Object economy;

    private Method getBalanceMethod;
    private Method hasMethod;
    private Method withdrawMethod;
    private Method depositMethod;
    private Method formatMethod;

    private boolean enabled = false;

    public VaultEconomyProvider() {
        initialize();
    }

    private void initialize() {
        try {
            // Without the Vault plugin loaded, the provider stays disabled and the reflection
            // below is skipped.
            if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
                return;
            }

            // If Vault's API class is missing, Class.forName throws and the catch leaves enabled
            // false.
            Class<?> economyClass = Class.forName("net.milkbowl.vault.economy.Economy");
            Object servicesManager = Bukkit.getServer().getClass().getMethod("getServicesManager").invoke(Bukkit.getServer());
            Object registration = servicesManager.getClass().getMethod("getRegistration", Class.class)
                    .invoke(servicesManager, economyClass);
            // A null registration means no plugin has registered an Economy service.
            if (registration == null) {
                return;
            }

            economy = registration.getClass().getMethod("getProvider").invoke(registration);
            if (economy == null) {
                return;
            }

            // Signatures use the primitive double.class. A method that cannot be found throws and
            // leaves enabled false, even though economy was already set.
            getBalanceMethod = economyClass.getMethod("getBalance", OfflinePlayer.class);
            hasMethod = economyClass.getMethod("has", OfflinePlayer.class, double.class);
            withdrawMethod = economyClass.getMethod("withdrawPlayer", OfflinePlayer.class, double.class);
            depositMethod = economyClass.getMethod("depositPlayer", OfflinePlayer.class, double.class);
            formatMethod = economyClass.getMethod("format", double.class);

            enabled = true;
        } catch (Exception e) {
            enabled = false;
        }
    }

    @Override
    public String getName() {
        return "Vault";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean supportsItemValues() {
        return false;
    }

    @Override
    public double getItemValue(ItemStack item) {
        return 0.0;
    }

    @Override
    public double getBalance(UUID playerUuid) {
        if (!enabled || playerUuid == null) return 0.0;

        try {
            Object result = getBalanceMethod.invoke(economy, Bukkit.getOfflinePlayer(playerUuid));
            // A non-numeric result falls through to 0.0, the same answer as a failed call.
            if (result instanceof Number) {
                return ((Number) result).doubleValue();
            }
        } catch (Exception ignored) {
        }

        return 0.0;
    }

    @Override
    public boolean hasBalance(UUID playerUuid, double amount) {
        if (!enabled || playerUuid == null) return false;

        try {
            // Boolean.TRUE.equals turns a null or non-Boolean result into false.
            return Boolean.TRUE.equals(hasMethod.invoke(economy, Bukkit.getOfflinePlayer(playerUuid), amount));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean withdraw(UUID playerUuid, double amount) {
        return transact(withdrawMethod, playerUuid, amount);
    }

    @Override
    public boolean deposit(UUID playerUuid, double amount) {
        return transact(depositMethod, playerUuid, amount);
    }

    // Vault answers with an EconomyResponse; transactionSuccess() tells whether it went through
    private boolean transact(Method method, UUID playerUuid, double amount) {
        if (!enabled || playerUuid == null) return false;

        try {
            Object response = method.invoke(economy, Bukkit.getOfflinePlayer(playerUuid), amount);
            // transactionSuccess() is looked up on the response's own class; a null response
            // throws inside the try and yields false.
            return Boolean.TRUE.equals(response.getClass().getMethod("transactionSuccess").invoke(response));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String formatAmount(double amount) {
        if (enabled) {
            try {
                return (String) formatMethod.invoke(economy, amount);
            } catch (Exception ignored) {
            }
        }
        // This fallback is used when Vault is off or format() fails; for example, 12.5 becomes
        // $12.50 in a locale that uses a decimal point.
        return String.format("$%.2f", amount);
    }
}
