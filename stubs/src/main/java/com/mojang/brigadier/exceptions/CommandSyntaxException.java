// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a parse or
// execution error with its message and (when known) the input position.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;

    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        // Suppression and stack traces are always off here; brigadier turns both on unless its
        // static stack-trace flag is cleared.
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String text = message.getString();
        String context = getContext();
        return context == null ? text : text + " at position " + cursor + ": " + context;
    }

    public String getContext() {
        if (input == null || cursor < 0) {
            return null;
        }
        int position = Math.min(input.length(), cursor);
        StringBuilder out = new StringBuilder();
        if (position > CONTEXT_AMOUNT) {
            out.append("...");
        }
        out.append(input, Math.max(0, position - CONTEXT_AMOUNT), position);
        out.append("<--[HERE]");
        return out.toString();
    }
}
