// Stand-in for Forge's FMLCommonSetupEvent: only what the mod calls, with plain behaviour.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
