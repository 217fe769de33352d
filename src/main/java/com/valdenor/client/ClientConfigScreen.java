package com.valdenor.client;

import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;

/** Client-only hook: gives Forge's mod list a factory that opens {@link ModConfigScreen}. */
public final class ClientConfigScreen {

    private ClientConfigScreen() {}

    /**
     * Call on the client only. Each time the mod list asks, a new ModConfigScreen is built over
     * the parent screen it passes in.
     */
    public static void register() {
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new ModConfigScreen(parent)));
    }
}
