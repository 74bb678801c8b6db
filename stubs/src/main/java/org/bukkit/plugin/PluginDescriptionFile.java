// Stand-in for the Paper API: org.bukkit.plugin.PluginDescriptionFile, a plug-in's plugin.yml (read with SnakeYAML).
package org.bukkit.plugin;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginDescriptionFile {
    private final String name, main, version, description, apiVersion;
    private final List<String> authors, depend, softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this(Map.of("name", name, "version", version, "main", main));
    }

    public PluginDescriptionFile(InputStream in) {
        this(asMap(new Yaml().load(in)));
    }

    @SuppressWarnings("unchecked")
    private PluginDescriptionFile(Map<String, Object> map) {
        // A missing name or main throws IllegalArgumentException here; Paper throws
        // InvalidDescriptionException and also rejects names with characters other than letters,
        // digits, space, underscore, dot and dash.
        name = required(map, "name");
        main = required(map, "main");
        // A missing version becomes an empty string here, where Paper rejects the file.
        version = String.valueOf(map.getOrDefault("version", ""));
        description = map.get("description") == null ? null : map.get("description").toString();
        apiVersion = map.get("api-version") == null ? null : map.get("api-version").toString();
        List<String> a = strings(map.get("authors"));
        if (map.get("author") != null) a.add(0, map.get("author").toString());
        authors = Collections.unmodifiableList(a);
        depend = Collections.unmodifiableList(strings(map.get("depend")));
        softDepend = Collections.unmodifiableList(strings(map.get("softdepend")));
        for (Map.Entry<String, Object> e : asMap(map.get("commands")).entrySet()) {
            commands.put(e.getKey(), Collections.unmodifiableMap(asMap(e.getValue())));
        }
        for (Map.Entry<String, Object> e : asMap(map.get("permissions")).entrySet()) {
            Map<String, Object> p = asMap(e.getValue());
            // An absent default means op, and an unknown one falls back to OP here; Paper throws
            // on an unknown value.
            PermissionDefault def = PermissionDefault.getByName(String.valueOf(p.getOrDefault("default", "op")));
            Map<String, Boolean> children = new LinkedHashMap<>();
            Object ch = p.get("children");
            if (ch instanceof Map<?, ?> cm) cm.forEach((k, v) -> children.put(k.toString(), Boolean.parseBoolean(String.valueOf(v))));
            else for (String c : strings(ch)) children.put(c, true);
            permissions.add(new Permission(e.getKey(), (String) p.get("description"), def == null ? PermissionDefault.OP : def, children));
        }
    }

    private static String required(Map<String, Object> map, String key) {
        Object v = map.get(key);
        if (v == null) throw new IllegalArgumentException("plugin.yml has no '" + key + "'");
        return v.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map<?, ?> m)) return new LinkedHashMap<>();
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), v));
        return out;
    }

    private static List<String> strings(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) for (Object x : l) out.add(String.valueOf(x));
        else if (o != null) out.add(o.toString());
        return out;
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getFullName() { return name + " v" + version; }
    public String getDescription() { return description; }
    public String getAPIVersion() { return apiVersion; }
    public List<String> getAuthors() { return authors; }
    public List<String> getDepend() { return depend; }
    public List<String> getSoftDepend() { return softDepend; }
    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
    public List<Permission> getPermissions() { return Collections.unmodifiableList(permissions); }
}
