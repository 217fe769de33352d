// Stand-in for Forge's ForgeGui: the in-game HUD the overlays are drawn as part of.
package net.minecraftforge.client.gui.overlay;

/**
 * Empty in this stub, whereas Forge's ForgeGui extends the vanilla Gui.
 */
public class ForgeGui {
}
