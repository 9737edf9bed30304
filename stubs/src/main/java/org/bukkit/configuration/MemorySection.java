// Stand-in of the Bukkit API for this project's build and console host: only the members the project calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of nested maps; paths separate keys with '.'. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String name;

    protected MemorySection(String name) {
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        final Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (Map.Entry<String, Object> child : ((MemorySection) entry.getValue()).getValues(true).entrySet()) {
                    values.put(entry.getKey() + "." + child.getKey(), child.getValue());
                }
            }
        }
        return values;
    }

    @Override
    public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) { return get(path, null); }

    @Override
    public Object get(String path, Object def) {
        // An empty path is looked up as an ordinary key here; Bukkit returns the section itself.
        final int dot = path.indexOf('.');
        if (dot < 0) return map.getOrDefault(path, def);
        final Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection ? ((MemorySection) child).get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        final int dot = path.indexOf('.');
        // A Map value becomes a nested section here; Bukkit's set stores a Map as given.
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value instanceof Map ? section(path, (Map<?, ?>) value) : value);
            return;
        }
        final String key = path.substring(0, dot);
        // Creates the missing section even when value is null; Bukkit returns without creating
        // sections when removing a value.
        if (!(map.get(key) instanceof MemorySection)) map.put(key, new MemorySection(key));
        ((MemorySection) map.get(key)).set(path.substring(dot + 1), value);
    }

    private static MemorySection section(String name, Map<?, ?> values) {
        final MemorySection section = new MemorySection(name);
        for (Map.Entry<?, ?> entry : values.entrySet()) section.set(String.valueOf(entry.getKey()), entry.getValue());
        return section;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return getConfigurationSection(path);
    }

    @Override
    public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        final Object value = get(path);
        return value == null || value instanceof MemorySection ? def : value.toString();
    }

    @Override
    public boolean isString(String path) { return get(path) instanceof String; }

    @Override
    public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) { return get(path) instanceof Number ? ((Number) get(path)).intValue() : def; }

    @Override
    public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean ? (Boolean) get(path) : def; }

    @Override
    public double getDouble(String path) { return getDouble(path, 0); }

    @Override
    public double getDouble(String path, double def) { return get(path) instanceof Number ? ((Number) get(path)).doubleValue() : def; }

    @Override
    public long getLong(String path) { return getLong(path, 0); }

    @Override
    public long getLong(String path, long def) { return get(path) instanceof Number ? ((Number) get(path)).longValue() : def; }

    @Override
    public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public List<?> getList(String path) { return isList(path) ? (List<?>) get(path) : null; }

    @Override
    public List<String> getStringList(String path) {
        final List<String> strings = new ArrayList<>();
        // Converts every non-null element with toString; Bukkit keeps only strings and primitive
        // wrappers.
        if (isList(path)) for (Object value : getList(path)) if (value != null) strings.add(value.toString());
        return strings;
    }

    @Override
    public boolean isConfigurationSection(String path) { return get(path) instanceof MemorySection; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return isConfigurationSection(path) ? (ConfigurationSection) get(path) : null;
    }

    protected Map<String, Object> toMap() {
        final Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue() instanceof MemorySection ? ((MemorySection) entry.getValue()).toMap() : entry.getValue());
        }
        return values;
    }

    @Override
    public String toString() { return name + new LinkedHashSet<>(map.keySet()); }
}
