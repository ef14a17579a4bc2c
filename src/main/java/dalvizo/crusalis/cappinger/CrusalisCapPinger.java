package dalvizo.crusalis.cappinger;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common-side entry point; it only logs a line, and all alert handling is in the client
 * initializer.
 */
public class CrusalisCapPinger implements ModInitializer {
	public static final String MOD_ID = "crusalis-cappinger";

	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		// This code runs as soon as Minecraft is in a mod-load-ready state.
		// However, some things (like resources) may still be uninitialized.
		// Proceed with mild caution.

		LOGGER.info("Hello Fabric world!");
	}
}
