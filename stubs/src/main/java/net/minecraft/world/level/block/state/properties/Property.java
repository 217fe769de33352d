// Stand-in for Minecraft's Property: a named block-state property and the values it can take.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    public String getName() {
        return name;
    }

    public List<T> getPossibleValues() {
        return values;
    }

    /** getValue: the value of this name (as a block state prints it), if it is one of the possible values. */
    public Optional<T> m_6215_(String name) {
        return values.stream().filter(v -> String.valueOf(v).toLowerCase(Locale.ROOT).equals(name)).findFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
