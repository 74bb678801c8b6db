package relish.relishDeath.license;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.bukkit.entity.Player;

import relish.relishDeath.RelishDeath;
import relish.relishDeath.util.MessageUtil;

/**
 * Checks the license key against the license server and gates the premium features.
 * Only a positive answer from that server unlocks them; every other outcome keeps them locked.
 */
public class LicenseManager {

    /**
     * This placeholder counts the same as an empty key: no request is sent.
     */
    private static final String NO_KEY = "INSERT_KEY_HERE";
    private static final List<String> PREMIUM_FEATURES = List.of(
            "admin_recovery", "black_market", "trust_system", "economy_integration");

    private final RelishDeath plugin;
    private volatile boolean licensed = false;
    private volatile boolean checked = false;
    private volatile String status = "Not checked yet";

    public LicenseManager(RelishDeath plugin) {
        this.plugin = plugin;
    }

    /**
     * Ask the license server about the configured key. Blocking: run it off the main thread.
     */
    public void verify() {
        // A missing key reads as the placeholder; surrounding spaces are trimmed.
        String key = plugin.getConfig().getString("license-key", NO_KEY).trim();
        if (key.isEmpty() || NO_KEY.equals(key)) {
            finish(false, "Unlicensed (no license key set)");
            return;
        }

        String server = plugin.getConfig().getString("license-server", "");
        try {
            // Both timeouts bound how long the async task can block on an unresponsive server.
            HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(server + "?key="
                            + URLEncoder.encode(key, StandardCharsets.UTF_8)))
                    .timeout(Duration.ofSeconds(10))
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Valid only on HTTP 200 and a body with "valid":true once spaces are removed, so
            // {"valid": true} matches. Any other status or body is treated as a rejection.
            boolean valid = response.statusCode() == 200
                    && response.body().replace(" ", "").contains("\"valid\":true");
            finish(valid, valid ? "Licensed" : "Unlicensed (license key rejected)");
        } catch (Exception e) {
            plugin.debug("License server unreachable: " + e.getMessage());
            // Network errors, timeouts and a malformed URI all leave the features locked.
            finish(false, "Unlicensed (license server unreachable)");
        }
    }

    /**
     * Synchronized with recheckLicense so a reset cannot interleave with a result.
     */
    private synchronized void finish(boolean valid, String newStatus) {
        licensed = valid;
        status = newStatus;
        // Set last: a reader that sees checked as true, through the volatile read, also sees this
        // licensed and status.
        checked = true;
        plugin.getLogger().info("License: " + newStatus);
    }

    /**
     * Forget the cached answer; the features stay locked until the next verification says otherwise.
     */
    public synchronized void recheckLicense() {
        licensed = false;
        checked = false;
        status = "Not checked yet";
    }

    /**
     * Cached, thread-safe check without messages.
     */
    public boolean canUseFeature(String feature) {
        // Features not in the list are always allowed; listed ones only while licensed.
        return !PREMIUM_FEATURES.contains(feature) || licensed;
    }

    /**
     * Check a feature for a player and tell them when it needs a license.
     */
    public boolean checkFeatureAccess(Player player, String feature) {
        if (canUseFeature(feature)) {
            return true;
        }
        MessageUtil.sendConfig(player, "license.feature-locked", "feature", feature);
        return false;
    }

    public String getLicenseStatus() {
        return status;
    }

    public boolean isLicenseChecked() {
        return checked;
    }

    /**
     * List.of is immutable, so callers cannot change the set of gated features.
     */
    public List<String> getPremiumFeatures() {
        return PREMIUM_FEATURES;
    }
}
