// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: an in-memory clipboard and the
// modifier keys held down, and the entry points that feed key presses and typed characters to the
// current screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;

public class KeyboardHandler {
    private String clipboard = "";
    /** GLFW modifier bits (GLFW_MOD_SHIFT, GLFW_MOD_CONTROL, ...) of the keys held down. */
    public int heldModifiers;

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String value) {
        clipboard = value == null ? "" : value;
    }

    /** Presses a key on the current screen with the given modifiers held. */
    public boolean keyPress(int keyCode, int scanCode, int modifiers) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null) {
            return false;
        }
        int previous = heldModifiers;
        heldModifiers = modifiers;
        try {
            return screen.keyPressed(keyCode, scanCode, modifiers);
        } finally {
            heldModifiers = previous;
        }
    }

    /** Types each character of the text into the current screen. */
    public void type(String text) {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null || text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            screen.charTyped(text.charAt(i), 0);
        }
    }
}
