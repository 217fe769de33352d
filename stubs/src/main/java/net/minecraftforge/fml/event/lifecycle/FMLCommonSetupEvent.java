// Stand-in for Forge's FMLCommonSetupEvent: fired on the mod bus once registries are filled.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

/**
 * Lacks Forge's enqueueWork for deferring work to the main thread.
 */
public class FMLCommonSetupEvent extends Event {
}
