// Stand-in for Cloth Config's field builders: one builder serves every field type.
package me.shedaniel.clothconfig2.api;

import java.util.function.Consumer;

import net.minecraft.class_2561;

/**
 * The tooltip defaults to empty text, where Cloth Config's builders have none; there is no error
 * supplier.
 */
public class FieldBuilder<T> {
    private final class_2561 title;
    private final T value;
    private T defaultValue;
    private class_2561 tooltip = class_2561.method_43470("");
    private Consumer<T> saveConsumer = v -> { };

    FieldBuilder(class_2561 title, T value) {
        this.title = title;
        this.value = value;
    }

    public FieldBuilder<T> setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public FieldBuilder<T> setTooltip(class_2561 tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public FieldBuilder<T> setSaveConsumer(Consumer<T> saveConsumer) {
        this.saveConsumer = saveConsumer;
        return this;
    }

    public ConfigEntry<T> build() {
        return new ConfigEntry<>(title, tooltip, defaultValue, value, saveConsumer);
    }
}
