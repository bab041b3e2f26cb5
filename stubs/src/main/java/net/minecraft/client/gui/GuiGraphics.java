// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics: accepts every draw call the mod makes
// and draws nothing; it keeps the pose stack, the scissor stack and the strings drawn in the last
// frame so that a test can see what a screen would show.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<String> drawnStrings = new ArrayList<>();

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    /** Every string drawn through this object, in order. */
    public List<String> drawnStrings() {
        return drawnStrings;
    }

    /**
     * Only pushes the rectangle onto the stack; Minecraft also clips later drawing to it.
     */
    public void enableScissor(int left, int top, int right, int bottom) {
        scissors.push(new int[] {left, top, right, bottom});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    /**
     * Draws nothing, unlike Minecraft, which fills the rectangle with the colour; the other fill,
     * renderOutline, both blit methods and renderItem likewise draw nothing here.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fill(RenderType renderType, int minX, int minY, int maxX, int maxY, int color) {
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
    }

    public void blit(ResourceLocation texture, int x, int y, float uOffset, float vOffset,
                     int width, int height, int textureWidth, int textureHeight) {
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float uOffset, float vOffset,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    /** Returns the x just past the drawn text. */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return x;
        }
        drawnStrings.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text == null ? null : text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, FontText.of(text), x, y, color, dropShadow);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    /**
     * Records each line as a drawn string at the mouse position, where Minecraft draws one tooltip
     * box beside the cursor.
     */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        for (Component line : lines) {
            drawString(font, line, mouseX, mouseY, -1);
        }
    }
}
