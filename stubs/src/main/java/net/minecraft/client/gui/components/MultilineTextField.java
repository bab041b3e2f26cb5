// Stand-in for Minecraft's net.minecraft.client.gui.components.MultilineTextField: a real text buffer
// with cursor, selection, character limit and word-wrapped display lines (measured with the Font), and
// the editing keys of a multi-line box.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.StringUtil;

import org.lwjgl.glfw.GLFW;

public class MultilineTextField {
    public static final int NO_CHARACTER_LIMIT = Integer.MAX_VALUE;

    private final Font font;
    private final List<StringView> displayLines = new ArrayList<>();
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = NO_CHARACTER_LIMIT;
    private final int width;
    private Consumer<String> valueListener = value -> {
    };
    private Runnable cursorListener = () -> {
    };

    public MultilineTextField(Font font, int width) {
        this.font = font;
        this.width = width;
        setValue("");
    }

    public int characterLimit() {
        return characterLimit;
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Character limit cannot be negative");
        }
        characterLimit = limit;
    }

    public boolean hasCharacterLimit() {
        return characterLimit != NO_CHARACTER_LIMIT;
    }

    public void setValueListener(Consumer<String> listener) {
        valueListener = listener;
    }

    public void setCursorListener(Runnable listener) {
        cursorListener = listener;
    }

    public void setValue(String text) {
        // A null value becomes empty text in this stub, while Minecraft's field has no such check,
        // so null ends in a NullPointerException there.
        value = truncateFullText(text == null ? "" : text);
        cursor = value.length();
        selectCursor = cursor;
        onValueChange();
    }

    public String value() {
        return value;
    }

    public void insertText(String text) {
        if (text.isEmpty() && !hasSelection()) {
            return;
        }
        String insert = truncateInsertionText(filterText(text));
        StringView selected = getSelected();
        value = new StringBuilder(value).replace(selected.beginIndex(), selected.endIndex(), insert).toString();
        cursor = selected.beginIndex() + insert.length();
        selectCursor = cursor;
        onValueChange();
    }

    public void deleteText(int count) {
        if (!hasSelection()) {
            selectCursor = Math.max(0, Math.min(value.length(), cursor + count));
        }
        insertText("");
    }

    public int cursor() {
        return cursor;
    }

    public void setSelecting(boolean selecting) {
        this.selecting = selecting;
    }

    public StringView getSelected() {
        return new StringView(Math.min(selectCursor, cursor), Math.max(selectCursor, cursor));
    }

    public int getLineCount() {
        return displayLines.size();
    }

    public int getLineAtCursor() {
        for (int i = 0; i < displayLines.size(); i++) {
            StringView line = displayLines.get(i);
            if (cursor >= line.beginIndex() && cursor <= line.endIndex()) {
                return i;
            }
        }
        return -1;
    }

    public StringView getLineView(int index) {
        return displayLines.get(Math.max(0, Math.min(displayLines.size() - 1, index)));
    }

    public void seekCursor(Whence whence, int position) {
        switch (whence) {
            case ABSOLUTE -> cursor = position;
            case RELATIVE -> cursor += position;
            case END -> cursor = value.length() + position;
        }
        cursor = Math.max(0, Math.min(value.length(), cursor));
        cursorListener.run();
        if (!selecting) {
            selectCursor = cursor;
        }
    }

    public void seekCursorLine(int offset) {
        if (offset == 0) {
            return;
        }
        int x = font.width(value.substring(getCursorLineView().beginIndex(), cursor)) + 2;
        StringView line = getCursorLineView(offset);
        int inLine = font.plainSubstrByWidth(value.substring(line.beginIndex(), line.endIndex()), x).length();
        seekCursor(Whence.ABSOLUTE, line.beginIndex() + inLine);
    }

    public void seekCursorToPoint(double x, double y) {
        int column = (int) Math.floor(x);
        int row = (int) Math.floor(y / font.lineHeight);
        StringView line = displayLines.get(Math.max(0, Math.min(displayLines.size() - 1, row)));
        int inLine = font.plainSubstrByWidth(value.substring(line.beginIndex(), line.endIndex()), column).length();
        seekCursor(Whence.ABSOLUTE, line.beginIndex() + inLine);
    }

    public boolean keyPressed(int keyCode) {
        selecting = Screen.hasShiftDown();
        if (Screen.isSelectAll(keyCode)) {
            cursor = value.length();
            selectCursor = 0;
            return true;
        }
        if (Screen.isCopy(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getSelectedText());
            return true;
        }
        if (Screen.isPaste(keyCode)) {
            insertText(Minecraft.getInstance().keyboardHandler.getClipboard());
            return true;
        }
        if (Screen.isCut(keyCode)) {
            Minecraft.getInstance().keyboardHandler.setClipboard(getSelectedText());
            insertText("");
            return true;
        }
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                insertText("\n");
                return true;
            }
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (Screen.hasControlDown()) {
                    deleteText(getPreviousWord().beginIndex() - cursor);
                } else {
                    deleteText(-1);
                }
                return true;
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (Screen.hasControlDown()) {
                    deleteText(getNextWord().beginIndex() - cursor);
                } else {
                    deleteText(1);
                }
                return true;
            }
            case GLFW.GLFW_KEY_RIGHT -> {
                if (Screen.hasControlDown()) {
                    seekCursor(Whence.ABSOLUTE, getNextWord().beginIndex());
                } else {
                    seekCursor(Whence.RELATIVE, 1);
                }
                return true;
            }
            case GLFW.GLFW_KEY_LEFT -> {
                if (Screen.hasControlDown()) {
                    seekCursor(Whence.ABSOLUTE, getPreviousWord().beginIndex());
                } else {
                    seekCursor(Whence.RELATIVE, -1);
                }
                return true;
            }
            case GLFW.GLFW_KEY_DOWN -> {
                if (!Screen.hasControlDown()) {
                    seekCursorLine(1);
                }
                return true;
            }
            case GLFW.GLFW_KEY_UP -> {
                if (!Screen.hasControlDown()) {
                    seekCursorLine(-1);
                }
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_UP -> {
                seekCursor(Whence.ABSOLUTE, 0);
                return true;
            }
            case GLFW.GLFW_KEY_PAGE_DOWN -> {
                seekCursor(Whence.END, 0);
                return true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                if (Screen.hasControlDown()) {
                    seekCursor(Whence.ABSOLUTE, 0);
                } else {
                    seekCursor(Whence.ABSOLUTE, getCursorLineView().beginIndex());
                }
                return true;
            }
            case GLFW.GLFW_KEY_END -> {
                if (Screen.hasControlDown()) {
                    seekCursor(Whence.END, 0);
                } else {
                    seekCursor(Whence.ABSOLUTE, getCursorLineView().endIndex());
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    public Iterable<StringView> iterateLines() {
        return displayLines;
    }

    public boolean hasSelection() {
        return selectCursor != cursor;
    }

    public String getSelectedText() {
        StringView selected = getSelected();
        return value.substring(selected.beginIndex(), selected.endIndex());
    }

    private StringView getCursorLineView() {
        return getCursorLineView(0);
    }

    private StringView getCursorLineView(int offset) {
        int line = getLineAtCursor();
        if (line < 0) {
            throw new IllegalStateException("Cursor is not within text (cursor = " + cursor + ", length = "
                    + value.length() + ")");
        }
        return displayLines.get(Math.max(0, Math.min(displayLines.size() - 1, line + offset)));
    }

    public StringView getPreviousWord() {
        if (value.isEmpty()) {
            return StringView.EMPTY;
        }
        int i = Math.max(0, Math.min(cursor, value.length() - 1));
        while (i > 0 && Character.isWhitespace(value.charAt(i - 1))) {
            i--;
        }
        while (i > 0 && !Character.isWhitespace(value.charAt(i - 1))) {
            i--;
        }
        return new StringView(i, getWordEndPosition(i));
    }

    public StringView getNextWord() {
        if (value.isEmpty()) {
            return StringView.EMPTY;
        }
        int i = Math.max(0, Math.min(cursor, value.length() - 1));
        while (i < value.length() && !Character.isWhitespace(value.charAt(i))) {
            i++;
        }
        while (i < value.length() && Character.isWhitespace(value.charAt(i))) {
            i++;
        }
        return new StringView(i, getWordEndPosition(i));
    }

    private int getWordEndPosition(int start) {
        int i = start;
        while (i < value.length() && !Character.isWhitespace(value.charAt(i))) {
            i++;
        }
        return i;
    }

    private void onValueChange() {
        reflowDisplayLines();
        valueListener.accept(value);
        cursorListener.run();
    }

    /**
     * Wraps each paragraph at the field width, breaking at the last space that fits (the space is
     * dropped from both lines) or inside a word when none does; a trailing line break gives an empty
     * last line.
     */
    private void reflowDisplayLines() {
        // This stub wraps lines with its own loop over plainSubstrByWidth, while Minecraft's field
        // gives the whole text to the Font's string splitter, so line breaks can fall in other
        // places than in the game.
        displayLines.clear();
        int start = 0;
        while (true) {
            int newline = value.indexOf('\n', start);
            int paragraphEnd = newline < 0 ? value.length() : newline;
            wrapParagraph(start, paragraphEnd);
            if (newline < 0) {
                break;
            }
            start = newline + 1;
        }
    }

    private void wrapParagraph(int begin, int end) {
        if (begin == end) {
            displayLines.add(new StringView(begin, end));
            return;
        }
        int lineStart = begin;
        while (lineStart < end) {
            int fit = lineStart + font.plainSubstrByWidth(value.substring(lineStart, end), width).length();
            if (fit <= lineStart) {
                fit = value.offsetByCodePoints(lineStart, 1);
            }
            if (fit >= end) {
                displayLines.add(new StringView(lineStart, end));
                return;
            }
            int space = value.lastIndexOf(' ', fit);
            if (space >= lineStart && space < fit + 1 && space > lineStart) {
                displayLines.add(new StringView(lineStart, space));
                lineStart = space + 1;
            } else {
                displayLines.add(new StringView(lineStart, fit));
                lineStart = fit;
            }
        }
    }

    private String truncateFullText(String text) {
        return hasCharacterLimit() && text.length() > characterLimit ? text.substring(0, characterLimit) : text;
    }

    private String truncateInsertionText(String text) {
        if (!hasCharacterLimit()) {
            return text;
        }
        int room = characterLimit - value.length() + (getSelected().endIndex() - getSelected().beginIndex());
        return text.length() > room ? text.substring(0, Math.max(0, room)) : text;
    }

    /** Keeps the characters chat allows, plus line breaks. */
    private static String filterText(String text) {
        StringBuilder kept = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '\n' || StringUtil.isAllowedChatCharacter(c)) {
                kept.append(c);
            }
        }
        return kept.toString();
    }

    public record StringView(int beginIndex, int endIndex) {
        static final StringView EMPTY = new StringView(0, 0);
    }
}
