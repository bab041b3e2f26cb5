// Stand-in for Minecraft's net.minecraft.client.Options: only the key mappings the mod reads, with
// their default keys.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyDrop = new KeyMapping(GLFW.GLFW_KEY_Q);
    public final KeyMapping keyPickItem = new KeyMapping(KeyMapping.MOUSE_MIDDLE);
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];

    public Options() {
        for (int i = 0; i < keyHotbarSlots.length; i++) {
            keyHotbarSlots[i] = new KeyMapping(GLFW.GLFW_KEY_1 + i);
        }
    }
}
