/*
 * Base for the pages shown inside AfnHousekeeperScreen, each holding the screen it belongs to.
 * Only init must be implemented; every other hook defaults to drawing nothing, returning false for
 * input so the event is reported as unhandled, allowing save with an empty reason, and reporting
 * no frequency target under the cursor.
 */
package com.daltedex.maid.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

abstract class AfnConfigPage {
    protected final AfnHousekeeperScreen screen;

    AfnConfigPage(AfnHousekeeperScreen screen) {
        this.screen = screen;
    }

    abstract void init();

    void containerTick() {
    }

    void render(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    }

    void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
    }

    boolean canSave() {
        return true;
    }

    Component saveBlockReason() {
        return Component.empty();
    }

    boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        return false;
    }

    boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return false;
    }

    boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    boolean charTyped(char codePoint, int modifiers) {
        return false;
    }

    boolean scrollbarOffsetChanged(String key) {
        return false;
    }

    Object frequencyTargetAt(double mouseX, double mouseY) {
        return null;
    }
}
