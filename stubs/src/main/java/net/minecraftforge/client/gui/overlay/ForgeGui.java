// Stand-in for Forge's ForgeGui: only what the mod calls, with plain behaviour.
package net.minecraftforge.client.gui.overlay;

public class ForgeGui {
}
