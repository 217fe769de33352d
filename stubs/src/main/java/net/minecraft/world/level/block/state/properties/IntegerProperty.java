// Stand-in for Minecraft's IntegerProperty: a block-state property over a range of integers.
package net.minecraft.world.level.block.state.properties;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class IntegerProperty extends Property<Integer> {
    public IntegerProperty(String name, int min, int max) {
        // No check here; Minecraft rejects min < 0 or max <= min.
        super(name, IntStream.rangeClosed(min, max).boxed().collect(Collectors.toList()));
    }
}
