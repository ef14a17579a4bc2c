/*
 * Categories DynmapUtils returns for how a player or territory relates to the client.
 */
package dalvizo.crusalis.cappinger.dynamap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public enum NODES_RELATION {
    TOWN,
    NATION,
    ALLIED,
    ENEMIES,
    NEUTRAL
}
