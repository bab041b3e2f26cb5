// Stand-in for Minecraft's net.minecraft.client.gui.components.Tooltip: the message a widget shows on
// hover (nothing reads it here, so it is not kept).
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public final class Tooltip {
    private Tooltip() {
    }

    public static Tooltip create(Component message) {
        return new Tooltip();
    }
}
