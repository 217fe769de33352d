// Stand-in for Minecraft's numeric NBT tags (ByteTag, IntTag, LongTag, FloatTag): one number and its type id.
package net.minecraft.nbt;

final class NumericTag implements Tag {
    private final byte id;
    private final Number value;

    NumericTag(int id, Number value) {
        this.id = (byte) id;
        this.value = value;
    }

    @Override
    public byte getId() {
        return id;
    }

    @Override
    public NumericTag copy() {
        return this;
    }

    byte getAsByte() {
        return value.byteValue();
    }

    int getAsInt() {
        // Truncates floats; Minecraft's FloatTag floors them.
        return value.intValue();
    }

    long getAsLong() {
        return value.longValue();
    }

    float getAsFloat() {
        return value.floatValue();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
