// Stand-in for Minecraft's PlaceCommand: /place structure <village id> records a village's structure start around
// the source (its box, with the village tag); the houses, villagers and golems are world generation, not rebuilt here.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class PlaceCommand {
    /** How far a village reaches from its start, sideways; it stands from 8 below to 24 above. */
    private static final int VILLAGE_RADIUS = 40;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> structure = Commands.m_82127_("structure");
        // Only these five village ids are accepted, unlike Minecraft, whose argument takes any
        // structure id.
        for (String kind : new String[] {"plains", "desert", "savanna", "snowy", "taiga"}) {
            ResourceLocation id = new ResourceLocation("village_" + kind);
            structure.then(Commands.m_82127_(id.toString()).executes(context -> {
                CommandSourceStack source = context.getSource();
                BlockPos at = BlockPos.m_274446_(source.m_81371_());
                source.m_81372_().m_215010_().addStart(new StructureStart(new Structure(id, Set.of(StructureTags.f_215889_)),
                        new BoundingBox(at.m_123341_() - VILLAGE_RADIUS, at.m_123342_() - 8, at.m_123343_() - VILLAGE_RADIUS,
                                at.m_123341_() + VILLAGE_RADIUS, at.m_123342_() + 24, at.m_123343_() + VILLAGE_RADIUS)));
                source.m_288197_(() -> Component.m_237113_("Generated new structure \"" + id + "\" at " + at.m_123341_()
                        + ", " + at.m_123342_() + ", " + at.m_123343_()), true);
                return 1;
            }));
        }
        dispatcher.register(Commands.m_82127_("place").then(structure));
    }
}
