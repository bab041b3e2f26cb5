// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command (a player,
// or the console when the player is null) and where its feedback goes.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    @Nullable
    private final ServerPlayer player;
    private final List<Component> consoleMessages = new ArrayList<>();

    public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw ERROR_NOT_PLAYER.create();
        }
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        // broadcastToAdmins is ignored in this stub; in Minecraft a true value also relays the
        // message to operators.
        sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public void sendSystemMessage(Component message) {
        if (player != null) {
            player.sendSystemMessage(message);
        } else {
            consoleMessages.add(message);
            System.out.println("[Server] " + message.getString());
        }
    }

    /** Stand-in only: what was sent to the console through this source (tests read it). */
    public List<Component> getConsoleMessages() {
        return Collections.unmodifiableList(consoleMessages);
    }
}
