// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: a tree of typed config values built
// through its Builder (push/pop sections, comments, ranges, enums); values read their defaults until set.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    /** Every value by its dotted path, for example {@code configuration.max_configs_per_owner}. */
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    public static final class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();

        /** Comments only document the file, which the stand-in does not write. */
        public Builder comment(String... comment) {
            return this;
        }

        public Builder push(String name) {
            // NeoForge splits a dotted name into one level per part, so push("a.b") there needs
            // two pops, while this stub keeps "a.b" as one level that a single pop removes.
            path.add(name);
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop off more levels than pushed");
            }
            path.removeLast();
            return this;
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            if (defaultValue < min || defaultValue > max) {
                throw new IllegalArgumentException("Default " + defaultValue + " of " + name + " is out of range");
            }
            return add(new IntValue(fullPath(name), defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String name, E defaultValue) {
            return add(new EnumValue<>(fullPath(name), defaultValue));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) {
                throw new IllegalStateException("Unbalanced push/pop: " + path);
            }
            return new ModConfigSpec(new LinkedHashMap<>(values));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.putIfAbsent(value.getPath(), value) != null) {
                throw new IllegalArgumentException("Duplicate config value " + value.getPath());
            }
            return value;
        }

        private String fullPath(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        public String getPath() {
            return path;
        }

        /** Sets the value; null puts the default back. */
        public void set(T newValue) {
            this.value = newValue == null ? defaultValue : newValue;
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        /** Out-of-range values fall back to the default, as a config file correction would. */
        @Override
        public void set(Integer newValue) {
            // NeoForge's set stores the value it is given, while this stub puts the default back
            // for null or an out-of-range value: with a range of 1 to 10, setting 0 gives the
            // default.
            super.set(newValue == null || newValue < min || newValue > max ? null : newValue);
        }
    }

    public static final class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String path, E defaultValue) {
            super(path, defaultValue);
        }
    }
}
