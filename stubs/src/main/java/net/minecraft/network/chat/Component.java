// Stand-in for Minecraft's Component: a piece of chat text (literal, or a translation key shown in English).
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

    /** translatable: the key's text from the en_us.json files on the class path, or the key where none has it, as Minecraft shows a missing translation. */
    static MutableComponent m_237115_(String key) {
        return new MutableComponent(MutableComponent.translate(key));
    }

    /** empty */
    static MutableComponent m_237119_() {
        return new MutableComponent("");
    }
}
