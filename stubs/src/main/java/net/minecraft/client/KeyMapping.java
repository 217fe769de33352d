// Stand-in for Minecraft's KeyMapping: a named key binding that counts presses and knows whether it is held.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final InputConstants.Type type;
    private final int key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.type = type;
        this.key = key;
        ALL.put(name, this);
    }

    /** The mapping registered under this name, or null. */
    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    /** Whether a keyboard mapping bound to this key is currently down. */
    public static boolean isKeyHeld(int key) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.isDown && mapping.type == InputConstants.Type.KEYSYM && mapping.key == key) {
                return true;
            }
        }
        return false;
    }

    /** The key code it is bound to, for the host to press it into an open screen. */
    public int keyCode() {
        return key;
    }

    /** isDown */
    public boolean m_90857_() {
        return isDown;
    }

    /** setDown: pressing also counts one click, as a key press does. */
    public void m_7249_(boolean down) {
        // Counts a click on each press, while Minecraft's setDown only sets the state and its
        // static click counts presses.
        if (down && !isDown) {
            clickCount++;
        }
        isDown = down;
    }

    /** consumeClick */
    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** matches(keysym, scancode) */
    public boolean m_90832_(int keysym, int scancode) {
        return type == InputConstants.Type.KEYSYM ? keysym == key : scancode == key;
    }

    /** getTranslatedKeyMessage: the bound key's display name. */
    public Component m_90863_() {
        String label;
        if (type == InputConstants.Type.MOUSE) {
            label = "Button " + (key + 1);
        } else if (key == 32) {
            label = "Space";
        } else if (key > 32 && key < 127) {
            label = String.valueOf((char) key);
        } else {
            label = "Key " + key;
        }
        return Component.m_237113_(label);
    }
}
