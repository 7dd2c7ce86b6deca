// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec (not the loader's code): named values with defaults and ranges; load() sets the defaults (no config file is read).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) { this.values = List.copyOf(values); }

    public List<ConfigValue<?>> getValues() { return values; }

    public boolean isLoaded() { return loaded; }

    /** Host: loads the config as a fresh one would be, every value at its default. */
    public void load() {
        for (ConfigValue<?> value : values) value.reset();
        loaded = true;
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        /**
         * NeoForge splits a dotted name into several path levels, but here the whole string, dots
         * included, becomes one path element.
         */
        public Builder push(String name) { path.add(name); return this; }

        public Builder pop() { path.removeLast(); return this; }

        public Builder comment(String... lines) { comment = lines; return this; }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathTo(name), comment, defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathTo(name), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathTo(name), comment, defaultValue, min, max));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values);
            for (ConfigValue<?> value : values) value.spec = spec;
            return spec;
        }

        private List<String> pathTo(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return List.copyOf(full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final String[] comment;
        private final T defaultValue;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, String[] comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
        }

        /** As in NeoForge, reading before the config is loaded is an error. */
        public T get() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return value;
        }

        /**
         * NeoForge's set requires a loaded config and writes the value into it, but here it only
         * replaces the field that get returns, with no check, and a later load() puts the default
         * back.
         */
        public void set(T newValue) { value = newValue; }

        public T getDefault() { return defaultValue; }

        public List<String> getPath() { return path; }

        public String[] getComment() { return comment.clone(); }

        void reset() { value = defaultValue; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String[] comment, boolean defaultValue) { super(path, comment, defaultValue); }

        public boolean getAsBoolean() { return get(); }
    }

    public static class IntValue extends ConfigValue<Integer> {
        /**
         * min and max are only stored here, and no value is ever checked or clamped against them.
         */
        public final int min;
        public final int max;

        IntValue(List<String> path, String[] comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        public int getAsInt() { return get(); }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        public final double min;
        public final double max;

        DoubleValue(List<String> path, String[] comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        public double getAsDouble() { return get(); }
    }
}
