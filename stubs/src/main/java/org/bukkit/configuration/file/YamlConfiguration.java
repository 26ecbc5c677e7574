/*
 * Stand-in for Bukkit's org.bukkit.configuration.file.YamlConfiguration. SnakeYAML parses and
 * writes the text; the block comments above each key and the header (the comments at the top, up
 * to the first blank line) are read and written with it.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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
import org.yaml.snakeyaml.comments.CommentType;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.NodeTuple;
import org.yaml.snakeyaml.nodes.ScalarNode;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends ConfigurationSection {

    private List<String> header = new ArrayList<>();

    /** The header lines; null stands for a blank line. */
    public final class Options {
        public Options setHeader(List<String> lines) {
            header = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
            return this;
        }
    }

    public Options options() {
        return new Options();
    }

    private static LoaderOptions loading() {
        LoaderOptions loading = new LoaderOptions();
        loading.setProcessComments(true);
        return loading;
    }

    /** Builds the values of a node already composed, so the text is parsed once for both. */
    private static final class Values extends SafeConstructor {
        Values() {
            super(loading());
        }

        Object of(Node node) {
            return constructDocument(node);
        }
    }

    private static Yaml yaml() {
        DumperOptions dumping = new DumperOptions();
        dumping.setProcessComments(true);
        dumping.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumping.setIndent(2);
        dumping.setSplitLines(false);
        return new Yaml(new SafeConstructor(loading()), new Representer(dumping), dumping, loading());
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException missing) {
            // an empty configuration, as in Bukkit
        } catch (IOException | InvalidConfigurationException e) {
            // Unlike Bukkit, which logs this failure through the server's logger, this logs to a
            // java.util.logging logger named YamlConfiguration; in both the caller still gets an
            // empty configuration.
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            // This logs to the same named logger, where Bukkit again uses the server's logger.
            Logger.getLogger("YamlConfiguration").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    public void load(File file) throws IOException, InvalidConfigurationException {
        if (!file.isFile()) throw new FileNotFoundException(file.toString());
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * Unlike Bukkit's, which reads line by line, ends each line with a newline and closes the
     * reader when done, this copies the characters as they come and leaves the reader open.
     */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[4096];
        for (int n; (n = reader.read(buffer)) > 0; ) text.append(buffer, 0, n);
        loadFromString(text.toString());
    }

    public void loadFromString(String text) throws InvalidConfigurationException {
        Object data;
        Node node;
        try {
            node = yaml().compose(new StringReader(text));
            data = node == null ? null : new Values().of(node);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (data != null && !(data instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a map.", null);
        }
        clear();
        header = new ArrayList<>();
        if (data == null) return;
        ((Map<?, ?>) data).forEach((key, value) -> set(String.valueOf(key), value));
        readComments(this, (MappingNode) node);
        List<NodeTuple> tuples = ((MappingNode) node).getValue();
        if (tuples.isEmpty()) return;
        String first = key(tuples.get(0));
        List<String> lines = getComments(first);
        int blank = lines.indexOf(null);
        if (blank >= 0) {
            header = new ArrayList<>(lines.subList(0, blank));
            setComments(first, lines.subList(blank + 1, lines.size()));
        }
    }

    private static String key(NodeTuple tuple) {
        return ((ScalarNode) tuple.getKeyNode()).getValue();
    }

    /**
     * Only the block comments above each key are read here. Inline comments and comments below the
     * last key are dropped, whereas Bukkit keeps them as inline comments and a footer.
     */
    private static void readComments(ConfigurationSection section, MappingNode node) {
        for (NodeTuple tuple : node.getValue()) {
            List<CommentLine> block = tuple.getKeyNode().getBlockComments();
            if (block != null && !block.isEmpty()) {
                List<String> lines = new ArrayList<>();
                for (CommentLine line : block) {
                    String text = line.getValue();
                    lines.add(line.getCommentType() == CommentType.BLANK_LINE ? null : text.startsWith(" ") ? text.substring(1) : text);
                }
                section.setComments(key(tuple), lines);
            }
            ConfigurationSection child = section.getConfigurationSection(key(tuple));
            if (child != null && tuple.getValueNode() instanceof MappingNode inner) readComments(child, inner);
        }
    }

    private static void writeComments(ConfigurationSection section, MappingNode node, List<String> header) {
        for (NodeTuple tuple : node.getValue()) {
            List<String> lines = new ArrayList<>(header);
            if (!header.isEmpty()) lines.add(null);
            header = List.of();
            lines.addAll(section.getComments(key(tuple)));
            List<CommentLine> block = new ArrayList<>();
            for (String line : lines) {
                block.add(line == null ? new CommentLine(null, null, "", CommentType.BLANK_LINE)
                        : new CommentLine(null, null, line.isEmpty() ? "" : " " + line, CommentType.BLOCK));
            }
            tuple.getKeyNode().setBlockComments(block);
            ConfigurationSection child = section.getConfigurationSection(key(tuple));
            if (child != null && tuple.getValueNode() instanceof MappingNode inner) writeComments(child, inner, List.of());
        }
    }

    public String saveToString() {
        Map<String, Object> data = asMap();
        if (data.isEmpty()) {
            StringBuilder out = new StringBuilder();
            for (String line : header) out.append(line == null ? "" : "# " + line).append('\n');
            return out.toString();
        }
        Yaml yaml = yaml();
        MappingNode node = (MappingNode) yaml.represent(data);
        writeComments(this, node, header);
        StringWriter out = new StringWriter();
        yaml.serialize(node, out);
        return out.toString();
    }

    public void save(File file) throws IOException {
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
