/*
 * Checks at startup whether the ProgressionAPI item identity and custom item services are
 * registered. It logs a warning if either is absent and an info line when both are found; the
 * services themselves are not kept. Catching Throwable means a missing API class also ends in a
 * logged warning rather than a failed startup.
 */
package de.branotor.progressionnpc.hook;

import de.branotor.progressionapi.item.CustomItemService;
import de.branotor.progressionapi.item.CustomItemServices;
import de.branotor.progressionapi.item.ItemIdentityService;
import de.branotor.progressionapi.item.ItemIdentityServices;

import org.bukkit.plugin.java.JavaPlugin;

public final class ProgressionApiBridge {
    private ProgressionApiBridge() {}

    public static void init(JavaPlugin plugin) {
        try {
            ItemIdentityService ids = ItemIdentityServices.get().orElse(null);
            CustomItemService cis = CustomItemServices.get().orElse(null);

            if (ids == null || cis == null) {
                plugin.getLogger().warning("ProgressionAPI: Services not found (ItemIdentityService/CustomItemService).");
                return;
            }

            plugin.getLogger().info("ProgressionAPI bridge active.");
        } catch (Throwable t) {
            plugin.getLogger().warning("ProgressionAPI bridge failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }
}
