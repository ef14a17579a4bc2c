/*
 * Holds one nation's name, capital, member towns, allies, enemies and map fill color exactly as
 * passed to the constructor, for client-side use only; the three array fields are handed out as
 * unmodifiable lists.
 */
package dalvizo.crusalis.cappinger.dynamap.data;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public class NationData {
    String name;
    String capital;
    String[] towns;
    String[] allies;
    String[] enemies;
    String fillColor;

    public NationData(String name, String capital, String[] towns, String[] allies, String[] enemies, String fillColor) {
        this.name = name;

        this.capital = capital;

        this.towns = towns;

        this.allies = allies;

        this.enemies = enemies;

        this.fillColor = fillColor;
    }

    public String getFillColor() {
        return fillColor;
    }

    public String getName() {
        return name;
    }

    public String getCapital() {
        return capital;
    }

    /**
     * List.of throws NullPointerException when towns is null or contains a null entry, and
     * getAllies and getEnemies behave the same for their arrays.
     */
    public List<String> getTowns() {
        return List.of(towns);
    }

    public List<String> getAllies() {
        return List.of(allies);
    }

    public List<String> getEnemies() {
        return List.of(enemies);
    }
}
