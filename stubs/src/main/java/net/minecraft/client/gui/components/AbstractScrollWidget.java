// Stand-in for Minecraft's net.minecraft.client.gui.components.AbstractScrollWidget: a widget whose
// content scrolls vertically (wheel, arrow keys, scrollbar drag) inside a padded area.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public abstract class AbstractScrollWidget extends AbstractWidget implements Renderable {
    private double scrollAmount;
    private boolean scrolling;

    public AbstractScrollWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible) {
            return false;
        }
        boolean inside = withinContentAreaPoint(mouseX, mouseY);
        boolean onBar = scrollbarVisible() && mouseX >= getX() + width && mouseX <= getX() + width + 8
                && mouseY >= getY() && mouseY < getY() + height;
        if (onBar && button == 0) {
            scrolling = true;
            return true;
        }
        return inside || onBar;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0) {
            scrolling = false;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!visible || !isFocused() || !scrolling) {
            return false;
        }
        if (mouseY < getY()) {
            setScrollAmount(0.0);
        } else if (mouseY > getY() + height) {
            setScrollAmount(getMaxScrollAmount());
        } else {
            int barHeight = getScrollBarHeight();
            double rate = Math.max(1, getMaxScrollAmount() / Math.max(1, height - barHeight));
            setScrollAmount(scrollAmount + dragY * rate);
        }
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!visible) {
            return false;
        }
        setScrollAmount(scrollAmount - scrollY * scrollRate());
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean up = keyCode == GLFW.GLFW_KEY_UP;
        boolean down = keyCode == GLFW.GLFW_KEY_DOWN;
        if (up || down) {
            double before = scrollAmount;
            setScrollAmount(scrollAmount + (up ? -1 : 1) * scrollRate());
            if (before != scrollAmount) {
                return true;
            }
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!visible) {
            return;
        }
        renderBackground(graphics);
        graphics.enableScissor(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1);
        graphics.pose().pushPose();
        graphics.pose().translate(0.0, -scrollAmount, 0.0);
        renderContents(graphics, mouseX, mouseY, partialTick);
        graphics.pose().popPose();
        graphics.disableScissor();
        renderDecorations(graphics);
    }

    private int getScrollBarHeight() {
        return Math.max(Math.min((int) ((float) (height * height) / (float) getContentHeight()), height),
                Math.min(32, height));
    }

    /**
     * Draws no scrollbar, unlike Minecraft's scroll widget, which draws it here when the content
     * overflows.
     */
    protected void renderDecorations(GuiGraphics graphics) {
    }

    /**
     * Draws no border or background, which Minecraft's scroll widget draws here.
     */
    protected void renderBackground(GuiGraphics graphics) {
    }

    protected int innerPadding() {
        return 4;
    }

    protected int totalInnerPadding() {
        return innerPadding() * 2;
    }

    protected double scrollAmount() {
        return scrollAmount;
    }

    protected void setScrollAmount(double scrollAmount) {
        this.scrollAmount = Math.max(0.0, Math.min(getMaxScrollAmount(), scrollAmount));
    }

    protected int getMaxScrollAmount() {
        return Math.max(0, getContentHeight() - (height - 4));
    }

    private int getContentHeight() {
        return getInnerHeight() + 4;
    }

    protected boolean withinContentAreaTopBottom(int top, int bottom) {
        return bottom - scrollAmount >= getY() && top - scrollAmount <= getY() + height;
    }

    protected boolean withinContentAreaPoint(double x, double y) {
        return x >= getX() && x < getX() + width && y >= getY() && y < getY() + height;
    }

    protected abstract int getInnerHeight();

    protected boolean scrollbarVisible() {
        return getInnerHeight() > getHeight();
    }

    protected abstract double scrollRate();

    protected abstract void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
