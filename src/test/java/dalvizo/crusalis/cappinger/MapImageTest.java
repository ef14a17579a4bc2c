/*
 * Renders maps with MapImageGenerator from the sample data and reads pixels back to check which
 * colour fills given chunks. Each expected colour is an opaque RGB value from java.awt.Color,
 * compared with getRGB on the decoded image.
 */
package dalvizo.crusalis.cappinger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 7: the map drawn from the sample Dynmap data. */
class MapImageTest {
    static final int CYRENE = new Color(150, 60, 200).getRGB();
    static final int BOREA = new Color(40, 160, 60).getRGB();
    static final int DORNE = new Color(230, 200, 40).getRGB();

    @BeforeAll
    static void join() throws Exception {
        TestGame.start(TestGame.sampleData());
    }

    /** The colour inside chunk (cx, cz), clear of the grid, on a map centred on (x, z). */
    static int chunkColour(BufferedImage map, int cx, int cz, int x, int z) {
        // cx × 16 is the chunk's first block on that axis, which TestGame.pixel turns into an
        // image position for a map centred on x or z; adding 4 moves inside the chunk.
        return map.getRGB(TestGame.pixel(cx * 16, x) + 4, TestGame.pixel(cz * 16, z) + 4);
    }

    @Test
    void attackedChunkInTheAttackersColourOverTownsInTheirNationsColours() throws Exception {
        BufferedImage map = TestGame.image(MapImageGenerator.generateMapImage(1156, -5700, "Eve", "TownA", -1));
        assertEquals(512, map.getWidth());
        assertEquals(512, map.getHeight());
        // Chunk (72, -357) is expected in Cyrene's colour, the nation Eve belongs to in the sample
        // data, while the other town chunks keep their own nations' colours.
        assertEquals(CYRENE, chunkColour(map, 72, -357, 1156, -5700));
        assertEquals(BOREA, chunkColour(map, 66, -356, 1156, -5700));
        assertEquals(DORNE, chunkColour(map, 75, -362, 1156, -5700));

        BufferedImage stranger = TestGame.image(MapImageGenerator.generateMapImage(1156, -5700, "Nobody", "TownA", -1));
        // For a player with no known nation, the same chunk is expected in plain red.
        assertEquals(Color.RED.getRGB(), chunkColour(stranger, 72, -357, 1156, -5700));
    }

    @Test
    void capturedTerritoryInTheDefendersColourWithTheAttackersStripes() throws Exception {
        BufferedImage map = TestGame.image(MapImageGenerator.generateMapImage(1240, -5696, "Frank", "TownC", 2691));
        int defender = 0, stripes = 0;
        // Scans chunks 75 to 79 by -360 to -353, keeping a 3-pixel margin inside the outer edges,
        // and counts pixels of each colour; both counts must exceed 300.
        for (int x = TestGame.pixel(75 * 16, 1240) + 3; x < TestGame.pixel(80 * 16, 1240) - 3; x++) {
            for (int z = TestGame.pixel(-360 * 16, -5696) + 3; z < TestGame.pixel(-352 * 16, -5696) - 3; z++) {
                if (map.getRGB(x, z) == CYRENE) defender++;
                if (map.getRGB(x, z) == DORNE) stripes++;
            }
        }
        assertTrue(defender > 300 && stripes > 300, defender + " defender and " + stripes + " stripe pixels");
    }
}
