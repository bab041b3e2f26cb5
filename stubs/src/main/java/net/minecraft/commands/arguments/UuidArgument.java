// Stand-in for Minecraft's net.minecraft.commands.arguments.UuidArgument: a UUID command argument.
package net.minecraft.commands.arguments;

import java.util.UUID;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class UuidArgument implements ArgumentType<UUID> {
    public static final SimpleCommandExceptionType ERROR_INVALID_UUID =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid UUID"));

    public static UuidArgument uuid() {
        return new UuidArgument();
    }

    public static UUID getUuid(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.digit(reader.peek(), 16) >= 0 || reader.peek() == '-')) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        // Only the 36-character canonical form passes here; Minecraft hands any run of hex digits
        // and dashes to UUID.fromString, so some shorter forms it accepts fail.
        if (text.length() == 36) {
            try {
                UUID value = UUID.fromString(text);
                if (value.toString().equalsIgnoreCase(text)) {
                    return value;
                }
            } catch (IllegalArgumentException ignored) {
                // reported below
            }
        }
        reader.setCursor(start);
        throw ERROR_INVALID_UUID.createWithContext(reader);
    }
}
