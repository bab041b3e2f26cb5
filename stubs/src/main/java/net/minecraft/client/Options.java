// Stand-in for Minecraft's net.minecraft.client.Options: only the key mappings the mod reads, with
// their default keys.
package net.minecraft.client;

import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping keyDrop = new KeyMapping("key.drop", GLFW.GLFW_KEY_Q, "key.categories.inventory");
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", KeyMapping.MOUSE_MIDDLE,
            "key.categories.gameplay");
    public final KeyMapping[] keyHotbarSlots = new KeyMapping[9];

    public Options() {
        for (int i = 0; i < keyHotbarSlots.length; i++) {
            keyHotbarSlots[i] = new KeyMapping("key.hotbar." + (i + 1), GLFW.GLFW_KEY_1 + i,
                    "key.categories.inventory");
        }
    }
}
