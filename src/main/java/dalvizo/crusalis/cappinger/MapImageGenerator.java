/*
 * Renders a 512-pixel square PNG map centred on a target block position, built from the territory,
 * town and nation data held by DynmapFetcher. generateMapImage paints layers in a fixed order,
 * each over the last: opaque town chunk fills coloured by nation, a faint chunk grid, dark outer
 * borders per territory, then a highlight of either a captured territory or the single chunk under
 * the target, and finally text captions. Every world position goes through worldToPixel with the
 * same scale, so all layers line up, and getFillColor turns a nation's hex fill string into a
 * colour. The finished image is encoded to PNG bytes, or null if encoding fails.
 */
package dalvizo.crusalis.cappinger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import dalvizo.crusalis.cappinger.dynamap.DynmapFetcher;
import dalvizo.crusalis.cappinger.dynamap.data.TerritoryData;
import dalvizo.crusalis.cappinger.dynamap.data.TownData;

@Environment(EnvType.CLIENT)
public class MapImageGenerator {

    /**
     * Side length in pixels of the square output image; also gives the centre offset used in
     * worldToPixel.
     */
    private static final int IMG_SIZE = 512;
    /**
     * With IMG_SIZE this fixes the scale: 1000 blocks across map onto 512 pixels, 0.512 pixels per
     * block.
     */
    private static final int RADIUS = 500; // Radius in blocks to capture
    /**
     * Shows wherever no town chunk is painted.
     */
    private static final Color COLOR_BG = new Color(30, 90, 150); // Deep water color

    /**
     * Returns PNG bytes, or null when ImageIO writing throws. A negative capturedTerritoryId
     * selects single-chunk highlighting; zero or more looks a territory up by id, and if none
     * matches, no highlight is drawn at all.
     */
    public static byte[] generateMapImage(int targetX, int targetZ, String attackerName, String targetTownName, int capturedTerritoryId) {
        long start = System.currentTimeMillis();
        CrusalisCapPingerClient.LOG.info("Generating map image for target ({}, {})", targetX, targetZ);

        BufferedImage image = new BufferedImage(IMG_SIZE, IMG_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();

        // Background
        g2d.setColor(COLOR_BG);
        g2d.fillRect(0, 0, IMG_SIZE, IMG_SIZE);

        // Scale factor in pixels per block (512px / 1000 blocks)
        double scale = (IMG_SIZE / (double) (RADIUS * 2));

        // Only the values are used; each is one territory with its own chunk list and optional
        // town.
        Map<int[], TerritoryData> territories = DynmapFetcher.getTerritoryData();

        // Pass 1: Draw Filled Chunks
        for (Map.Entry<int[], TerritoryData> entry : territories.entrySet()) {
            TerritoryData td = entry.getValue();
            // Territories without a town stay as background water in every layer.
            if (td.town == null) continue;

            List<int[]> chunkPairs = td.getChunkPairs();
            if (chunkPairs == null || chunkPairs.isEmpty()) continue;

            // Use raw color, enforce Alpha (255)
            Color baseColor = getFillColor(td.town);
            // Forces the fill fully opaque so later chunks overwrite earlier ones rather than
            // blending.
            Color fillColor = new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), 255);

            for (int[] chunk : chunkPairs) {
                int cx = chunk[0];
                int cz = chunk[1];

                int bx = cx * 16;
                int bz = cz * 16;

                int px = worldToPixel(bx, targetX, scale);
                int pz = worldToPixel(bz, targetZ, scale);
                // At 0.512 pixels per block a chunk is ceil(8.192) = 9 pixels wide while chunk
                // origins sit about 8.19 pixels apart, so neighbouring fills overlap slightly
                // instead of leaving gaps; the floor of 1 keeps chunks visible at tiny scales.
                int size = (int) Math.ceil(16 * scale);
                if (size < 1) size = 1;

                // Skips chunks lying wholly outside the canvas; partly visible ones are drawn and
                // cut off at the image edge.
                if (px + size < 0 || px > IMG_SIZE || pz + size < 0 || pz > IMG_SIZE) continue;

                // Fill Chunk Only
                g2d.setColor(fillColor);
                g2d.fillRect(px, pz, size, size);
            }
        }

        // Draw Chunk Grid Lines (Background layer, very faint)
        g2d.setColor(new Color(0, 0, 0, 50)); // Very faint black
        g2d.setStroke(new BasicStroke(1.0f));

        // For targetX = 0 this spans chunks floor(-31.25) = -32 to ceil(31.25) = 32, so 65
        // vertical lines are tried and only those landing within 0..512 pixels are drawn.
        int startChunkX = (int) Math.floor((targetX - RADIUS) / 16.0);
        int startChunkZ = (int) Math.floor((targetZ - RADIUS) / 16.0);
        int endChunkX = (int) Math.ceil((targetX + RADIUS) / 16.0);
        int endChunkZ = (int) Math.ceil((targetZ + RADIUS) / 16.0);

        for (int chkX = startChunkX; chkX <= endChunkX; chkX++) {
            int blockX = chkX * 16;
            int px = worldToPixel(blockX, targetX, scale);
            if (px >= 0 && px <= IMG_SIZE) g2d.drawLine(px, 0, px, IMG_SIZE);
        }
        for (int chkZ = startChunkZ; chkZ <= endChunkZ; chkZ++) {
            int blockZ = chkZ * 16;
            int pz = worldToPixel(blockZ, targetZ, scale);
            if (pz >= 0 && pz <= IMG_SIZE) g2d.drawLine(0, pz, IMG_SIZE, pz);
        }

        // Pass 2: Draw Pixelated Borders (Exterior Only)
        Color borderColor = new Color(40, 40, 40); // Dark Gray
        g2d.setStroke(new BasicStroke(1.0f));

        // Runs after the grid so borders sit above its faint lines.
        for (Map.Entry<int[], TerritoryData> entry : territories.entrySet()) {
            TerritoryData td = entry.getValue();
            if (td.town == null) continue;

            List<int[]> chunkPairs = td.getChunkPairs();
            if (chunkPairs == null || chunkPairs.isEmpty()) continue;

            // Build Lookup Set for this town's chunks
            java.util.Set<String> chunkSet = new java.util.HashSet<>();
            for (int[] chunk : chunkPairs) {
                chunkSet.add(chunk[0] + "," + chunk[1]);
            }

            for (int[] chunk : chunkPairs) {
                int cx = chunk[0];
                int cz = chunk[1];

                int bx = cx * 16;
                int bz = cz * 16;

                int px = worldToPixel(bx, targetX, scale);
                int pz = worldToPixel(bz, targetZ, scale);
                int size = (int) Math.ceil(16 * scale);
                if (size < 1) size = 1;

                if (px + size < 0 || px > IMG_SIZE || pz + size < 0 || pz > IMG_SIZE) continue;

                g2d.setColor(borderColor);

                // North (Top)
                if (!chunkSet.contains(cx + "," + (cz - 1))) {
                    g2d.drawLine(px, pz, px + size, pz);
                }
                // South (Bottom)
                if (!chunkSet.contains(cx + "," + (cz + 1))) {
                    g2d.drawLine(px, pz + size, px + size, pz + size);
                }
                // West (Left)
                if (!chunkSet.contains((cx - 1) + "," + cz)) {
                    g2d.drawLine(px, pz, px, pz + size);
                }
                // East (Right)
                if (!chunkSet.contains((cx + 1) + "," + cz)) {
                    g2d.drawLine(px + size, pz, px + size, pz + size);
                }
            }
        }

        // Resolve Attacker Color
        String attackerNation = DynmapFetcher.fetchPlayerNationName(attackerName);
        // Red stays when the nation name is unknown, no nation matches, or its colour is missing
        // or unparseable.
        Color attackerColor = Color.RED; // Default

        if (attackerNation != null && !attackerNation.isEmpty()) {
            for (dalvizo.crusalis.cappinger.dynamap.data.NationData nation : DynmapFetcher.getNationData()) {
                // Names compare case-insensitively, and the loop stops at the first match even if
                // that nation's colour cannot be used.
                if (nation.getName().equalsIgnoreCase(attackerNation)) {
                    String hex = nation.getFillColor();
                    if (hex != null && !hex.isEmpty()) {
                        try {
                            // Color.decode needs the '#' prefix to read the string as hex, so bare
                            // RRGGBB values get one; a parse failure keeps the current default.
                            if (!hex.startsWith("#")) hex = "#" + hex;
                            attackerColor = Color.decode(hex);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    break;
                }
            }
        }

        // With a territory ID, highlight that territory's chunk set.
        // Otherwise highlight the single chunk under the target.
        if (capturedTerritoryId >= 0) {
            // Find the captured territory
            TerritoryData capturedTerritory = null;
            // The first territory whose id matches wins.
            for (TerritoryData td : territories.values()) {
                if (td.getId() == capturedTerritoryId) {
                    capturedTerritory = td;
                    break;
                }
            }

            if (capturedTerritory != null) {
                List<int[]> capturedChunks = capturedTerritory.getChunkPairs();

                // Get defender color
                Color defenderColor = Color.GRAY; // Default for unknown/neutral
                // Gray is kept when the territory has no town, the town has no nation, or the
                // nation colour is unusable.
                if (capturedTerritory.town != null && capturedTerritory.town.nation != null) {
                    String hex = capturedTerritory.town.nation.getFillColor();
                    if (hex != null && !hex.isEmpty()) {
                        try {
                            if (!hex.startsWith("#")) hex = "#" + hex;
                            defenderColor = Color.decode(hex);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                // 1. Fill the captured territory with Defender's Color + Attacker's Stripes
                // Build lookup set for border drawing
                java.util.Set<String> capturedChunkSet = new java.util.HashSet<>();
                // Same "x,z" keys as the border pass, limited to this territory so only its
                // outline is traced.
                for (int[] chunk : capturedChunks) {
                    capturedChunkSet.add(chunk[0] + "," + chunk[1]);
                }

                for (int[] chunk : capturedChunks) {
                    int cx = chunk[0];
                    int cz = chunk[1];
                    int bx = cx * 16;
                    int bz = cz * 16;

                    int px = worldToPixel(bx, targetX, scale);
                    int pz = worldToPixel(bz, targetZ, scale);
                    int size = (int) Math.ceil(16 * scale);
                    if (size < 1) size = 1;

                    if (px + size < 0 || px > IMG_SIZE || pz + size < 0 || pz > IMG_SIZE) continue;

                    // Fill with Defender's Color (the "Base")
                    g2d.setColor(defenderColor);
                    g2d.fillRect(px, pz, size, size);

                    // Draw Striped Pattern with Attacker's Color (Hashed)
                    g2d.setColor(attackerColor);
                    g2d.setStroke(new BasicStroke(3.0f)); // Thicker stripes
                    // Clip to the rect to keep stripes inside
                    Shape oldClip = g2d.getClip();
                    g2d.setClip(px, pz, size, size);

                    // Draw diagonal stripes
                    // Drawn over a large area to ensure coverage
                    for (int i = -size * 2; i < size * 2; i += 12) {
                        g2d.drawLine(px + i, pz, px + i + size, pz + size);
                    }

                    g2d.setClip(oldClip);
                }

                // 2. Draw Thick "Pixel Black" Borders around the captured territory
                g2d.setColor(new Color(0, 0, 0));
                // Drawn after every striped fill so neighbouring stripes cannot paint over the
                // outline.
                g2d.setStroke(new BasicStroke(3.0f)); // Significantly thick border

                for (int[] chunk : capturedChunks) {
                    int cx = chunk[0];
                    int cz = chunk[1];
                    int bx = cx * 16;
                    int bz = cz * 16;

                    int px = worldToPixel(bx, targetX, scale);
                    int pz = worldToPixel(bz, targetZ, scale);
                    int size = (int) Math.ceil(16 * scale);
                    if (size < 1) size = 1;

                    if (px + size < 0 || px > IMG_SIZE || pz + size < 0 || pz > IMG_SIZE) continue;

                    // North
                    if (!capturedChunkSet.contains(cx + "," + (cz - 1)))
                        g2d.drawLine(px, pz, px + size, pz);
                    // South
                    if (!capturedChunkSet.contains(cx + "," + (cz + 1)))
                        g2d.drawLine(px, pz + size, px + size, pz + size);
                    // West
                    if (!capturedChunkSet.contains((cx - 1) + "," + cz))
                        g2d.drawLine(px, pz, px, pz + size);
                    // East
                    if (!capturedChunkSet.contains((cx + 1) + "," + cz))
                        g2d.drawLine(px + size, pz, px + size, pz + size);
                }
            }

        } else {
            // No territory ID given
            // Just highlight the single chunk under the target
            int attackedChunkX = (int) Math.floor(targetX / 16.0);
            int attackedChunkZ = (int) Math.floor(targetZ / 16.0);
            int highlightBx = attackedChunkX * 16;
            int highlightBz = attackedChunkZ * 16;
            int highlightPx = worldToPixel(highlightBx, targetX, scale);
            int highlightPz = worldToPixel(highlightBz, targetZ, scale);
            int highlightSize = (int) Math.ceil(16 * scale);
            if (highlightSize < 1) highlightSize = 1;

            // Fill chunk with attacker color
            g2d.setColor(attackerColor);
            g2d.fillRect(highlightPx, highlightPz, highlightSize, highlightSize);

            // Draw border around highlight for visibility
            g2d.setColor(new Color(20, 20, 20));
            g2d.setStroke(new BasicStroke(2.0f));
            // drawRect spans size + 1 pixels, so the 2-pixel outline frames the filled square.
            g2d.drawRect(highlightPx, highlightPz, highlightSize, highlightSize);
        }

        // Draw Text Overlays
        g2d.setColor(Color.WHITE);
        g2d.setFont(new Font("SansSerif", Font.BOLD, 20));
        g2d.drawString("Target: " + targetTownName, 10, 30);
        g2d.drawString("Attacker: " + attackerName, 10, 55);

        g2d.setFont(new Font("SansSerif", Font.PLAIN, 12));
        // Draw coordinates at bottom!
        g2d.drawString("Coords: " + targetX + ", " + targetZ, 10, IMG_SIZE - 10);

        g2d.dispose();

        // Serialize
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", baos);
        } catch (IOException e) {
            CrusalisCapPingerClient.LOG.error("Failed to write map image", e);
            // Callers receive null rather than an exception when encoding fails.
            return null;
        }

        byte[] result = baos.toByteArray();
        CrusalisCapPingerClient.LOG.info("Map image generated in {}ms (Size: {} bytes)", (System.currentTimeMillis() - start), result.length);
        return result;
    }

    /**
     * Offsets from the centre block are scaled and shifted by half the image, so the centre lands
     * on pixel 256; block 100 with centre 0 gives 100 * 0.512 + 256 = 307.2, cast to 307, and
     * since the cast truncates toward zero, -5.12 becomes -5.
     */
    private static int worldToPixel(int blockCoord, int centerCoord, double scale) {
        // Map 1000 blocks range (-500 to +500) to 0-512
        // diff from center: -500 -> -256 (px), + 256 -> 0.
        return (int) ((blockCoord - centerCoord) * scale + (IMG_SIZE / 2.0));
    }

    /**
     * Returns the town's nation colour parsed from hex, or black when the town, its nation or the
     * colour string is missing or fails to parse.
     */
    private static Color getFillColor(TownData town) {
        if (town == null || town.nation == null) return Color.BLACK; // Default

        String hex = town.nation.getFillColor();
        if (hex == null || hex.isEmpty()) return Color.BLACK;

        try {
            // Accept both "#RRGGBB" and "RRGGBB"
            if (!hex.startsWith("#")) {
                hex = "#" + hex;
            }
            return Color.decode(hex);
        } catch (NumberFormatException e) {
            // Fallback
            return Color.BLACK;
        }
    }
}
