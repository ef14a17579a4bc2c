// Stand-in for Cloth Config's ConfigBuilder: collects categories of entries and builds a
// ConfigScreen that saves them.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class ConfigBuilder {
    private class_2561 title = class_2561.method_43470("");
    private Runnable savingRunnable = () -> { };
    private final Map<String, ConfigCategory> categories = new LinkedHashMap<>();

    private ConfigBuilder() {
    }

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    /** The stand-in screen is never closed, so it does not go back to the parent. */
    public ConfigBuilder setParentScreen(class_437 parent) {
        return this;
    }

    public ConfigBuilder setTitle(class_2561 title) {
        this.title = title;
        return this;
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    public ConfigCategory getOrCreateCategory(class_2561 name) {
        return categories.computeIfAbsent(name.getString(), n -> new ConfigCategory());
    }

    public ConfigEntryBuilder entryBuilder() {
        return new ConfigEntryBuilder();
    }

    public class_437 build() {
        List<ConfigEntry<?>> entries = new ArrayList<>();
        for (ConfigCategory category : categories.values()) entries.addAll(category.entries);
        return new ConfigScreen(title, entries, savingRunnable);
    }
}
