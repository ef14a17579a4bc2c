// Stand-in for Fabric API's ClientReceiveMessageEvents: GAME fires for each game (system) chat
// message the client receives.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2561;

public final class ClientReceiveMessageEvents {
    public static final Event<Game> GAME = new Event<>(listeners -> (message, overlay) -> {
        for (Game listener : listeners) listener.onReceiveGameMessage(message, overlay);
    });

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
