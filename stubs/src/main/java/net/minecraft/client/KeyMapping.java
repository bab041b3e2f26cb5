// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a binding to one GLFW key code.
package net.minecraft.client;

public class KeyMapping {
    /** A code no keyboard key has, for bindings on a mouse button. */
    static final int MOUSE_MIDDLE = -100;

    private final int keyCode;

    public KeyMapping(int keyCode) {
        this.keyCode = keyCode;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode != -1 && keyCode == this.keyCode;
    }
}
