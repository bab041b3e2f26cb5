// Part of the client stand-in (no such Minecraft class): turns plain strings into FormattedCharSequence
// lines and back, for the headless Font and GuiGraphics.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

final class FontText {
    private FontText() {
    }

    static FormattedCharSequence sequence(String text) {
        return FormattedCharSequence.forward(text, Style.EMPTY);
    }

    static String of(FormattedCharSequence sequence) {
        if (sequence == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        sequence.accept((position, style, codePoint) -> {
            text.appendCodePoint(codePoint);
            return true;
        });
        return text.toString();
    }
}
