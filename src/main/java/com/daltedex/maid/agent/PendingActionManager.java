/*
 * Holds agent-proposed operations per server until the owning player confirms or rejects them, or
 * until they pass their game-tick deadline. propose runs on the server thread, sweeps expired
 * entries, enforces global, per-maid and per-owner caps, stores a Proposal and sends a chat prompt
 * whose clickable parts run the confirm or reject command with the proposal id. confirm and reject
 * look the id up, check ownership and remove the entry before acting, so each proposal runs at
 * most once. On every path through propose, confirm, reject, expiry, cancelForMaid and close that
 * removes or refuses a proposal, its audit ticket is completed with an outcome string. Managers
 * are kept per MinecraftServer, and close drains whatever is still pending.
 */
package com.daltedex.maid.agent;

import com.daltedex.maid.audit.AfnAuditTicket;
import com.daltedex.maid.server.SfnServerConfig;
import com.daltedex.maid.text.StewardText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * One-shot confirmation tokens for AFN-changing operations proposed by the agent.
 *
 * <p>A proposal expires after a configured number of game ticks and can be confirmed or rejected
 * only by the player it was proposed to.
 */
public final class PendingActionManager {
    /**
     * Weak keys let a stopped server be collected even if close was never called; access goes
     * through the synchronized get and close.
     */
    private static final Map<MinecraftServer, PendingActionManager> INSTANCES = new WeakHashMap<>();

    /**
     * Keyed by proposal id, with no locking of its own; propose and confirm only proceed on the
     * server thread.
     */
    private final Map<UUID, Proposal> proposals = new HashMap<>();

    private PendingActionManager() {
    }

    /**
     * The same server gets the same manager until close removes it; a later call then creates a
     * fresh, empty one.
     */
    public static synchronized PendingActionManager get(MinecraftServer server) {
        return INSTANCES.computeIfAbsent(server, ignored -> new PendingActionManager());
    }

    public static synchronized void close(MinecraftServer server) {
        PendingActionManager manager = INSTANCES.remove(server);
        if (manager != null) {
            // Each pending ticket is completed with "server_stopping" before the map is cleared.
            manager.cancelAll("server_stopping");
        }
    }

    /**
     * Create a one-shot proposal.
     */
    public Optional<UUID> propose(ServerPlayer owner,
                                  UUID maidId,
                                  long configRevision,
                                  String description,
                                  AfnAuditTicket auditTicket,
                                  ProposedAction action) {
        MinecraftServer server = owner.getServer();
        // Here a wrong thread throws, whereas confirm turns the same condition into a failure
        // result.
        if (server == null || !server.isSameThread()) {
            throw new IllegalStateException("AFN proposals must be created on the server thread");
        }
        // Sweeping first keeps stale entries from counting toward the caps below.
        expire(server.overworld().getGameTime());
        // Any one cap refuses the proposal: with a per-maid cap of 3 and three live proposals for
        // that maid, a fourth is refused even when the global cap has room.
        if (proposals.size() >= SfnServerConfig.maxPendingProposalsGlobal()
                || countForMaid(maidId) >= SfnServerConfig.maxPendingProposalsPerMaid()
                || countForOwner(owner.getUUID()) >= SfnServerConfig.maxPendingProposalsPerOwner()) {
            // The ticket is completed even on refusal, so the caller's ticket always gets an
            // outcome.
            auditTicket.complete("proposal_capacity_rejected");
            return Optional.empty();
        }
        UUID proposalId = randomUnusedId();
        // The deadline is an absolute overworld game tick, clamped at Long.MAX_VALUE instead of
        // overflowing.
        long deadline = saturatingAdd(server.overworld().getGameTime(), SfnServerConfig.proposalTimeoutTicks());
        Proposal proposal = new Proposal(proposalId, maidId, owner.getUUID(), configRevision, deadline,
                sanitize(description), auditTicket, action);
        // Stored before the prompt is sent, so the id in the clickable commands already resolves.
        proposals.put(proposalId, proposal);
        sendPrompt(owner, proposal);
        return Optional.of(proposalId);
    }

    public ActionResult confirm(ServerPlayer owner, UUID proposalId) {
        MinecraftServer server = owner.getServer();
        if (server == null || !server.isSameThread()) {
            return ActionResult.failure("server_unavailable");
        }
        // Because expiry uses >=, a proposal whose deadline equals the current tick is already
        // gone when it is looked up.
        expire(server.overworld().getGameTime());
        Proposal proposal = proposals.get(proposalId);
        if (proposal == null) {
            return ActionResult.failure("proposal_missing_or_expired");
        }
        // A non-owner gets a failure, and the proposal stays pending for its real owner.
        if (!proposal.ownerId.equals(owner.getUUID())) {
            return ActionResult.failure("not_proposal_owner");
        }
        // Removal happens before execute, so a second confirm, even one issued from inside the
        // action, finds nothing, and a throwing action is not left pending.
        proposals.remove(proposalId);
        try {
            ActionResult result = proposal.action.execute();
            // A successful run is recorded as "confirmed_success"; a failed run records the
            // action's own message.
            proposal.auditTicket.complete(result.success() ? "confirmed_success" : result.message());
            return result;
        } catch (RuntimeException failure) {
            proposal.auditTicket.complete("confirmed_exception");
            return ActionResult.failure("execution_failed");
        }
    }

    public ActionResult reject(ServerPlayer owner, UUID proposalId) {
        // No expiry sweep runs first, so any proposal still in the map can be rejected.
        Proposal proposal = proposals.get(proposalId);
        if (proposal == null) {
            return ActionResult.failure("proposal_missing_or_expired");
        }
        if (!proposal.ownerId.equals(owner.getUUID())) {
            return ActionResult.failure("not_proposal_owner");
        }
        proposals.remove(proposalId);
        proposal.auditTicket.complete("owner_rejected");
        return ActionResult.success("proposal_rejected");
    }

    /**
     * The caller supplies the game time; this is the only periodic expiry, as propose and confirm
     * sweep only when they are called.
     */
    public void tick(long gameTime) {
        expire(gameTime);
    }

    public void cancelForMaid(UUID maidId, String reason) {
        List<Proposal> removed = new ArrayList<>();
        // Matches are collected during removeIf and completed afterwards, so ticket callbacks
        // never run while the map is being iterated.
        proposals.values().removeIf(proposal -> {
            if (proposal.maidId.equals(maidId)) {
                removed.add(proposal);
                return true;
            }
            return false;
        });
        removed.forEach(proposal -> proposal.auditTicket.complete(reason));
    }

    private void expire(long gameTime) {
        List<Proposal> expired = new ArrayList<>();
        proposals.values().removeIf(proposal -> {
            // Created at tick 1000 with a 200-tick timeout, the deadline is 1200, and the proposal
            // expires on the sweep at tick 1200.
            if (gameTime >= proposal.deadlineTick) {
                expired.add(proposal);
                return true;
            }
            return false;
        });
        expired.forEach(proposal -> proposal.auditTicket.complete("proposal_expired"));
    }

    private void cancelAll(String reason) {
        proposals.values().forEach(proposal -> proposal.auditTicket.complete(reason));
        proposals.clear();
    }

    private long countForMaid(UUID maidId) {
        return proposals.values().stream().filter(value -> value.maidId.equals(maidId)).count();
    }

    private long countForOwner(UUID ownerId) {
        return proposals.values().stream().filter(value -> value.ownerId.equals(ownerId)).count();
    }

    /**
     * Retries until the random id is not already a key, so the put in propose never replaces a
     * live proposal.
     */
    private UUID randomUnusedId() {
        UUID value;
        do {
            value = UUID.randomUUID();
        } while (proposals.containsKey(value));
        return value;
    }

    private static void sendPrompt(ServerPlayer owner, Proposal proposal) {
        // Clicking a part makes the client run this command string, with the proposal id as its
        // argument.
        String confirm = "/tlm_afn confirm " + proposal.id;
        String reject = "/tlm_afn reject " + proposal.id;
        Component message = StewardText.component("confirmation.afn_steward").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(proposal.description + " ").withStyle(ChatFormatting.WHITE))
                .append(StewardText.component("confirmation.confirm")
                        .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirm))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                        StewardText.component("confirmation.run_this_operation")))))
                .append(Component.literal(" "))
                .append(StewardText.component("confirmation.reject")
                        .withStyle(style -> style.withColor(ChatFormatting.RED)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, reject))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                        StewardText.component("confirmation.cancel_this_operation")))));
        owner.sendSystemMessage(message);
    }

    /**
     * Null or blank input gets fixed fallback text. Otherwise at most 160 code points are kept,
     * and control characters become spaces, so "a\nb" becomes "a b". Counting code points keeps
     * surrogate pairs whole.
     */
    private static String sanitize(String value) {
        if (value == null || value.isBlank()) {
            return "Agent 请求执行 AFN 操作";
        }
        StringBuilder result = new StringBuilder();
        value.codePoints().limit(160).forEach(codePoint ->
                result.appendCodePoint(Character.isISOControl(codePoint) ? ' ' : codePoint));
        return result.toString();
    }

    private static long saturatingAdd(long value, int increment) {
        // Comparing against MAX minus the increment avoids computing the overflowing sum: with
        // value = Long.MAX_VALUE - 5 and increment 10, the result is Long.MAX_VALUE.
        return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : value + increment;
    }

    /**
     * Run at most once, on the server thread, by confirm.
     */
    @FunctionalInterface
    public interface ProposedAction {
        ActionResult execute();
    }

    /**
     * message carries an outcome code, which confirm also copies into the audit ticket when
     * success is false.
     */
    public record ActionResult(boolean success, String message) {
        public static ActionResult success(String message) {
            return new ActionResult(true, message);
        }

        public static ActionResult failure(String message) {
            return new ActionResult(false, message);
        }
    }

    /**
     * deadlineTick is compared against overworld game time; auditTicket is completed exactly once
     * when the proposal leaves the map.
     */
    private record Proposal(UUID id, UUID maidId, UUID ownerId, long configRevision,
                            long deadlineTick, String description, AfnAuditTicket auditTicket,
                            ProposedAction action) {
    }
}
