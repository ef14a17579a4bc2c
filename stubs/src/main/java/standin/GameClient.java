// Stand-in for the Minecraft client with the Fabric loader and Mod Menu: it joins a world as one
// player, starts the mods as the loader does, and reads from standard input the game chat, the
// client commands and the settings screen's edits that the real game would deliver.
package standin;

import com.mojang.brigadier.CommandDispatcher;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import me.shedaniel.clothconfig2.api.ConfigEntry;
import me.shedaniel.clothconfig2.api.ConfigScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

public final class GameClient {
    /** Client commands answer here. */
    public static final FabricClientCommandSource SOURCE = message -> System.out.println("[command] " + message.getString());

    private GameClient() {
    }

    /**
     * Usage: GameClient [--username NAME] [--pos X Z]. Chat lines, /commands, :config, :set N VALUE
     * and :save are read from standard input.
     */
    public static void main(String[] args) throws Exception {
        // As on a machine with more cores, the mods' async work runs on the common pool, so that
        // the client can wait for it.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "4");
        String userName = "Player";
        double x = 0, z = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--username")) userName = args[++i];
            else if (args[i].equals("--pos")) {
                x = Double.parseDouble(args[++i]);
                z = Double.parseDouble(args[++i]);
            }
        }
        CommandDispatcher<FabricClientCommandSource> dispatcher = join(userName, x, z);
        // Like the time the game takes to enter the world: the start's fetches end first.
        awaitBackgroundWork();
        System.out.println("Joined as " + userName + " at (" + x + ", " + z + "). Type chat lines, /commands, :config, :set N VALUE or :save.");

        ConfigScreen screen = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (line.startsWith("/")) {
                    System.out.println("[command] result " + dispatcher.execute(line.substring(1), SOURCE));
                } else if (line.equals(":config")) {
                    screen = openConfigScreen();
                    print(screen);
                } else if (line.startsWith(":set ")) {
                    String[] parts = line.split(" ", 3);
                    set(screen.getEntries().get(Integer.parseInt(parts[1]) - 1), parts.length > 2 ? parts[2] : "");
                    print(screen);
                } else if (line.equals(":save")) {
                    screen.save();
                    System.out.println("[screen] saved");
                } else {
                    ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(line), false);
                }
            } catch (RuntimeException e) {
                System.out.println("[client] " + e);
            }
        }
        awaitBackgroundWork();
        System.exit(0);
    }

    /** The mods' background work runs on the common pool; this gives it a bounded time to end. */
    public static void awaitBackgroundWork() {
        ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
    }

    /**
     * Joins the world as the player, then runs the main and client entrypoints and registers the
     * client commands, as the loader and Fabric API do.
     */
    public static CommandDispatcher<FabricClientCommandSource> join(String userName, double x, double z) {
        class_310 client = new class_310(userName);
        client.field_1724 = new class_746(x, z);
        FabricLoader loader = FabricLoader.getInstance();
        for (ModInitializer mod : loader.getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
        for (ClientModInitializer mod : loader.getEntrypoints("client", ClientModInitializer.class)) mod.onInitializeClient();
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        return dispatcher;
    }

    /** Opens the first mod's settings screen, as Mod Menu does from its mod list. */
    public static ConfigScreen openConfigScreen() {
        ModMenuApi api = FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class).get(0);
        return (ConfigScreen) api.getModConfigScreenFactory().create(null);
    }

    private static void print(ConfigScreen screen) {
        System.out.println("[screen] " + screen.method_25440().getString());
        List<ConfigEntry<?>> entries = screen.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            ConfigEntry<?> e = entries.get(i);
            System.out.println("  " + (i + 1) + ". " + e.getTitle().getString() + " = " + e.getValue()
                + " (default " + e.getDefaultValue() + ") - " + e.getTooltip().getString());
        }
    }

    /** true/false for a toggle, comma-separated for a list, the text itself otherwise. */
    @SuppressWarnings("unchecked")
    private static void set(ConfigEntry<?> entry, String text) {
        Object value = entry.getValue();
        if (value instanceof Boolean) value = Boolean.parseBoolean(text.trim());
        else if (value instanceof List) value = new ArrayList<>(Arrays.asList(text.split(",", -1)));
        else value = text;
        ((ConfigEntry<Object>) entry).setValue(value);
    }
}
