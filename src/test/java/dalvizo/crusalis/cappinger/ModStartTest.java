/*
 * Starts the game once while capturing printed output. It then checks that the loader created the
 * main, client and Mod Menu entrypoints, and that the client start read the settings and the
 * Dynmap data. The expected values are those of TestGame's sample data, including the player
 * resolved to TownA in Aurelia.
 */
package dalvizo.crusalis.cappinger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.terraformersmc.modmenu.api.ModMenuApi;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import dalvizo.crusalis.cappinger.dynamap.DynmapFetcher;

/** Jobs 1 and 2: the loader starts the mod, and the client start loads settings and Dynmap data. */
class ModStartTest {
    static String startLog;

    @BeforeAll
    static void join() throws Exception {
        // Output is captured only while the game starts, so startLog holds the startup messages
        // the first test looks for.
        startLog = TestGame.printed(() -> TestGame.start(TestGame.sampleData()));
    }

    @Test
    void loaderRunsTheEntrypointsThatFabricModJsonNames() {
        FabricLoader loader = FabricLoader.getInstance();
        assertInstanceOf(CrusalisCapPinger.class, loader.getEntrypoints("main", ModInitializer.class).get(0));
        assertInstanceOf(CrusalisCapPingerClient.class, loader.getEntrypoints("client", ClientModInitializer.class).get(0));
        assertInstanceOf(ModMenuCompat.class, loader.getEntrypoints("modmenu", ModMenuApi.class).get(0));
        assertTrue(startLog.contains("Hello Fabric world!"), startLog);
        assertTrue(startLog.contains("[crusalis_cappinger] ready"), startLog);
    }

    @Test
    void clientStartLoadsTheSettingsAndTheDynmapDataAndFindsThePlayer() {
        assertEquals(TestGame.base + "/webhook", CrusalisCapPingerClient.WEBHOOK_URL);
        assertEquals("42", CrusalisCapPingerClient.ROLE_ID);
        assertEquals(TestGame.base, CrusalisCapPingerClient.DYNMAP_URL);
        // The sample data has six towns, and all of them must be loaded.
        assertEquals(6, DynmapFetcher.getTownData().size());
        assertEquals("TownA", CrusalisCapPingerClient.CURRENT_TOWN);
        assertEquals("Aurelia", CrusalisCapPingerClient.CURRENT_NATION);
    }
}
