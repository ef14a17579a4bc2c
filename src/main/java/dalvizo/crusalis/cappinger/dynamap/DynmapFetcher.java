/*
 * Downloads town, nation, resident, territory and port data as JSON from the Dynmap server at
 * CrusalisCapPingerClient.DYNMAP_URL, parses it into data objects and publishes them through
 * static fields. refreshAllData starts five asynchronous fetch-and-parse pipelines, each built on
 * fetchDynmapData. When all of them finish, it swaps the fields in, links towns to nations and
 * territories to towns, then updates the client's current town and nation. initialize runs one
 * refresh and starts a background thread that repeats it every hour. Fetch or parse failures are
 * logged and yield empty or partial collections instead of exceptions.
 */
package dalvizo.crusalis.cappinger.dynamap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.jetbrains.annotations.NotNull;

import dalvizo.crusalis.cappinger.CrusalisCapPingerClient;
import dalvizo.crusalis.cappinger.dynamap.data.NationData;
import dalvizo.crusalis.cappinger.dynamap.data.PortData;
import dalvizo.crusalis.cappinger.dynamap.data.ResidentData;
import dalvizo.crusalis.cappinger.dynamap.data.TerritoryData;
import dalvizo.crusalis.cappinger.dynamap.data.TownData;

@Environment(EnvType.CLIENT)
public class DynmapFetcher {

    /**
     * Each refresh replaces these references wholesale instead of mutating the collections, and
     * volatile makes the new reference visible to other threads.
     */
    private static volatile ArrayList<TownData> townData = new ArrayList<>();
    private static volatile ArrayList<PortData> portData = new ArrayList<>();
    /**
     * Keyed by each territory's core coordinate array; int[] keys hash by identity, so the code
     * here and in DynmapUtils walks values or entries rather than calling get with a new array.
     */
    private static volatile HashMap<int[], TerritoryData> territoryData = new HashMap<>();
    private static volatile ArrayList<NationData> nationData = new ArrayList<>();
    private static volatile ArrayList<ResidentData> residentData = new ArrayList<>();

    /**
     * Set once by fetchPlayerNationName and never reset in this class, so the "not a resident"
     * chat error is shown at most once per run.
     */
    private static boolean residentNotFoundMessageSent = false;


    /**
     * Guards only the launching of the five fetches; the completion callback in refreshAllData
     * runs later on another thread, outside this lock.
     */
    private static final Object refreshLock = new Object();





    /**
     * Must be called once at startup; it launches the first refresh and then a thread that loops
     * forever.
     */
    public static void initialize() {
        refreshAllData();

        // start hourly refresh
        new Thread(() -> {
            while (true) {
                try {
                    // 3_600_000 ms is 60 × 60 × 1000, one hour; sleeping before refreshing spaces
                    // the first timed refresh an hour after the initial one.
                    Thread.sleep(3_600_000); // Wait for 1 hour
                    refreshAllData();
                } catch (InterruptedException e) {
                    // An interrupt ends the refresh thread by rethrowing it as an unchecked
                    // exception.
                    throw new RuntimeException(e);
                }
            }
        }).start();

    }

    /**
     * Reads the fields just assigned in refreshAllData, so it must run after all five have been
     * replaced; towns are linked first because territories copy their nation from their town.
     */
    private static void createDataRelations() {
        //add references to each other for each data type
        //get town's nation by using the town name
        for (TownData town : townData) {
            for (NationData nation : nationData) {
                // A town takes the first nation whose town-name list contains its name; a town
                // listed by no nation keeps its existing nation value.
                if (nation.getTowns().contains(town.getName())) {
                    town.nation = nation;
                    break;
                }
            }
        }

        //get territory's town and nation by using the territory id
        for (TerritoryData territory : territoryData.values()) {
            for (TownData town : townData) {
                for (int territoryId : town.getTerritories()) {
                    if (territoryId == territory.getId()) {
                        territory.town = town;
                        territory.nation = town.nation;
                        // This break leaves only the id loop, so the scan moves on to the next
                        // town; if several towns list the same id, the last one in townData wins.
                        break;
                    }
                }
            }
        }

        for (PortData port : portData) {
            // Ports are handled after the town and territory links are in place.
            port.setPortNation();
        }

    }

    /**
     * Returns as soon as the fetches are launched; the fields change later, when every fetch has
     * completed.
     */
    public static void refreshAllData() {
        // Ensure only one thread can refresh the data at a time
        synchronized (refreshLock) {
            // Use CompletableFuture to fetch data asynchronously
            CompletableFuture<ArrayList<ResidentData>> residentFuture = updateResidentData();
            // The town, nation and resident pipelines each request /nodes/towns.json separately
            // and read different top-level keys from the response.
            CompletableFuture<ArrayList<TownData>> townFuture = updateTownData();
            CompletableFuture<ArrayList<NationData>> nationFuture = updateNationData();
            CompletableFuture<HashMap<int[],TerritoryData>> territoryFuture = updateTerritoryData();
            CompletableFuture<ArrayList<PortData>> portFuture = updatePortData();



            // Every fetch and parse stage catches its own exceptions and yields an empty or
            // partial collection, so a failed endpoint still completes and replaces the previous
            // data for that type with an empty one.
            CompletableFuture.allOf(townFuture, nationFuture, portFuture, territoryFuture, residentFuture).thenAccept(v -> {
                // Once all have fetched, update the fields and link the data together
                residentData = residentFuture.join();
                townData = townFuture.join();
                nationData = nationFuture.join();
                territoryData = territoryFuture.join();
                portData = portFuture.join();
                // Logs the size of each new collection, which shows at a glance which endpoint
                // came back empty.
                CrusalisCapPingerClient.LOG.info("Dynmap Data Refreshed: Residents={}, Towns={}, Nations={}, Territories={}, Ports={}", residentData.size(), townData.size(), nationData.size(), territoryData.size(), portData.size());

                createDataRelations();

                // Runs on the thread that completed the last fetch, after the new residentData is
                // in place.
                refreshPlayerStatus();
            }).exceptionally(e -> {
                // Reached only if something in the callback above throws; fields assigned before
                // the failure keep their new values, the rest keep the old ones.
                CrusalisCapPingerClient.LOG.error("Error refreshing dynmap data", e);
                return null;
            });
        }
    }


    /**
     * Returns early while client.field_1724 is null; otherwise it compares method_1676 of
     * method_1548 case-insensitively with each resident's name.
     */
    public static void refreshPlayerStatus() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            return;
        }
        String playerName = client.method_1548().method_1676();
        // The first matching resident wins; if none match, CURRENT_TOWN and CURRENT_NATION keep
        // their previous values and only a warning is logged.
        for (ResidentData r : residentData) {
            if (r.getName().equalsIgnoreCase(playerName)) {
                // A resident with no nation or town is stored as an empty string, so after a match
                // neither client field is null.
                CrusalisCapPingerClient.CURRENT_NATION = r.getNation() != null ? r.getNation() : "";
                CrusalisCapPingerClient.CURRENT_TOWN = r.getTown() != null ? r.getTown() : "";
                CrusalisCapPingerClient.LOG.info("Detected player town: {}, nation: {}", CrusalisCapPingerClient.CURRENT_TOWN, CrusalisCapPingerClient.CURRENT_NATION);
                return;
            }
        }
        CrusalisCapPingerClient.LOG.warn("Player {} not found in Dynmap resident data.", playerName);
    }


    public static ArrayList<TownData> getTownData() {
        // Shallow copy: callers get their own list, but the TownData objects inside are shared
        // with this class.
        return new ArrayList<>(townData); // Return a copy to prevent modification
    }


    public static ArrayList<NationData> getNationData() {
        return new ArrayList<>(nationData); // Return a copy to prevent modification
    }

    public static ArrayList<PortData> getPortData() {
        return new ArrayList<>(portData); // Return a copy to prevent modification
    }


    public static HashMap<int[], TerritoryData> getTerritoryData() {
        // Returns the live map rather than a copy; a later refresh assigns a new map, so a caller
        // holding this one keeps the old data.
        return territoryData;
    }

    public static ArrayList<ResidentData> getResidentData() {
        return new ArrayList<>(residentData); // Return a copy to prevent modification
    }


    /**
     * Builds the URL from the configured base plus endpoint; one trailing slash is removed so a
     * base ending in "/" and an endpoint starting with "/" do not produce "//".
     */
    private static CompletableFuture<String> fetchDynmapData(String endpoint) {
        String base = CrusalisCapPingerClient.DYNMAP_URL;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String fullUrl = base + endpoint;
        // Runs on the common ForkJoinPool; the future completes with the response body, or with
        // null for any non-200 status or caught exception, so callers check for null rather than
        // for exceptional completion.
        return CompletableFuture.supplyAsync(() -> {
            try {
                URL url = new URL(fullUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Connect and read each time out after 5000 ms, so a stalled server delays the
                // refresh by up to about 10 seconds per request, and twice that when a redirect is
                // followed.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                int responseCode = conn.getResponseCode();
                CrusalisCapPingerClient.LOG.info("Dynmap fetch: {} -> {}", fullUrl, responseCode);
                // Only one 301 or 302 hop is followed; a second redirect arrives here as a non-200
                // code and yields null.
                if (responseCode == 301 || responseCode == 302) { // Handle redirection
                    String newUrl = conn.getHeaderField("Location");
                    CrusalisCapPingerClient.LOG.info("Redirecting to: {}", newUrl);
                    conn = (HttpURLConnection) new URL(newUrl).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    responseCode = conn.getResponseCode();
                    CrusalisCapPingerClient.LOG.info("Dynmap fetch (redirect): {} -> {}", newUrl, responseCode);
                }
                // Any other status, including other 2xx codes, yields null; the log names the
                // original URL even after a redirect.
                if (responseCode != 200) {
                    CrusalisCapPingerClient.LOG.error("Failed to fetch dynmap data from {}: {}", fullUrl, responseCode);
                    return null;
                }
                StringBuilder responseBuilder = new StringBuilder();
                // InputStreamReader without a charset decodes with the platform default charset.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line terminators, so lines are joined with no separator;
                        // JSON parses the same because newlines are only whitespace there.
                        responseBuilder.append(line);
                    }
                }
                return responseBuilder.toString();
            } catch (Exception e) {
                CrusalisCapPingerClient.LOG.error("Exception fetching dynmap data from {}: {}", fullUrl, e.toString());
                return null;
            }
        });
    }

    /**
     * Reads the "towns" object, whose keys are town names; thenCompose with an already completed
     * future behaves like a plain mapping step.
     */
    private static CompletableFuture<ArrayList<TownData>> updateTownData() {
        return fetchDynmapData("/nodes/towns.json")
            .thenCompose(json -> {
                ArrayList<TownData> towns = new ArrayList<>();
                if (json == null) {
                    return CompletableFuture.completedFuture(towns);
                }
                try {
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    if (!root.has("towns")) return CompletableFuture.completedFuture(towns);
                    JsonObject townsJson = root.getAsJsonObject("towns");
                    for (String townName : townsJson.keySet()) {
                        JsonObject townJson = townsJson.getAsJsonObject(townName);
                        // coords holds elements 0 and 2 of the "spawn" array, skipping element 1;
                        // a missing spawn, a non-array spawn or one with fewer than 3 entries
                        // leaves coords at 0, 0.
                        double[] coords = new double[2];
                        if (townJson.has("spawn") && townJson.get("spawn").isJsonArray()) {
                            JsonArray homeArray = townJson.getAsJsonArray("spawn");
                            if (homeArray.size() >= 3) {
                                coords[0] = homeArray.get(0).getAsDouble();
                                coords[1] = homeArray.get(2).getAsDouble();
                            }
                        }
                        List<Integer> territoriesList = new ArrayList<>();
                        if (townJson.has("territories")) {
                            JsonArray territoriesJson = townJson.getAsJsonArray("territories");
                            for (JsonElement element : territoriesJson) {
                                territoriesList.add(element.getAsInt());
                            }
                        }
                        int[] territories = territoriesList.stream().mapToInt(Integer::intValue).toArray();
                        towns.add(new TownData(townName, coords, territories));
                    }
                } catch (Exception e) {
                    // An exception mid-loop is logged and the towns parsed before it are still
                    // returned.
                    CrusalisCapPingerClient.LOG.error("Error updating town data", e);
                }
                return CompletableFuture.completedFuture(towns);
            });
    }

    /**
     * Reads the "nations" key of the same towns.json payload that the town pipeline fetches
     * separately.
     */
    private static CompletableFuture<ArrayList<NationData>> updateNationData() {
        return fetchDynmapData("/nodes/towns.json")
            .thenCompose(json -> {
                ArrayList<NationData> nations = new ArrayList<>();
                if (json == null) {
                    return CompletableFuture.completedFuture(nations);
                }
                try {
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    if (!root.has("nations")) return CompletableFuture.completedFuture(nations);
                    JsonObject nationsJson = root.getAsJsonObject("nations");
                    for (String nationName : nationsJson.keySet()) {
                        JsonObject nationJson = nationsJson.getAsJsonObject(nationName);
                        // A nation missing any one of capital, towns, allies or enemies is skipped
                        // without a log entry.
                        if (!nationJson.has("capital") || !nationJson.has("towns") || !nationJson.has("allies") || !nationJson.has("enemies")) {
                            continue;
                        }
                        String capital = nationJson.get("capital").getAsString();
                        JsonArray townsArray = nationJson.getAsJsonArray("towns");
                        JsonArray alliesArray = nationJson.getAsJsonArray("allies");
                        JsonArray enemiesArray = nationJson.getAsJsonArray("enemies");
                        String[] towns = new String[townsArray.size()];
                        for (int i = 0; i < townsArray.size(); i++) {
                            towns[i] = townsArray.get(i).getAsString();
                        }
                        String[] allies = new String[alliesArray.size()];
                        for (int i = 0; i < alliesArray.size(); i++) {
                            allies[i] = alliesArray.get(i).getAsString();
                        }
                        String[] enemies = new String[enemiesArray.size()];
                        for (int i = 0; i < enemiesArray.size(); i++) {
                            enemies[i] = enemiesArray.get(i).getAsString();
                        }
                        // Get fill color from Dynmap
                        String fillColor = "#3399FF"; // fallback default
                        // Formats the first three entries as uppercase hex: [51, 153, 255] gives
                        // 0x33, 0x99, 0xFF, so "#3399FF". Values are not clamped, so 300 would
                        // format as "12C" and lengthen the string.
                        if (nationJson.has("color") && nationJson.get("color").isJsonArray()) {
                            JsonArray colorArray = nationJson.getAsJsonArray("color");
                            if (colorArray.size() >= 3) {
                                int r = colorArray.get(0).getAsInt();
                                int g = colorArray.get(1).getAsInt();
                                int b = colorArray.get(2).getAsInt();
                                fillColor = String.format("#%02X%02X%02X", r, g, b);
                            }
                        }
                        nations.add(new NationData(nationName, capital, towns, allies, enemies, fillColor));
                    }
                } catch (Exception e) {
                    CrusalisCapPingerClient.LOG.error("Error updating nation data", e);
                }
                return CompletableFuture.completedFuture(nations);
            });
    }

    /**
     * Reads the "ports" object keyed by port name; every future in portFutures is already
     * complete, so the allOf step just collects them into a list in key order.
     */
    private static CompletableFuture<ArrayList<PortData>> updatePortData() {
        return fetchDynmapData("/nodes/ports.json")
            .thenCompose(json -> {
                ArrayList<PortData> ports = new ArrayList<>();
                if (json == null) {
                    return CompletableFuture.completedFuture(ports);
                }
                try {
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    if (!root.has("ports")) return CompletableFuture.completedFuture(ports);
                    JsonObject portsJson = root.getAsJsonObject("ports");

                    // Collect port futures in a list
                    List<CompletableFuture<PortData>> portFutures = new ArrayList<>();

                    for (String portName : portsJson.keySet()) {
                        JsonObject portJson = portsJson.getAsJsonObject(portName);

                        // Ensure all required fields exist
                        if (!portJson.has("groups") || !portJson.has("x") || !portJson.has("z")) {
                            continue;
                        }

                        JsonArray groupsArray = portJson.getAsJsonArray("groups");
                        String[] groups = new String[groupsArray.size()];
                        for (int i = 0; i < groupsArray.size(); i++) {
                            groups[i] = groupsArray.get(i).getAsString();
                        }

                        double x = portJson.get("x").getAsDouble();
                        double z = portJson.get("z").getAsDouble();

                        // Wrap each PortData in an already completed future
                        portFutures.add(CompletableFuture.completedFuture(
                            new PortData(portName, groups, x, z)
                        ));
                    }

                    // Wait for all port creations to complete
                    return CompletableFuture.allOf(portFutures.toArray(new CompletableFuture[0]))
                        .thenApply(v -> portFutures.stream()
                            .map(CompletableFuture::join)
                            .collect(Collectors.toCollection(ArrayList::new)));

                } catch (Exception e) {
                    // Unlike the town and territory parsers, an exception here discards every port
                    // parsed so far, because the futures list is dropped and the empty ports list
                    // is returned.
                    CrusalisCapPingerClient.LOG.error("Error updating port data", e);
                    return CompletableFuture.completedFuture(ports);
                }
            });
    }


    /**
     * Reads the "territories" object of /nodes/world.json, whose keys are numeric territory ids.
     */
    private static CompletableFuture<HashMap<int[], TerritoryData>> updateTerritoryData() {
        return fetchDynmapData("/nodes/world.json")
            .thenCompose(json -> {
                HashMap<int[],TerritoryData> territories = new HashMap<>();
                if (json == null) {
                    return CompletableFuture.completedFuture(territories);
                }
                try {
                    JsonObject root = JsonParser.parseString(json).getAsJsonObject();
                    if (!root.has("territories")) return CompletableFuture.completedFuture(territories);
                    JsonObject territoriesJson = root.getAsJsonObject("territories");
                    for (String territoryName : territoriesJson.keySet()) {
                        JsonObject territoryJson = territoriesJson.getAsJsonObject(territoryName);
                        if (!territoryJson.has("chunks") || !territoryJson.has("core")) continue;
                        // A non-numeric key makes parseInt throw; the catch below ends the loop
                        // and keeps the territories stored before it.
                        int id = Integer.parseInt(territoryName);
                        JsonArray chunksJson = territoryJson.getAsJsonArray("chunks");
                        JsonArray coreJson = territoryJson.getAsJsonArray("core");
                        List<Integer> chunksList = new ArrayList<>();
                        List<Integer> coreList = new ArrayList<>();
                        for (JsonElement chunkElement : chunksJson) {
                            chunksList.add(chunkElement.getAsInt());
                        }
                        for (JsonElement coreElement : coreJson) {
                            coreList.add(coreElement.getAsInt());
                        }
                        int[] chunks = chunksList.stream().mapToInt(Integer::intValue).toArray();
                        int[] core = coreList.stream().mapToInt(Integer::intValue).toArray();

                        // A missing size is stored as 0.
                        int size = territoryJson.has("size") ? territoryJson.get("size").getAsInt() : 0;
                        // Because the key is the freshly built core array, two territories with
                        // equal core values are still stored as separate entries.
                        territories.put(core,new TerritoryData(id, core, chunks, size));
                    }
                } catch (Exception e) {
                    CrusalisCapPingerClient.LOG.error("Error updating territory data", e);
                }
                return CompletableFuture.completedFuture(territories);
            });
    }

    /**
     * Reads the "residents" object; Gson's getAsJsonObject returns null when the key is absent,
     * which the null check below turns into an empty list.
     */
    private static CompletableFuture<ArrayList<ResidentData>> updateResidentData() {

        return fetchDynmapData("/nodes/towns.json")
            .thenCompose(json-> {
                ArrayList<ResidentData> residents = new ArrayList<>();

                if (json == null) {
                    return CompletableFuture.completedFuture(residents);
                }

                try {
                    JsonObject rootJson = JsonParser.parseString(json).getAsJsonObject();
                    JsonObject residentsJson = rootJson.getAsJsonObject("residents");

                    if (residentsJson != null) {
                        for (Map.Entry<String, JsonElement> entry : residentsJson.entrySet()) {
                            // One malformed resident entry throws, ending the loop; residents
                            // added before it are kept.
                            residents.add(parseResidentData(entry));
                        }
                    }
                } catch (Exception e) {
                    CrusalisCapPingerClient.LOG.error("Error updating resident data", e);
                }

                return CompletableFuture.completedFuture(residents);
            });

    }

    @NotNull
    private static ResidentData parseResidentData(Map.Entry<String,JsonElement> entry) {
        JsonObject residentObject = entry.getValue().getAsJsonObject();

        String name = residentObject.has("name") ? residentObject.get("name").getAsString() : null;
        String town = residentObject.has("town") && !residentObject.get("town").isJsonNull() ?
            residentObject.get("town").getAsString() : null;
        String nation = residentObject.has("nation") && !residentObject.get("nation").isJsonNull() ?
            residentObject.get("nation").getAsString() : null;



        return new ResidentData(name, town, nation);
    }


    /**
     * Three results: null when no resident data is loaded, the matching resident's nation (null if
     * it has none), or "" when the player is not among the residents.
     */
    public static String fetchPlayerNationName(String playerName) {
        ArrayList<ResidentData> residents = getResidentData();
        if (residents.isEmpty()) {
            CrusalisCapPingerClient.LOG.warn("Resident data is null or empty");
            return null;
        }
        for (ResidentData resident : residents) {
            if (resident.getName().equalsIgnoreCase(playerName)) {
                return resident.getNation(); // May be null if not in a nation
            }
        }

        // Only when field_1724 is non-null and the one-time flag is unset does a red, bold chat
        // error get sent through method_7353.
        if (class_310.method_1551().field_1724 != null && !residentNotFoundMessageSent) {
            residentNotFoundMessageSent = true;
            // red message saying the player is not a resident of a town in chat
            class_310.method_1551().field_1724.method_7353(class_2561.method_30163("§c§lERROR Not a resident of a town"), false);
        }
        return ""; // Player not found
    }

    /**
     * Scans territories by id and prefers the first two core values; otherwise it uses the centre
     * of the first chunk, so chunk (3, -2) gives 3 × 16 + 8 = 56 and -2 × 16 + 8 = -24.
     */
    public static int[] getTerritoryLocation(int territoryId) {

        for (TerritoryData t : territoryData.values()) {
            if (t.getId() == territoryId) {
                // First, try to get from "core" center (Dynmap 'core' field)
                int[] core = t.coreCoords;
                if (core != null && core.length >= 2) {
                    return new int[]{core[0], core[1]};
                }
                // Fallback: use first chunk center if available
                var chunks = t.getChunkPairs();
                // A matching territory with neither core nor chunks gives no result, and the scan
                // continues over the remaining territories.
                if (chunks != null && !chunks.isEmpty()) {
                    int[] first = chunks.get(0);
                    return new int[]{first[0] * 16 + 8, first[1] * 16 + 8};
                }
            }
        }
        // Also returned when territory data has not loaded yet or the last fetch came back empty.
        return null; // Territory not found on dynmap
    }
}
