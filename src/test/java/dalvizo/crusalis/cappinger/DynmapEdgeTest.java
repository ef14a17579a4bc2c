/*
 * Writes a minimal Dynmap data folder to disk and starts the game on it. It then points DYNMAP_URL
 * at a local server that answers every path with a 302 to the real base, and refreshes all data
 * through that server. The tests check what the fetcher kept: one town, one territory, no ports
 * because no ports.json exists, only the complete nation, and no residents.
 */
package dalvizo.crusalis.cappinger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalvizo.crusalis.cappinger.dynamap.DynmapFetcher;
import dalvizo.crusalis.cappinger.dynamap.data.NationData;

/**
 * Dynmap data with its rough edges: reached through a redirect, ports.json missing, a nation
 * without its enemies, a territory without a core and no residents.
 */
class DynmapEdgeTest {

    @BeforeAll
    static void joinThenRefreshThroughARedirect() throws Exception {
        // The folder is created under the working directory, and its nodes folder holds only
        // towns.json and world.json.
        Path data = Files.createTempDirectory(Path.of("").toAbsolutePath(), "dynmap");
        Files.createDirectories(data.resolve("nodes"));
        // Partial lacks the enemies key that Whole has, so it is expected to be dropped.
        Files.writeString(data.resolve("nodes/towns.json"), "{\"towns\": {\"Solo\": {\"spawn\": [8, 64, 8], \"territories\": [7]}},"
            + " \"nations\": {\"Whole\": {\"capital\": \"Solo\", \"towns\": [\"Solo\"], \"allies\": [], \"enemies\": [], \"color\": [1, 2, 3]},"
            + " \"Partial\": {\"capital\": \"Solo\", \"towns\": [\"Solo\"], \"allies\": [], \"color\": [4, 5, 6]}}}");
        // Territory 7 has an empty core and two chunks, given as the flat pairs (3, -2) and (4,
        // -2).
        Files.writeString(data.resolve("nodes/world.json"), "{\"territories\": {\"7\": {\"chunks\": [3, -2, 4, -2], \"core\": []}}}");
        TestGame.start(data);

        HttpServer redirect = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        redirect.createContext("/", exchange -> {
            // The redirect keeps the request path, so /nodes/towns.json is sent on to the same
            // file under TestGame.base.
            exchange.getResponseHeaders().set("Location", TestGame.base + exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        redirect.start();
        CrusalisCapPingerClient.DYNMAP_URL = "http://127.0.0.1:" + redirect.getAddress().getPort() + "/";
        DynmapFetcher.refreshAllData();
        TestGame.settle();
    }

    @Test
    void redirectIsFollowedAndAFailingEndpointLeavesOnlyItsOwnDataEmpty() {
        assertEquals(1, DynmapFetcher.getTownData().size());
        assertEquals(1, DynmapFetcher.getTerritoryData().size());
        assertEquals(0, DynmapFetcher.getPortData().size());
        assertEquals("Whole", DynmapFetcher.getTownData().get(0).nation.getName());
    }

    @Test
    void nationMissingAKeyIsSkipped() {
        List<NationData> nations = DynmapFetcher.getNationData();
        assertEquals(List.of("Whole"), nations.stream().map(NationData::getName).toList());
        // The colour [1, 2, 3] becomes two hex digits per channel: #010203.
        assertEquals("#010203", nations.get(0).getFillColor());
    }

    @Test
    void territoryWithoutCoreIsLocatedAtItsFirstChunksCentre() {
        // Without a core, the first chunk's centre is used: 3 × 16 + 8 = 56 and -2 × 16 + 8 = -24.
        assertArrayEquals(new int[] {56, -24}, DynmapFetcher.getTerritoryLocation(7));
    }

    @Test
    void attackersNationIsNullWithoutResidentData() {
        assertNull(DynmapFetcher.fetchPlayerNationName("Anyone"));
    }
}
