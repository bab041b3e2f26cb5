// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox: a single-line text field with a
// real value, cursor, selection, length limit and responder; it takes typed characters,
// editing keys (backspace, delete, arrows, home/end, select all, copy, cut, paste) and clicks.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.StringUtil;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget implements Renderable {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private boolean isEditable = true;
    private boolean textShadow = true;
    private int displayPos;
    private int cursorPos;
    private int highlightPos;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        setHighlightPos(cursorPos);
        onValueChange(text);
    }

    public String getValue() {
        return value;
    }

    public String getHighlighted() {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        return value.substring(start, end);
    }

    /** Replaces the selection (or inserts at the cursor) with the allowed characters of text. */
    public void insertText(String text) {
        int start = Math.min(cursorPos, highlightPos);
        int end = Math.max(cursorPos, highlightPos);
        int room = maxLength - value.length() - (start - end);
        if (room <= 0) {
            return;
        }
        String insert = filterText(text);
        if (insert.length() > room) {
            insert = insert.substring(0, room);
        }
        value = new StringBuilder(value).replace(start, end, insert).toString();
        setCursorPosition(start + insert.length());
        setHighlightPos(cursorPos);
        onValueChange(value);
    }

    /** Keeps only the characters chat allows. */
    static String filterText(String text) {
        StringBuilder kept = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            if (StringUtil.isAllowedChatCharacter(c)) {
                kept.append(c);
            }
        }
        return kept.toString();
    }

    private void onValueChange(String newValue) {
        if (responder != null) {
            responder.accept(newValue);
        }
    }

    private void deleteText(int count) {
        if (Screen.hasControlDown()) {
            deleteWords(count);
        } else {
            deleteChars(count);
        }
    }

    public void deleteWords(int count) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
        } else {
            deleteCharsToPos(getWordPosition(count));
        }
    }

    public void deleteChars(int count) {
        deleteCharsToPos(getCursorPos(count));
    }

    public void deleteCharsToPos(int pos) {
        if (value.isEmpty()) {
            return;
        }
        if (highlightPos != cursorPos) {
            insertText("");
            return;
        }
        int start = Math.min(pos, cursorPos);
        int end = Math.max(pos, cursorPos);
        if (start == end) {
            return;
        }
        value = new StringBuilder(value).delete(start, end).toString();
        moveCursorTo(start, false);
        onValueChange(value);
    }

    public int getWordPosition(int count) {
        int pos = cursorPos;
        boolean backwards = count < 0;
        for (int i = 0; i < Math.abs(count); i++) {
            if (backwards) {
                while (pos > 0 && value.charAt(pos - 1) == ' ') {
                    pos--;
                }
                while (pos > 0 && value.charAt(pos - 1) != ' ') {
                    pos--;
                }
            } else {
                int length = value.length();
                pos = value.indexOf(' ', pos);
                if (pos == -1) {
                    pos = length;
                } else {
                    while (pos < length && value.charAt(pos) == ' ') {
                        pos++;
                    }
                }
            }
        }
        return pos;
    }

    private int getCursorPos(int delta) {
        try {
            return value.offsetByCodePoints(cursorPos, delta);
        } catch (IndexOutOfBoundsException outside) {
            return delta < 0 ? 0 : value.length();
        }
    }

    public void moveCursor(int delta, boolean select) {
        moveCursorTo(getCursorPos(delta), select);
    }

    public void moveCursorTo(int pos, boolean select) {
        setCursorPosition(pos);
        if (!select) {
            setHighlightPos(cursorPos);
        }
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(cursorPos);
    }

    public void moveCursorToStart(boolean select) {
        moveCursorTo(0, select);
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    public void setHighlightPos(int pos) {
        highlightPos = Math.max(0, Math.min(value.length(), pos));
        scrollTo(highlightPos);
    }

    private void scrollTo(int pos) {
        int inner = getInnerWidth();
        if (displayPos > value.length()) {
            displayPos = value.length();
        }
        if (pos < displayPos) {
            displayPos = pos;
        }
        while (displayPos < pos && font.width(value.substring(displayPos, pos)) > inner) {
            displayPos++;
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        boolean select = Screen.hasShiftDown();
        if (Screen.isSelectAll(keyCode)) {
            moveCursorToEnd(false);
            setHighlightPos(0);
            return true;
        }
        if (Screen.isCopy(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            if (isEditable) {
                insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            }
            return true;
        }
        if (Screen.isCut(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getHighlighted());
            if (isEditable) {
                insertText("");
            }
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (isEditable) {
                    deleteText(-1);
                }
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (isEditable) {
                    deleteText(1);
                }
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                if (Screen.hasControlDown()) {
                    moveCursorTo(getWordPosition(1), select);
                } else {
                    moveCursor(1, select);
                }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                if (Screen.hasControlDown()) {
                    moveCursorTo(getWordPosition(-1), select);
                } else {
                    moveCursor(-1, select);
                }
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                moveCursorToStart(select);
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                moveCursorToEnd(select);
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public boolean canConsumeInput() {
        return isVisible() && isFocused() && isEditable();
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        if (StringUtil.isAllowedChatCharacter(codePoint)) {
            if (isEditable) {
                insertText(Character.toString(codePoint));
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseX) - getX();
        if (bordered) {
            offset -= 4;
        }
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        moveCursorTo(font.plainSubstrByWidth(shown, offset).length() + displayPos, Screen.hasShiftDown());
    }

    /**
     * Draws only the visible text and the hint; Minecraft's edit box also draws its border, the
     * blinking cursor and the selection highlight.
     */
    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!isVisible()) {
            return;
        }
        int color = isEditable ? textColor : textColorUneditable;
        int textX = bordered ? getX() + 4 : getX();
        int textY = bordered ? getY() + (height - 8) / 2 : getY();
        String shown = font.plainSubstrByWidth(value.substring(displayPos), getInnerWidth());
        if (!shown.isEmpty()) {
            graphics.drawString(font, shown, textX, textY, color, textShadow);
        }
        if (hint != null && value.isEmpty() && !isFocused()) {
            graphics.drawString(font, hint, textX, textY, color, textShadow);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", getValue()));
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange(value);
        }
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setTextColorUneditable(int color) {
        textColorUneditable = color;
    }

    public void setTextShadow(boolean textShadow) {
        this.textShadow = textShadow;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }

    public int getInnerWidth() {
        return bordered ? width - 8 : width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }
}
