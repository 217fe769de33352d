/*
 * Implements a right-click item that, on the server, starts a cooldown, plays a sound and then
 * rolls one of three outcomes. A single random float picks the tier: a silent action-bar line, a
 * cryptic line with a breathing sound, or a rare scare. The scare adds a scream, two short
 * effects, an advancement grant and a Leaner corner peek. The text tiers read from the fixed line
 * arrays through pick, which draws a uniform index from the level's random source.
 */
package com.valdenor.item;

import com.valdenor.advancement.AdvancementGrants;
import com.valdenor.entity.LeanerEntity;
import com.valdenor.sound.ModSounds;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class OuijaPlanchetteItem extends Item {

    /**
     * The cooldown is keyed on this Item instance, so using any planchette stack locks all of them
     * for the full duration.
     */
    private static final int COOLDOWN_TICKS = 400; // 20s

    public OuijaPlanchetteItem(Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // On the client the use just reports success; every outcome is decided server-side.
        if (level.m_5776_()) return InteractionResultHolder.m_19096_(stack);
        // Both casts bind the server types the tier methods need; if either fails, the use is
        // refused without starting a cooldown.
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sl))
            return InteractionResultHolder.m_19098_(stack);
        // This check runs before the cooldown is set, so a use during the 400-tick window is
        // refused and does not restart it.
        if (player.m_36335_().m_41519_(this))
            return InteractionResultHolder.m_19098_(stack);

        // The cooldown starts before the roll, so even the silent outcome costs the full wait.
        player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_12634_, SoundSource.PLAYERS, 0.5f, 1.6f);

        // The float lies in [0, 1). Below 0.45 gives silence (45%), 0.45 up to 0.80 gives a word
        // (35%), and 0.80 or more gives the scare (20%). A roll of 0.6, for example, fails the
        // first test and lands on aWord.
        float roll = sl.m_213780_().m_188501_();
        if      (roll < 0.45f) silence(sp, sl.m_213780_());
        else if (roll < 0.45f + 0.35f) aWord(sp, sl.m_213780_());
        else                   itNoticed(sl, sp);

        // Every server path past the cooldown check reports success, whichever tier ran.
        return InteractionResultHolder.m_19096_(stack);
    }

    // ── Result tiers ─────────────────────────────────────────────────────────────────────────────────

    private static void silence(ServerPlayer sp, RandomSource rand) {
        // The true flag shows the line on the action bar rather than in chat, and this tier adds
        // no sound beyond the shared one played on use.
        sp.m_5661_(Component.m_237113_(pick(SILENCE_LINES, rand)).m_130944_(
                ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), true);
    }

    private static void aWord(ServerPlayer sp, RandomSource rand) {
        sp.m_5661_(Component.m_237113_(pick(WORD_LINES, rand)).m_130944_(
                ChatFormatting.DARK_AQUA, ChatFormatting.ITALIC), true);
        // The breathing plays in the player's own level at their position, quieter than the scare
        // tier's scream.
        sp.m_9236_().m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                ModSounds.BREATHING.get(), SoundSource.PLAYERS, 0.6f, 1.3f);
    }

    private static void itNoticed(ServerLevel sl, ServerPlayer sp) {
        sp.m_5661_(Component.m_237113_("...it noticed you.").m_130944_(
                ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
        sl.m_6263_(null, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                ModSounds.CHASE_SCREAM.get(), SoundSource.PLAYERS, 1.2f, 1.1f);
        // brief hidden-particle effects to disorient the player
        sp.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 70, 0, false, false, false));
        // Both effects last 70 ticks at amplifier 0; the three false flags mean not ambient, no
        // particles and no icon.
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 70, 0, false, false, false));
        // grant the advancement and have a Leaner peek from a corner
        com.valdenor.advancement.AdvancementGrants.grant(sp, "asked_and_answered");
        com.valdenor.entity.LeanerEntity.spawnCornerPeek(sl, sp);
    }

    /**
     * Each entry is equally likely. The bound is the array length, so the index runs from 0 to
     * length minus one, for example 0 to 6 for WORD_LINES.
     */
    private static String pick(String[] arr, RandomSource rand) {
        return arr[rand.m_188503_(arr.length)];
    }

    // ── Lines ────────────────────────────────────────────────────────────────────────────────────────

    private static final String[] SILENCE_LINES = {
            "...nothing answers.",
            "...the planchette doesn't move.",
            "...silence. for now."
    };

    /**
     * There are seven lines, each drawn with a one-in-seven chance when the aWord tier fires, so
     * any given line appears on about 5% of all uses (0.35 / 7).
     */
    private static final String[] WORD_LINES = {
            "...it says the house remembers.",
            "...THREE OFFERINGS, it spells, then stops.",
            "...cold. it's close. don't sleep.",
            "...it just repeats your name, over and over.",
            "...WINDOW. that's all it gives you.",
            "...it says the pillars go on longer than you think.",
            "...it spells out a word, then scratches it back out.",
    };
}
