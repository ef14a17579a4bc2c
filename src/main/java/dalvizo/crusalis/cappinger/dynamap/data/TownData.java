/*
 * Holds a town's name, coordinates and territory ids as given; nation is a public field set
 * separately, and the getters return the stored arrays themselves, so callers' changes to them
 * show up here.
 */
package dalvizo.crusalis.cappinger.dynamap.data;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class TownData {
    private String name;
    public NationData nation;
    private double[] coords;
    private int[] territories;
    public TownData(String name, double[] coords, int[] territories) {
        this.name = name;

        this.coords = coords;

        this.territories = territories;
    }

    public String getName() {
        return name;
    }

    public double[] getCoords() {
        return coords;
    }

    public int[] getTerritories() {
        return territories;
    }
}
