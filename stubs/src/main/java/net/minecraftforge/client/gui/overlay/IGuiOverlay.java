// Stand-in for Forge's IGuiOverlay: only what the mod calls, with plain behaviour.
package net.minecraftforge.client.gui.overlay;

public interface IGuiOverlay {
}
