package com.obrarix.libs.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * A YAML file in the plugin's data folder, e.g. name "config" is config.yml. Reads see nothing
 * until saveDefaults or reload loads it.
 */
public class ConfigurableFile {
    private final Plugin plugin;
    private final File file;
    private YamlConfiguration config = new YamlConfiguration();

    public ConfigurableFile(Plugin plugin, String name) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), name + ".yml");
    }

    /**
     * Writes the jar's copy when the file is missing, then loads the file.
     */
    public void saveDefaults() {
        if (!file.exists()) {
            plugin.saveResource(file.getName(), false);
        }
        reload();
    }

    public void reload() {
        config = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The value at the path when it is of the default's type, otherwise the default.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String path, T def) {
        final Object value = config.get(path);
        return def.getClass().isInstance(value) ? (T) value : def;
    }

    public @Nullable ConfigurationSection getSection(String path) {
        return config.getConfigurationSection(path);
    }

    /**
     * A list is read as strings and a single string becomes a one-line list; anything else gives
     * the default.
     */
    public List<String> toStringList(String path, List<String> def) {
        if (config.isList(path)) {
            return config.getStringList(path);
        }
        return config.isString(path) ? new ArrayList<>(Collections.singletonList(config.getString(path))) : def;
    }
}
