// Stand-in for Minecraft's BossEvent: a boss bar's name, progress, colour, style and flags.
package net.minecraft.world;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;
    protected boolean darkenScreen;

    protected BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    public UUID getId() {
        return id;
    }

    public Component getName() {
        return name;
    }

    public float getProgress() {
        return progress;
    }

    /** setProgress */
    public void m_142711_(float progress) {
        this.progress = progress;
    }

    public boolean shouldDarkenScreen() {
        return darkenScreen;
    }

    /** setDarkenScreen */
    public BossEvent m_7003_(boolean darken) {
        this.darkenScreen = darken;
        return this;
    }

    public enum BossBarColor {
        /**
         * Only RED here; Minecraft's enum has seven colours.
         */
        RED
    }

    public enum BossBarOverlay {
        /**
         * Only PROGRESS here; Minecraft also has four notched styles.
         */
        PROGRESS
    }
}
