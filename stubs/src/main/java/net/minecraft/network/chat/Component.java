// Stand-in for Minecraft's Component: a piece of chat text (literal, or a translation key shown as is).
package net.minecraft.network.chat;

public interface Component {
    /** The plain text, without formatting. */
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** literal */
    static MutableComponent m_237113_(String text) {
        return literal(text);
    }

    /** translatable: no language files here, so the key is the text, as Minecraft shows a missing translation. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(key);
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}
