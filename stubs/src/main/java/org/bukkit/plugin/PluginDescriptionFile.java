// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** plugin.yml: name, main, version, authors, libraries. */
public final class PluginDescriptionFile {
    private final Map<?, ?> map;

    public PluginDescriptionFile(InputStream stream) {
        this.map = new Yaml().load(stream);
    }

    public PluginDescriptionFile(String name, String version, String mainClass) {
        this.map = Map.of("name", name, "version", version, "main", mainClass);
    }

    /**
     * A missing key gives the text "null" here, whereas Bukkit rejects a plugin.yml that lacks
     * name, version or main.
     */
    public String getName() { return String.valueOf(map.get("name")); }

    public String getVersion() { return String.valueOf(map.get("version")); }

    public String getMain() { return String.valueOf(map.get("main")); }

    public String getFullName() { return getName() + " v" + getVersion(); }

    public List<String> getAuthors() { return list("authors"); }

    public List<String> getLibraries() { return list("libraries"); }

    private List<String> list(String key) {
        final List<String> values = new ArrayList<>();
        if (map.get(key) instanceof List) for (Object value : (List<?>) map.get(key)) values.add(String.valueOf(value));
        return values;
    }
}
