/*
 * Describes a named port at block coordinates x and z with its group names, and links it to a
 * nation through the territory that covers its chunk. The nation stays null until setPortNation
 * finds a territory there.
 */
package dalvizo.crusalis.cappinger.dynamap.data;

import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import dalvizo.crusalis.cappinger.dynamap.DynmapUtils;

@Environment(EnvType.CLIENT)
public class PortData {
    private final String[] groups;
    private final String name;
    private final double x;
    private final double z;
    /**
     * Only setPortNation assigns this field, copying the nation of the territory covering the
     * port's chunk.
     */
    private NationData nation;
    public PortData(String name, String[] groups,double x, double z){
        this.name = name;
        this.groups = groups;
        this.x = x;
        this.z = z;
    }

    public List<String> getGroups() {
        return List.of(groups);
    }

    public String getName() {
        return name;
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }

    public NationData getNation() {
        return nation;
    }

    @Override
    public String toString() {
        return "{Name: "+name+", Groups: "+Arrays.toString(groups)+", Nation: "+getNation()+", X: "+x+", Z: "+ z+"}";
    }
    /**
     * Block coordinates are divided by 16 to get chunk coordinates; when no territory covers that
     * chunk, nation keeps whatever value it already had.
     */
    public void setPortNation(){
        // Math.floor keeps negative coordinates in the right chunk: x = 40.7 gives chunk 2, and
        // x = -20.5 gives chunk -2.
        TerritoryData territoryData = DynmapUtils.getTerritoryAtChunk((int) Math.floor(x / 16.0), (int) Math.floor(z / 16.0), false);
        if(territoryData==null)
            return;
        nation=territoryData.nation;
    }
}
