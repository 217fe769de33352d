package com.valdenor.voice;

import net.minecraftforge.fml.ModList;

/**
 * Optional-dependency check for Simple Voice Chat. The result is cached after
 * the first lookup.
 */
public final class VoiceSupport {

    private static final String VOICECHAT_ID = "voicechat";
    /**
     * Not volatile or synchronised, so several threads may each compute the same value.
     */
    private static Boolean cached;

    private VoiceSupport() {}

    public static boolean isAvailable() {
        if (cached == null) {
            // Before mod loading ModList can be null; the answer is then false and stays cached as
            // false.
            cached = ModList.get() != null && ModList.get().isLoaded(VOICECHAT_ID);
        }
        return cached;
    }
}
