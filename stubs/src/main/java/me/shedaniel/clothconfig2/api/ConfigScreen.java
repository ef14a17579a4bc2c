// Stand-in for the screen Cloth Config builds: its entries in order; saving hands each entry's
// value to its save consumer, then runs the saving runnable.
package me.shedaniel.clothconfig2.api;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class ConfigScreen extends class_437 {
    private final List<ConfigEntry<?>> entries;
    private final Runnable savingRunnable;

    ConfigScreen(class_2561 title, List<ConfigEntry<?>> entries, Runnable savingRunnable) {
        super(title);
        this.entries = entries;
        this.savingRunnable = savingRunnable;
    }

    public List<ConfigEntry<?>> getEntries() {
        return entries;
    }

    public void save() {
        for (ConfigEntry<?> entry : entries) entry.save();
        savingRunnable.run();
    }
}
