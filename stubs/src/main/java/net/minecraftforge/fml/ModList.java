// Stand-in for Forge's ModList: the ids of the loaded mods.
package net.minecraftforge.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Called by the loader for each mod it loads. */
    public void add(String modId) {
        loaded.add(modId);
    }

    /** Called by the stand-in host when a game that loaded a mod for itself stops. */
    public void remove(String modId) {
        loaded.remove(modId);
    }
}
