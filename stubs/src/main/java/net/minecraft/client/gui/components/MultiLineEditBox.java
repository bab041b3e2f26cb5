// Stand-in for Minecraft's net.minecraft.client.gui.components.MultiLineEditBox: a scrolling multi-line
// text box over a MultilineTextField; clicks place the cursor, keys and typed characters edit the text.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

public class MultiLineEditBox extends AbstractScrollWidget {
    private final Font font;
    private final Component placeholder;
    // Not final: the mod swaps it by reflection to re-wrap at a new width.
    private MultilineTextField textField;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder,
                            Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
        this.textField = new MultilineTextField(font, width - totalInnerPadding());
        this.textField.setCursorListener(this::scrollToCursor);
    }

    public void setCharacterLimit(int limit) {
        textField.setCharacterLimit(limit);
    }

    public void setValueListener(Consumer<String> listener) {
        textField.setValueListener(listener);
    }

    public void setValue(String value) {
        textField.setValue(value);
    }

    public String getValue() {
        return textField.value();
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.editBox", getMessage(), getValue()));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (withinContentAreaPoint(mouseX, mouseY) && button == 0) {
            textField.setSelecting(Screen.hasShiftDown());
            seekCursorScreen(mouseX, mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (super.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        if (withinContentAreaPoint(mouseX, mouseY) && button == 0) {
            textField.setSelecting(true);
            seekCursorScreen(mouseX, mouseY);
            textField.setSelecting(Screen.hasShiftDown());
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return textField.keyPressed(keyCode);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (visible && isFocused() && StringUtil.isAllowedChatCharacter(codePoint)) {
            textField.insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    protected void renderContents(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        String value = textField.value();
        if (value.isEmpty() && !isFocused()) {
            graphics.drawWordWrap(font, placeholder, getX() + innerPadding(), getY() + innerPadding(),
                    width - totalInnerPadding(), 0xCCE0E0E0);
            return;
        }
        int lineY = getY() + innerPadding();
        // Only the text lines are drawn here, with no cursor and no selection highlight, unlike
        // Minecraft's MultiLineEditBox, which draws both.
        for (MultilineTextField.StringView line : textField.iterateLines()) {
            if (withinContentAreaTopBottom(lineY, lineY + font.lineHeight)) {
                graphics.drawString(font, value.substring(line.beginIndex(), line.endIndex()),
                        getX() + innerPadding(), lineY, 0xFFE0E0E0, false);
            }
            lineY += font.lineHeight;
        }
    }

    @Override
    protected void renderDecorations(GuiGraphics graphics) {
        super.renderDecorations(graphics);
        if (textField.hasCharacterLimit()) {
            graphics.drawString(font, Component.translatable("gui.multiLineEditBox.character_limit",
                            textField.value().length(), textField.characterLimit()),
                    getX(), getY() + height + 4, 0xA0A0A0);
        }
    }

    @Override
    public int getInnerHeight() {
        return font.lineHeight * textField.getLineCount();
    }

    @Override
    protected boolean scrollbarVisible() {
        return textField.getLineCount() > getDisplayableLineCount();
    }

    @Override
    protected double scrollRate() {
        return 4.5;
    }

    private void scrollToCursor() {
        double amount = scrollAmount();
        MultilineTextField.StringView first = textField.getLineView((int) (amount / font.lineHeight));
        if (textField.cursor() <= first.beginIndex()) {
            amount = textField.getLineAtCursor() * font.lineHeight;
        } else {
            MultilineTextField.StringView last = textField.getLineView((int) ((amount + height) / font.lineHeight) - 1);
            if (textField.cursor() > last.endIndex()) {
                amount = textField.getLineAtCursor() * font.lineHeight - height + font.lineHeight + totalInnerPadding();
            }
        }
        setScrollAmount(amount);
    }

    private double getDisplayableLineCount() {
        return (height - totalInnerPadding()) / 9.0;
    }

    private void seekCursorScreen(double mouseX, double mouseY) {
        double x = mouseX - getX() - innerPadding();
        double y = mouseY - getY() - innerPadding() + scrollAmount();
        textField.seekCursorToPoint(x, y);
    }
}
