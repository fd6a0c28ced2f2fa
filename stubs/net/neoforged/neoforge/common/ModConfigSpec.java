// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    // Stand-in internal: reads the TOML file, writing it with the defaults when absent. A number out
    // of range takes its nearest bound; a value missing or of the wrong type takes its default, and
    // the file is written again.
    public void load(Path file) {
        try {
            boolean exists = Files.exists(file);
            CommentedConfig read = TomlFormat.newConfig();
            if (exists)
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    read = TomlFormat.instance().createParser().parse(reader);
                }
            CommentedConfig written = TomlFormat.newConfig(LinkedHashMap::new);
            boolean corrected = !exists;
            for (ConfigValue<?> value : values)
                corrected |= !value.read(read.get(value.path));
            for (ConfigValue<?> value : values) {
                written.set(value.path, value.value instanceof Enum<?> e ? e.name() : value.value);
                // Only the builder's comment is written, while NeoForge also adds lines such as
                // the allowed range or values.
                written.setComment(value.path, " " + value.comment);
            }
            if (corrected) {
                if (file.getParent() != null)
                    Files.createDirectories(file.getParent());
                try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    TomlFormat.instance().createWriter().write(written, writer);
                }
            }
            loaded = true;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not load config " + file, e);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        // The comment of the next value defined.
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, comment, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(path, comment, defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String path, E defaultValue) {
            return add(new EnumValue<>(path, comment, defaultValue));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new ArrayList<>(values));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = "";
            return value;
        }
    }

    /**
     * Unlike NeoForge's ConfigValue, this one has no set or save.
     */
    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final String comment;
        private final T defaultValue;
        // Converts what the file holds, or gives null when it is of the wrong type.
        private final Function<Object, T> converter;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(String path, String comment, T defaultValue, Function<Object, T> converter) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.converter = converter;
        }

        @Override
        public T get() {
            if (spec == null || !spec.loaded)
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value;
        }

        // False when the default had to be taken.
        private boolean read(Object raw) {
            T converted = raw == null ? null : converter.apply(raw);
            value = converted == null ? defaultValue : converted;
            return converted != null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) {
            // Only a TOML boolean is accepted, so a quoted "true" falls back to the default, while
            // NeoForge also accepts the strings true and false.
            super(path, comment, defaultValue, raw -> raw instanceof Boolean b ? b : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, raw -> raw instanceof Integer || raw instanceof Long
                    ? (int) Math.max(min, Math.min(max, ((Number) raw).longValue()))
                    : null);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue,
                    raw -> raw instanceof Number n ? Math.max(min, Math.min(max, n.doubleValue())) : null);
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, String comment, E defaultValue) {
            super(path, comment, defaultValue, raw -> {
                for (E constant : defaultValue.getDeclaringClass().getEnumConstants())
                    if (constant.name().equalsIgnoreCase(String.valueOf(raw)))
                        return constant;
                return null;
            });
        }
    }
}
