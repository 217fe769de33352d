// Stand-in for Forge's RegisterGuiOverlaysEvent: collects the HUD overlays in drawing order.
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final String namespace;
    private final Map<ResourceLocation, IGuiOverlay> overlays;

    /** overlays: an ordered map the overlays are added to, under namespace:id */
    public RegisterGuiOverlaysEvent(String namespace, Map<ResourceLocation, IGuiOverlay> overlays) {
        this.namespace = namespace;
        this.overlays = overlays;
    }

    /** Adds an overlay drawn above all registered before it. */
    public void registerAboveAll(String id, IGuiOverlay overlay) {
        ResourceLocation key = new ResourceLocation(namespace, id);
        if (overlays.containsKey(key)) {
            throw new IllegalStateException("Overlay already registered: " + key);
        }
        overlays.put(key, overlay);
    }
}
