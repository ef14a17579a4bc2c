// Stand-in for Cloth Config's ConfigEntryBuilder: text, toggle and text-list fields.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;

/**
 * Only three field kinds; Cloth Config's builder also starts number and enum fields.
 */
public class ConfigEntryBuilder {
    public FieldBuilder<String> startStrField(class_2561 title, String value) {
        return new FieldBuilder<>(title, value);
    }

    public FieldBuilder<Boolean> startBooleanToggle(class_2561 title, boolean value) {
        return new FieldBuilder<>(title, value);
    }

    public FieldBuilder<List<String>> startStrList(class_2561 title, List<String> value) {
        return new FieldBuilder<>(title, new ArrayList<>(value));
    }
}
