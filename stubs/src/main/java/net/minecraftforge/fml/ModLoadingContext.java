// Stand-in for Forge's ModLoadingContext: where the mod being loaded registers its configs and extension points.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();
    /** The extension points each mod registered, by mod id. */
    private final Map<String, Map<Class<?>, Supplier<?>>> extensionPoints = new HashMap<>();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        configs.add(new ModConfig(type, spec, activeModId()));
    }

    /** The mod being constructed: the @Mod class that is calling. */
    private static String activeModId() {
        // Forge asks the active mod container; this stub walks the stack instead, falling back to
        // "minecraft".
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.map(f -> f.getDeclaringClass().getAnnotation(Mod.class))
                        .filter(m -> m != null).findFirst().map(Mod::value).orElse("minecraft"));
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensionPoints.computeIfAbsent(activeModId(), id -> new HashMap<>()).put(point, extension);
    }

    public List<ModConfig> getConfigs() {
        return configs;
    }

    @SuppressWarnings("unchecked")
    public <T> T getExtensionPoint(String modId, Class<T> point) {
        Supplier<?> s = extensionPoints.getOrDefault(modId, Map.of()).get(point);
        return s == null ? null : (T) s.get();
    }
}
