// Stand-in for Minecraft's BlockPosArgument: "x y z" block coordinates, each absolute or '~'-relative to the source's position.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {
    /** blockPos */
    public static BlockPosArgument m_118239_() {
        return new BlockPosArgument();
    }

    /** getLoadedBlockPos */
    public static BlockPos m_118242_(CommandContext<CommandSourceStack> context, String name) {
        // No loaded or in-world check in this stub; Minecraft throws for an unloaded or
        // out-of-world position.
        return context.getArgument(name, Coordinates.class).m_119568_(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] value = new double[3];
        boolean[] relative = new boolean[3];
        boolean[] whole = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw reader.error("Incomplete (expected 3 coordinates)");
                reader.skip();
            }
            // '^' local coordinates are not parsed here, unlike Minecraft.
            relative[i] = reader.canRead() && reader.peek() == '~';
            if (relative[i]) reader.skip();
            String number = reader.readUnquotedString();
            whole[i] = !relative[i] && number.indexOf('.') < 0;
            try {
                value[i] = number.isEmpty() && relative[i] ? 0 : Double.parseDouble(number);
            } catch (NumberFormatException e) {
                throw reader.error("Expected a coordinate");
            }
        }
        return new Coordinates(value, relative, whole);
    }

    /** WorldCoordinates: each axis absolute, or relative to the position the command runs at; whole: typed with no decimal point. */
    public record Coordinates(double[] value, boolean[] relative, boolean[] whole) {
        /** getPosition: the point itself, as /tp takes it: an absolute x or z typed whole stands for its block's centre. */
        public Vec3 position(CommandSourceStack source) {
            Vec3 at = source.m_81371_();
            double[] from = {at.f_82479_, at.f_82480_, at.f_82481_};
            double[] v = new double[3];
            for (int i = 0; i < 3; i++) v[i] = value[i] + (relative[i] ? from[i] : whole[i] && i != 1 ? 0.5 : 0);
            return new Vec3(v[0], v[1], v[2]);
        }

        /** getBlockPos */
        public BlockPos m_119568_(CommandSourceStack source) {
            Vec3 at = source.m_81371_();
            return new BlockPos(Mth.m_14107_(value[0] + (relative[0] ? at.f_82479_ : 0)),
                    Mth.m_14107_(value[1] + (relative[1] ? at.f_82480_ : 0)), Mth.m_14107_(value[2] + (relative[2] ? at.f_82481_ : 0)));
        }
    }
}
