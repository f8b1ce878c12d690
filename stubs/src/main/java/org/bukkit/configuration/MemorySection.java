package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Bukkit API's MemorySection: values kept in insertion order, nested sections as
 * child MemorySections, '.' separating path parts. Getters with a default return it when the value
 * is absent or of another type, as Bukkit's do.
 */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(e.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        return map.get(path.substring(0, dot)) instanceof MemorySection child ? child.get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                map.remove(path);
            } else {
                map.put(path, value instanceof Map<?, ?> m ? fromMap(m) : value);
            }
            return;
        }
        String head = path.substring(0, dot);
        MemorySection child = map.get(head) instanceof MemorySection s ? s : null;
        if (child == null) {
            if (value == null) {
                return;
            }
            child = new MemorySection();
            map.put(head, child);
        }
        child.set(path.substring(dot + 1), value);
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v != null && !(v instanceof MemorySection) ? v.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null && !(o instanceof Map<?, ?>) && !(o instanceof List<?>)) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof MemorySection s ? s : null;
    }

    /** Builds a section tree from plain nested maps, as a YAML parser returns them. */
    protected static MemorySection fromMap(Map<?, ?> source) {
        MemorySection section = new MemorySection();
        section.replaceWith(source);
        return section;
    }

    /** Replaces this section's content with the given nested maps. */
    protected void replaceWith(Map<?, ?> source) {
        map.clear();
        for (Map.Entry<?, ?> e : source.entrySet()) {
            Object v = e.getValue();
            map.put(String.valueOf(e.getKey()), v instanceof Map<?, ?> m ? fromMap(m) : v);
        }
    }

    /**
     * The opposite of fromMap: plain nested maps, ready for a YAML dumper. Lists are copied, so a
     * list set at two paths is written twice rather than as a YAML alias.
     */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            out.put(e.getKey(), v instanceof MemorySection s ? s.toMap() : v instanceof List<?> l ? new ArrayList<>(l) : v);
        }
        return out;
    }
}
