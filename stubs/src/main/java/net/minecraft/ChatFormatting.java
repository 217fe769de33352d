// Stand-in for Minecraft's ChatFormatting: the colours and text styles a chat component can carry.
package net.minecraft;

/**
 * Holds only seven formatting values, while Minecraft's enum also has the other colours and
 * styles.
 */
public enum ChatFormatting {
    DARK_AQUA,
    DARK_RED,
    GRAY,
    DARK_GRAY,
    BOLD,
    ITALIC,
    UNDERLINE
}
