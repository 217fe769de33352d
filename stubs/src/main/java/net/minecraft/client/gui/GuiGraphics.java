// Stand-in for Minecraft's GuiGraphics: only what the mod calls, with plain behaviour.
package net.minecraft.client.gui;

public class GuiGraphics {
}
