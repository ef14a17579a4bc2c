/*
 * Checks the mod's settings through the Mod Menu screen and through loading from run/config. The
 * screen test fills the settings file, loads it, and edits each of the four entries on the screen.
 * After saving, it checks both the file and TARGETS. The loading test deletes the file, then loads
 * a good file and then a bad one, and checks after each step what was written or kept. Each test
 * writes or deletes the file before loading, so the values it checks come from its own steps.
 */
package dalvizo.crusalis.cappinger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.shedaniel.clothconfig2.api.ConfigEntry;
import me.shedaniel.clothconfig2.api.ConfigScreen;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.GameClient;

/** Job 5 and the settings file's rules; by name, loading runs first, from the defaults. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SettingsTest {

    /**
     * Reads the file back from disk, so the checks see what saving or loading stored there and not
     * only the mod's fields.
     */
    static JsonObject savedFile() throws Exception {
        return JsonParser.parseString(Files.readString(TestGame.configFile())).getAsJsonObject();
    }

    /**
     * Entries come back as ConfigEntry<?>. The unchecked cast lets the test put in a value of the
     * field's own type, as an edit on the screen would.
     */
    @SuppressWarnings("unchecked")
    static <T> void set(ConfigEntry<?> entry, T value) {
        ((ConfigEntry<T>) entry).setValue(value);
    }

    @Test
    void modMenuOpensTheScreenAndSavingWritesWhatWasSet() throws Exception {
        // roleId is set only so that the last checks can show saving keeps a key the screen does
        // not list.
        Files.writeString(TestGame.configFile(), "{\"dynmapUrl\": \"http://127.0.0.1:1\", \"webhookUrl\": \"http://127.0.0.1:2\", \"roleId\": \"42\", \"targets\": [\"TownA\"]}");
        // Loading first makes the screen open with these values.
        CrusalisCapPingerClient.loadConfig();
        ConfigScreen screen = GameClient.openConfigScreen();

        assertEquals("Crusalis Cap Pinger", screen.method_25440().getString());
        List<ConfigEntry<?>> entries = screen.getEntries();
        // The index-based gets below rely on this order: 0 is the Dynmap URL, 2 the toggle and 3
        // the targets.
        assertEquals(List.of("Dynmap URL", "Discord Webhook URL", "Broadcast All Attacks", "Target Names (exact, case-insensitive)"),
            entries.stream().map(e -> e.getTitle().getString()).toList());
        assertEquals("http://127.0.0.1:1", entries.get(0).getValue());
        assertEquals(List.of("TownA"), entries.get(3).getValue());

        set(entries.get(0), " http://127.0.0.1:3 ");
        set(entries.get(1), "http://127.0.0.1:4/hook");
        set(entries.get(2), false);
        set(entries.get(3), new ArrayList<>(Arrays.asList(" TownB ", "", null, "TownC")));
        assertEquals(List.of("TownA"), CrusalisCapPingerClient.TARGETS, "the list only changes on save");
        // In the screen, saving hands each entry's value to its consumer and then runs the saving
        // runnable.
        screen.save();

        JsonObject file = savedFile();
        assertEquals("http://127.0.0.1:3", file.get("dynmapUrl").getAsString());
        assertEquals("http://127.0.0.1:4/hook", file.get("webhookUrl").getAsString());
        assertFalse(file.get("broadcastAll").getAsBoolean());
        // Traced: " TownB ", "", null and "TownC" become "TownB" and "TownC", with the spaces
        // trimmed and the empty string and null dropped.
        assertEquals("[\"TownB\",\"TownC\"]", file.get("targets").toString());
        assertEquals("42", file.get("roleId").getAsString(), "roleId is kept though the screen does not show it");
        assertEquals(List.of("TownB", "TownC"), CrusalisCapPingerClient.TARGETS);
    }

    @Test
    void loadingWritesAMissingFileTrimsDropsBlankTargetsAndKeepsValuesOnABadFile() throws Exception {
        // With no file, loading writes the defaults that are checked below.
        Files.deleteIfExists(TestGame.configFile());
        CrusalisCapPingerClient.loadConfig();
        JsonObject file = savedFile();
        assertEquals("", file.get("webhookUrl").getAsString());
        assertTrue(file.get("broadcastAll").getAsBoolean());
        assertEquals("[]", file.get("targets").toString());
        assertEquals("https://map.crusalis.net", file.get("dynmapUrl").getAsString());

        // "   " shows that a name left empty after trimming is dropped as well.
        Files.writeString(TestGame.configFile(), "{\"webhookUrl\": \" http://127.0.0.1:5 \", \"broadcastAll\": false, \"targets\": [\" TownA \", \"\", null, \"   \", \"TownB\"]}");
        CrusalisCapPingerClient.loadConfig();
        assertEquals("http://127.0.0.1:5", CrusalisCapPingerClient.WEBHOOK_URL);
        assertEquals(List.of("TownA", "TownB"), CrusalisCapPingerClient.TARGETS);
        assertFalse(CrusalisCapPingerClient.BROADCAST_ALL);

        // Truncated JSON makes parsing fail. The checks after it show that the values from the
        // previous load stay in place.
        Files.writeString(TestGame.configFile(), "{\"webhookUrl\": [not json");
        CrusalisCapPingerClient.loadConfig();
        assertEquals("http://127.0.0.1:5", CrusalisCapPingerClient.WEBHOOK_URL);
        assertEquals(List.of("TownA", "TownB"), CrusalisCapPingerClient.TARGETS);
        assertFalse(CrusalisCapPingerClient.BROADCAST_ALL);
        assertEquals("{\"webhookUrl\": [not json", Files.readString(TestGame.configFile()), "a bad file is not overwritten");
    }
}
