/*
 * Declares the mod's sound events in one Forge deferred register under the "valdenor" namespace.
 * Each public field is created during class initialization by registerSound, which queues a lazy
 * supplier instead of building the SoundEvent at once. Nothing is created until register(modBus)
 * has attached the register to the mod event bus, so that call must happen during mod setup before
 * any RegistryObject here is read.
 */
package com.valdenor.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModSounds {
    /**
     * Every sound is registered under the "valdenor" namespace; the same string is hard-coded
     * again in registerSound, so the two must change together.
     */
    public static final DeferredRegister<SoundEvent> SOUNDS = DeferredRegister.create(
            ForgeRegistries.SOUND_EVENTS, "valdenor");

    /**
     * SOUNDS is declared above these fields on purpose: static initializers run in textual order,
     * so a field placed before it would call registerSound while SOUNDS is still null.
     */
    public static final RegistryObject<SoundEvent> KNOCK = registerSound("knock");
    public static final RegistryObject<SoundEvent> CHASE = registerSound("chase");
    public static final RegistryObject<SoundEvent> GRAB = registerSound("grab");
    public static final RegistryObject<SoundEvent> SQUEEZE = registerSound("squeeze");
    public static final RegistryObject<SoundEvent> KILL_SCREAM = registerSound("kill_scream");
    public static final RegistryObject<SoundEvent> BREATHING = registerSound("breathing");
    public static final RegistryObject<SoundEvent> DOOR_PSST = registerSound("door_psst");
    public static final RegistryObject<SoundEvent> SEE_YOU_SOON = registerSound("see_you_soon");
    public static final RegistryObject<SoundEvent> HIDE_COUNTDOWN = registerSound("hide_countdown");
    public static final RegistryObject<SoundEvent> CHASE_STARTED = registerSound("chase_started");
    public static final RegistryObject<SoundEvent> CHASE_SCREAM = registerSound("chase_scream");
    public static final RegistryObject<SoundEvent> TELEPORT_AWAY = registerSound("teleport_away");
    public static final RegistryObject<SoundEvent> CORNER_MUSIC = registerSound("corner_music");
    public static final RegistryObject<SoundEvent> HUNT_MUSIC = registerSound("hunt_music");
    public static final RegistryObject<SoundEvent> HUNT_ROAR = registerSound("hunt_roar");
    public static final RegistryObject<SoundEvent> COLOSSUS_MUSIC = registerSound("colossus_music");
    public static final RegistryObject<SoundEvent> HORROR_HIT = registerSound("horror_hit");
    public static final RegistryObject<SoundEvent> DAISY_BELL = registerSound("daisy_bell");

    public static final RegistryObject<SoundEvent> RUN_NOW = registerSound("run_now");
    public static final RegistryObject<SoundEvent> WINDOW_THUMP = registerSound("window_thump");

    public static final RegistryObject<SoundEvent> COME_OUTSIDE = registerSound("come_outside");

    public static final RegistryObject<SoundEvent> PILLARS_MUSIC = registerSound("pillars_music");
    public static final RegistryObject<SoundEvent> LOCUST_CHASE = registerSound("locust_chase");
    public static final RegistryObject<SoundEvent> TV_THUMP = registerSound("tv_thump");
    public static final RegistryObject<SoundEvent> DOOR_PEEKER_VOICE = registerSound("door_peeker_voice");
    public static final RegistryObject<SoundEvent> DOOR_PEEKER_MUSIC = registerSound("door_peeker_music");

    public static final RegistryObject<SoundEvent> PROCESSION_AMBIENT = registerSound("procession_ambient");

    public static final RegistryObject<SoundEvent> ITS_TIME_TO_GO = registerSound("its_time_to_go");
    public static final RegistryObject<SoundEvent> YOUR_FAULT = registerSound("your_fault");

    public static final RegistryObject<SoundEvent> DREAD_MUSIC = registerSound("dread_music");
    public static final RegistryObject<SoundEvent> VERITY_THEME = registerSound("verity_theme");
    public static final RegistryObject<SoundEvent> BONE_SNAP = registerSound("bone_snap");

    public static final RegistryObject<SoundEvent> BOILED_LIGHTS = registerSound("boiled_lights");

    public static final RegistryObject<SoundEvent> BOILED_TRUMPET = registerSound("boiled_trumpet");

    public static final RegistryObject<SoundEvent> INTRO_VOICE = registerSound("intro_voice");

    /**
     * The same name serves as both the registry entry name and the path of the event's id, so
     * "knock" becomes valdenor:knock in both places. Names must be unique within this register and
     * use only characters ResourceLocation accepts.
     */
    private static RegistryObject<SoundEvent> registerSound(String name) {
        ResourceLocation id = new ResourceLocation("valdenor", name);
        // The supplier captures the id and defers building the event through m_262824_ until Forge
        // fires registration.
        return SOUNDS.register(name, () -> SoundEvent.m_262824_(id));
    }

    /**
     * Pass the mod's own event bus, once; the RegistryObject fields above stay unresolved until
     * this register has run its registration.
     */
    public static void register(IEventBus modBus) {
        SOUNDS.register(modBus);
    }

    /**
     * The class holds only static registry state, so it is never instantiated.
     */
    private ModSounds() {}
}
