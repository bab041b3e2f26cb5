// Stand-in for Minecraft's net.minecraft.network.chat.Component: styled chat text made of own
// contents plus siblings; getString() gives the plain text with translations resolved.
package net.minecraft.network.chat;

import java.util.List;

import javax.annotation.Nullable;

import com.mojang.brigadier.Message;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder();
        appendString(this, out);
        return out.toString();
    }

    private static void appendString(Component component, StringBuilder out) {
        component.getContents().appendTo(out);
        for (Component sibling : component.getSiblings()) {
            appendString(sibling, out);
        }
    }

    /**
     * This stub copies each sibling recursively. Minecraft's copy puts the same sibling instances
     * into a new list.
     */
    default MutableComponent copy() {
        MutableComponent copy = MutableComponent.create(getContents()).setStyle(getStyle());
        for (Component sibling : getSiblings()) {
            copy.append(sibling.copy());
        }
        return copy;
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
