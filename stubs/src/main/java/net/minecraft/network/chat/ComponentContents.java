// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: the own text of a component
// (literal or translatable), without its siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** Appends this contents' plain text to the builder. */
    void appendTo(StringBuilder out);
}
