// Stand-in for Minecraft's EditBox: only what the mod calls, with plain behaviour.
package net.minecraft.client.gui.components;

public class EditBox {
}
