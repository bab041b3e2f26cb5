// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarrationElementOutput: receives the
// narration parts of a widget.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
