// Stand-in for Forge: ForgeConfigSpec, a mod's TOML config (builder, values, file load and save).
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<String, List<String>> sections;
    private boolean loaded;
    private Path file;

    protected ForgeConfigSpec(List<ConfigValue<?>> values, Map<String, List<String>> sections) {
        this.values = values;
        this.sections = sections;
        for (ConfigValue<?> v : values) v.spec = this;
    }

    public boolean isLoaded() { return loaded; }

    /**
     * Loader side: writes the defaults if the file is absent, then reads every value from it. A
     * missing or unreadable value, or a number out of its range, takes its default.
     */
    public void load(Path file) throws IOException {
        if (!Files.exists(file)) {
            Files.createDirectories(file.toAbsolutePath().getParent());
            List<String> text = new ArrayList<>();
            sections.forEach((section, lines) -> {
                if (!section.isEmpty()) text.add("[" + section + "]");
                text.addAll(lines);
                text.add("");
            });
            Files.write(file, text);
        }
        Map<String, String> raw = new HashMap<>();
        String prefix = "";
        for (String line : Files.readAllLines(file)) {
            String t = line.strip();
            if (t.isEmpty() || t.startsWith("#")) continue;
            // Reads the file line by line rather than as full TOML, so a value with a trailing #
            // comment, such as x = 5 # note, fails to parse and takes its default, which a real
            // TOML reader would accept.
            if (t.startsWith("[") && t.indexOf(']') > 0) { prefix = t.substring(1, t.indexOf(']')).strip() + "."; continue; }
            int eq = t.indexOf('=');
            if (eq > 0) raw.put(prefix + t.substring(0, eq).strip(), t.substring(eq + 1).strip());
        }
        // A bad value falls back to its default only in memory and the file keeps its bad text,
        // whereas Forge corrects the file and rewrites it.
        for (ConfigValue<?> v : values) v.read(raw.get(v.path));
        loaded = true;
        this.file = file;
    }

    /** Writes the values as they are now into the file they were loaded from, keeping its other lines. */
    public void save() {
        if (!loaded) throw new IllegalStateException("Cannot save config before it is loaded");
        try {
            List<String> text = new ArrayList<>();
            String prefix = "";
            for (String line : Files.readAllLines(file)) {
                String t = line.strip();
                if (t.startsWith("[") && t.indexOf(']') > 0) prefix = t.substring(1, t.indexOf(']')).strip() + ".";
                int eq = t.startsWith("#") ? -1 : t.indexOf('=');
                String key = eq > 0 ? t.substring(0, eq).strip() : "";
                ConfigValue<?> value = null;
                // A value with no line in the file is not written here, whereas Forge's save
                // writes every value.
                for (ConfigValue<?> v : values) if (v.path.equals(prefix + key)) value = v;
                text.add(value == null ? line : key + " = " + quote(value.value));
            }
            Files.write(file, text);
        } catch (IOException e) {
            throw new UncheckedIOException("saving config " + file, e);
        }
    }

    private static String quote(Object o) {
        return o instanceof String || o instanceof Enum<?>
                ? "\"" + o.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : String.valueOf(o);
    }

    private static String unquote(String s) {
        // Reads only double-quoted strings, so a TOML literal string in single quotes gives the
        // default, and other TOML escapes such as \n stay undecoded.
        if (s.length() < 2 || !s.startsWith("\"") || !s.endsWith("\"")) return null;
        return s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
    }

    public static class ConfigValue<T> implements Supplier<T> {
        final String path;
        private final T defaultValue;
        private final Function<String, T> parser;
        private T value;
        private ForgeConfigSpec spec;

        ConfigValue(String path, T defaultValue, Function<String, T> parser) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.parser = parser;
        }

        @Override
        public T get() {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            return value;
        }

        /**
         * Has no check that the config is loaded, unlike Forge, which refuses to set a value
         * without a config behind it.
         */
        public void set(T value) { this.value = value; }

        public T getDefault() { return defaultValue; }

        public List<String> getPath() { return List.of(path.split("\\.")); }

        void read(String raw) {
            T parsed = null;
            try { parsed = raw == null ? null : parser.apply(raw); } catch (RuntimeException ignored) { }
            value = parsed != null ? parsed : defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean def) {
            super(path, def, s -> s.equals("true") ? Boolean.TRUE : s.equals("false") ? Boolean.FALSE : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int def, int min, int max) {
            super(path, def, s -> { int v = Integer.parseInt(s); return v >= min && v <= max ? v : null; });
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double def, double min, double max) {
            super(path, def, s -> { double v = Double.parseDouble(s); return v >= min && v <= max ? v : null; });
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(String path, T def) {
            super(path, def, s -> Enum.valueOf(def.getDeclaringClass(), unquote(s)));
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, List<String>> sections = new LinkedHashMap<>();
        private String[] comment = new String[0];

        public Builder() { sections.put("", new ArrayList<>()); }

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            writeComment(sections.computeIfAbsent(String.join(".", path), k -> new ArrayList<>()));
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean def) { return add(new BooleanValue(key(name), def), name, def); }

        public ConfigValue<String> define(String name, String def) {
            return add(new ConfigValue<>(key(name), def, ForgeConfigSpec::unquote), name, def);
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(key(name), def, min, max), name, def);
        }

        public DoubleValue defineInRange(String name, double def, double min, double max) {
            return add(new DoubleValue(key(name), def, min, max), name, def);
        }

        public <T extends Enum<T>> EnumValue<T> defineEnum(String name, T def) {
            return add(new EnumValue<>(key(name), def), name, def);
        }

        public ForgeConfigSpec build() { return create(values, sections); }

        /** The spec this builder makes (NeoForge's builder makes its own kind). */
        protected ForgeConfigSpec create(List<ConfigValue<?>> values, Map<String, List<String>> sections) {
            return new ForgeConfigSpec(values, sections);
        }

        private String key(String name) { return path.isEmpty() ? name : String.join(".", path) + "." + name; }

        private <V extends ConfigValue<?>> V add(V value, String name, Object def) {
            List<String> lines = sections.computeIfAbsent(String.join(".", path), k -> new ArrayList<>());
            writeComment(lines);
            lines.add(name + " = " + quote(def));
            values.add(value);
            return value;
        }

        private void writeComment(List<String> lines) {
            for (String c : comment) lines.add("#" + c);
            comment = new String[0];
        }
    }
}
