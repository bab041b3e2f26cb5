/*
 * Publishes text statements one at a time on a single send-capable AFN binding, holding each
 * written (HIGH) for a set number of ticks and then cleared (LOW) before the next one starts.
 * Callers get a future from submit, which first checks for pending duplicates, then cooldowns,
 * then capacity. The owner must call tick once per game tick to drive the IDLE, HIGH, LOW cycle,
 * which completes each future when its write succeeds or fails. Cooldowns keyed by semantic key
 * are recorded only after a successful write, pruned on every submit and tick, and capped in
 * count. cancelAll fails every outstanding future and clears the channel.
 */
package com.daltedex.maid.agent.logistics;

import com.daltedex.api.channel.ChannelValue;
import com.daltedex.maid.runtime.BindingRuntime;
import com.daltedex.maid.runtime.MaidAfnRuntime;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Serialized queue for logistic intent statements.
 *
 * <p>The queue publishes one statement, holds it for the high edge, clears it for the low edge, and only then
 * advances. Publication means that the channel write completed; it does not imply that an order was matched.</p>
 */
public final class LogisticsDispatchQueue {
    public static final int EDGE_TICKS = 4;
    public static final int MIN_EDGE_TICKS = 2;
    public static final int MAX_EDGE_TICKS = 40;
    public static final int DEFAULT_CAPACITY = 16;
    public static final int DEFAULT_COOLDOWN_TICKS = 20;
    public static final int MAX_CAPACITY = 1024;
    /**
     * Upper bound of 1,728,000 ticks for a cooldown.
     */
    public static final int MAX_COOLDOWN_TICKS = 86_400 * 20;
    /**
     * Returned by DispatchResult.status, meaning only that the channel write finished.
     */
    public static final String PUBLISHED_UNCONFIRMED = "published_unconfirmed";

    private final MaidAfnRuntime runtime;
    private final String alias;
    private final int capacity;
    private final int cooldownTicks;
    private final int highTicks;
    private final int lowTicks;
    /**
     * At least 16, otherwise twice the capacity: capacity 4 gives 16, capacity 64 gives 128.
     */
    private final int maxCooldownEntries;
    private final ArrayDeque<Entry> waiting = new ArrayDeque<>();
    /**
     * Insertion order lets rememberCooldown evict the oldest key first.
     */
    private final LinkedHashMap<String, Long> cooldownUntil = new LinkedHashMap<>();

    private Entry active;
    private Phase phase = Phase.IDLE;
    /**
     * Tick at or after which the current phase may end; tick compares it with >=.
     */
    private long phaseDeadline;
    /**
     * The most recent write or clear failure; later successes do not reset it.
     */
    private RuntimeException lastFailure;

    public LogisticsDispatchQueue(MaidAfnRuntime runtime, String alias) {
        this(runtime, alias, DEFAULT_CAPACITY, DEFAULT_COOLDOWN_TICKS);
    }

    public LogisticsDispatchQueue(MaidAfnRuntime runtime, String alias, int capacity, int cooldownTicks) {
        // Both edges default to EDGE_TICKS, so each statement occupies the channel for at least 8
        // ticks.
        this(runtime, alias, capacity, cooldownTicks, EDGE_TICKS, EDGE_TICKS);
    }

    public LogisticsDispatchQueue(MaidAfnRuntime runtime,
                                  String alias,
                                  int capacity,
                                  int cooldownTicks,
                                  int highTicks,
                                  int lowTicks) {
        this.runtime = Objects.requireNonNull(runtime, "runtime");
        // The binding lookup uses the stripped, lower-cased alias, while the error message below
        // shows the raw argument.
        this.alias = normalizeAlias(alias);
        if (capacity < 1 || capacity > MAX_CAPACITY) {
            throw new IllegalArgumentException("capacity must contain 1 to " + MAX_CAPACITY + " entries");
        }
        if (cooldownTicks < 0 || cooldownTicks > MAX_COOLDOWN_TICKS) {
            throw new IllegalArgumentException("cooldownTicks must contain 0 to " + MAX_COOLDOWN_TICKS + " ticks");
        }
        if (highTicks < MIN_EDGE_TICKS || highTicks > MAX_EDGE_TICKS) {
            throw new IllegalArgumentException("highTicks must contain " + MIN_EDGE_TICKS
                    + " to " + MAX_EDGE_TICKS + " ticks");
        }
        if (lowTicks < MIN_EDGE_TICKS || lowTicks > MAX_EDGE_TICKS) {
            throw new IllegalArgumentException("lowTicks must contain " + MIN_EDGE_TICKS
                    + " to " + MAX_EDGE_TICKS + " ticks");
        }
        // Failing here means every later write and clear targets a known binding that can send.
        BindingRuntime binding = runtime.findBinding(this.alias)
                .orElseThrow(() -> new IllegalArgumentException("Unknown AFN binding alias: " + alias));
        if (!binding.descriptor().mode().canSend()) {
            throw new IllegalArgumentException("AFN binding cannot send: " + alias);
        }
        this.capacity = capacity;
        this.cooldownTicks = cooldownTicks;
        this.highTicks = highTicks;
        this.lowTicks = lowTicks;
        this.maxCooldownEntries = Math.max(16, capacity * 2);
    }

    /**
     * Queues one statement. The semantic key is the statement exactly after strip.
     */
    public CompletableFuture<DispatchResult> submit(String statement, long gameTime) {
        // The stripped statement is its own key, so " a " and "a" count as duplicates.
        String safeStatement = normalizeStatement(statement);
        return submitValidated(safeStatement, safeStatement, gameTime);
    }

    /**
     * Queues a validated statement under a caller-supplied deduplication key.
     */
    public CompletableFuture<DispatchResult> submit(String statement, String semanticKey, long gameTime) {
        return submitValidated(
                normalizeStatement(statement),
                normalizeSemanticKey(semanticKey),
                gameTime
        );
    }

    private CompletableFuture<DispatchResult> submitValidated(String statement, String semanticKey, long gameTime) {
        // Prune first so an expired cooldown cannot cause a rejection.
        pruneCooldowns(gameTime);
        if (containsPendingSemanticKey(semanticKey)) {
            // Rejections come back as already-failed futures, not thrown exceptions; only bad
            // arguments throw.
            return rejected(RejectReason.DUPLICATE_PENDING,
                    "An equivalent logistics statement is already pending");
        }
        Long cooldownEnd = cooldownUntil.get(semanticKey);
        // The end tick is exclusive: a write at tick 100 with cooldown 20 stores 120, so a submit
        // at 119 is rejected and one at 120 is accepted.
        if (cooldownEnd != null && gameTime < cooldownEnd) {
            return rejected(RejectReason.COOLDOWN,
                    "An equivalent logistics statement is cooling down");
        }
        // The active entry counts too, so with capacity 1 nothing can queue while a statement is
        // on the channel.
        if (outstandingCount() >= capacity) {
            return rejected(RejectReason.QUEUE_FULL, "The logistics dispatch queue is full");
        }
        CompletableFuture<DispatchResult> result = new CompletableFuture<>();
        waiting.addLast(new Entry(ChannelValue.text(statement), semanticKey, result));
        return result;
    }

    /** Advances the serialized edge state by one tick. */
    public void tick(long gameTime) {
        pruneCooldowns(gameTime);
        switch (phase) {
            // An idle queue publishes the next entry in the same tick it is found.
            case IDLE -> beginNext(gameTime);
            case HIGH -> {
                // Example with highTicks 4: published at tick 100, cleared at tick 104. With
                // lowTicks 4 the next statement starts at tick 108.
                if (gameTime >= phaseDeadline) {
                    enterLow(gameTime);
                }
            }
            case LOW -> {
                if (gameTime >= phaseDeadline) {
                    // The next entry starts in the same tick the low edge ends, so no idle tick
                    // separates statements.
                    active = null;
                    phase = Phase.IDLE;
                    beginNext(gameTime);
                }
            }
        }
    }

    private void beginNext(long gameTime) {
        Entry next = waiting.pollFirst();
        if (next == null) {
            return;
        }
        active = next;
        phase = Phase.HIGH;
        phaseDeadline = saturatingAdd(gameTime, highTicks);
        try {
            runtime.write(alias, 15, next.statement());
            // The cooldown is stored before the future completes, so a callback that resubmits the
            // same key sees it. Because the entry is still active at that point, that resubmit is
            // rejected as DUPLICATE_PENDING.
            rememberCooldown(next.semanticKey(), gameTime);
            next.result().complete(new DispatchResult(alias, gameTime));
        } catch (RuntimeException failure) {
            lastFailure = failure;
            next.result().completeExceptionally(new DispatchFailedException(failure));
            // Keep the serialized low edge even after a failed publication.
            enterLow(gameTime);
        }
    }

    private void enterLow(long gameTime) {
        try {
            runtime.clear(alias);
            phase = Phase.LOW;
            // The low deadline counts from the tick the clear succeeded, not from the original
            // high deadline.
            phaseDeadline = saturatingAdd(gameTime, lowTicks);
        } catch (RuntimeException failure) {
            lastFailure = failure;
            // Do not pretend that an uncertain low edge was observed. Stay in the high phase
            // and retry the clear on the next tick.
            if (active != null && !active.result().isDone()) {
                active.result().completeExceptionally(new DispatchFailedException(failure));
            }
            phase = Phase.HIGH;
            // A deadline equal to the current tick makes the next tick's HIGH check pass at once,
            // which retries enterLow.
            phaseDeadline = gameTime;
        }
    }

    /** Rejects queued and active work and clears the channel immediately. */
    public void cancelAll() {
        // One exception instance is shared by every cancelled future.
        DispatchRejectedException cancelled = new DispatchRejectedException(
                RejectReason.CANCELLED, "Logistics dispatch was cancelled");
        for (Entry entry : waiting) {
            entry.result().completeExceptionally(cancelled);
        }
        waiting.clear();
        if (active != null && !active.result().isDone()) {
            active.result().completeExceptionally(cancelled);
        }
        // A successful clear drains the link; otherwise the active statement is kept and the
        // clear is retried on the next tick.
        try {
            runtime.clear(alias);
            active = null;
            phase = Phase.IDLE;
            phaseDeadline = 0L;
        } catch (RuntimeException failure) {
            lastFailure = failure;
            phase = Phase.HIGH;
            // Long.MIN_VALUE makes the next tick's HIGH check pass, so the clear is retried
            // through enterLow. enterLow skips the active future because it is already done.
            phaseDeadline = Long.MIN_VALUE;
            // State is updated and all futures are failed before the exception propagates.
            throw failure;
        }
    }

    public MaidAfnRuntime runtime() {
        return runtime;
    }

    public String alias() {
        return alias;
    }

    public Phase phase() {
        return phase;
    }

    public int capacity() {
        return capacity;
    }

    public int outstandingCount() {
        return waiting.size() + (active == null ? 0 : 1);
    }

    /**
     * Requires no queued entries as well as the IDLE phase.
     */
    public boolean idle() {
        return phase == Phase.IDLE && active == null && waiting.isEmpty();
    }

    public Optional<RuntimeException> lastFailure() {
        return Optional.ofNullable(lastFailure);
    }

    private boolean containsPendingSemanticKey(String key) {
        // Linear scan, bounded by capacity.
        if (active != null && active.semanticKey().equals(key)) {
            return true;
        }
        for (Entry entry : waiting) {
            if (entry.semanticKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    private void rememberCooldown(String semanticKey, long gameTime) {
        // A zero cooldown records nothing, so the map stays empty.
        if (cooldownTicks == 0) {
            return;
        }
        // Removing first moves a refreshed key to the end of the eviction order.
        cooldownUntil.remove(semanticKey);
        cooldownUntil.put(semanticKey, saturatingAdd(gameTime, cooldownTicks));
        // With capacity 16 the cap is 32, so a 33rd key evicts the oldest one even if its cooldown
        // has not ended.
        while (cooldownUntil.size() > maxCooldownEntries) {
            var iterator = cooldownUntil.entrySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    private void pruneCooldowns(long gameTime) {
        // Entries expire once gameTime reaches the stored end tick, matching the exclusive check
        // in submitValidated.
        cooldownUntil.entrySet().removeIf(entry -> gameTime >= entry.getValue());
    }

    private static CompletableFuture<DispatchResult> rejected(RejectReason reason, String message) {
        return CompletableFuture.failedFuture(new DispatchRejectedException(reason, message));
    }

    private static String normalizeAlias(String value) {
        String normalized = Objects.requireNonNull(value, "alias").strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("alias cannot be blank");
        }
        // Locale.ROOT keeps lower-casing independent of the default locale, so alias matching does
        // not vary by machine.
        return normalized.toLowerCase(Locale.ROOT);
    }

    private static String normalizeStatement(String value) {
        String normalized = Objects.requireNonNull(value, "statement").strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("statement cannot be blank");
        }
        // The value is built and discarded, so anything ChannelValue.text rejects fails at submit
        // rather than inside tick.
        ChannelValue.text(normalized);
        return normalized;
    }

    private static String normalizeSemanticKey(String value) {
        String normalized = Objects.requireNonNull(value, "semanticKey").strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("semanticKey cannot be blank");
        }
        // Counts code points, not chars: 600 surrogate pairs have length 1200 but pass as 600.
        if (normalized.codePointCount(0, normalized.length()) > 1024) {
            throw new IllegalArgumentException("semanticKey is too long");
        }
        return normalized;
    }

    private static long saturatingAdd(long value, int increment) {
        // Every caller passes a non-negative increment, so this only clamps at the top:
        // Long.MAX_VALUE - 2 plus 4 yields Long.MAX_VALUE.
        return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : value + increment;
    }

    public enum Phase {
        IDLE,
        /** Statement is written to the channel. */
        HIGH,
        /** Channel is cleared, separating consecutive statements. */
        LOW
    }

    public enum RejectReason {
        DUPLICATE_PENDING,
        COOLDOWN,
        QUEUE_FULL,
        CANCELLED
    }

    /** Completion of an interface publication, not of procurement fulfillment. */
    public record DispatchResult(String alias, long publishedAtTick) {
        public DispatchResult {
            // Re-normalizing an alias that is already normalized leaves it unchanged.
            alias = LogisticsDispatchQueue.normalizeAlias(alias);
        }

        public String status() {
            return PUBLISHED_UNCONFIRMED;
        }
    }

    public static final class DispatchRejectedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private final RejectReason reason;

        public DispatchRejectedException(RejectReason reason, String message) {
            super(message);
            this.reason = Objects.requireNonNull(reason, "reason");
        }

        public RejectReason reason() {
            return reason;
        }
    }

    public static final class DispatchFailedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public DispatchFailedException(RuntimeException cause) {
            super("Failed to publish an AFN logistics statement", cause);
        }
    }

    /**
     * The result future is completed by beginNext, enterLow or cancelAll, whichever reaches it
     * first.
     */
    private record Entry(
            ChannelValue.Text statement,
            String semanticKey,
            CompletableFuture<DispatchResult> result
    ) {
    }
}
