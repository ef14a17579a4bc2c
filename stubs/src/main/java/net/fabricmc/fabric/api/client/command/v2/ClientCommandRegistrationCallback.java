// Stand-in for Fabric API's ClientCommandRegistrationCallback: fired once with the client's
// command dispatcher. The registry argument is unused by the mod, so it is a plain Object here.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess) -> {
        for (ClientCommandRegistrationCallback listener : listeners) listener.register(dispatcher, registryAccess);
    });

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
