// Stand-in for Minecraft's OptionInstance: one game option's value.
package net.minecraft.client;

public class OptionInstance<T> {
    /**
     * The value is fixed at construction, with no setter as Minecraft's option has.
     */
    private final T value;

    public OptionInstance(T initial) {
        this.value = initial;
    }

    /** get */
    public T m_231551_() {
        return value;
    }
}
