// Stand-in for Minecraft's SignText: the four (immutable) lines on one side of a sign.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

public class SignText {
    /**
     * No filtered copies: getMessage ignores its filtered flag.
     */
    private final Component[] messages;

    public SignText() {
        this(new Component[] {Component.m_237113_(""), Component.m_237113_(""), Component.m_237113_(""),
                Component.m_237113_("")});
    }

    private SignText(Component[] messages) {
        this.messages = messages;
    }

    /** getMessage */
    public Component m_276945_(int line, boolean filtered) { return messages[line]; }

    /** setMessage: a copy with one line replaced. */
    public SignText m_276913_(int line, Component message) {
        Component[] copy = messages.clone();
        copy[line] = message;
        return new SignText(copy);
    }
}
