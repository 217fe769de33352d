// Stand-in for Minecraft's GuiEventListener: only what the mod calls, with plain behaviour.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
