/*
 * Tests ToolRateLimiter and PendingActionManager directly on a bare MinecraftServer, with their
 * limits overridden through SfnServerConfig values. The rate-limit test walks the per-maid,
 * per-owner and server budgets within one window and then checks window rollover. The proposal
 * test fills each cap, confirms and rejects proposals, and lets them expire by game time. It then
 * reads the audit log to check the outcome recorded for each call id. reset clears the overrides
 * and closes the per-server services, so the next test starts with empty state.
 */
package com.daltedex.maid.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.maid.audit.AfnAuditService;
import com.daltedex.maid.audit.AfnAuditTicket;
import com.daltedex.maid.server.SfnServerConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The tool-call budgets and the pending-proposal caps, expiry and one-shot use. */
class ToolLimitsTest {
    /**
     * Every config path the tests override; reset sets each one back to null.
     */
    private static final List<String> LIMITS = List.of(
            "agent.max_tool_calls_per_maid_per_minute", "agent.max_tool_calls_per_owner_per_minute",
            "agent.max_tool_calls_global_per_minute", "agent.max_pending_proposals_per_maid",
            "agent.max_pending_proposals_per_owner", "agent.max_pending_proposals_global",
            "agent.proposal_timeout_ticks");

    @TempDir
    Path tempDir;
    private MinecraftServer server;

    @BeforeEach
    void startServer() {
        server = new MinecraftServer(tempDir.resolve("world"));
    }

    @AfterEach
    void reset() {
        LIMITS.forEach(name -> limit(name).set(null));
        PendingActionManager.close(server);
        ToolRateLimiter.remove(server);
        AfnAuditService.close(server);
    }

    @Test
    void rateLimitsRefusePerMaidOwnerAndServerWithinOneWindow() {
        limit("agent.max_tool_calls_per_maid_per_minute").set(2);
        limit("agent.max_tool_calls_per_owner_per_minute").set(3);
        limit("agent.max_tool_calls_global_per_minute").set(4);
        ToolRateLimiter limiter = ToolRateLimiter.get(server);
        UUID maidA = UUID.randomUUID();
        UUID ownerA = UUID.randomUUID();
        UUID ownerB = UUID.randomUUID();

        // Trace with maid 2, owner 3, server 4. Two maidA calls pass (owner 2, server 2); a third
        // maidA call is refused. A new maid under ownerA passes (owner 3, server 3); another
        // ownerA call is refused. ownerB takes the fourth server call, and any further call is
        // refused.
        assertTrue(limiter.tryAcquire(maidA, ownerA, 100));
        assertTrue(limiter.tryAcquire(maidA, ownerA, 100));
        assertFalse(limiter.tryAcquire(maidA, ownerA, 100), "per-maid budget");
        assertTrue(limiter.tryAcquire(UUID.randomUUID(), ownerA, 100));
        assertFalse(limiter.tryAcquire(UUID.randomUUID(), ownerA, 100), "per-owner budget");
        // Refused calls spend nothing, so the server budget still has its fourth call.
        assertTrue(limiter.tryAcquire(UUID.randomUUID(), ownerB, 100));
        assertFalse(limiter.tryAcquire(UUID.randomUUID(), UUID.randomUUID(), 100), "server budget");

        // The window opened at tick 100, so 1299 still falls inside it and maidA stays spent; at
        // 1300 (100 + 1200) a new window allows two more calls.
        assertFalse(limiter.tryAcquire(maidA, ownerA, 1299), "the window lasts 1200 ticks");
        assertTrue(limiter.tryAcquire(maidA, ownerA, 1300), "a new window starts after 1200 ticks");
        assertTrue(limiter.tryAcquire(maidA, ownerA, 1300));
        assertFalse(limiter.tryAcquire(maidA, ownerA, 1300));
        // A time earlier than the current window's start (40 < 1300) is treated as a new window,
        // not refused.
        assertTrue(limiter.tryAcquire(maidA, ownerA, 40), "a clock set back starts a new window");
    }

    @Test
    void proposalsAreCappedExpireAndRunOnceForTheirOwner() throws Exception {
        limit("agent.max_pending_proposals_per_maid").set(2);
        limit("agent.max_pending_proposals_per_owner").set(3);
        limit("agent.max_pending_proposals_global").set(4);
        limit("agent.proposal_timeout_ticks").set(200);
        // Game time 1000 with a 200-tick timeout puts each proposal's deadline at tick 1200.
        server.overworld().setGameTime(1000);
        PendingActionManager manager = PendingActionManager.get(server);
        ServerPlayer owner = new ServerPlayer(server.overworld(), UUID.randomUUID(), "Owner");
        ServerPlayer other = new ServerPlayer(server.overworld(), UUID.randomUUID(), "Other");
        UUID maidA = UUID.randomUUID();
        AtomicInteger runs = new AtomicInteger();
        // Counts executions, to show each confirmed proposal runs once and refused, rejected or
        // expired ones never run.
        PendingActionManager.ProposedAction counted = () -> {
            runs.incrementAndGet();
            return PendingActionManager.ActionResult.success("done");
        };

        // Caps trace: maidA allows p1 and p2, so p3 is refused. The owner's third slot goes to p4,
        // so p5 is refused. Other's p6 fills the fourth server slot, so p7 is refused. Refused
        // proposals still end up in the audit log as proposal_capacity_rejected.
        UUID p1 = manager.propose(owner, maidA, 1, "p1", ticket("p1"), counted).orElseThrow();
        UUID p2 = manager.propose(owner, maidA, 1, "p2", ticket("p2"), counted).orElseThrow();
        assertTrue(manager.propose(owner, maidA, 1, "p3", ticket("p3"), counted).isEmpty(), "per-maid cap");
        UUID p4 = manager.propose(owner, UUID.randomUUID(), 1, "p4", ticket("p4"), counted).orElseThrow();
        assertTrue(manager.propose(owner, UUID.randomUUID(), 1, "p5", ticket("p5"), counted).isEmpty(),
                "per-owner cap");
        UUID p6 = manager.propose(other, UUID.randomUUID(), 1, "p6", ticket("p6"), counted).orElseThrow();
        ServerPlayer third = new ServerPlayer(server.overworld(), UUID.randomUUID(), "Third");
        assertTrue(manager.propose(third, UUID.randomUUID(), 1, "p7", ticket("p7"), counted).isEmpty(),
                "global cap");

        // Another player can neither confirm nor reject the owner's proposal, and p1 stays pending
        // for its owner.
        assertEquals("not_proposal_owner", manager.confirm(other, p1).message());
        assertEquals("not_proposal_owner", manager.reject(other, p1).message());
        assertTrue(manager.confirm(owner, p1).success());
        // One-shot use: a second confirm of p1 finds nothing, and the action ran once.
        assertEquals("proposal_missing_or_expired", manager.confirm(owner, p1).message());
        assertEquals(1, runs.get());
        assertEquals("proposal_rejected", manager.reject(owner, p2).message());
        assertEquals("proposal_missing_or_expired", manager.confirm(owner, p2).message());
        // p1 and p2 are gone, so maidA and the owner have room again for p8, whose action throws.
        UUID p8 = manager.propose(owner, maidA, 1, "p8", ticket("p8"), () -> {
            throw new IllegalStateException("boom");
        }).orElseThrow();
        // The thrown exception is caught and reported as execution_failed; the audit records
        // confirmed_exception.
        assertEquals("execution_failed", manager.confirm(owner, p8).message());

        // At 1199, p6 (deadline 1200) can still be confirmed. At 1200, p4 has expired, and runs
        // stays at 2 (p1 and p6).
        server.overworld().setGameTime(1199);
        manager.tick(1199);
        assertTrue(manager.confirm(other, p6).success(), "still valid one tick before its deadline");
        server.overworld().setGameTime(1200);
        manager.tick(1200);
        assertEquals("proposal_missing_or_expired", manager.confirm(owner, p4).message());
        assertEquals(2, runs.get());

        // Closing the service first means every queued audit line is in the file before it is
        // read.
        AfnAuditService.close(server);
        Map<String, String> outcomes = auditOutcomes();
        assertEquals(Map.of("p1", "confirmed_success", "p2", "owner_rejected",
                "p3", "proposal_capacity_rejected", "p4", "proposal_expired",
                "p5", "proposal_capacity_rejected", "p6", "confirmed_success",
                "p7", "proposal_capacity_rejected", "p8", "confirmed_exception"), outcomes);
    }

    private static ModConfigSpec.IntValue limit(String name) {
        return (ModConfigSpec.IntValue) SfnServerConfig.SPEC.getValues().get(name);
    }

    /**
     * Each proposal needs its own reserved audit ticket; only the call id varies, and it becomes
     * the key in auditOutcomes.
     */
    private AfnAuditTicket ticket(String call) {
        Optional<AfnAuditTicket> ticket = AfnAuditService.get(server)
                .reserve(UUID.randomUUID(), UUID.randomUUID(), "pulse_channel", "lamp", call);
        return ticket.orElseThrow();
    }

    /** Outcome of each audited call id, read from the audit log once the writer has drained. */
    private Map<String, String> auditOutcomes() throws Exception {
        Path file = server.getWorldPath(LevelResource.ROOT)
                .resolve("touhou_little_maid_afn").resolve("audit.log");
        Map<String, String> outcomes = new HashMap<>();
        for (String line : Files.readAllLines(file)) {
            // A later line for the same call id overwrites an earlier one, so the map holds each
            // call's last outcome. A line without the field maps to "".
            outcomes.put(field(line, "call="), field(line, "outcome="));
        }
        return outcomes;
    }

    private static String field(String line, String prefix) {
        for (String part : line.split("\t")) {
            if (part.startsWith(prefix)) return part.substring(prefix.length());
        }
        return "";
    }
}
