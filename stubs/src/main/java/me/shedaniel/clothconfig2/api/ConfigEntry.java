// Stand-in for a Cloth Config screen entry: title, tooltip, default and the value being edited.
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;

import net.minecraft.class_2561;

/**
 * The value is a plain field changed by setValue, with no widget or error check like Cloth
 * Config's entries.
 */
public class ConfigEntry<T> {
    private final class_2561 title;
    private final class_2561 tooltip;
    private final T defaultValue;
    private T value;
    private final Consumer<T> saveConsumer;

    ConfigEntry(class_2561 title, class_2561 tooltip, T defaultValue, T value, Consumer<T> saveConsumer) {
        this.title = title;
        this.tooltip = tooltip;
        this.defaultValue = defaultValue;
        this.value = value;
        this.saveConsumer = saveConsumer;
    }

    public class_2561 getTitle() {
        return title;
    }

    public class_2561 getTooltip() {
        return tooltip;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    void save() {
        saveConsumer.accept(value);
    }
}
