/*
 * Watches incoming game messages for war notices in three formats, turns each into an attacker, a
 * target and a block position, and posts an alert with a generated map image to a webhook.
 * Settings live in static fields that loadConfig fills from a JSON file at startup and saveConfig
 * writes back; the config screen and the target filter use the same fields. handle tries the
 * attack pattern, then the chunk pattern, then the territory pattern, applies the filter unless
 * forced, and moves image generation and sending onto a background task. A client command replays
 * three sample notices through the same path.
 */
package dalvizo.crusalis.cappinger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalvizo.crusalis.cappinger.dynamap.DynmapFetcher;

@Environment(EnvType.CLIENT)
public class CrusalisCapPingerClient implements ClientModInitializer {

    public static final String MOD_ID = "crusalis_cappinger";
    public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

    // ===== Persistent config =====
    @Environment(EnvType.CLIENT)
    public static class Cfg {
        /**
         * Gson maps these field names to the file's JSON keys, and it builds Cfg through this
         * no-argument constructor, so keys missing from the file keep these defaults.
         */
        public String webhookUrl = "";
        public String roleId = "";
        public boolean broadcastAll = true;
        public List<String> targets = new ArrayList<>();
        public String dynmapUrl = "https://map.crusalis.net";
    }

    /**
     * Live settings: WEBHOOK_URL and ROLE_ID are read when the background task runs, not when the
     * notice is parsed.
     */
    static String  WEBHOOK_URL  = "";
    static boolean BROADCAST_ALL = true;
    static String ROLE_ID = "";
    static final List<String> TARGETS = new ArrayList<>();
    public static String  DYNMAP_URL = "https://map.crusalis.net";
    /**
     * An empty CURRENT_TOWN disables the own-town check in shouldSendForTarget.
     */
    public static String CURRENT_NATION = "";
    public static String CURRENT_TOWN = "";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolves to crusalis_cappinger.json inside the game's config directory.
     */
    private static final Path CFG = FabricLoader.getInstance().getConfigDir().resolve(MOD_ID + ".json");

    /**
     * Attacker is one non-space token, and the target match is lazy, so it stops before " at (".
     * The first test sample yields SampleRaider, TownA, and 1156, 64, -5700.
     */
    private static final Pattern WAR = Pattern.compile(
            "^\\[War\\]\\s+(?<attacker>\\S+)\\s+is attacking\\s+(?<target>.+?)\\s+at\\s*\\(\\s*(?<x>-?\\d+)\\s*,\\s*(?<y>-?\\d+)\\s*,\\s*(?<z>-?\\d+)\\s*\\)\\s*$"
    );

    // "Chunk" regex to capture target
    private static final Pattern CHUNK_ACTION = Pattern.compile(
            "^\\[War\\]\\s+(?<attacker>\\S+)\\s+(?:captured|liberated|defended)\\s+chunk\\s+\\(\\s*(?<x>-?\\d+)\\s*,\\s*(?<z>-?\\d+)\\s*\\)\\s+(?:from|against)\\s+(?<target>.+?)!$"
    );

    // "Territory" regex to capture target
    private static final Pattern TERRITORY_ACTION = Pattern.compile(
            "^\\[War\\]\\s+(?<attacker>\\S+)\\s+(?:captured|liberated)\\s+territory\\s+\\(id=(?<id>\\d+)\\)\\s+from\\s+(?<target>.+?)!$"
    );
    @Override
    public void onInitializeClient() {
        loadConfig();

        // Every game message is passed in with force false, so the target filter applies; the
        // overlay flag is ignored.
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> handle(message, false));

        LOG.info("[{}] ready", MOD_ID);

        // Initialize DynmapFetcher
        DynmapFetcher.initialize();

        // Register test command
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Returns 0 without sending when no webhook is set. The samples use force true, which
            // skips the filter, but the territory sample still sends only if DynmapFetcher has
            // coordinates for id 2691.
            dispatcher.register(ClientCommandManager.literal("cappinger-test")
                    .executes(context -> {
                        // Trigger simulate
                        if (WEBHOOK_URL.isEmpty()) {
                             context.getSource().sendFeedback(class_2561.method_43470("§cError: Webhook URL is not set in config!"));
                             return 0;
                        }
                        
                        // Sending happens on a background task, so this catch sees only errors
                        // raised while parsing, not errors from the webhook.
                        try {
                            // 1. Attack event
                            handle(class_2561.method_43470("[War] SampleRaider is attacking TownA at (1156, 64, -5700)"), true);
                            
                            // 2. Chunk capture
                            handle(class_2561.method_43470("[War] SampleRaider captured chunk (72, -356) from TownB!"), true);
                            
                            // 3. Territory capture
                            handle(class_2561.method_43470("[War] SampleRaider captured territory (id=2691) from TownC!"), true);
                            
                            context.getSource().sendFeedback(class_2561.method_43470("Simulated 3 war alerts (Coords 1156/-5700, Chunk, Terr ID 2691)!"));
                        } catch (Exception e) {
                            context.getSource().sendFeedback(class_2561.method_43470("§cError sending alert: " + e.getMessage()));
                            e.printStackTrace();
                        }
                        return 1;
                    })
            );
        });
    }

    private void handle(class_2561 text, boolean force) {
        String line = text.getString().trim();
        String attacker = null, target = null;
        // Y defaults to 64 because the chunk and territory notices carry no height.
        int x = 0, y = 64, z = 0;
        String eventType = "attack";

        Matcher m = WAR.matcher(line);
        if (m.find()) {
            attacker = m.group("attacker");
            target   = m.group("target");
            x = Integer.parseInt(m.group("x"));
            y = Integer.parseInt(m.group("y"));
            z = Integer.parseInt(m.group("z"));
            eventType = "attack";
        }

        if (attacker == null) {
            Matcher mc = CHUNK_ACTION.matcher(line);
            if (mc.find()) {
                attacker = mc.group("attacker");
                target   = mc.group("target");
                // Converts chunk coordinates to the block at the chunk's centre: 72*16+8 = 1160,
                // and -356*16+8 = -5688.
                x = Integer.parseInt(mc.group("x")) * 16 + 8;
                z = Integer.parseInt(mc.group("z")) * 16 + 8;
                eventType = "chunk";
            }
        }


        // 3. Check Territory Action (e.g. "Name captured territory (id=123) from Nation")
        int capturedTerritoryId = -1;
        if (attacker == null) {
            // A territory notice has only an id, so its position comes from DynmapFetcher; with no
            // coordinates the notice is dropped even when forced. capturedTerritoryId stays -1 for
            // the other two kinds.
            Matcher mt = TERRITORY_ACTION.matcher(line);
            if (mt.find()) {
                attacker = mt.group("attacker");
                target   = mt.group("target");

                capturedTerritoryId = Integer.parseInt(mt.group("id"));

                // Look up territory coords
                int[] coords = DynmapFetcher.getTerritoryLocation(capturedTerritoryId);

                if (coords != null) {
                    x = coords[0];
                    z = coords[1];
                    eventType = "territory";
                } else {
                    LOG.warn("Could not find coords for territory id {}", capturedTerritoryId);
                    return;
                }
            }
        }

        // Reached with both null when no pattern matched, so ordinary chat is ignored.
        if (attacker == null || target == null) return;

        LOG.info("War alert detected: {}", line);

        // The log above runs first, so notices that the filter drops are still logged.
        if (!force && !shouldSendForTarget(target)) return;

        // Capture fetched data for the async thread
        final String fAttacker = attacker;
        final String fTarget = target;
        final int fX = x, fY = y, fZ = z;
        final int fTerritoryId = capturedTerritoryId;
        final String fEventType = eventType;

        // Nothing waits on this future; failures are only logged.
        CompletableFuture.runAsync(() -> {
            try {
                byte[] mapImage = MapImageGenerator.generateMapImage(fX, fZ, fAttacker, fTarget, fTerritoryId);
                WebhookSender.sendWarAlert(WEBHOOK_URL, ROLE_ID, fAttacker, fTarget, fX, fY, fZ, line, mapImage, fEventType);
            } catch (Exception e) {
                LOG.error("Error generating/sending war alert", e);
            }
        });
    }


    /**
     * Checks run in order: broadcast-all, then the player's own town, then the target list. Every
     * comparison goes through norm, so a target of "towna" matches a list entry of " TownA ".
     */
    private static boolean shouldSendForTarget(String target) {
        if (BROADCAST_ALL) {
            LOG.info("Broadcast ALL is ON. Allowing target: {}", target);
            return true;
        }
        String t = norm(target);
        
        // Check if target is my town
        if (!CURRENT_TOWN.isEmpty() && t.equals(norm(CURRENT_TOWN))) {
            LOG.info("Target {} matches my town {}. Allowing.", target, CURRENT_TOWN);
            return true;
        }

        // Check if target is in list
        for (String s : TARGETS) if (t.equals(norm(s))) {
             LOG.info("Target {} is in allowed list. Allowing.", target);
             return true;
        }
        
        LOG.info("Target {} filtered out (MyTown={}, List={})", target, CURRENT_TOWN, TARGETS);
        return false;
    }

    /**
     * Null becomes "", so a null value can never equal a non-empty name.
     */
    private static String norm(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }

    /**
     * A missing file is created with the current defaults. An empty file makes Gson return null,
     * and read errors are logged; in both cases the statics keep their current values.
     */
    static void loadConfig() {
        try {
            if (Files.exists(CFG)) {
                Cfg c = GSON.fromJson(Files.readString(CFG), Cfg.class);
                if (c != null) {
                    WEBHOOK_URL  = c.webhookUrl != null ? c.webhookUrl.trim() : "";
                    ROLE_ID  =  c.roleId != null ? c.roleId.trim() : "";
                    BROADCAST_ALL = c.broadcastAll;
                    TARGETS.clear();
                    // Same cleanup rule as the config screen: blank entries are dropped and the
                    // rest are trimmed.
                    if (c.targets != null) for (String s : c.targets) if (s != null && !s.isBlank()) TARGETS.add(s.trim());
                    DYNMAP_URL = c.dynmapUrl != null ? c.dynmapUrl.trim() : "http://map.crusalis.net";
                }
            } else {
                saveConfig();
            }
        } catch (Exception e) {
            LOG.error("Config load failed: {}", e.toString());
        }
    }

    /**
     * Exceptions are logged rather than thrown, so the config screen's save never fails because of
     * I/O. TARGETS is copied, so Gson serialises a snapshot.
     */
    static void saveConfig() {
        try {
            Cfg c = new Cfg();
            c.webhookUrl  = WEBHOOK_URL;
            c.roleId = ROLE_ID;
            c.broadcastAll= BROADCAST_ALL;
            c.targets = new ArrayList<>(TARGETS);
            c.dynmapUrl = DYNMAP_URL;
            Files.writeString(CFG, GSON.toJson(c));
        } catch (Exception e) {
            LOG.error("Config save failed: {}", e.toString());
        }
    }
}
