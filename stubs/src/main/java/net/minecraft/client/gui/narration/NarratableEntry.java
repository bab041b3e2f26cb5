// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry: marks something the
// narrator could describe (nothing narrates here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
