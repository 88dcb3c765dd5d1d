// Stand-in for Forge's ForgeConfigSpec: the values, defaults and comments of a config, handed on to
// night-config for the loaded data and the TOML file.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForgeConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(ForgeConfigSpec.class);

    private final List<ConfigValue<?>> values;
    private CommentedFileConfig data;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(value -> value.spec = this);
    }

    /**
     * Host side: takes the loaded file as this spec's data. A missing value, one of the wrong
     * type, or a list with an element its validator refuses is set to the default, every comment
     * is set, and the file is saved when anything was corrected.
     */
    public void acceptConfig(CommentedFileConfig data) {
        boolean corrected = false;
        for (ConfigValue<?> value : values) {
            Object raw = data.get(value.path);
            if (!value.validator.test(raw)) {
                if (raw != null) {
                    LOGGER.warn("Incorrect value {} for {}, set to its default", raw, String.join(".", value.path));
                }
                data.set(value.path, value.defaultValue);
                corrected = true;
            }
            data.setComment(value.path, value.comment);
        }
        this.data = data;
        if (corrected) data.save();
    }

    public static class Builder {
        private final List<String> sections = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder push(String section) {
            sections.add(section);
            return this;
        }

        public Builder pop() {
            // With no section open this throws IndexOutOfBoundsException; Forge's builder throws
            // IllegalArgumentException.
            sections.remove(sections.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(path(path), defaultValue, comment, defaultValue.getClass()::isInstance));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue, comment));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path(path), defaultValue, comment,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(sections);
            path.add(key);
            return path;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private final Predicate<Object> validator;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, String comment, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
            this.validator = validator;
        }

        public T get() {
            if (spec.data == null) throw new IllegalStateException("Config not loaded yet: " + String.join(".", path));
            // Reads the loaded data on every call; Forge caches the value until the next reload.
            return spec.data.get(path);
        }

        public void set(T value) {
            // Forge also updates its cached value here.
            spec.data.set(path, value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment, Boolean.class::isInstance);
        }
    }
}
