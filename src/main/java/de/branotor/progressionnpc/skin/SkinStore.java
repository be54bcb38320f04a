/*
 * Keeps skins in a concurrent map keyed by skin id, backed by a skins section in skins.yml in the
 * plugin data folder. load rebuilds the map from the file and must run before get can see stored
 * skins. put writes through by rewriting the whole section.
 */
package de.branotor.progressionnpc.skin;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class SkinStore {

    private final JavaPlugin plugin;
    private final File file;
    private YamlConfiguration cfg;

    private final Map<String, SkinData> skins = new ConcurrentHashMap<>();

    public SkinStore(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "skins.yml");
    }

    public void load() {
        if (!plugin.getDataFolder().exists()) plugin.getDataFolder().mkdirs();
        if (!file.exists()) {
            try { file.createNewFile(); } catch (IOException e) {
                plugin.getLogger().severe("Failed to create skins.yml: " + e.getMessage());
            }
        }

        cfg = YamlConfiguration.loadConfiguration(file);
        // Clearing first makes load a full reload, so ids removed from the file also leave memory.
        skins.clear();

        ConfigurationSection root = cfg.getConfigurationSection("skins");
        if (root == null) return;

        for (String skinId : root.getKeys(false)) {
            ConfigurationSection s = root.getConfigurationSection(skinId);
            if (s == null) continue;

            String value = s.getString("value", "");
            String signature = s.getString("signature", "");
            String sourceName = s.getString("sourceName", "");
            String sourceUuidStr = s.getString("sourceUuid", "");
            long updatedAt = s.getLong("updatedAt", 0L);

            // Skipped entries disappear from the file at the next save.
            if (value.isEmpty() || signature.isEmpty()) continue;

            UUID sourceUuid = null;
            // A blank or malformed sourceUuid leaves the UUID null instead of dropping the skin;
            // save writes that null back as an empty string.
            try { if (!sourceUuidStr.isEmpty()) sourceUuid = UUID.fromString(sourceUuidStr); } catch (Exception ignored) {}

            skins.put(skinId, new SkinData(skinId, value, signature, sourceName, sourceUuid, updatedAt));
        }
    }

    public void save() {
        if (cfg == null) cfg = new YamlConfiguration();

        // Removing the section first deletes ids that are no longer in the map.
        cfg.set("skins", null);

        for (SkinData skin : skins.values()) {
            String path = "skins." + skin.skinId();
            cfg.set(path + ".value", skin.value());
            cfg.set(path + ".signature", skin.signature());
            cfg.set(path + ".sourceName", skin.sourceName());
            cfg.set(path + ".sourceUuid", skin.sourceUuid() != null ? skin.sourceUuid().toString() : "");
            cfg.set(path + ".updatedAt", skin.updatedAtEpochSeconds());
        }

        // A failed write is only logged; the data lives on in memory until a later save succeeds.
        try { cfg.save(file); } catch (IOException e) {
            plugin.getLogger().severe("Failed to save skins.yml: " + e.getMessage());
        }
    }

    public Optional<SkinData> get(String skinId) {
        // Guards the map, which rejects null keys.
        if (skinId == null) return Optional.empty();
        return Optional.ofNullable(skins.get(skinId));
    }

    public void put(SkinData data) {
        // A skin with the same id is replaced, then the file is saved on the calling thread.
        skins.put(data.skinId(), data);
        save();
    }

    public Set<String> listIds() {
        // The copy is sorted and is not affected by later puts.
        return new TreeSet<>(skins.keySet());
    }
}
