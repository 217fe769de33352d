// Stand-in for Minecraft's ResourceManager: finds assets as "assets/<namespace>/<path>" on the class path.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    private final ClassLoader loader;

    public ResourceManager(ClassLoader loader) {
        this.loader = loader;
    }

    /** getResource: empty when no such file is on the class path. */
    public Optional<Resource> m_213713_(ResourceLocation id) {
        URL url = loader.getResource("assets/" + id.m_135827_() + "/" + id.m_135815_());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }
}
