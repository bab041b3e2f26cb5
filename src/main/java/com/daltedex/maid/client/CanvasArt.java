/*
 * Holds the canvas texture's location and size, tile and grid values, and the ARGB colours used
 * for cells and text, plus two drawing helpers. gridLineColor keeps the grid line's RGB and swaps
 * in a computed alpha, and inputBackground builds a framed box out of nine regions of the same
 * texture.
 */
package com.daltedex.maid.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Shared render geometry for the canvas GUI linework. */
final class CanvasArt {
    static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "touhou_little_maid_afn", "textures/gui/canvas.png");
    /**
     * Texture size in pixels, passed to every blit so that u and v offsets map onto the right
     * texels.
     */
    static final int TEXTURE_WIDTH = 473;
    static final int TEXTURE_HEIGHT = 241;

    static final int TILE_SOURCE = 59;
    static final int TILE_WORLD = 56;
    static final int CELL_COLOR = 0xFF8C5D4B;
    private static final int GRID_LINE_COLOR = 0xFFA67860;
    static final double GRID_MIN_PITCH = 4.0;
    static final double GRID_FADE_PITCH = 7.0;

    static final int TEXT = 0xFF70482E;
    static final int TEXT_HOVER = 0xFF9A6038;
    static final int TEXT_MUTED = 0xFF936B4A;
    static final int SLOT_TEXT = 0xFF76533A;

    /**
     * Alpha is scaled to 0 to 255, rounded and clamped, then placed in the top byte; 0.5 gives 128
     * and so 0x80A67860, while values outside 0 to 1 clamp to fully clear or fully opaque.
     */
    static int gridLineColor(float alpha) {
        int value = Math.max(0, Math.min(255, Math.round(alpha * 255.0F)));
        return (value << 24) | (GRID_LINE_COLOR & 0x00FFFFFF);
    }

    private CanvasArt() {
    }

    /**
     * Draws an input frame as a nine-slice from the canvas texture: 1px corners, with the edges and
     * the centre stretched to the requested size.
     */
    static void inputBackground(GuiGraphics graphics, int x, int y, int width, int height) {
        // Sizes below 4 are raised to 4 so the stretched edges and centre always span at least 2
        // pixels.
        width = Math.max(4, width);
        height = Math.max(4, height);
        int frameTop = 153;
        int horizontalFill = width - 2;
        int verticalFill = height - 2;
        // Source corners sit at u 7 and 158, v 153 and 165; the edges and centre stretch the
        // 150-pixel-wide and 11-pixel-tall strips between them. For width 20 the top edge covers
        // x+1 through x+18 and the right corner lands at x+19.
        graphics.blit(TEXTURE, x, y, 1, 1, 7.0F, 153.0F, 1, 1,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);
        graphics.blit(TEXTURE, x + 1, y, horizontalFill, 1, 8.0F, 153.0F, 150, 1,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);
        graphics.blit(TEXTURE, x + width - 1, y, 1, 1, 158.0F, 153.0F, 1, 1,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);
        graphics.blit(TEXTURE, x, y + 1, 1, verticalFill, 7.0F, frameTop + 1, 1, 11,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);
        graphics.blit(TEXTURE, x + 1, y + 1, horizontalFill, verticalFill, 8.0F,
                frameTop + 1, 150, 11, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        graphics.blit(TEXTURE, x + width - 1, y + 1, 1, verticalFill, 158.0F,
                frameTop + 1, 1, 11, TEXTURE_WIDTH, TEXTURE_HEIGHT);
        graphics.blit(TEXTURE, x, y + height - 1, 1, 1, 7.0F, 165.0F, 1, 1,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);
        graphics.blit(TEXTURE, x + 1, y + height - 1, horizontalFill, 1, 8.0F, 165.0F, 150, 1,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);
        graphics.blit(TEXTURE, x + width - 1, y + height - 1, 1, 1, 158.0F, 165.0F, 1, 1,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }
}
