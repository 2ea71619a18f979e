// Stand-in for the Bukkit API: the contents of a plugin.yml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        yaml = new Yaml().load(stream);
    }

    // A string or a list of strings; missing gives an empty list.
    public static List<String> list(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List<?> values) {
            values.forEach(item -> list.add(String.valueOf(item)));
        } else if (value != null) {
            list.add(String.valueOf(value));
        }
        return list;
    }

    // Each entry of a map section such as commands or permissions, with its own settings (a null section is empty).
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> section(String key) {
        Map<String, Map<String, Object>> section = (Map<String, Map<String, Object>>) yaml.getOrDefault(key, new LinkedHashMap<>());
        section.replaceAll((name, settings) -> settings == null ? Map.of() : settings);
        return section;
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public List<String> getAuthors() {
        List<String> authors = list(yaml.get("author"));
        authors.addAll(list(yaml.get("authors")));
        return authors;
    }

    public List<String> getDepend() {
        return list(yaml.get("depend"));
    }

    public List<String> getSoftDepend() {
        return list(yaml.get("softdepend"));
    }
}
