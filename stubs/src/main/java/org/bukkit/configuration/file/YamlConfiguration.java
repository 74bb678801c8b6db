// Stand-in for the Paper API (Bukkit configuration): a FileConfiguration in YAML over SnakeYAML
// (block style, 2-space indent, insertion order; comments kept per path when options().parseComments()).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.comments.CommentLine;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {
    private static final Logger LOGGER = Logger.getLogger("Minecraft");

    // Comments by full path: lines above a key, and the comment after a scalar value; plus the file's trailing lines.
    private final Map<String, List<CommentLine>> blockComments = new HashMap<>();
    private final Map<String, List<CommentLine>> inlineComments = new HashMap<>();
    private List<CommentLine> footer;

    public YamlConfiguration() {
    }

    private static LoaderOptions loaderOptions(boolean comments) {
        LoaderOptions lo = new LoaderOptions();
        lo.setMaxAliasesForCollections(Integer.MAX_VALUE);
        lo.setCodePointLimit(Integer.MAX_VALUE);
        lo.setProcessComments(comments);
        return lo;
    }

    private Yaml yaml(boolean comments) {
        DumperOptions d = new DumperOptions();
        d.setIndent(2);
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setSplitLines(false);
        d.setAllowUnicode(true);
        d.setProcessComments(comments);
        LoaderOptions lo = loaderOptions(comments);
        // SafeConstructor and a plain Representer have none of Bukkit's handling of
        // ConfigurationSerializable, so such an object is neither written nor read back as a map
        // with its "==" type key.
        return new Yaml(new SafeConstructor(lo), new Representer(d), d, lo);
    }

    // ---- load ----

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) {
            throw new IllegalArgumentException("Contents cannot be null");
        }
        if (contents.startsWith("\uFEFF")) {
            contents = contents.substring(1);
        }
        boolean comments = options().parseComments();
        Object data;
        Node tree = null;
        try {
            data = yaml(false).load(contents);
            if (comments) {
                tree = yaml(true).compose(new StringReader(contents));
            }
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.", e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }

        map.clear();
        blockComments.clear();
        inlineComments.clear();
        footer = null;
        if (data != null) {
            // A map carrying Bukkit's "==" type key becomes a plain section here, where Bukkit
            // would turn it back into the serialized object.
            fill(this, (Map<?, ?>) data);
        }
        if (tree instanceof MappingNode root) {
            // No header is split off, so comment lines at the top of the file stay as block
            // comments of the first key, where Bukkit can take them as the file header instead.
            readComments(root, "");
            footer = copy(root.getEndComments());
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> nested) {
                fill(section.createSection(key), nested);
            } else {
                section.set(key, e.getValue());
            }
        }
    }

    private void readComments(MappingNode node, String prefix) {
        for (NodeTuple t : node.getValue()) {
            if (!(t.getKeyNode() instanceof ScalarNode key)) {
                continue;
            }
            String path = prefix + key.getValue();
            List<CommentLine> block = copy(key.getBlockComments());
            if (block != null) {
                blockComments.put(path, block);
            }
            Node value = t.getValueNode();
            List<CommentLine> inline = value instanceof ScalarNode ? copy(value.getInLineComments()) : null;
            if (inline != null) {
                inlineComments.put(path, inline);
            }
            if (value instanceof MappingNode child) {
                readComments(child, path + options().pathSeparator());
            }
        }
    }

    private static List<CommentLine> copy(List<CommentLine> lines) {
        return lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    // ---- save ----

    @Override
    public String saveToString() {
        boolean comments = options().parseComments();
        Yaml yaml = yaml(comments);
        MappingNode root = toNode(this, "", yaml, comments);
        if (comments && footer != null) {
            root.setEndComments(new ArrayList<>(footer));
        }
        StringWriter out = new StringWriter();
        yaml.serialize(root, out);
        String dump = out.toString();
        return dump.equals("{}\n") ? "" : dump;
    }

    private MappingNode toNode(ConfigurationSection section, String prefix, Yaml yaml, boolean comments) {
        List<NodeTuple> tuples = new ArrayList<>();
        for (Map.Entry<String, Object> e : section.getValues(false).entrySet()) {
            String path = prefix + e.getKey();
            Node key = yaml.represent(e.getKey());
            Node value = e.getValue() instanceof ConfigurationSection child
                    ? toNode(child, path + options().pathSeparator(), yaml, comments)
                    : yaml.represent(e.getValue());
            if (comments) {
                List<CommentLine> block = blockComments.get(path);
                if (block != null) {
                    key.setBlockComments(new ArrayList<>(block));
                }
                List<CommentLine> inline = inlineComments.get(path);
                if (inline != null && value instanceof ScalarNode) {
                    value.setInLineComments(new ArrayList<>(inline));
                }
            }
            tuples.add(new NodeTuple(key, value));
        }
        return new MappingNode(Tag.MAP, tuples, DumperOptions.FlowStyle.BLOCK);
    }

    // ---- factories ----

    /** Loads a file; a missing file gives an empty configuration, a broken one is logged and gives an empty one. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // missing file: empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
