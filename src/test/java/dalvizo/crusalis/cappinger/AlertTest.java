/*
 * Drives the mod through TestGame with the sample data joined. Chat lines and the /cappinger-test
 * command are checked against the JSON objects that TestGame returns or counts, each shaped like
 * the webhook payload. WebhookSender is also called directly against a local HTTP server. All
 * tests share the static filter settings BROADCAST_ALL and TARGETS, so a test may change them and
 * the after-each hook puts them back.
 */
package dalvizo.crusalis.cappinger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

/** Jobs 3 and 4: war chat lines and /cappinger-test become webhook posts; the filter; the sender. */
class AlertTest {

    @BeforeAll
    static void join() throws Exception {
        TestGame.start(TestGame.sampleData());
    }

    @AfterEach
    void broadcastAll() {
        // Restores broadcasting to everyone and empties the target list, so a filter set in one
        // test cannot hide alerts in the next.
        CrusalisCapPingerClient.BROADCAST_ALL = true;
        CrusalisCapPingerClient.TARGETS.clear();
    }

    /**
     * Returns the value of the Coordinates field of the first embed, or null when that embed has
     * no such field.
     */
    static String coordinates(JsonObject alert) {
        for (var field : alert.getAsJsonArray("embeds").get(0).getAsJsonObject().getAsJsonArray("fields")) {
            if (field.getAsJsonObject().get("name").getAsString().equals("Coordinates")) {
                return field.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }

    @Test
    void warChatLineIsPostedWithRoleMentionEmbedAndMap() throws Exception {
        String line = "[War] SomePlayer is attacking SomeTown at (1156, 64, -5700)";
        List<JsonObject> alerts = TestGame.chat(line);

        assertEquals(1, alerts.size());
        JsonObject alert = alerts.get(0);
        // The sample settings use role 42, which gives the mention "<@&42>" and an allowed roles
        // list of exactly ["42"].
        assertEquals("<@&42>", alert.get("content").getAsString());
        assertEquals("[\"42\"]", alert.getAsJsonObject("allowed_mentions").get("roles").toString());
        JsonObject embed = alert.getAsJsonArray("embeds").get(0).getAsJsonObject();
        String title = embed.get("title").getAsString();
        assertTrue(title.contains("SomePlayer") && title.contains("SomeTown"), title);
        assertEquals(line, embed.get("description").getAsString());
        assertEquals("1156, 64, -5700", coordinates(alert));
        assertEquals("attachment://map.png", embed.getAsJsonObject("image").get("url").getAsString());
        // The map is read from the PNG in TestGame.out named after the current alert count, and it
        // must be 512 by 512 pixels.
        BufferedImage map = TestGame.image(Files.readAllBytes(TestGame.out.resolve(TestGame.alertCount() + ".png")));
        assertEquals(512, map.getWidth());
        assertEquals(512, map.getHeight());
    }

    @Test
    void chunkGivesItsCentreTerritoryItsCoreAndOtherLinesSendNothing() throws Exception {
        List<JsonObject> chunk = TestGame.chat("[War] Eve liberated chunk (72, -356) against TownB!");
        // A chunk line is placed at the chunk's centre: 72 × 16 + 8 = 1160 and -356 × 16 + 8 =
        // -5688, with y fixed at 64.
        assertEquals("1160, 64, -5688", coordinates(chunk.get(0)));
        assertTrue(chunk.get(0).toString().contains("Chunk"), "the title follows the event type");

        List<JsonObject> territory = TestGame.chat("[War] Eve captured territory (id=2691) from TownC!");
        // A territory line takes the territory's core, 1240, -5696, which is the same location
        // DynmapTest expects for id 2691.
        assertEquals("1240, 64, -5696", coordinates(territory.get(0)));
        assertTrue(territory.get(0).toString().contains("Territory"), "the title follows the event type");

        // No alert is expected for an unknown territory id, for [War] text inside a player's chat
        // message, or for an attack line without coordinates.
        assertEquals(List.of(), TestGame.chat("[War] Eve captured territory (id=9999) from TownC!"));
        assertEquals(List.of(), TestGame.chat("<Eve> [War] Eve is attacking TownA at (1, 2, 3)"));
        assertEquals(List.of(), TestGame.chat("[War] Eve is attacking TownA"));
    }

    @Test
    void filterPassesOwnTownAndListedTargetsOnlyWhenNotBroadcastingAll() throws Exception {
        // While BROADCAST_ALL is still true, an attack on any town is sent.
        assertEquals(1, TestGame.chat("[War] Eve is attacking Elsewhere at (1156, 64, -5700)").size());

        CrusalisCapPingerClient.BROADCAST_ALL = false;
        // The target is stored with padding and in lower case, yet TownC must pass, so matching is
        // expected to ignore surrounding spaces and case.
        CrusalisCapPingerClient.TARGETS.add("  townc ");
        // towna must match the player's town TownA despite the difference in case.
        assertEquals(1, TestGame.chat("[War] Eve is attacking towna at (1156, 64, -5700)").size(), "the player's own town");
        assertEquals(1, TestGame.chat("[War] Eve is attacking TownC at (1156, 64, -5700)").size(), "a listed target");
        assertEquals(0, TestGame.chat("[War] Eve is attacking Elsewhere at (1156, 64, -5700)").size());
    }

    @Test
    void testCommandAnswersAnErrorWithoutWebhookElseSendsThreeAlertsPastTheFilter() throws Exception {
        List<String> feedback = new ArrayList<>();
        FabricClientCommandSource source = text -> feedback.add(text.getString());
        String webhook = CrusalisCapPingerClient.WEBHOOK_URL;
        int before = TestGame.alertCount();

        // An empty URL makes the command return 0 and send only the error text, which starts with
        // the § formatting code.
        CrusalisCapPingerClient.WEBHOOK_URL = "";
        assertEquals(0, TestGame.dispatcher.execute("cappinger-test", source));
        assertEquals(List.of("§cError: Webhook URL is not set in config!"), feedback);

        CrusalisCapPingerClient.WEBHOOK_URL = webhook;
        CrusalisCapPingerClient.BROADCAST_ALL = false;
        feedback.clear();
        // With the URL restored and the filter on, the command returns 1, and once TestGame.settle
        // has run, three alerts are counted, so simulated alerts are expected to pass the filter.
        assertEquals(1, TestGame.dispatcher.execute("cappinger-test", source));
        TestGame.settle();
        assertEquals(List.of("Simulated 3 war alerts (Coords 1156/-5700, Chunk, Terr ID 2691)!"), feedback);
        assertEquals(3, TestGame.alertsAfter(before).size());
    }

    @Test
    void senderFailsOnANon2xxAnswerAndSendsNothingWithoutAUrl() throws Exception {
        // Port 0 lets the system pick a free port; the handler drains the request body and answers
        // 500 with no response body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            String url = "http://127.0.0.1:" + failing.getAddress().getPort() + "/webhook";
            // With no role and no image, only the payload part is sent, and the 500 answer must
            // come back as an IOException.
            assertThrows(IOException.class, () -> WebhookSender.sendWarAlert(url, "", "Eve", "TownA", 0, 64, 0, "line", null, "attack"));
        } finally {
            failing.stop(0);
        }
        int before = TestGame.alertCount();
        // A blank URL returns before any request is made, so the alert count must not change even
        // though a role and an image are given.
        WebhookSender.sendWarAlert(" ", "42", "Eve", "TownA", 0, 64, 0, "line", new byte[] {1}, "attack");
        assertEquals(before, TestGame.alertCount());
    }
}
