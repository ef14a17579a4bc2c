// Stand-in for the Fabric loader's FabricLoader: the game directory is run/ under the working
// directory, as in a development run, and entrypoints are read from every fabric.mod.json on the
// classpath.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The game directory's config/, created when missing. */
    public Path getConfigDir() {
        Path dir = Path.of("run", "config").toAbsolutePath();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return dir;
    }

    /** Creates, in order, each class that a fabric.mod.json lists under the key. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        try {
            Enumeration<URL> mods = FabricLoader.class.getClassLoader().getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                JsonObject mod;
                try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                }
                JsonObject all = mod.getAsJsonObject("entrypoints");
                if (all == null || !all.has(key)) continue;
                for (JsonElement entry : all.getAsJsonArray(key)) {
                    entrypoints.add(type.cast(Class.forName(entry.getAsString()).getDeclaredConstructor().newInstance()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint for " + key, e);
        }
        return entrypoints;
    }
}
