// Stand-in for Minecraft's net.minecraft.client.KeyMapping: a named binding to one GLFW key code.
package net.minecraft.client;

public class KeyMapping {
    /** A code no keyboard key has, for bindings on a mouse button. */
    static final int MOUSE_MIDDLE = -100;

    private final String name;
    private final String category;
    private int keyCode;

    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    public boolean matches(int keyCode, int scanCode) {
        return keyCode != -1 && keyCode == this.keyCode;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public void setKey(int keyCode) {
        this.keyCode = keyCode;
    }
}
