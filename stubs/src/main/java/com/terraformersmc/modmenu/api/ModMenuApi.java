// Stand-in for Mod Menu's ModMenuApi: the "modmenu" entrypoint type, giving a settings screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
