/*
 * Stores one territory's id, size, core coordinates and a flat array of chunk coordinates. Its
 * town, nation and relation to the client are public fields that other code sets after
 * construction. getChunkPairs splits the flat array into x, z pairs.
 */
package dalvizo.crusalis.cappinger.dynamap.data;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import dalvizo.crusalis.cappinger.dynamap.NODES_RELATION;

@Environment(EnvType.CLIENT)
public class TerritoryData {
    public int id;
    int[] chunks;
    public int size;
    public int[] coreCoords;
    public NODES_RELATION relationToClient;
    public TownData town;
    public NationData nation;
    public TerritoryData(int id, int[] core, int[] chunks, int size){
        this.id = id;

        this.coreCoords = core;

        this.chunks = chunks;

        this.size = size;
    }

    public int getId() {
        return id;
    }

    // chunks holds consecutive x, z values; a trailing unpaired value is ignored
    public List<int[]> getChunkPairs(){
        // Example: chunks {3, 4, 5, 6, 7} gives [3, 4] and [5, 6], and an empty array gives an
        // empty list.
        List<int[]> chunkPairs = new ArrayList<>();
        for(int i = 0; i<chunks.length-1;i+=2){
            chunkPairs.add(new int[]{chunks[i], chunks[i+1]});
        }
        return chunkPairs;
    }

}
