// Stand-in for Minecraft's Font: text width measured with the default font's glyph advances; draws nothing.
package net.minecraft.client.gui;

public class Font {
    /** width(String) */
    public int m_92895_(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += advance(text.charAt(i));
        }
        return width;
    }

    private static int advance(char c) {
        return switch (c) {
            case '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2;
            case '`', 'l' -> 3;
            case ' ', 'I', '[', ']', 't', '"', '(', ')', '*', '{', '}' -> 4;
            case 'f', 'k', '<', '>' -> 5;
            case '@', '~' -> 7;
            default -> 6;
        };
    }
}
