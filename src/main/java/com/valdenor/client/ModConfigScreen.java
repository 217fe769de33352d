/*
 * Builds a two-column settings screen in which each slider or toggle hands its new value to a
 * ModSettings entry through a setter callback as soon as it changes. m_7856_ stacks widgets down
 * each column by passing a y coordinate through the add helpers, each of which returns the y of
 * the next row. Section labels are kept in three parallel lists that m_88315_ draws under the
 * widgets. The two nested slider classes map a 0..1 slider position onto a min..max range, and the
 * Done button goes through m_7379_, which passes parent to m_91152_.
 */
package com.valdenor.client;

import com.valdenor.config.ModSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.IntConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Balance settings screen. Every slider and toggle writes directly into ModSettings,
 * so changes are applied live; there is no Cancel.
 */
public final class ModConfigScreen extends Screen {

    /**
     * Screen handed to m_91152_ when m_7379_ runs; it is stored as given, with no null check.
     */
    private final Screen parent;

    public ModConfigScreen(Screen parent) {
        super(Component.m_237113_("Butler's Strike Settings"));
        this.parent = parent;
    }

    private static final int COLUMN_WIDTH = 200;
    /**
     * Each row advances by 24 pixels while widgets are 20 tall, which leaves a 4-pixel gap between
     * rows.
     */
    private static final int ROW_HEIGHT = 24;
    private static final int WIDGET_HEIGHT = 20;
    private static final int TOP = 28;

    @Override
    protected void m_7856_() {
        // Two 200-wide columns sit 10 pixels either side of the centre; with f_96543_ = 640, leftX
        // = 110 and rightX = 330, so the columns span 110..310 and 330..530.
        int leftX = this.f_96543_ / 2 - COLUMN_WIDTH - 10;
        int rightX = this.f_96543_ / 2 + 10;
        int y = TOP;

        // ---- Column 1: difficulty + monster tuning ----
        y = addSectionLabel(leftX, y, "Difficulty");
        y = addDouble(leftX, y, "Hardness", 0.25, 3.00, ModSettings.HARDNESS.get(), ModSettings.HARDNESS::set);
        y = addBool(leftX, y, "Monsters Ignore Armor",
                ModSettings.MONSTERS_IGNORE_ARMOR.get(), ModSettings.MONSTERS_IGNORE_ARMOR::set);
        y = addInt(leftX, y, "First Dangerous Day", 1, 10,
                ModSettings.FIRST_DANGEROUS_DAY.get(), ModSettings.FIRST_DANGEROUS_DAY::set);

        // Adds 12 extra pixels above the second section so it stands apart from the first.
        y += 12;
        y = addSectionLabel(leftX, y, "Monsters");
        y = addDouble(leftX, y, "Monster Speed", 0.50, 2.00,
                ModSettings.MONSTER_SPEED_MULTIPLIER.get(), ModSettings.MONSTER_SPEED_MULTIPLIER::set);
        y = addInt(leftX, y, "Hunt Chase (s)", 10, 120,
                ModSettings.HUNT_CHASE_SECONDS.get(), ModSettings.HUNT_CHASE_SECONDS::set);
        y = addInt(leftX, y, "Colossus Survive (s)", 10, 120,
                ModSettings.COLOSSUS_SURVIVE_SECONDS.get(), ModSettings.COLOSSUS_SURVIVE_SECONDS::set);
        // The returned y is dropped because nothing follows in this column.
        addInt(leftX, y, "Hide Search Max (s)", 30, 600,
                ModSettings.HIDE_SEARCH_MAX_SECONDS.get(), ModSettings.HIDE_SEARCH_MAX_SECONDS::set);

        // ---- Column 2: spawn rate, throttling, toggles ----
        int ry = TOP;
        ry = addSectionLabel(rightX, ry, "Spawn Rates");
        ry = addInt(rightX, ry, "Scare Cooldown Min (min)", 1, 30,
                ModSettings.EVENT_COOLDOWN_MIN_MINUTES.get(), ModSettings.EVENT_COOLDOWN_MIN_MINUTES::set);
        ry = addInt(rightX, ry, "Scare Cooldown Max (min)", 1, 60,
                ModSettings.EVENT_COOLDOWN_MAX_MINUTES.get(), ModSettings.EVENT_COOLDOWN_MAX_MINUTES::set);
        ry = addBool(rightX, ry, "Natural Events",
                ModSettings.NATURAL_EVENTS_ENABLED.get(), ModSettings.NATURAL_EVENTS_ENABLED::set);
        ry = addBool(rightX, ry, "Vanilla Mob Throttle",
                ModSettings.VANILLA_MOB_THROTTLE_ENABLED.get(), ModSettings.VANILLA_MOB_THROTTLE_ENABLED::set);

        ry += 12;
        ry = addSectionLabel(rightX, ry, "Events");
        ry = addBool(rightX, ry, "Death Procession",
                ModSettings.DEATH_PROCESSION_ENABLED.get(), ModSettings.DEATH_PROCESSION_ENABLED::set);
        addBool(rightX, ry, "Break-In Event",
                ModSettings.BREAK_IN_EVENT_ENABLED.get(), ModSettings.BREAK_IN_EVENT_ENABLED::set);

        // Single Done button — changes already applied live.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Done"), b -> m_7379_())
                .m_252987_(this.f_96543_ / 2 - 75, this.f_96544_ - 28, 150, WIDGET_HEIGHT).m_253136_());
    }

    /**
     * Index i in all three lists belongs to the same label, so they are only ever appended
     * together, in addSectionLabel.
     */
    private final List<Component> sectionLabels = new ArrayList<>();
    private final List<Integer> sectionLabelY = new ArrayList<>();
    private final List<Integer> sectionLabelX = new ArrayList<>();

    /**
     * Only records the label; m_88315_ draws it. The label takes up a full row like a widget.
     */
    private int addSectionLabel(int x, int y, String text) {
        sectionLabels.add(Component.m_237113_(text).m_130944_(ChatFormatting.GRAY, ChatFormatting.UNDERLINE));
        sectionLabelX.add(x);
        sectionLabelY.add(y);
        return y + ROW_HEIGHT;
    }

    private int addDouble(int x, int y, String label, double min, double max, double initial,
                          DoubleConsumer setter) {
        this.m_142416_(new DoubleSlider(x, y, COLUMN_WIDTH, WIDGET_HEIGHT, label, min, max, initial, setter));
        return y + ROW_HEIGHT;
    }

    private int addInt(int x, int y, String label, int min, int max, int initial,
                       IntConsumer setter) {
        this.m_142416_(new IntSlider(x, y, COLUMN_WIDTH, WIDGET_HEIGHT, label, min, max, initial, setter));
        return y + ROW_HEIGHT;
    }

    /**
     * The one-element array gives the lambda a value it can change, since a lambda cannot assign a
     * captured local; each button gets its own array, seeded from the setting's value at build
     * time.
     */
    private int addBool(int x, int y, String label, boolean initial, Consumer<Boolean> setter) {
        final boolean[] state = {initial};
        // On each click the stored flag is flipped, passed to the setter and then shown in the
        // button text, so the text always matches the last value sent.
        this.m_142416_(Button.m_253074_(boolLabel(label, initial), b -> {
            state[0] = !state[0];
            setter.accept(state[0]);
            b.m_93666_(boolLabel(label, state[0]));
        }).m_252987_(x, y, COLUMN_WIDTH, WIDGET_HEIGHT).m_253136_());
        return y + ROW_HEIGHT;
    }

    /**
     * For example, "Natural Events" with true gives "Natural Events: ON".
     */
    private static Component boolLabel(String label, boolean on) {
        return Component.m_237113_(label + ": " + (on ? "ON" : "OFF"));
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order: background, then section labels, then widgets via super, then the centred
        // title at y = 10. The +6 moves the text down inside its 24-pixel row.
        this.m_280273_(graphics);
        for (int i = 0; i < sectionLabels.size(); i++) {
            graphics.m_280430_(this.f_96547_, sectionLabels.get(i), sectionLabelX.get(i), sectionLabelY.get(i) + 6, 0xFFFFFF);
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 10, 0xFFFFFF);
    }

    /** Continuous slider — value set on every change. */
    private static final class DoubleSlider extends AbstractSliderButton {
        private final String label;
        private final double min;
        private final double max;
        private final DoubleConsumer setter;

        DoubleSlider(int x, int y, int w, int h, String label, double min, double max, double initial,
                     DoubleConsumer setter) {
            // Turns the starting value into a 0..1 slider position, clamped so that out-of-range
            // values sit at an end. Hardness from 0.25 to 3.00 with an initial 1.0 gives 0.75 /
            // 2.75 ≈ 0.273.
            super(x, y, w, h, Component.m_237119_(),
                    clamp01((initial - min) / (max - min)));
            this.label = label;
            this.min = min;
            this.max = max;
            this.setter = setter;
            // Sets the label text right away so the value shows before the slider is first moved.
            m_5695_();
        }

        private double current() {
            // Maps the position back onto the range; 0.273 on 0.25..3.00 gives about 1.0.
            return min + (max - min) * this.f_93577_;
        }

        @Override
        protected void m_5695_() {
            // Locale.ROOT keeps a dot as the decimal separator whatever the user's locale is.
            m_93666_(Component.m_237113_(label + ": " + String.format(Locale.ROOT, "%.2f", current())));
        }

        @Override
        protected void m_5697_() {
            // Passes the value on at once, which is why the screen has no cancel step.
            setter.accept(current());
        }
    }

    /** Integer slider — rounds to a whole number. */
    private static final class IntSlider extends AbstractSliderButton {
        private final String label;
        private final int min;
        private final int max;
        private final IntConsumer setter;

        IntSlider(int x, int y, int w, int h, String label, int min, int max, int initial,
                  IntConsumer setter) {
            // The cast to double avoids integer division; Hunt Chase from 10 to 120 starting at 30
            // gives 20 / 110 ≈ 0.182.
            super(x, y, w, h, Component.m_237119_(),
                    clamp01((initial - (double) min) / (max - min)));
            this.label = label;
            this.min = min;
            this.max = max;
            this.setter = setter;
            m_5695_();
        }

        private int current() {
            // Rounds to the nearest whole number: position 0.5 on 10..120 gives 65, and 0.182
            // gives 29.98, which rounds to 30.
            return (int) Math.round(min + (max - min) * this.f_93577_);
        }

        @Override
        protected void m_5695_() {
            m_93666_(Component.m_237113_(label + ": " + current()));
        }

        @Override
        protected void m_5697_() {
            setter.accept(current());
        }
    }

    /**
     * Limits v to the range 0.0 to 1.0.
     */
    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
