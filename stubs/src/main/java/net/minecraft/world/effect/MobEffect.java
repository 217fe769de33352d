// Stand-in for Minecraft's MobEffect: one kind of status effect, known by its name.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "effect.minecraft." + name;
    }
}
