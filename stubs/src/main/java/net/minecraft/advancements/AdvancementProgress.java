// Stand-in for Minecraft's AdvancementProgress: which criteria of an advancement one player has earned.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final Advancement advancement;
    private final Set<String> earned = new LinkedHashSet<>();

    public AdvancementProgress(Advancement advancement) {
        this.advancement = advancement;
    }

    /** isDone: every criterion earned (an advancement without criteria is never done). */
    public boolean m_8193_() {
        // Every criterion must be earned here, while Minecraft needs one earned criterion from
        // each requirement group.
        return !advancement.getCriteria().isEmpty() && earned.containsAll(advancement.getCriteria());
    }

    /** getRemainingCriteria */
    public Iterable<String> m_8219_() {
        List<String> remaining = new ArrayList<>();
        for (String criterion : advancement.getCriteria()) {
            if (!earned.contains(criterion)) remaining.add(criterion);
        }
        return remaining;
    }

    /** grantProgress: false when the criterion is unknown or already earned. */
    public boolean grantProgress(String criterion) {
        return advancement.getCriteria().contains(criterion) && earned.add(criterion);
    }
}
