// Stand-in for Minecraft's StructureManager: the structures placed in a level, searched by position and tag.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final List<StructureStart> starts = new ArrayList<>();

    /** Records a structure as placed in the level. */
    public void addStart(StructureStart start) {
        starts.add(start);
    }

    /** getStructureWithPieceAt: the first structure of the tag whose box holds the position. */
    public StructureStart m_220491_(BlockPos pos, TagKey<Structure> tag) {
        for (StructureStart start : starts) {
            // Checks the whole box, not each piece like Minecraft.
            if (start.m_73603_() && start.m_226861_().tags().contains(tag) && start.m_73601_().m_71051_(pos)) {
                return start;
            }
        }
        return StructureStart.f_73561_;
    }
}
