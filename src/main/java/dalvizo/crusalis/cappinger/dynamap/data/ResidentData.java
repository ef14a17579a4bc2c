package dalvizo.crusalis.cappinger.dynamap.data;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class ResidentData {
    private String name;
    private String town;
    private String nation;
    public ResidentData(String name, String town, String nation) {
        this.name = name;

        this.town = town;

        this.nation = nation;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when the resident belongs to no town.
     */
    public String getTown() {
        return town;
    }

    /**
     * Null when the resident's town belongs to no nation.
     */
    public String getNation() {
        return nation;
    }
}
