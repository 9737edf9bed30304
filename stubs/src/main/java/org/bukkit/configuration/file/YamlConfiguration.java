// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** YAML through SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    @Override
    public String saveToString() {
        final DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return map.isEmpty() ? "" : new Yaml(options).dump(toMap());
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        final Object loaded;
        try {
            loaded = new Yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML", e);
        }
        map.clear();
        // A top level that is not a map leaves the section empty; Bukkit throws
        // InvalidConfigurationException for it.
        if (loaded instanceof Map) for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet()) set(String.valueOf(entry.getKey()), entry.getValue());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        final YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        final YamlConfiguration config = new YamlConfiguration();
        try {
            final StringBuilder builder = new StringBuilder();
            final char[] buffer = new char[4096];
            for (int read; (read = reader.read(buffer)) > 0; ) builder.append(buffer, 0, read);
            config.loadFromString(builder.toString());
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
