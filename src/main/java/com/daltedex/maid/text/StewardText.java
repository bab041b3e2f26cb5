/*
 * Prefixes short translation keys with a shared GUI namespace and resolves them to chat components
 * or plain strings in the current language.
 */
package com.daltedex.maid.text;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class StewardText {
    public static final String PREFIX = "gui.touhou_little_maid_afn.";

    private StewardText() {
    }

    public static String key(String key) {
        return PREFIX + key;
    }

    public static MutableComponent component(String key, Object... args) {
        return Component.translatable(key(key), args);
    }

    public static String text(String key, Object... args) {
        // With no arguments the prefixed key is looked up directly, skipping component formatting;
        // a missing entry returns the key itself.
        if (args.length == 0) {
            return Language.getInstance().getOrDefault(key(key));
        }
        return component(key, args).getString();
    }
}
