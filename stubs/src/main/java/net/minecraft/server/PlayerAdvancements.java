// Stand-in for Minecraft's PlayerAdvancements: one player's progress on each advancement, and the ones completed.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final ServerPlayer player;
    private final Map<Advancement, AdvancementProgress> progress = new LinkedHashMap<>();
    private final List<Advancement> completed = new ArrayList<>();

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** getOrStartProgress */
    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, AdvancementProgress::new);
    }

    /** award: earns one criterion; true when it was not earned before. */
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress p = m_135996_(advancement);
        boolean wasDone = p.m_8193_();
        if (!p.grantProgress(criterion)) return false;
        // Completing an advancement gives no rewards and sends no announcement here, unlike
        // Minecraft.
        if (!wasDone && p.m_8193_()) completed.add(advancement);
        return true;
    }

    /** The advancements completed so far, in the order they were completed. */
    public List<Advancement> getCompleted() {
        return Collections.unmodifiableList(completed);
    }
}
