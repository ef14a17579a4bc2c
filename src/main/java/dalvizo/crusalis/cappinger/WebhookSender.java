package dalvizo.crusalis.cappinger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Posts war alerts to a Discord webhook as one multipart/form-data message: the JSON payload and,
 * when there is one, the map PNG that the embed shows.
 */
@Environment(EnvType.CLIENT)
public class WebhookSender {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * A blank webhook URL sends nothing. An answer other than 2xx throws, so the caller logs it.
     */
    public static void sendWarAlert(String webhookUrl, String roleId, String attacker, String target, int x, int y, int z, String line, byte[] mapImage, String eventType) throws IOException {
        // A null or blank URL (one test passes " ") logs a warning and returns without throwing,
        // so nothing is posted.
        if (webhookUrl == null || webhookUrl.isBlank()) {
            CrusalisCapPingerClient.LOG.warn("No webhook URL set; war alert not sent: {}", line);
            return;
        }

        JsonObject payload = new JsonObject();
        JsonObject allowedMentions = new JsonObject();
        JsonArray roles = new JsonArray();
        // Only the configured role may be pinged; no other mention in the text pings anyone.
        if (roleId != null && !roleId.isBlank()) {
            // With roleId "42" the content is "<@&42>" and roles is ["42"]; with no role the
            // payload has no content key and roles stays empty.
            payload.addProperty("content", "<@&" + roleId + ">");
            roles.add(roleId);
        }
        allowedMentions.add("parse", new JsonArray());
        allowedMentions.add("roles", roles);
        payload.add("allowed_mentions", allowedMentions);

        JsonObject embed = new JsonObject();
        // eventType must be non-null, since a switch on a null String throws NullPointerException;
        // any value other than "chunk" or "territory", such as "attack", gets the attack title.
        embed.addProperty("title", switch (eventType) {
            case "chunk" -> "Chunk Action: " + attacker + " vs " + target;
            case "territory" -> "Territory Captured: " + attacker + " took it from " + target;
            default -> "Attack: " + attacker + " is attacking " + target;
        });
        embed.addProperty("description", line);
        embed.addProperty("color", 0xE53935);
        JsonArray fields = new JsonArray();
        fields.add(field("Attacker", attacker));
        fields.add(field("Target", target));
        fields.add(field("Coordinates", x + ", " + y + ", " + z));
        embed.add("fields", fields);
        // The image url names the file part written below, and both exist only when mapImage is
        // non-null.
        if (mapImage != null) {
            JsonObject image = new JsonObject();
            image.addProperty("url", "attachment://map.png");
            embed.add("image", image);
        }
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        payload.add("embeds", embeds);

        // A random UUID without its dashes gives 32 hex characters, which makes it unlikely that
        // the delimiter occurs inside the JSON or PNG bytes.
        String boundary = "----CapPinger" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Discord reads the message from the part named payload_json; the PNG goes in part
        // files[0] with filename map.png.
        writePart(body, boundary, "payload_json", null, "application/json", GSON.toJson(payload).getBytes(StandardCharsets.UTF_8));
        if (mapImage != null) {
            writePart(body, boundary, "files[0]", "map.png", "image/png", mapImage);
        }
        // The closing delimiter is the boundary with -- both before and after it.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpURLConnection conn = (HttpURLConnection) new URL(webhookUrl).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Timeouts are in milliseconds; when one expires, the SocketTimeoutException (an
        // IOException) reaches the caller.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Closing the stream here makes sure the whole body is sent before getResponseCode waits
        // for the answer.
        try (OutputStream out = conn.getOutputStream()) {
            body.writeTo(out);
        }
        int responseCode = conn.getResponseCode();
        conn.disconnect();
        // For example, 204 passes and is logged, while 500 throws with the chat line in the
        // message.
        if (responseCode < 200 || responseCode >= 300) {
            throw new IOException("Webhook answered " + responseCode + " for: " + line);
        }
        CrusalisCapPingerClient.LOG.info("War alert sent to webhook ({}): {}", responseCode, line);
    }

    /**
     * Setting inline to true lets Discord place the three fields side by side.
     */
    private static JsonObject field(String name, String value) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        field.addProperty("value", value);
        field.addProperty("inline", true);
        return field;
    }

    private static void writePart(ByteArrayOutputStream body, String boundary, String name, String fileName, String contentType, byte[] content) throws IOException {
        // Each part is: the dashed boundary, CRLF, Content-Disposition with the name and optional
        // filename, Content-Type, an empty line, the raw bytes, then CRLF before the next
        // delimiter.
        String header = "--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"" + name + "\"" + (fileName != null ? "; filename=\"" + fileName + "\"" : "") + "\r\n"
            + "Content-Type: " + contentType + "\r\n\r\n";
        body.write(header.getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
