/*
 * Looks an advancement up by id under MOD_ID through the server's advancement manager, then either
 * awards every criterion listed by the player's progress or reports whether that progress is done.
 * An id that isn't loaded makes grant do nothing and hasCompleted return false.
 */
package com.valdenor.advancement;

import com.valdenor.ValdeNor;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.ServerAdvancementManager;
import net.minecraft.server.level.ServerPlayer;

/** Server-side helper that grants an advancement + all of its criteria in one shot. */
public final class AdvancementGrants {

    /**
     * Static helpers only, so there are no instances.
     */
    private AdvancementGrants() {}

    public static void grant(ServerPlayer player, String advancementId) {
        var server = player.m_20194_();
        ServerAdvancementManager manager = server.m_129889_();
        Advancement adv = manager.m_136041_(new ResourceLocation(ValdeNor.MOD_ID, advancementId));
        if (adv == null) return; // not loaded - fail soft

        PlayerAdvancements pa = player.m_8960_();
        AdvancementProgress progress = pa.m_135996_(adv);
        if (progress.m_8193_()) return; // already earned - don't re-toast
        for (String criterion : progress.m_8219_()) {
            pa.m_135988_(adv, criterion);
        }
    }

    /**
     * Uses the same lookup as grant, so an id that grant ignores is also reported as not
     * completed.
     */
    public static boolean hasCompleted(ServerPlayer player, String advancementId) {
        var server = player.m_20194_();
        ServerAdvancementManager manager = server.m_129889_();
        Advancement adv = manager.m_136041_(new ResourceLocation(ValdeNor.MOD_ID, advancementId));
        if (adv == null) return false;
        return player.m_8960_().m_135996_(adv).m_8193_();
    }
}
