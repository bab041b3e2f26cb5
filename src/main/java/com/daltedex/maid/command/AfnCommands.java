/*
 * Registers the tlm_afn command with confirm and reject subcommands, each taking a proposal UUID.
 * Both branches call one helper that differs only by a boolean flag. The helper resolves the
 * calling player, hands the decision to the server's PendingActionManager and relays its message
 * back to the sender.
 */
package com.daltedex.maid.command;

import com.daltedex.maid.agent.PendingActionManager;
import com.mojang.brigadier.CommandDispatcher;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class AfnCommands {

    private AfnCommands() {}

    /**
     * Brigadier parses the UUID argument itself, so it rejects malformed ids before complete runs.
     */
    public static void register(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> d = event.getDispatcher();
        d.register(
            Commands.literal("tlm_afn")
                .then(Commands.literal("confirm")
                    .then(Commands.argument("proposal", UuidArgument.uuid())
                        .executes(ctx -> complete(ctx.getSource(), UuidArgument.getUuid(ctx, "proposal"), true))))
                .then(Commands.literal("reject")
                    .then(Commands.argument("proposal", UuidArgument.uuid())
                        .executes(ctx -> complete(ctx.getSource(), UuidArgument.getUuid(ctx, "proposal"), false))))
        );
    }

    /**
     * Returns the brigadier result count: 1 when the manager reports success, and 0 when the
     * source is not a player or the action fails.
     */
    private static int complete(CommandSourceStack source, UUID proposalId, boolean confirm) {
        ServerPlayer player;
        try {
            player = source.getPlayerOrException();
        } catch (Exception e) {
            source.sendFailure(Component.literal("This command requires a player"));
            return 0;
        }

        PendingActionManager.ActionResult result = confirm
            ? PendingActionManager.get(source.getServer()).confirm(player, proposalId)
            : PendingActionManager.get(source.getServer()).reject(player, proposalId);

        if (result.success()) {
            // The false flag keeps the success message from being broadcast to other operators.
            source.sendSuccess(() -> Component.literal("AFN: " + result.message()), false);
            return 1;
        }
        source.sendFailure(Component.literal("AFN: " + result.message()));
        return 0;
    }
}
