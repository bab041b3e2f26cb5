// Stand-in for Minecraft's net.minecraft.client.gui.Font: fixed-width measuring (every code point is
// 6 pixels wide, lines are 9 pixels high) and word wrapping; it draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** Width in pixels of every code point. */
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(FontText.of(text));
    }

    /** The longest prefix of text no wider than maxWidth pixels. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        if (text == null) {
            return "";
        }
        int end = 0;
        int used = 0;
        while (end < text.length()) {
            if (used + CHAR_WIDTH > maxWidth) {
                break;
            }
            used += CHAR_WIDTH;
            end = text.offsetByCodePoints(end, 1);
        }
        return text.substring(0, end);
    }

    /**
     * Wraps the text into lines no wider than maxWidth, breaking after spaces where it can and inside
     * a word where it must; explicit line breaks are kept.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : splitLines(text == null ? "" : text.getString(), maxWidth)) {
            lines.add(FontText.sequence(line));
        }
        return lines;
    }

    /** The wrapped lines as plain strings. */
    public List<String> splitLines(String text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            int[] points = paragraph.codePoints().toArray();
            if (points.length == 0) {
                lines.add("");
                continue;
            }
            int start = 0;
            while (start < points.length) {
                int end = Math.min(points.length, start + perLine);
                if (end < points.length) {
                    int space = -1;
                    for (int i = end; i > start; i--) {
                        if (points[i - 1] == ' ') {
                            space = i;
                            break;
                        }
                    }
                    if (space > start) {
                        end = space;
                    }
                }
                lines.add(new String(points, start, end - start));
                start = end;
            }
        }
        return lines;
    }
}
