/*
 * Builds a Cloth Config screen for editing the alert settings held in static fields of
 * CrusalisCapPingerClient: the dynmap base URL, the webhook URL, the broadcast-all switch and the
 * target list. Each entry opens with the field's current value. Its save consumer writes the
 * edited value back, with whitespace trimmed. The saving runnable then calls saveConfig, which
 * serialises those same fields, so the file holds what the consumers stored.
 */
package dalvizo.crusalis.cappinger;

import java.util.ArrayList;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class CappingerConfigScreen {

    public static class_437 create(class_437 parent) {
        ConfigBuilder builder = ConfigBuilder.create()
            .setParentScreen(parent)
            .setTitle(class_2561.method_43470("Crusalis Cap Pinger"));

        // saveConfig takes no arguments and reads the static fields, so it persists only what the
        // save consumers below have already written into them.
        builder.setSavingRunnable(CrusalisCapPingerClient::saveConfig);

        ConfigCategory cat = builder.getOrCreateCategory(class_2561.method_43470("Settings"));
        ConfigEntryBuilder eb = builder.entryBuilder();

        cat.addEntry(eb.startStrField(class_2561.method_43470("Dynmap URL"), CrusalisCapPingerClient.DYNMAP_URL)
                .setDefaultValue("https://map.crusalis.net")
                .setTooltip(class_2561.method_43470("Base URL for the dynmap (without trailing slash)"))
                .setSaveConsumer(v -> CrusalisCapPingerClient.DYNMAP_URL = v.trim())
                .build());

        cat.addEntry(eb.startStrField(class_2561.method_43470("Discord Webhook URL"), CrusalisCapPingerClient.WEBHOOK_URL)
                .setDefaultValue("")
                .setTooltip(class_2561.method_43470("Paste your Discord webhook URL here"))
                .setSaveConsumer(v -> CrusalisCapPingerClient.WEBHOOK_URL = v.trim())
                .build());

        cat.addEntry(eb.startBooleanToggle(class_2561.method_43470("Broadcast All Attacks"), CrusalisCapPingerClient.BROADCAST_ALL)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("ON = send every attack. OFF = only targets listed below."))
                .setSaveConsumer(v -> CrusalisCapPingerClient.BROADCAST_ALL = v)
                .build());

        // Edits go to this copy, so TARGETS stays untouched until the screen is saved, and stays
        // untouched if the screen is cancelled.
        ArrayList<String> copy = new ArrayList<>(CrusalisCapPingerClient.TARGETS);
        cat.addEntry(eb.startStrList(class_2561.method_43470("Target Names (exact, case-insensitive)"), copy)
                .setDefaultValue(new ArrayList<>())
                .setTooltip(class_2561.method_43470("Only used when Broadcast All is OFF"))
                .setSaveConsumer(list -> {
                    // TARGETS is final and shared with the alert filter, so it is refilled in
                    // place rather than replaced; for example [" TownA ", "", null] becomes
                    // ["TownA"].
                    CrusalisCapPingerClient.TARGETS.clear();
                    for (String s : list) {
                        if (s != null && !s.trim().isEmpty()) CrusalisCapPingerClient.TARGETS.add(s.trim());
                    }
                })
                .build());

        return builder.build();
    }
}
