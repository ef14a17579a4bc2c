package dalvizo.crusalis.cappinger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;

import standin.GameClient;
import standin.WebServer;

/**
 * The game as the tests play it: the stand-in server serves Dynmap data and takes the webhook on
 * 127.0.0.1, the settings point at it, and Alice joins at block (1156, -5700) as the stand-in
 * client does. Each test class runs in a JVM of its own, so each joins once.
 */
final class TestGame {
    static Path out;
    static String base;
    static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private TestGame() {
    }

    static Path sampleData() {
        return Path.of(System.getProperty("stubs.dir"), "dynmap");
    }

    static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("crusalis_cappinger.json");
    }

    static void start(Path dynmapData) throws IOException {
        out = Files.createTempDirectory(Path.of("").toAbsolutePath(), "webhook");
        HttpServer server = WebServer.start(0, dynmapData, out);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Files.writeString(configFile(), "{\"dynmapUrl\": \"" + base + "\", \"webhookUrl\": \"" + base + "/webhook\", \"roleId\": \"42\"}");
        dispatcher = GameClient.join("Alice", 1156, -5700);
        settle();
    }

    /** Waits for the mod's async work: fetches, map drawing and webhook posts. */
    static void settle() {
        GameClient.awaitBackgroundWork();
    }

    static int alertCount() throws IOException {
        try (var files = Files.list(out)) {
            return (int) files.filter(f -> f.toString().endsWith(".json")).count();
        }
    }

    /** Fires a game chat line and returns the webhook payloads it led to. */
    static List<JsonObject> chat(String line) throws IOException {
        int before = alertCount();
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(line), false);
        settle();
        return alertsAfter(before);
    }

    static List<JsonObject> alertsAfter(int before) throws IOException {
        List<JsonObject> alerts = new ArrayList<>();
        for (int n = before + 1; n <= alertCount(); n++) {
            alerts.add(JsonParser.parseString(Files.readString(out.resolve(n + ".json"))).getAsJsonObject());
        }
        return alerts;
    }

    static BufferedImage image(byte[] png) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    /** The pixel of a block on a map centred on centre, as the map is drawn. */
    static int pixel(int block, int centre) {
        return (int) ((block - centre) * (512 / 1000.0) + 256);
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action and returns what it printed: the player's chat and the log. */
    static String printed(Action action) throws Exception {
        PrintStream oldOut = System.out, oldErr = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buffer, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            action.run();
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return buffer.toString();
    }
}
