/*
 * Checks the fetched sample data and the DynmapUtils lookups, with the client player in TownA of
 * Aurelia. The territory helper searches the values of the fetcher's map, whose keys are core
 * arrays, for a given id. The relation tests rely on DynmapUtils's static caches: the first calls
 * fill the cached client resident and nation, and later calls reuse them.
 */
package dalvizo.crusalis.cappinger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalvizo.crusalis.cappinger.dynamap.DynmapUtils;
import dalvizo.crusalis.cappinger.dynamap.DynmapFetcher;
import dalvizo.crusalis.cappinger.dynamap.NODES_RELATION;
import dalvizo.crusalis.cappinger.dynamap.data.NationData;
import dalvizo.crusalis.cappinger.dynamap.data.PortData;
import dalvizo.crusalis.cappinger.dynamap.data.TerritoryData;
import dalvizo.crusalis.cappinger.dynamap.data.TownData;

/** Jobs 6, 8, 9 and 10 on the sample Dynmap data, with Alice of TownA (Aurelia) in game. */
class DynmapTest {

    @BeforeAll
    static void join() throws Exception {
        TestGame.start(TestGame.sampleData());
    }

    static TerritoryData territory(int id) {
        // Throws NoSuchElementException when no territory has the id, which fails the calling
        // test.
        return DynmapFetcher.getTerritoryData().values().stream().filter(t -> t.getId() == id).findFirst().orElseThrow();
    }

    @Test
    void fetchLinksTownsTerritoriesAndPortsToNations() {
        NationData aurelia = DynmapFetcher.getNationData().stream().filter(n -> n.getName().equals("Aurelia")).findFirst().orElseThrow();
        assertEquals("#3399FF", aurelia.getFillColor());
        assertEquals(List.of("Borea"), aurelia.getAllies());
        TownData townB = DynmapFetcher.getTownData().stream().filter(t -> t.getName().equals("TownB")).findFirst().orElseThrow();
        assertEquals("Aurelia", townB.nation.getName());
        // Town coordinates come back as a two-element array of x and z.
        assertArrayEquals(new double[] {1160, -5664}, townB.getCoords());
        assertEquals("TownC", territory(2691).town.getName());
        assertEquals("Cyrene", territory(2691).nation.getName());
        assertNull(territory(2694).nation, "TownF belongs to no nation");
        PortData westport = DynmapFetcher.getPortData().stream().filter(p -> p.getName().equals("Westport")).findFirst().orElseThrow();
        assertEquals("Borea", westport.getNation().getName());
        // Southport at z = -5770 stands in chunk -361 (TownE, Dorne), not -360 (TownC, Cyrene).
        PortData southport = DynmapFetcher.getPortData().stream().filter(p -> p.getName().equals("Southport")).findFirst().orElseThrow();
        assertEquals("Dorne", southport.getNation().getName());
    }

    @Test
    void territoryLocationIsItsCoreAndUnknownIdsHaveNone() {
        assertArrayEquals(new int[] {1240, -5696}, DynmapFetcher.getTerritoryLocation(2691));
        assertNull(DynmapFetcher.getTerritoryLocation(9999));
    }

    @Test
    void attackersNationIsFoundOrNullOrBlankAndAStrangerIsToldOnce() throws Exception {
        assertEquals("Cyrene", DynmapFetcher.fetchPlayerNationName("eve"));
        assertNull(DynmapFetcher.fetchPlayerNationName("Grace"));
        String chat = TestGame.printed(() -> {
            // A player with no resident entry is expected to yield an empty string rather than
            // null, and the notice must be printed only once across both calls.
            assertEquals("", DynmapFetcher.fetchPlayerNationName("Stranger"));
            assertEquals("", DynmapFetcher.fetchPlayerNationName("Stranger"));
        });
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
        // counts the notice exactly, even when it ends the text.
        assertEquals(1, chat.split("Not a resident of a town", -1).length - 1, chat);
    }

    @Test
    void relationsOfPlayersAndTerritoriesToTheClient() {
        assertEquals("TownA", DynmapUtils.getClientResident().getTown());
        assertEquals("Aurelia", DynmapUtils.getClientDetectedNation().getName());
        // In the expected results, Bob shares Alice's town, Carol only her nation, Dave's nation
        // is an ally of Aurelia and Eve's an enemy. Frank and Grace are expected to be NEUTRAL,
        // which DynmapUtils returns when either side lacks a nation or the nations are unrelated.
        assertEquals(NODES_RELATION.TOWN, DynmapUtils.getPlayerToClientRelation("Bob"));
        assertEquals(NODES_RELATION.NATION, DynmapUtils.getPlayerToClientRelation("Carol"));
        assertEquals(NODES_RELATION.ALLIED, DynmapUtils.getPlayerToClientRelation("Dave"));
        assertEquals(NODES_RELATION.ENEMIES, DynmapUtils.getPlayerToClientRelation("Eve"));
        assertEquals(NODES_RELATION.NEUTRAL, DynmapUtils.getPlayerToClientRelation("Frank"));
        assertEquals(NODES_RELATION.NEUTRAL, DynmapUtils.getPlayerToClientRelation("Grace"));

        // Territory relations follow the same order of checks, and each result that is not an
        // early NEUTRAL return is also stored in relationToClient, which the last line reads back
        // for 2691.
        assertEquals(NODES_RELATION.TOWN, DynmapUtils.getClientToTerritoryRelation(territory(2690)));
        assertEquals(NODES_RELATION.NATION, DynmapUtils.getClientToTerritoryRelation(territory(2689)));
        assertEquals(NODES_RELATION.ALLIED, DynmapUtils.getClientToTerritoryRelation(territory(2692)));
        assertEquals(NODES_RELATION.ENEMIES, DynmapUtils.getClientToTerritoryRelation(territory(2691)));
        assertEquals(NODES_RELATION.NEUTRAL, DynmapUtils.getClientToTerritoryRelation(territory(2693)));
        assertEquals(NODES_RELATION.ENEMIES, territory(2691).relationToClient);
    }

    @Test
    void territoryAtThePlayerAndAtAChunk() {
        assertEquals(2690, DynmapUtils.getTerritoryAtPlayer().getId());
        // Only territories whose core lies within 600 blocks of the player's position are
        // searched, and with caching on, the hit for (75, -353) is stored for later calls.
        assertEquals(2691, DynmapUtils.getTerritoryAtChunk(75, -353, true).getId());
        // Null results are not cached, so any later lookup at (0, 0) searches again.
        assertNull(DynmapUtils.getTerritoryAtChunk(0, 0, true));
    }
}
