package com.valdenor.item;

import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.structure.ManorBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/**
 * Manor matchbook.
 *
 * On use, builds the fixed manor blueprint at the click spot.
 *
 * The manor can only be built once per world; a marker block placed deep underground records
 * that it exists, and further uses are refused.
 *
 * After building, the player is placed in front of the manor.
 */
public class MansionItem extends Item {
    private static final int COOLDOWN_TICKS = 200;
    /** Y where the manor marker lives -> deep underground, near the bottom of the world. */
    private static final int MANOR_MARKER_Y = -58;

    public MansionItem(Properties properties) {
        super(properties);
    }

    /** Position of the marker block that records that the manor was built. */
    public static BlockPos manorMarkerPos(ServerLevel level) {
        BlockPos spawn = level.m_220360_();
        // Fixed offset from the world spawn; moving the spawn moves where the marker is looked
        // for, which would allow a second manor.
        // Kept inside the world in dimensions whose minimum build height is above the marker Y.
        int markerY = Math.max(MANOR_MARKER_Y, level.m_141937_());
        return new BlockPos(spawn.m_123341_() + 55, markerY, spawn.m_123343_() + 32);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.SUCCESS;
        // Refused while the cooldown is running; the cooldown is keyed on the item, not the stack.
        if (player != null && player.m_36335_().m_41519_(context.m_43722_().m_41720_())) {
            return InteractionResult.FAIL;
        }

        BlockPos marker = manorMarkerPos(serverLevel);
        // Only the marker block is checked, not the manor, so removing the marker allows another
        // build.
        if (serverLevel.m_8055_(marker).m_60713_(Blocks.f_50225_)) {
            if (player != null) {
                player.m_5661_(Component.m_237113_("He builds only one.")
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
                // Refusal sound.
                serverLevel.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SoundEvents.f_11699_, SoundSource.PLAYERS, 0.8F, 0.5F);
                // A short 40-tick cooldown stops repeated refusal messages.
                player.m_36335_().m_41524_(context.m_43722_().m_41720_(), 40);
            }
            return InteractionResult.FAIL;
        }

        // Footprint 34 wide × 24 deep, centred on the clicked spot.
        BlockPos clicked = context.m_8083_().m_7494_(); // build ON TOP of the clicked block
        // Moves the corner back by half the footprint: 17 on x and 12 on z, so the click point
        // lies at the centre.
        BlockPos origin = clicked.m_7918_(-17, 0, -12);

        ManorBuilder.build(serverLevel, origin);
        // The marker is placed after the build; flag 3 updates neighbours and sends the change to
        // clients.
        serverLevel.m_7731_(marker, Blocks.f_50225_.m_49966_(), 3);

        serverLevel.m_5594_(null, clicked, SoundEvents.f_12090_, SoundSource.BLOCKS, 1.0F, 0.7F);

        if (player instanceof ServerPlayer serverPlayer) {
            // Place the player just outside the front, facing the manor.
            serverPlayer.f_8906_.m_9774_(origin.m_123341_() + 17.5, origin.m_123342_() + 1.0,
                    origin.m_123343_() - 2.5, 0.0F, 5.0F);
            serverPlayer.m_5661_(Component.m_237113_("The manor rises. He is pleased.")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), true);
            serverPlayer.m_36335_().m_41524_(context.m_43722_().m_41720_(), COOLDOWN_TICKS);
            AdvancementGrants.grant(serverPlayer, "the_manor");
        }
        // CONSUME is returned for the result only; the stack is not shrunk here.
        return InteractionResult.CONSUME;
    }
}
