package dalvizo.crusalis.cappinger.dynamap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1923;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.jetbrains.annotations.Nullable;

import dalvizo.crusalis.cappinger.dynamap.data.NationData;
import dalvizo.crusalis.cappinger.dynamap.data.ResidentData;
import dalvizo.crusalis.cappinger.dynamap.data.TerritoryData;
import dalvizo.crusalis.cappinger.dynamap.data.TownData;

/**
 * Lookups over the DynmapFetcher snapshots. Client results are cached in static fields: a non-null
 * result is kept even after a refresh replaces the data, and a null result is looked up again on
 * every call.
 */
@Environment(EnvType.CLIENT)
public class DynmapUtils {
    private static ResidentData clientResident;
    private static NationData clientNation;

    /**
     * Names match case-insensitively and the first match wins. Each call scans a fresh copy of the
     * resident list.
     */
    public static ResidentData getPlayerResident(String playerName) {
        for (ResidentData resident : DynmapFetcher.getResidentData()) {
            if (resident.getName().equalsIgnoreCase(playerName)) {
                return resident;
            }
        }
        return null; // Player not found
    }

    @Nullable
    public static ResidentData getClientResident() {
        if (clientResident != null) {
            return clientResident; // Cache the result for efficiency
        }

        // Fetch the resident data for the client player
        clientResident = getPlayerResident(class_310.method_1551().method_53462().getName());
        return clientResident;


    }

    /**
     * Unlike the resident lookup, the nation name comparison here is case-sensitive.
     */
    public static NationData getPlayerDetectedNation(String playerName) {
        ResidentData resident = getPlayerResident(playerName);
        if (resident == null) {
            return null; // Resident not found
        }

        String nationName = resident.getNation();
        if (nationName == null) {
            return null; // Player does not belong to a nation
        }

        for (NationData nation : DynmapFetcher.getNationData()) {
            if (!nation.getName().equals(nationName)) {
                continue;
            }
            return nation; // Nation found
        }

        return null; // Nation not found (shouldn't happen if data is consistent)
    }

    public static NationData getClientDetectedNation() {
        if (clientNation != null) {
            return clientNation; // Cache the result for efficiency
        }

        // Fetch the nation data for the client player
        clientNation = getPlayerDetectedNation(class_310.method_1551().method_53462().getName());
        return clientNation;
    }

    /**
     * Checks run in this order: same nation, then allies, then enemies. A nation listed as both
     * ally and enemy therefore counts as ALLIED.
     */
    public static NODES_RELATION getPlayerToClientRelation(String playerName) {
        NationData clientNation = getClientDetectedNation();
        NationData playerNation = getPlayerDetectedNation(playerName);

        if (clientNation == null || playerNation == null) {
            return NODES_RELATION.NEUTRAL; // Either player or client is not in a nation
        }

        // Only inside the same nation does the town decide between TOWN and NATION.
        if (clientNation.getName().equals(playerNation.getName())) {
            ResidentData clientResident = getClientResident();
            ResidentData playerResident = getPlayerResident(playerName);

            if (clientResident.getTown().equals(playerResident.getTown())) {
                return NODES_RELATION.TOWN; // Players belong to the same town
            }
            return NODES_RELATION.NATION;// Players belong to the same nation
        }


        if (clientNation.getAllies().contains(playerNation.getName())) {
            return NODES_RELATION.ALLIED; // Nations are allies
        }

        if (clientNation.getEnemies().contains(playerNation.getName())) {
            return NODES_RELATION.ENEMIES; // Nations are enemies
        }

        return NODES_RELATION.NEUTRAL; // Default case
    }


    /**
     * Also stores the result in territory.relationToClient. The two early NEUTRAL returns (no
     * nation, client without a town) leave that field unchanged.
     */
    public static NODES_RELATION getClientToTerritoryRelation(TerritoryData territory) {
        NationData clientNation = getClientDetectedNation();
        NationData territoryNation = territory.nation;

        if (clientNation == null || territoryNation == null) {
            return NODES_RELATION.NEUTRAL; // Either player or client is not in a nation
        }

        if (clientNation.getName().equals(territoryNation.getName())) {
            ResidentData clientResident = getClientResident();
            TownData territoryTown = territory.town;

            if (clientResident.getTown() == null) {
                return NODES_RELATION.NEUTRAL; // Player is not in a town
            }

            if (clientResident.getTown().equals(territoryTown.getName())) {
                territory.relationToClient = NODES_RELATION.TOWN;
                return NODES_RELATION.TOWN;
            }
            territory.relationToClient = NODES_RELATION.NATION;
            return NODES_RELATION.NATION;
        }
        if (clientNation.getAllies().contains(territoryNation.getName())) {
            territory.relationToClient = NODES_RELATION.ALLIED;
            return NODES_RELATION.ALLIED;
        }
        if (clientNation.getEnemies().contains(territoryNation.getName())) {
            territory.relationToClient = NODES_RELATION.ENEMIES;
            return NODES_RELATION.ENEMIES;
        }
        territory.relationToClient = NODES_RELATION.NEUTRAL;
        return NODES_RELATION.NEUTRAL;
    }

    // get territory that the player is in
    @Nullable
    public static TerritoryData getTerritoryAtPlayer() {
        // Get the player's current position
        class_746 player = class_310.method_1551().field_1724;
        assert player != null;
        int chunkX = player.method_31476().field_9181;
        int chunkZ = player.method_31476().field_9180;
        return getTerritoryAtChunk(chunkX, chunkZ, true);
    }

    private static final Map<class_1923, TerritoryData> cachedTerritories = new HashMap<>();

    /**
     * Only non-null results are cached, and nothing here clears the cache. A chunk that later
     * gains a territory stays cached under its old answer, and one that had none is searched again
     * each time.
     */
    @Nullable
    public static TerritoryData getTerritoryAtChunk(int chunkX, int chunkZ, boolean shouldCache) {
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            return null; // Player not found
        }
        double coordX = player.method_23317();
        double coordZ = player.method_23321();
        class_1923 chunkPos = new class_1923(chunkX, chunkZ);

        // Check cache
        if (cachedTerritories.containsKey(chunkPos)) {
            return cachedTerritories.get(chunkPos);
        }

        // constant multiplied for distance check
        final int MAX_CHECK_DISTANCE_SQUARED = 600 * 600;
        // Get the territory data which is a HashMap of int[] (core) to TerritoryData
        HashMap<int[], TerritoryData> territoryData = DynmapFetcher.getTerritoryData();
        TerritoryData closestTerritory = null;

        // Iterate through all territories and check if the chunk falls within any territory
        for (Map.Entry<int[], TerritoryData> entry : territoryData.entrySet()) {
            int[] core = entry.getKey();
            TerritoryData territory = entry.getValue();

            // Compute the squared distance between the player's position and the core of the territory
            double dx = core[0] - coordX;
            double dz = core[1] - coordZ;
            double squaredDistance = dx * dx + dz * dz;

            // If the distance is greater than the maximum check distance, skip this territory
            if (squaredDistance > MAX_CHECK_DISTANCE_SQUARED) {
                continue;
            }

            // Get all chunk pairs for the current territory
            List<int[]> territoryChunks = territory.getChunkPairs();

            // Check if the player's chunk falls within this territory
            for (int[] chunkPair : territoryChunks) {

                if (chunkPair[0] == chunkX && chunkPair[1] == chunkZ) {
                    closestTerritory = territory;
                    break;
                }
            }
        }

        // Cache the result
        if (shouldCache && closestTerritory != null) {
            cachedTerritories.put(chunkPos, closestTerritory);
        }

        return closestTerritory;
    }



}
