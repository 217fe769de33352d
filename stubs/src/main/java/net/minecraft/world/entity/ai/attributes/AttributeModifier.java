// Stand-in for Minecraft's AttributeModifier: an id'd amount that changes an attribute's value by its operation.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    /** getId */
    public UUID m_22209_() {
        return id;
    }

    /** getAmount */
    public double m_22218_() {
        return amount;
    }

    /** getOperation */
    public Operation m_22217_() {
        return operation;
    }

    @Override
    public String toString() {
        return "AttributeModifier{" + name + ", " + operation + " " + amount + ", id=" + id + "}";
    }

    /**
     * Minecraft also has ADDITION and MULTIPLY_BASE, which are absent here.
     */
    public enum Operation {
        /** The value is multiplied by (1 + amount), after everything else. */
        MULTIPLY_TOTAL
    }
}
