/*
 * Tracks request/response pairs on a runtime's channel bindings: begin pulses a trigger binding
 * and registers a pending query, and later calls to tick compare the result binding's cached
 * reception against a snapshot taken before the pulse. Pending queries live in one
 * insertion-ordered map keyed by a random id, capped both overall and per maid, and each carries
 * its own mutable change-tracking state. Every query ends by completing its future exactly once,
 * from begin when it is rejected early, from tick when it settles, fails or times out, or from a
 * cancel method. Both tick and cancel first collect completions and then complete futures after
 * iteration, so callbacks that call back into the tracker cannot disturb the map while it is being
 * walked.
 */
package com.daltedex.maid.agent.stock;

import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.maid.runtime.BindingRuntime;
import com.daltedex.maid.runtime.MaidAfnRuntime;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Correlates one stock pulse with a later generation of the sampled result.
 * Reception current-state is level state, so an already-high value cannot prove
 * that the current pulse caused it; an unchanged value is therefore reported as
 * freshness unknown rather than as observed.
 */
public final class StockQueryTracker {
    /**
     * Passed as the last argument of every trigger pulse, together with the fixed value 15.
     */
    public static final int TRIGGER_TICKS = 4;
    public static final int DEFAULT_MAX_PENDING = 128;
    public static final int DEFAULT_MAX_PENDING_PER_MAID = 8;
    /**
     * Hard ceiling for the overall cap accepted by the constructor.
     */
    public static final int MAX_PENDING = 4096;
    /**
     * Upper bound for both settleTicks and timeoutTicks.
     */
    public static final int MAX_TIMING_TICKS = 72_000;

    private final int maxPending;
    private final int maxPendingPerMaid;
    /**
     * Only queries whose trigger pulse succeeded are stored here; insertion order makes tick and
     * cancel visit the oldest queries first.
     */
    private final LinkedHashMap<UUID, PendingQuery> pending = new LinkedHashMap<>();

    public StockQueryTracker() {
        this(DEFAULT_MAX_PENDING, DEFAULT_MAX_PENDING_PER_MAID);
    }

    /**
     * The per-maid cap may not exceed the overall cap, so (128, 8) is accepted while (10, 20) or
     * (0, 1) throws.
     */
    public StockQueryTracker(int maxPending, int maxPendingPerMaid) {
        if (maxPending < 1 || maxPending > MAX_PENDING) {
            throw new IllegalArgumentException("maxPending must contain 1 to " + MAX_PENDING + " queries");
        }
        if (maxPendingPerMaid < 1 || maxPendingPerMaid > maxPending) {
            throw new IllegalArgumentException("maxPendingPerMaid must contain 1 to maxPending queries");
        }
        this.maxPending = maxPending;
        this.maxPendingPerMaid = maxPendingPerMaid;
    }

    public CompletableFuture<QueryResult> query(
            MaidAfnRuntime runtime,
            String triggerAlias,
            String resultAlias,
            long gameTime,
            int settleTicks,
            int timeoutTicks) {
        return begin(runtime, triggerAlias, resultAlias, gameTime, settleTicks, timeoutTicks).future();
    }

    /**
     * Argument errors throw, but every other rejection returns a handle whose future is already
     * completed as unavailable, with a fresh id that is never stored. Checks run in a fixed order:
     * alias clash, overall capacity, per-maid capacity, duplicate, binding state, then the pulse
     * itself, so a maid already holding eight queries gets maid_query_capacity_reached even if its
     * bindings are detached.
     */
    public QueryHandle begin(
            MaidAfnRuntime runtime,
            String triggerAlias,
            String resultAlias,
            long gameTime,
            int settleTicks,
            int timeoutTicks) {
        Objects.requireNonNull(runtime, "runtime");
        String safeTrigger = normalizeAlias(triggerAlias, "triggerAlias");
        String safeResult = normalizeAlias(resultAlias, "resultAlias");
        validateTiming(settleTicks, timeoutTicks);
        UUID queryId = UUID.randomUUID();
        CompletableFuture<QueryResult> future = new CompletableFuture<>();
        // Trigger and result are compared after normalization, so " Lever" and "lever" count as
        // the same alias.
        if (safeTrigger.equals(safeResult)) {
            future.complete(unavailable(safeResult, null, gameTime, "trigger_and_result_alias_must_differ"));
            return new QueryHandle(queryId, future);
        }
        if (pending.size() >= maxPending) {
            future.complete(unavailable(safeResult, null, gameTime, "tracker_capacity_reached"));
            return new QueryHandle(queryId, future);
        }
        if (countForMaid(runtime.maidId()) >= maxPendingPerMaid) {
            future.complete(unavailable(safeResult, null, gameTime, "maid_query_capacity_reached"));
            return new QueryHandle(queryId, future);
        }
        // At most one pending query per maid, trigger and result triple; a repeat call is refused
        // instead of pulsing the trigger a second time.
        if (hasEquivalentPending(runtime.maidId(), safeTrigger, safeResult)) {
            future.complete(unavailable(safeResult, null, gameTime, "equivalent_query_pending"));
            return new QueryHandle(queryId, future);
        }

        Optional<BindingRuntime> triggerBinding = runtime.findBinding(safeTrigger);
        Optional<BindingRuntime> resultBinding = runtime.findBinding(safeResult);
        if (triggerBinding.isEmpty()
                || resultBinding.isEmpty()
                || !triggerBinding.get().descriptor().mode().canSend()
                || !resultBinding.get().descriptor().mode().canReceive()
                || !runtime.attachmentRequested()
                || !triggerBinding.get().attached()
                || !resultBinding.get().attached()) {
            future.complete(unavailable(safeResult, null, gameTime, "binding_unavailable"));
            return new QueryHandle(queryId, future);
        }

        // The baseline is read before the pulse so any later difference can be attributed to a
        // moment after it; if the result binding has not received anything yet, baselineKnown
        // stays false and observe adopts the first reception as baseline instead of counting it as
        // a change.
        boolean baselineKnown = resultBinding.get().receptionObserved();
        ReceptionSnapshot baseline = ReceptionSnapshot.from(runtime.cachedReception(safeResult));
        PendingQuery query = new PendingQuery(
                queryId,
                runtime,
                safeTrigger,
                safeResult,
                gameTime,
                saturatingAdd(gameTime, timeoutTicks),
                settleTicks,
                baselineKnown,
                baseline,
                future);
        // A throwing pulse leaves nothing registered, and the result carries the pre-pulse
        // baseline snapshot.
        try {
            runtime.pulse(safeTrigger, 15, null, gameTime, TRIGGER_TICKS);
        } catch (RuntimeException failure) {
            future.complete(unavailable(safeResult, baseline, gameTime, "trigger_unavailable"));
            return new QueryHandle(queryId, future);
        }
        // Registration happens only after the pulse returns, so pending never holds a query whose
        // trigger was not sent.
        pending.put(queryId, query);
        return new QueryHandle(queryId, future);
    }

    /**
     * Advances every pending query; callers are expected to call this once per game tick with a
     * non-decreasing time.
     */
    public void tick(long gameTime) {
        tickMatching(null, gameTime);
    }

    /**
     * Advances only the queries owned by one maid, leaving others untouched until their own tick.
     */
    public void tick(UUID maidId, long gameTime) {
        tickMatching(Objects.requireNonNull(maidId, "maidId"), gameTime);
    }

    /**
     * Entries whose future is already done, for example completed or cancelled by the caller
     * through the handle, are dropped without being observed.
     */
    private void tickMatching(UUID maidFilter, long gameTime) {
        List<Completion> completions = new ArrayList<>();
        Iterator<Map.Entry<UUID, PendingQuery>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingQuery query = iterator.next().getValue();
            if (maidFilter != null && !maidFilter.equals(query.runtime().maidId())) {
                continue;
            }
            if (query.future().isDone()) {
                iterator.remove();
                continue;
            }
            QueryResult result = observe(query, gameTime);
            if (result != null) {
                iterator.remove();
                completions.add(new Completion(query.future(), result));
            }
        }
        // Completing after the loop keeps synchronous future callbacks from modifying pending
        // while the iterator is live.
        for (Completion completion : completions) {
            completion.future().complete(completion.result());
        }
    }

    /**
     * Returns null to keep the query pending, or the final result. Example: started at 100 with
     * settle 5 and timeout 40 gives timeoutAt 140; a change seen at 110 yields a settled result at
     * 115 or later, but a further change at 113 pushes that to 118.
     */
    private QueryResult observe(PendingQuery query, long gameTime) {
        MaidAfnRuntime runtime = query.runtime();
        Optional<BindingRuntime> resultBinding = runtime.findBinding(query.resultAlias());
        // Losing the binding or the attachment ends the query at once with the last snapshot seen,
        // without waiting for timeout.
        if (!runtime.attachmentRequested()
                || resultBinding.isEmpty()
                || !resultBinding.get().descriptor().mode().canReceive()
                || !resultBinding.get().attached()) {
            return unavailable(query.resultAlias(), query.lastSeen(), gameTime, "binding_unavailable");
        }
        // With no reception observed yet there is nothing to compare, so the query simply waits
        // until its deadline.
        if (!resultBinding.get().receptionObserved()) {
            return gameTime >= query.timeoutAt() ? timedOut(query, gameTime) : null;
        }

        ReceptionSnapshot current = ReceptionSnapshot.from(runtime.cachedReception(query.resultAlias()));
        if (!query.baselineKnown()) {
            query.establishBaseline(current);
        } else if (!current.equals(query.lastSeen())) {
            query.observeChange(current, gameTime);
        }
        // Settling requires a change since the pulse and then settleTicks further ticks without
        // another change; with settleTicks 0 a change settles on the same tick it is seen.
        if (query.changedAfterTrigger()
                && gameTime >= saturatingAdd(query.lastChangeTick(), query.settleTicks())) {
            // A change that ended with no value present still settles, but as unavailable rather
            // than observed.
            if (query.lastSeen().hasValue()) {
                return result(
                        QueryStatus.OBSERVED_AFTER_TRIGGER,
                        query.resultAlias(),
                        query.lastSeen(),
                        query.startedAt(),
                        gameTime,
                        true,
                        "result_changed_and_settled");
            }
            return result(
                    QueryStatus.UNAVAILABLE,
                    query.resultAlias(),
                    query.lastSeen(),
                    query.startedAt(),
                    gameTime,
                    true,
                    "result_became_unavailable");
        }
        return gameTime >= query.timeoutAt() ? timedOut(query, gameTime) : null;
    }

    /**
     * Chooses the outcome at the deadline: changed with a value gives observed but unsettled, a
     * value that never changed gives freshness unknown, a change to no value gives unavailable,
     * and no value with no change gives timeout. lastSeen is never null here because the baseline
     * snapshot is always built in begin.
     */
    private QueryResult timedOut(PendingQuery query, long gameTime) {
        ReceptionSnapshot snapshot = query.lastSeen();
        if (query.changedAfterTrigger() && snapshot.hasValue()) {
            return result(
                    QueryStatus.OBSERVED_AFTER_TRIGGER,
                    query.resultAlias(),
                    snapshot,
                    query.startedAt(),
                    gameTime,
                    false,
                    "result_changed_before_timeout");
        }
        if (snapshot.hasValue()) {
            return result(
                    QueryStatus.FRESHNESS_UNKNOWN,
                    query.resultAlias(),
                    snapshot,
                    query.startedAt(),
                    gameTime,
                    false,
                    "result_unchanged_at_timeout");
        }
        if (query.changedAfterTrigger()) {
            return result(
                    QueryStatus.UNAVAILABLE,
                    query.resultAlias(),
                    snapshot,
                    query.startedAt(),
                    gameTime,
                    false,
                    "result_unavailable_at_timeout");
        }
        return result(
                QueryStatus.TIMEOUT,
                query.resultAlias(),
                snapshot,
                query.startedAt(),
                gameTime,
                false,
                "no_result_observed_before_timeout");
    }

    /**
     * Returns how many still-open futures this call completed.
     */
    public int cancelByMaid(UUID maidId) {
        return cancelByMaid(maidId, "maid_runtime_cancelled");
    }

    public int cancelByMaid(UUID maidId, String reason) {
        UUID safeMaidId = Objects.requireNonNull(maidId, "maidId");
        String safeReason = normalizeReason(reason);
        return cancelMatching(safeMaidId, safeReason);
    }

    public int cancelAll() {
        return cancelAll("tracker_cancelled");
    }

    public int cancelAll(String reason) {
        return cancelMatching(null, normalizeReason(reason));
    }

    /**
     * Every matching entry is removed, but already-done futures are skipped and not counted.
     * Cancellation has no current game time, so startedAt is reused as the completion tick.
     */
    private int cancelMatching(UUID maidFilter, String reason) {
        List<Completion> completions = new ArrayList<>();
        Iterator<Map.Entry<UUID, PendingQuery>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            PendingQuery query = iterator.next().getValue();
            if (maidFilter != null && !maidFilter.equals(query.runtime().maidId())) {
                continue;
            }
            iterator.remove();
            if (query.future().isDone()) {
                continue;
            }
            completions.add(new Completion(
                    query.future(),
                    result(
                            QueryStatus.UNAVAILABLE,
                            query.resultAlias(),
                            query.lastSeen(),
                            query.startedAt(),
                            query.startedAt(),
                            false,
                            reason)));
        }
        for (Completion completion : completions) {
            completion.future().complete(completion.result());
        }
        return completions.size();
    }

    public int pendingCount() {
        return pending.size();
    }

    public int pendingCount(UUID maidId) {
        return countForMaid(Objects.requireNonNull(maidId, "maidId"));
    }

    /**
     * Lets callers build an unavailable result in the same shape as the tracker's own: a null or
     * blank alias becomes "unknown", a negative game time is clamped to 0, and an empty or
     * over-long detail throws.
     */
    public static QueryResult unavailableResult(String alias, long gameTime, String detail) {
        return unavailable(
                normalizeAliasOrUnknown(alias),
                null,
                Math.max(0L, gameTime),
                normalizeReason(detail));
    }

    private static String normalizeAliasOrUnknown(String value) {
        if (value == null || value.isBlank()) {
            return "unknown";
        }
        return normalizeAlias(value, "resultAlias");
    }

    /**
     * Linear scans over all pending queries; the overall cap bounds each scan at 4096 entries.
     */
    private int countForMaid(UUID maidId) {
        int count = 0;
        for (PendingQuery query : pending.values()) {
            if (query.runtime().maidId().equals(maidId)) {
                count++;
            }
        }
        return count;
    }

    private boolean hasEquivalentPending(UUID maidId, String triggerAlias, String resultAlias) {
        for (PendingQuery query : pending.values()) {
            if (query.runtime().maidId().equals(maidId)
                    && query.triggerAlias().equals(triggerAlias)
                    && query.resultAlias().equals(resultAlias)) {
                return true;
            }
        }
        return false;
    }

    private static QueryResult unavailable(
            String alias, ReceptionSnapshot snapshot, long gameTime, String detail) {
        return result(
                QueryStatus.UNAVAILABLE, alias, snapshot, gameTime, gameTime, false, detail);
    }

    /**
     * A null snapshot becomes an empty Optional, which is how results rejected before any reading
     * was taken carry no snapshot.
     */
    private static QueryResult result(
            QueryStatus status,
            String alias,
            ReceptionSnapshot snapshot,
            long startedAt,
            long completedAt,
            boolean settled,
            String detail) {
        return new QueryResult(
                status, alias, Optional.ofNullable(snapshot), startedAt, completedAt, settled, detail);
    }

    /**
     * Settle must be strictly below timeout so a change seen early can settle before the deadline;
     * settle 5 with timeout 5 is rejected, settle 0 with timeout 1 is the smallest accepted pair.
     */
    private static void validateTiming(int settleTicks, int timeoutTicks) {
        if (settleTicks < 0 || settleTicks > MAX_TIMING_TICKS) {
            throw new IllegalArgumentException("settleTicks must contain 0 to " + MAX_TIMING_TICKS + " ticks");
        }
        if (timeoutTicks < 1 || timeoutTicks > MAX_TIMING_TICKS) {
            throw new IllegalArgumentException("timeoutTicks must contain 1 to " + MAX_TIMING_TICKS + " ticks");
        }
        if (settleTicks >= timeoutTicks) {
            throw new IllegalArgumentException("settleTicks must be below timeoutTicks");
        }
    }

    /**
     * Stripping and lower-casing with the root locale makes alias matching independent of
     * surrounding whitespace, letter case and the default locale.
     */
    private static String normalizeAlias(String value, String label) {
        String normalized = Objects.requireNonNull(value, label).strip();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(label + " cannot be blank");
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Length is counted in code points, so a character outside the basic plane counts once toward
     * the 128 limit.
     */
    private static String normalizeReason(String value) {
        String normalized = Objects.requireNonNull(value, "reason").strip();
        if (normalized.isEmpty() || normalized.codePointCount(0, normalized.length()) > 128) {
            throw new IllegalArgumentException("reason must contain 1 to 128 characters");
        }
        return normalized;
    }

    /**
     * Clamps instead of wrapping; with value Long.MAX_VALUE - 10 and increment 20 the result is
     * Long.MAX_VALUE. Increments at the shown call sites are validated as non-negative, which this
     * check relies on.
     */
    private static long saturatingAdd(long value, int increment) {
        return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : value + increment;
    }

    public record QueryHandle(UUID queryId, CompletableFuture<QueryResult> future) {
        public QueryHandle {
            Objects.requireNonNull(queryId, "queryId");
            Objects.requireNonNull(future, "future");
        }
    }

    /**
     * Mutable per-query state, changed only by observe through establishBaseline and
     * observeChange; the tracker is not synchronized, so all access is expected from a single
     * thread.
     */
    private static final class PendingQuery {
        private final UUID queryId;
        private final MaidAfnRuntime runtime;
        private final String triggerAlias;
        private final String resultAlias;
        private final long startedAt;
        private final long timeoutAt;
        private final int settleTicks;
        private final CompletableFuture<QueryResult> future;
        /**
         * Becomes true at most once, when the first reception after an unobserved start is adopted
         * as baseline.
         */
        private boolean baselineKnown;
        /**
         * Starts as the pre-pulse snapshot and always holds the most recent snapshot compared
         * against.
         */
        private ReceptionSnapshot lastSeen;
        private boolean changedAfterTrigger;
        /**
         * Meaningful only once changedAfterTrigger is true; until then it stays 0.
         */
        private long lastChangeTick;

        private PendingQuery(
                UUID queryId,
                MaidAfnRuntime runtime,
                String triggerAlias,
                String resultAlias,
                long startedAt,
                long timeoutAt,
                int settleTicks,
                boolean baselineKnown,
                ReceptionSnapshot baseline,
                CompletableFuture<QueryResult> future) {
            this.queryId = queryId;
            this.runtime = runtime;
            this.triggerAlias = triggerAlias;
            this.resultAlias = resultAlias;
            this.startedAt = startedAt;
            this.timeoutAt = timeoutAt;
            this.settleTicks = settleTicks;
            this.baselineKnown = baselineKnown;
            this.lastSeen = baseline;
            this.future = future;
        }

        private void establishBaseline(ReceptionSnapshot snapshot) {
            baselineKnown = true;
            lastSeen = snapshot;
        }

        private void observeChange(ReceptionSnapshot snapshot, long gameTime) {
            lastSeen = snapshot;
            changedAfterTrigger = true;
            lastChangeTick = gameTime;
        }

        private MaidAfnRuntime runtime() {
            return runtime;
        }

        private String triggerAlias() {
            return triggerAlias;
        }

        private String resultAlias() {
            return resultAlias;
        }

        private long startedAt() {
            return startedAt;
        }

        private long timeoutAt() {
            return timeoutAt;
        }

        private int settleTicks() {
            return settleTicks;
        }

        private boolean baselineKnown() {
            return baselineKnown;
        }

        private ReceptionSnapshot lastSeen() {
            return lastSeen;
        }

        private boolean changedAfterTrigger() {
            return changedAfterTrigger;
        }

        private long lastChangeTick() {
            return lastChangeTick;
        }

        private CompletableFuture<QueryResult> future() {
            return future;
        }
    }

    private record Completion(CompletableFuture<QueryResult> future, QueryResult result) {
    }

    /**
     * Strength is limited to 0 to 15 and the change version must be non-negative, so a reception
     * outside those ranges makes from throw.
     */
    public record ReceptionSnapshot(int strength, long changeVersion, Optional<ChannelValue> value) {
        public ReceptionSnapshot {
            if (strength < 0 || strength > 15) {
                throw new IllegalArgumentException("strength must contain 0 to 15");
            }
            if (changeVersion < 0L) {
                throw new IllegalArgumentException("changeVersion cannot be negative");
            }
            value = Objects.requireNonNull(value, "value");
        }

        /**
         * Only the inner value of the reception's value is kept; any other data on the received
         * wrapper is dropped.
         */
        public static ReceptionSnapshot from(ChannelReception reception) {
            Objects.requireNonNull(reception, "reception");
            return new ReceptionSnapshot(
                    reception.strength(),
                    reception.changeVersion(),
                    reception.value().map(received -> received.value()));
        }

        public boolean hasValue() {
            return value.isPresent();
        }
    }

    /**
     * Each constant carries a lower-case code used by QueryResult.status.
     */
    public enum QueryStatus {
        OBSERVED_AFTER_TRIGGER("observed_after_trigger"),
        FRESHNESS_UNKNOWN("freshness_unknown"),
        UNAVAILABLE("unavailable"),
        TIMEOUT("timeout");

        private final String code;

        QueryStatus(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    public record QueryResult(
            QueryStatus outcome,
            String resultAlias,
            Optional<ReceptionSnapshot> snapshot,
            long startedAtTick,
            long completedAtTick,
            boolean settled,
            String detail) {
        /**
         * The alias and detail are normalized again here, so a result built anywhere gets
         * lower-case aliases and a detail of 1 to 128 characters, or throws.
         */
        public QueryResult {
            Objects.requireNonNull(outcome, "outcome");
            resultAlias = normalizeAlias(resultAlias, "resultAlias");
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            detail = normalizeReason(detail);
        }

        public String status() {
            return outcome.code();
        }
    }
}
