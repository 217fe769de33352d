// Stand-in for Minecraft's InputConstants: input kinds and the key-down query (answered from the key mappings).
package com.mojang.blaze3d.platform;

import net.minecraft.client.KeyMapping;

public class InputConstants {
    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }

    /** isKeyDown: there is no GLFW window, so a key counts as held while a key mapping bound to it is down. */
    public static boolean m_84830_(long window, int key) {
        return KeyMapping.isKeyHeld(key);
    }
}
