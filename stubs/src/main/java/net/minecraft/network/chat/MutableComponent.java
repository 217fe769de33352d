// Stand-in for Minecraft's MutableComponent: chat text whose formatting can still be added to.
package net.minecraft.network.chat;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final EnumSet<ChatFormatting> formatting = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    public Set<ChatFormatting> getFormatting() {
        return Collections.unmodifiableSet(formatting);
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Collections.addAll(formatting, formats);
        return this;
    }

    /** withStyle(ChatFormatting...) */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        return withStyle(formats);
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting format) {
        return withStyle(format);
    }

    @Override
    public String toString() {
        return text;
    }
}
