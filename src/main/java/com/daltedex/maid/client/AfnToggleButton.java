/*
 * A checkbox-style toggle that draws its own box, check mark and truncated label. A press flips
 * the value, refreshes the narration message and notifies the listener. An optional clip rectangle
 * limits drawing through a scissor region and also limits hovering and clicking, for use inside a
 * scrolled panel.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.text.StewardText;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class AfnToggleButton extends AbstractButton {
    /**
     * The box is BOX_SIZE pixels square, and the label starts 4 pixels to its right.
     */
    private static final int BOX_SIZE = 8;
    private final Font font;
    private final String label;
    private final Consumer<Boolean> listener;
    private boolean value;
    private int labelColor = -10069429;
    private int labelHoverColor = -7652299;
    private int labelDisabledColor = -6647163;
    /**
     * The defaults span the whole int range, but the clip only takes effect once clipEnabled is
     * set.
     */
    private int clipLeft = Integer.MIN_VALUE;
    private int clipTop = Integer.MIN_VALUE;
    private int clipRight = Integer.MAX_VALUE;
    private int clipBottom = Integer.MAX_VALUE;
    private boolean clipEnabled;

    AfnToggleButton(Font font, int x, int y, int width, int height, String label,
            boolean value, Consumer<Boolean> listener) {
        super(x, y, width, height, Component.empty());
        this.font = font;
        this.label = label;
        this.value = value;
        this.listener = listener;
        refreshMessage();
    }

    boolean value() {
        return value;
    }

    void setValue(boolean value) {
        this.value = value;
        refreshMessage();
    }

    /**
     * Swaps only the label colours; the box colours stay the same.
     */
    void usePanelTextPalette() {
        labelColor = AfnHousekeeperScreen.PANEL_TEXT_COLOR;
        labelHoverColor = -1;
        labelDisabledColor = AfnHousekeeperScreen.PANEL_TEXT_DIM_COLOR;
    }

    /**
     * Left and top are inclusive and right and bottom exclusive, matching insideClip. Once
     * enabled, clipping stays on.
     */
    void setClipBounds(int left, int top, int right, int bottom) {
        clipLeft = left;
        clipTop = top;
        clipRight = right;
        clipBottom = bottom;
        clipEnabled = true;
    }

    @Override
    public void onPress() {
        // A disabled button ignores presses even when onPress is called directly.
        if (!active) {
            return;
        }
        value = !value;
        refreshMessage();
        // The listener runs after the message is refreshed and receives the new value.
        listener.accept(value);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (clipEnabled) {
            graphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
        }
        boolean inside = insideClip(mouseX, mouseY);
        // Clearing hover outside the clip keeps a part that has scrolled out of view from
        // highlighting.
        isHovered = isHovered && inside;
        int boxX = getX();
        // The box is centred vertically: a height of 20 gives an offset of (20 - 8) / 2 = 6, and
        // max(0, ...) pins the box to the top when the height is below 8.
        int boxY = getY() + Math.max(0, (getHeight() - BOX_SIZE) / 2);
        int border = active ? (inside && isHovered ? -7640758 : -10069429)
                : -6647163;
        int fill = active ? -593698 : -2041400;
        graphics.fill(boxX, boxY, boxX + BOX_SIZE, boxY + BOX_SIZE, border);
        graphics.fill(boxX + 1, boxY + 1, boxX + BOX_SIZE - 1, boxY + BOX_SIZE - 1, fill);
        if (value) {
            int check = active ? -11700655 : -7697792;
            // Four one-pixel-wide columns of different heights inside the 8x8 box form the check
            // mark.
            graphics.fill(boxX + 2, boxY + 4, boxX + 3, boxY + 6, check);
            graphics.fill(boxX + 3, boxY + 5, boxX + 4, boxY + 7, check);
            graphics.fill(boxX + 4, boxY + 4, boxX + 5, boxY + 6, check);
            graphics.fill(boxX + 5, boxY + 2, boxX + 6, boxY + 5, check);
        }
        int textColor = active ? (inside && isHovered ? labelHoverColor : labelColor)
                : labelDisabledColor;
        // The label gets the width minus 12 pixels, so a 100-pixel button shows up to 88 pixels of
        // text; max(0, ...) keeps the width from going negative.
        graphics.drawString(font, font.plainSubstrByWidth(label, Math.max(0, getWidth() - BOX_SIZE - 4)),
                boxX + BOX_SIZE + 4, getY() + Math.max(0, (getHeight() - font.lineHeight) / 2),
                textColor, false);
        if (clipEnabled) {
            graphics.disableScissor();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks outside the clip are refused before the default handling, which would otherwise
        // press the button.
        return insideClip(mouseX, mouseY) && super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return insideClip(mouseX, mouseY) && super.isMouseOver(mouseX, mouseY);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    private void refreshMessage() {
        // The message is the label followed by the on or off text, and default button narration
        // reads it.
        setMessage(Component.literal(label + (value ? StewardText.text("ui.on") : StewardText.text("ui.off"))));
    }

    private boolean insideClip(double x, double y) {
        return !clipEnabled || x >= clipLeft && x < clipRight && y >= clipTop && y < clipBottom;
    }
}
