/*
 * Gives Mod Menu, on the client only, a config screen factory that builds the screen through
 * CappingerConfigScreen.create.
 */
package dalvizo.crusalis.cappinger;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class ModMenuCompat implements ModMenuApi {

    @Override
    public ConfigScreenFactory<class_437> getModConfigScreenFactory() {
        return CappingerConfigScreen::create;
    }
}
