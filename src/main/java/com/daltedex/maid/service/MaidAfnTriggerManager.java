/*
 * Runs per-maid trigger rules on the server thread and decides when each rule may run its action.
 * Each tick, process takes the maid's channel reception changes and updates per-rule state:
 * previous and current reception, change serials and pending flags. It then checks the signal and
 * value conditions. When stability, cooldown, lifetime and action budgets allow, it runs the
 * action through AfnMaidToolBroker. State is held per server in a weakly keyed map, then per maid
 * in an access-ordered map, and every maid shares server-wide pending and per-tick/per-minute
 * action counters. Canvas event nodes on NOTIFY_OWNER rules are polled separately against a
 * snapshot of the owner, and onOwnerDamaged feeds that snapshot with recent hits only for owners
 * that some tracked maid observes.
 */
package com.daltedex.maid.service;

import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelReceivedValue;
import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.maid.TouhouLittleMaidAfn;
import com.daltedex.maid.agent.AfnMaidToolBroker;
import com.daltedex.maid.config.AfnHousekeeperConfig;
import com.daltedex.maid.config.BehaviorOutputSyntax;
import com.daltedex.maid.config.CanvasEventCondition;
import com.daltedex.maid.config.CanvasGraph;
import com.daltedex.maid.config.ChannelBinding;
import com.daltedex.maid.config.SignalTriggerCondition;
import com.daltedex.maid.config.TriggerRule;
import com.daltedex.maid.config.TriggerValueCondition;
import com.daltedex.maid.data.AfnMaidConfigRecord;
import com.daltedex.maid.runtime.MaidAfnRuntime;
import com.daltedex.maid.server.SfnServerConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Static holder only; every entry point checks that it runs on the owning server's thread, because
 * nothing below STATES is synchronized.
 */
public final class MaidAfnTriggerManager {
    /**
     * Weak keys let a server's whole state be dropped once the server object is unreachable, even
     * if clear is never called. The synchronized wrapper only protects this outer map.
     */
    private static final Map<MinecraftServer, ServerState> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Shared cap, applied both to tracked maid states and to the per-owner damage history map.
     */
    private static final int MAX_TRACKED_MAIDS = 4096;
    /**
     * Length of the budget window: 20 ticks per second times 60 gives 1200 ticks.
     */
    private static final long TICKS_PER_MINUTE = 20L * 60L;
    /**
     * Sentinel for "never set". Since no game time is below it, a nextAllowedTick of NEVER means
     * no cooldown is active, and a minuteStart of NEVER forces a window reset.
     */
    private static final long NEVER = Long.MIN_VALUE;

    private MaidAfnTriggerManager() {
    }

    public static void process(
            EntityMaid maid,
            AfnMaidConfigRecord record,
            MaidAfnRuntime runtime,
            MaidAfnRuntime.TickResult channelResult
    ) {
        // Only server-side maids on the server thread go further. Off-thread calls return without
        // touching any state.
        if (maid == null || record == null || runtime == null || channelResult == null
                || !(maid.level() instanceof ServerLevel level)
                || level.isClientSide()
                || !level.getServer().isSameThread()) {
            return;
        }
        // A disabled config, an attachment that is no longer requested, or a runtime bound to a
        // different maid UUID all drop the maid's tracked state. This releases its pending slots
        // and its damage-owner reference.
        if (!record.config().enabled()
                || !runtime.attachmentRequested()
                || !runtime.maidId().equals(maid.getUUID())) {
            clearForMaid(maid);
            return;
        }
        // 先处理到达提醒，再判定触发规则。
        MaidIncomingReminderManager.tick(maid, maid.level().getGameTime());
        ServerState state = stateFor(level.getServer());
        state.process(maid, record, runtime, channelResult, maid.level().getGameTime());
    }

    /**
     * Does nothing if no state exists yet for the server. Reminder state is cleared either way.
     */
    public static void clearForMaid(EntityMaid maid) {
        if (maid != null && maid.level() instanceof ServerLevel level) {
            ServerState state = STATES.get(level.getServer());
            if (state != null) {
                state.clear(maid.getUUID());
            }
            MaidIncomingReminderManager.clearForMaid(maid);
        }
    }

    /**
     * Drops every tracked maid, budget and damage history for the server at once.
     */
    public static void clear(MinecraftServer server) {
        if (server != null) {
            STATES.remove(server);
            MaidIncomingReminderManager.clear(server);
        }
    }

    /**
     * 为已跟踪女仆的单次工作流步骤消耗一个动作预算令牌。
     */
    public static boolean tryWorkflowStep(EntityMaid maid, long gameTime) {
        // Returns false off-thread or for a maid that process has not yet tracked, so workflow
        // steps are only allowed after at least one trigger pass. They draw from the same tick,
        // global-minute and per-maid-minute budgets as the triggers.
        if (!(maid.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) {
            return false;
        }
        ServerState state = STATES.get(level.getServer());
        MaidState tracked = state == null ? null : state.maids.get(maid.getUUID());
        if (tracked == null) {
            return false;
        }
        // The budgets are rolled first, because this can be the first budget use in a new tick,
        // before process has run.
        state.rollBudgets(gameTime);
        return state.tryActionBudget(tracked, gameTime);
    }

    /**
     * 记录被关注主人近期受到的伤害，每名主人最多保留 32 条。
     */
    public static void onOwnerDamaged(LivingDamageEvent.Post event) {
        // Only players that take positive damage after mitigation are recorded.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getNewDamage() <= 0.0F) {
            return;
        }
        ServerState state = STATES.get(player.getServer());
        if (state == null || !player.getServer().isSameThread()
                || !state.damageOwners.containsKey(player.getUUID())) {
            return;
        }
        var recent = state.damage.computeIfAbsent(
                player.getUUID(),
                ignored -> new ArrayDeque<>());
        // One counter across all owners gives every entry a strictly increasing number, so two
        // hits with equal amounts stay distinct.
        long serial = ++state.damageSerial;
        recent.addLast(new CanvasEventCondition.Damage(serial, event.getNewDamage()));
        while (recent.size() > 32) {
            recent.removeFirst();
        }
        // The damage map keeps insertion order, so it is trimmed from the owner whose history was
        // created earliest.
        while (state.damage.size() > MAX_TRACKED_MAIDS) {
            state.damage.remove(state.damage.keySet().iterator().next());
        }
    }

    /**
     * Creates the server's state on first use. Both process and tryWorkflowStep rely on it
     * existing afterwards.
     */
    private static ServerState stateFor(MinecraftServer server) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(server, ignored -> new ServerState());
        }
    }

    /**
     * 仅主人离线、审计或通知暂不可用以及通知发送失败时才重试。
     */
    private static boolean isRetryableNotificationFailure(String status) {
        // Any other status, including success, is final and is not queued for retry.
        return "owner_offline".equals(status)
                || "audit_unavailable".equals(status)
                || "notification_unavailable".equals(status)
                || "smart_notification_unavailable".equals(status)
                || "notification_failed".equals(status)
                || "smart_notification_failed".equals(status);
    }

    /**
     * 边沿与变化类条件会被排队，以便在冷却结束后仍能执行。
     */
    private static boolean isQueuedEventCondition(TriggerRule.ConditionType type) {
        // Level-style conditions are not queued. They are simply rechecked on later ticks while
        // they still hold.
        return type == TriggerRule.ConditionType.RISING
                || type == TriggerRule.ConditionType.FALLING
                || type == TriggerRule.ConditionType.VALUE_REVISION_CHANGED
                || type == TriggerRule.ConditionType.BOOLEAN_CHANGED;
    }

    /**
     * 丢弃已排队的事件及其记录的接收值。
     */
    private static void clearPendingEvent(RuleState state) {
        // Resets the stored reception to the empty zero reception and does not release the pending
        // slot; callers pair this with setPending when the slot must be freed.
        state.pendingEvent = false;
        state.pendingReception = zeroReception();
        state.pendingValueConditionSatisfied = false;
    }

    /**
     * The box has side 2 × radius around the maid, and each candidate is then checked against a
     * sphere by squared distance. For radius 8 the box is 16 wide and a maid counts if its squared
     * distance is at most 64.
     */
    private static boolean nearbyMaid(ServerLevel level, EntityMaid maid, double radius) {
        // Single-element arrays, because the lambda cannot assign captured locals.
        boolean[] found = {false};
        int[] inspected = {0};
        // 最多检查 128 个实体，找到后立即停止
        level.getEntities().get(EntityTypeTest.forClass(EntityMaid.class),
                AABB.ofSize(maid.position(), radius * 2.0D, radius * 2.0D, radius * 2.0D), other -> {
                    if (other != maid && other.isAlive() && !other.isRemoved()
                            && maid.distanceToSqr(other) <= radius * radius) {
                        found[0] = true;
                    }
                    return found[0] || ++inspected[0] >= 128
                            ? AbortableIterationConsumer.Continuation.ABORT
                            : AbortableIterationConsumer.Continuation.CONTINUE;
                });
        return found[0];
    }

    /**
     * 用上一次与当前的接收值判定信号条件。
     */
    private static boolean conditionSatisfied(
            TriggerRule.Condition condition,
            RuleState state,
            boolean channelChanged
    ) {
        // The per-rule SignalTriggerCondition instance gets both receptions, the change serial and
        // whether this tick brought a new value.
        return state.signalCondition.matches(
                condition, state.previous, state.current, state.inputSerial, channelChanged);
    }

    /**
     * Strength 0, no value and time 0. Used as the baseline before anything is received and as the
     * fallback when a lookup fails.
     */
    private static ChannelReception zeroReception() {
        return new ChannelReception(0, Optional.empty(), 0L);
    }

    /**
     * Read access is checked against the config owner for the binding's frequency pair. Any
     * runtime or linkage failure counts as no access.
     */
    private static boolean canRead(AfnMaidConfigRecord record, ChannelBinding binding) {
        try {
            return AFNChannelApi.accessFor(
                    ChannelFrequencyPair.of(binding.firstFrequency(), binding.secondFrequency()),
                    record.configOwner()).canRead();
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    /**
     * Non-positive increments leave the value as it is. A NEVER base yields the increment alone.
     * Sums past the limit clamp, so Long.MAX_VALUE - 5 plus 20 gives Long.MAX_VALUE.
     */
    private static long saturatingAdd(long value, long increment) {
        if (increment <= 0L) {
            return value;
        }
        if (value == NEVER) {
            return increment;
        }
        return value > Long.MAX_VALUE - increment ? Long.MAX_VALUE : value + increment;
    }

    /**
     * Stops at Long.MAX_VALUE instead of wrapping to a negative serial.
     */
    private static long saturatingIncrement(long value) {
        return value == Long.MAX_VALUE ? value : value + 1L;
    }

    private static final class ServerState {
        /**
         * The third argument makes this access-ordered, so every get moves a maid to the end and
         * eviction removes the maid accessed least recently.
         */
        private final LinkedHashMap<UUID, MaidState> maids = new LinkedHashMap<>(16, 0.75F, true);
        /**
         * Tick and minute counters shared by all maids on this server. pendingCount is the sum of
         * all maids' pending rules and event nodes, and is limited by maxPendingTriggerActions.
         */
        private long tick = NEVER;
        private int actionsThisTick;
        private long minuteStart = NEVER;
        private int actionsThisMinute;
        private int pendingCount;
        private final Map<UUID, ArrayDeque<CanvasEventCondition.Damage>> damage = new LinkedHashMap<>();
        private long damageSerial;
        /**
         * Reference count of tracked maids that observe each owner's damage.
         */
        private final Map<UUID, Integer> damageOwners = new HashMap<>();

        private void process(
                EntityMaid maid,
                AfnMaidConfigRecord record,
                MaidAfnRuntime runtime,
                MaidAfnRuntime.TickResult channelResult,
                long gameTime
        ) {
            rollBudgets(gameTime);
            UUID maidId = maid.getUUID();
            MaidState state = maids.get(maidId);
            // A change in config id, revision or lifecycle generation rebuilds the maid's state.
            // This discards rule progress, compiled value conditions, event nodes and the maid's
            // minute budget.
            Identity identity = new Identity(
                    record.configId(), record.revision(), record.identityLease().lifecycleGeneration());
            if (state == null || !state.identity.equals(identity)) {
                if (state != null) {
                    // The old state's pending count and damage reference must be released before
                    // it is replaced, or the server totals would stay inflated.
                    pendingCount -= state.pendingCount;
                    trackDamageOwner(state, -1);
                }
                state = new MaidState(identity, record.config(), record.configOwner());
                maids.put(maidId, state);
                trackDamageOwner(state, 1);
                // The state just added sits at the end of the access order, so eviction only
                // removes older entries, and each evicted one releases its counts.
                while (maids.size() > MAX_TRACKED_MAIDS) {
                    Map.Entry<UUID, MaidState> eldest = maids.entrySet().iterator().next();
                    pendingCount -= eldest.getValue().pendingCount;
                    trackDamageOwner(eldest.getValue(), -1);
                    maids.remove(eldest.getKey());
                }
            }
            // The per-maid window restarts after 1200 ticks, or when game time moves backwards.
            if (state.minuteStart == NEVER || gameTime < state.minuteStart
                    || gameTime - state.minuteStart >= TICKS_PER_MINUTE) {
                state.minuteStart = gameTime;
                state.actionsThisMinute = 0;
            }
            AfnHousekeeperConfig config = record.config();
            Map<String, ChannelReception> changes = channelResult.receptionChanges();
            // 按 ID 索引全部绑定，并按别名收集可接收且允许读取的绑定。
            Map<UUID, ChannelBinding> bindingsById = new HashMap<>();
            // Keyed by alias, so a later binding with the same alias replaces an earlier one.
            Map<String, ChannelBinding> readableBindings = new HashMap<>();
            for (ChannelBinding binding : config.bindings()) {
                bindingsById.put(binding.bindingId(), binding);
                if (binding.mode().canReceive() && binding.policy().allowRead()) {
                    readableBindings.put(binding.alias(), binding);
                }
            }
            for (TriggerRule rule : config.triggerRules()) {
                // Rule state is created lazily and persists across ticks while the rule id stays
                // in the config; the pruning after the loop removes stale ones.
                RuleState ruleState = state.rules.computeIfAbsent(rule.ruleId(), ignored -> new RuleState());
                // A disabled rule drops any queued event and gives back its pending slot.
                if (!rule.enabled()) {
                    clearPendingEvent(ruleState);
                    setPending(state, ruleState, false);
                    continue;
                }
                ChannelBinding input = bindingsById.get(rule.inputBindingId());
                // A missing input binding, one that cannot receive or read, or one the owner may
                // not read is treated like a disabled rule.
                if (input == null || !input.mode().canReceive()
                        || !input.policy().allowRead() || !canRead(record, input)) {
                    clearPendingEvent(ruleState);
                    setPending(state, ruleState, false);
                    continue;
                }
                ChannelReception next = changes.get(input.alias());
                boolean changed = next != null;
                // First sight of a rule. If this tick carries a change, previous comes from the
                // runtime's earlier receptions and inputSerial starts at 1, so an edge on the very
                // first tick can fire. Otherwise both sides come from the cache, so no false edge
                // appears and seenChange stays false.
                if (!ruleState.initialized) {
                    if (changed) {
                        ruleState.previous = channelResult.receptionPrevious()
                                .getOrDefault(input.alias(), zeroReception());
                        ruleState.current = next;
                        ruleState.inputSerial = 1L;
                        ruleState.seenChange = true;
                    } else {
                        try {
                            ruleState.current = runtime.cachedReception(input.alias());
                        } catch (RuntimeException | LinkageError unavailable) {
                            ruleState.current = zeroReception();
                        }
                        ruleState.previous = ruleState.current;
                    }
                    ruleState.initialized = true;
                    // firedSerial becomes 0 while inputSerial is 0 or 1. With no change yet the
                    // two are equal, which blocks firing; a first-tick change makes them differ.
                    ruleState.firedSerial = 0L;
                } else if (changed) {
                    ruleState.previous = ruleState.current;
                    ruleState.current = next;
                    // inputSerial counts the real input changes. The later firedSerial check
                    // allows at most one firing per change: if serial 5 fires at tick 100 and the
                    // level still holds at tick 101 with no new value, 5 == 5 blocks it.
                    ruleState.inputSerial = saturatingIncrement(ruleState.inputSerial);
                    ruleState.seenChange = true;
                }
                // 在观察到第一次真实的通道变化之前不触发规则。
                if (!ruleState.seenChange) {
                    setPending(state, ruleState, false);
                    continue;
                }
                // A queued event either waits for its cooldown or is ready to run. In both cases
                // the signal condition is not evaluated again.
                boolean waitingForCooldown = ruleState.pendingEvent
                        && gameTime < ruleState.nextAllowedTick;
                boolean queuedReady = ruleState.pendingEvent && !waitingForCooldown;
                boolean satisfied;
                try {
                    satisfied = waitingForCooldown
                            || queuedReady || conditionSatisfied(rule.condition(), ruleState, changed);
                } catch (RuntimeException | LinkageError malformed) {
                    clearPendingEvent(ruleState);
                    setPending(state, ruleState, false);
                    continue;
                }
                if (!satisfied && !queuedReady) {
                    // 仍有排队事件时保留其待处理状态。
                    if (!ruleState.pendingEvent) {
                        setPending(state, ruleState, false);
                    }
                    continue;
                }
                var valueCondition = ruleState.valueCondition;
                // Compiled once per RuleState. A new MaidState after a config change therefore
                // recompiles.
                if (valueCondition == null) {
                    valueCondition = TriggerValueCondition.compile(rule.valueCondition());
                    ruleState.valueCondition = valueCondition;
                }
                // An invalid value expression blocks the rule and drops its queued event every
                // tick.
                if (!valueCondition.valid()) {
                    clearPendingEvent(ruleState);
                    setPending(state, ruleState, false);
                    continue;
                }
                if (!valueCondition.empty()) {
                    // Queued events reuse the value-condition result saved when they were queued,
                    // rather than the current channel values.
                    if (waitingForCooldown || queuedReady) {
                        if (!ruleState.pendingValueConditionSatisfied) {
                            clearPendingEvent(ruleState);
                            setPending(state, ruleState, false);
                            continue;
                        }
                    } else {
                        // 仅在首次或所引用的通道变化时重新计算值条件。
                        boolean referencedChanged = changed;
                        // The result is recomputed only on the first pass or when the input or any
                        // channel named in the expression changed this tick.
                        if (!referencedChanged) {
                            for (String alias : valueCondition.referencedChannels()) {
                                if (changes.containsKey(alias)) {
                                    referencedChanged = true;
                                    break;
                                }
                            }
                        }
                        if (!ruleState.valueConditionInitialized || referencedChanged) {
                            // Aliases resolve only through receiving, read-permitted bindings.
                            // Unknown aliases and failed cache reads yield empty values.
                            ruleState.valueConditionSatisfied = valueCondition.matches(alias -> {
                                ChannelBinding referenced = readableBindings.get(alias);
                                if (referenced == null || !canRead(record, referenced)) {
                                    return Optional.empty();
                                }
                                try {
                                    return runtime.cachedReception(alias).value()
                                            .map(ChannelReceivedValue::value);
                                } catch (RuntimeException | LinkageError unavailable) {
                                    return Optional.empty();
                                }
                            });
                            ruleState.valueConditionInitialized = true;
                        }
                        if (!ruleState.valueConditionSatisfied) {
                            clearPendingEvent(ruleState);
                            setPending(state, ruleState, false);
                            continue;
                        }
                    }
                }
                // The slot is reserved only once, and conditionSince records when the condition
                // began to hold. If the server-wide cap is full, the rule keeps its state and
                // tries again next tick.
                if (!ruleState.pending) {
                    if (pendingCount >= SfnServerConfig.maxPendingTriggerActions()) {
                        continue;
                    }
                    setPending(state, ruleState, true);
                    ruleState.conditionSince = gameTime;
                }
                // For example, with minimumStableTicks 40 at tick 1000, conditionSince becomes
                // 960, so the stability check passes at once.
                if (queuedReady) {
                    // 冷却结束的排队事件视为已满足稳定时间。
                    ruleState.conditionSince = gameTime - rule.minimumStableTicks();
                }
                // 记录边沿类事件，以便冷却期间不丢失。
                if (changed) {
                    // Only the first change is queued. Later changes while an event is queued do
                    // not replace the stored reception.
                    boolean changedQueueableEvent = isQueuedEventCondition(rule.condition().type())
                            && !ruleState.pendingEvent;
                    if (changedQueueableEvent) {
                        ruleState.pendingEvent = true;
                        ruleState.pendingReception = ruleState.current;
                        ruleState.pendingValueConditionSatisfied = valueCondition.empty()
                                || ruleState.valueConditionSatisfied;
                    }
                }
                // The pending slot is released when the condition has held longer than
                // triggerActionTtlTicks without firing, unless it is waiting for a cooldown, or
                // when conditionSince lies ahead of game time.
                if (gameTime < ruleState.conditionSince
                        || !(waitingForCooldown || gameTime - ruleState.conditionSince
                        <= SfnServerConfig.triggerActionTtlTicks())) {
                    setPending(state, ruleState, false);
                    continue;
                }
                // Stability, one firing per input serial and cooldown are checked first.
                // tryActionBudget comes last because it consumes budget when it succeeds, and the
                // || chain only reaches it when the other gates pass.
                if (gameTime - ruleState.conditionSince < rule.minimumStableTicks()
                        || ruleState.firedSerial == ruleState.inputSerial
                        || gameTime < ruleState.nextAllowedTick
                        || !tryActionBudget(state, gameTime)) {
                    continue;
                }
                // A queued edge runs with the reception that caused it, not the latest one.
                ChannelReception executionReception = ruleState.pendingEvent
                        ? ruleState.pendingReception
                        : ruleState.current;
                // The queued event and pending slot are cleared before execution; a retryable
                // notify failure queues them again below.
                clearPendingEvent(ruleState);
                setPending(state, ruleState, false);
                var execution = AfnMaidToolBroker.executeDeterministicTrigger(
                        maid, record, rule, executionReception, gameTime);
                // The cooldown expression sees the executed value, or empty if the reception has
                // none.
                var cooldownInput = executionReception == null
                        ? Optional.<ChannelValue>empty()
                        : executionReception.value().map(ChannelReceivedValue::value);
                // 冷却表达式只读取已缓存且可读的通道接收值。
                long cooldownTicks = rule.resolvedCooldown(cooldownInput, alias -> {
                    try {
                        ChannelBinding binding = readableBindings.get(alias);
                        return binding != null && canRead(record, binding)
                                ? runtime.cachedReception(alias).value()
                                .map(ChannelReceivedValue::value)
                                : Optional.empty();
                    } catch (RuntimeException | LinkageError unavailable) {
                        return Optional.empty();
                    }
                });
                // A retryable owner notification is queued again with at least 20 ticks of delay.
                // firedSerial stays unchanged so the same input can fire again, and the value
                // condition is marked satisfied so it cannot block the retry.
                if (!execution.success()
                        && rule.action().type() == TriggerRule.ActionType.NOTIFY_OWNER
                        && isRetryableNotificationFailure(execution.status())) {
                    ruleState.pendingEvent = true;
                    ruleState.pendingReception = executionReception;
                    ruleState.pendingValueConditionSatisfied = true;
                    ruleState.nextAllowedTick = saturatingAdd(gameTime, Math.max(20L, cooldownTicks));
                    ruleState.conditionSince = gameTime;
                    setPending(state, ruleState, true);
                } else {
                    // Any other outcome uses up this input serial. The delay is the larger of
                    // debounce and the resolved cooldown: debounce 10 and cooldown 40 at tick 500
                    // give nextAllowedTick 540.
                    ruleState.firedSerial = ruleState.inputSerial;
                    ruleState.nextAllowedTick = saturatingAdd(
                            gameTime, Math.max(rule.debounceTicks(), cooldownTicks));
                }
                if (!execution.success()) {
                    TouhouLittleMaidAfn.LOGGER.debug(
                            "AFN deterministic trigger {} rejected: {}", rule.name(), execution.status());
                }
            }
            // 处理规则所属画布中的本地事件节点。
            processLocalEvents(maid, record, runtime, state, readableBindings, gameTime);
            // Rule states whose id is no longer in the config are dropped.
            state.rules.keySet().removeIf(id -> config.triggerRules().stream()
                    .noneMatch(candidate -> candidate.ruleId().equals(id)));
        }

        private void processLocalEvents(
                EntityMaid maid,
                AfnMaidConfigRecord record,
                MaidAfnRuntime runtime,
                MaidState state,
                Map<String, ChannelBinding> readable,
                long gameTime
        ) {
            // Event nodes are polled at most every 4 ticks, and never when the maid state
            // registered none.
            if (state.localEvents.isEmpty() || gameTime < state.nextLocalPollTick) {
                return;
            }
            state.nextLocalPollTick = gameTime + 4L;
            ServerLevel level = (ServerLevel) maid.level();
            // Null when the owner is offline; the snapshot then falls back to health 0 and food
            // level 20.
            ServerPlayer owner = level.getServer().getPlayerList().getPlayer(record.configOwner());
            // Immutable copy of at most 32 recent hits. It is empty when no history exists for the
            // owner.
            var recent = List.copyOf(damage.getOrDefault(record.configOwner(), new ArrayDeque<>()));
            // Nearby-maid results are cached per radius and cleared every 20 ticks, so repeated
            // radius queries inside that window skip the entity scan.
            if (gameTime >= state.nextNearbyPollTick) {
                state.nearby.clear();
                state.nextNearbyPollTick = gameTime + 20L;
            }
            var sample = new CanvasEventCondition.Snapshot(
                    level.getDayTime(),
                    owner != null && owner.isAlive() && !owner.isSpectator(),
                    owner != null && owner.level() == level,
                    maid.getX(), maid.getY(), maid.getZ(),
                    owner == null ? 0.0D : owner.getHealth(),
                    owner == null ? 20 : owner.getFoodData().getFoodLevel(),
                    recent,
                    radius -> state.nearby.computeIfAbsent(
                            radius, r -> nearbyMaid(level, maid, r)).booleanValue());
            // Channel lookup for event nodes. It only exposes aliases that are readable bindings
            // and pass the owner access check, and any failure yields an empty value or strength.
            var channels = new BehaviorOutputSyntax.ChannelLookup() {
                private boolean allowed(String name) {
                    ChannelBinding binding = readable.get(name);
                    return binding != null && canRead(record, binding);
                }

                @Override
                public Optional<ChannelValue> apply(String name) {
                    try {
                        return allowed(name)
                                ? runtime.cachedReception(name).value().map(ChannelReceivedValue::value)
                                : Optional.empty();
                    } catch (RuntimeException | LinkageError unavailable) {
                        return Optional.empty();
                    }
                }

                @Override
                public OptionalInt strength(String name) {
                    try {
                        return name == null || !allowed(name) ? OptionalInt.empty()
                                : OptionalInt.of(runtime.cachedReception(name).strength());
                    } catch (RuntimeException | LinkageError unavailable) {
                        return OptionalInt.empty();
                    }
                }
            };
            for (LocalEvent event : state.localEvents) {
                if (!event.rule.enabled()) {
                    setPending(state, event.timing, false);
                    continue;
                }
                // Without an available owner the condition is still polled each cycle, but its
                // result is discarded and any pending slot is released.
                if (!sample.ownerAvailable()) {
                    event.condition.poll(event.node, sample, channels);
                    setPending(state, event.timing, false);
                    continue;
                }
                var input = event.condition.poll(event.node, sample, channels);
                // A new hit is accepted only if the node is not already pending and the server cap
                // has room. It expires the TTL after the later of now and the cooldown end: tick
                // 1000, cooldown to 1100 and TTL 200 give 1300.
                if (input.isPresent() && !event.timing.pending
                        && pendingCount < SfnServerConfig.maxPendingTriggerActions()) {
                    setPending(state, event.timing, true);
                    event.input = input;
                    event.expires = saturatingAdd(Math.max(gameTime,
                            event.timing.nextAllowedTick), SfnServerConfig.triggerActionTtlTicks());
                }
                if (!event.timing.pending) continue;
                if (gameTime > event.expires) {
                    setPending(state, event.timing, false);
                    continue;
                }
                // A pending node waits for its cooldown and an action budget, keeping its captured
                // input until it runs or expires.
                if (gameTime < event.timing.nextAllowedTick || !tryActionBudget(state, gameTime)) continue;
                // The reception has strength 15 and carries the record's device id, the rule id,
                // the game time clamped to zero or above, and the captured input.
                var reception = new ChannelReception(
                        15,
                        Optional.of(new ChannelReceivedValue(
                                record.deviceId(), event.rule.ruleId(),
                                Math.max(0L, gameTime), 15, event.input.orElseThrow())),
                        gameTime);
                var result = AfnMaidToolBroker.executeDeterministicTrigger(
                        maid, record, event.rule, reception, gameTime, event.node.id());
                // Success or a final failure releases the slot. A retryable notify failure stays
                // pending and tries again 20 ticks later, until expiry.
                if (result.success() || !isRetryableNotificationFailure(result.status())) {
                    setPending(state, event.timing, false);
                }
                event.timing.nextAllowedTick = saturatingAdd(gameTime,
                        result.success() ? event.rule.resolvedCooldown(event.input, channels) : 20L);
            }
        }

        /**
         * The per-tick counter resets whenever the game time differs from the last seen tick. The
         * global minute window resets after 1200 ticks or when time runs backwards.
         */
        private void rollBudgets(long gameTime) {
            if (tick != gameTime) {
                tick = gameTime;
                actionsThisTick = 0;
            }
            if (minuteStart == NEVER || gameTime < minuteStart
                    || gameTime - minuteStart >= TICKS_PER_MINUTE) {
                minuteStart = gameTime;
                actionsThisMinute = 0;
            }
        }

        /**
         * The per-maid window is refreshed first. All three counters go up only when no limit is
         * reached, so a refused call never uses up part of a budget.
         */
        private boolean tryActionBudget(MaidState maid, long gameTime) {
            if (maid.minuteStart == NEVER || gameTime < maid.minuteStart
                    || gameTime - maid.minuteStart >= TICKS_PER_MINUTE) {
                maid.minuteStart = gameTime;
                maid.actionsThisMinute = 0;
            }
            if (actionsThisTick >= SfnServerConfig.maxTriggerActionsPerTick()
                    || actionsThisMinute >= SfnServerConfig.maxTriggerActionsGlobalMinute()
                    || maid.actionsThisMinute >= SfnServerConfig.maxTriggerActionsPerMaidMinute()) {
                return false;
            }
            actionsThisTick++;
            actionsThisMinute++;
            maid.actionsThisMinute++;
            return true;
        }

        /**
         * Does nothing when the flag is unchanged, so repeated releases never count twice;
         * decrements are clamped at zero.
         */
        private void setPending(MaidState maid, RuleState rule, boolean pending) {
            if (rule.pending == pending) {
                return;
            }
            rule.pending = pending;
            if (pending) {
                pendingCount++;
                maid.pendingCount++;
            } else {
                pendingCount = Math.max(0, pendingCount - 1);
                maid.pendingCount = Math.max(0, maid.pendingCount - 1);
            }
        }

        /**
         * When the count for an owner drops to zero, the owner is forgotten and its damage history
         * is dropped.
         */
        private void trackDamageOwner(MaidState maid, int delta) {
            if (!maid.observesDamage) {
                return;
            }
            int count = damageOwners.getOrDefault(maid.ownerId, 0) + delta;
            if (count <= 0) {
                damageOwners.remove(maid.ownerId);
                damage.remove(maid.ownerId);
            } else {
                damageOwners.put(maid.ownerId, count);
            }
        }

        /**
         * Removes the maid and releases its pending slots and damage reference, all clamped at
         * zero.
         */
        private void clear(UUID maidId) {
            MaidState removed = maids.remove(maidId);
            if (removed != null) {
                pendingCount = Math.max(0, pendingCount - removed.pendingCount);
                trackDamageOwner(removed, -1);
            }
        }
    }

    /**
     * Built once per Identity from the config and replaced whole when the identity changes.
     */
    private static final class MaidState {
        private final Identity identity;
        private final Map<UUID, RuleState> rules = new HashMap<>();
        private int pendingCount;
        private long minuteStart = NEVER;
        private int actionsThisMinute;
        private final List<LocalEvent> localEvents = new ArrayList<>();
        private final Map<Double, Boolean> nearby = new HashMap<>();
        private long nextLocalPollTick = NEVER;
        private long nextNearbyPollTick = NEVER;
        private final UUID ownerId;
        private final boolean observesDamage;

        /**
         * Only NOTIFY_OWNER rules are scanned. Each distinct logicGraph string is parsed once, and
         * only graphs with explicit edges count. Event nodes owned by the rule are registered once
         * per node id, up to 32 over all rules.
         */
        private MaidState(Identity identity, AfnHousekeeperConfig config, UUID ownerId) {
            this.identity = identity;
            this.ownerId = ownerId;
            Map<String, CanvasGraph> graphs = new HashMap<>();
            Set<String> registered = new HashSet<>();
            for (TriggerRule rule : config.triggerRules()) {
                if (rule.action().type() != TriggerRule.ActionType.NOTIFY_OWNER) continue;
                var graph = graphs.computeIfAbsent(rule.logicGraph(),
                        CanvasGraph::parse);
                if (!graph.hasExplicitEdges()) continue;
                for (var node : graph.nodes()) {
                    if (CanvasEventCondition.kind(node).isPresent()
                            && CanvasEventCondition.ownedBy(node, rule.ruleId())
                            && registered.add(node.id())) {
                        localEvents.add(new LocalEvent(node, rule));
                    }
                    if (localEvents.size() >= 32) break;
                }
                if (localEvents.size() >= 32) break;
            }
            // Fixed at construction: true when an enabled rule owns an OWNER_HURT node. Only such
            // maids add to damageOwners.
            observesDamage = localEvents.stream().anyMatch(event ->
                    event.rule.enabled() && CanvasEventCondition.kind(
                            event.node).orElse(null) == CanvasEventCondition.Kind.OWNER_HURT);
        }
    }

    /**
     * timing reuses RuleState only for its pending flag and nextAllowedTick. input holds the value
     * polled when the node became pending.
     */
    private static final class LocalEvent {
        private final CanvasGraph.Node node;
        private final TriggerRule rule;
        private final CanvasEventCondition condition = new CanvasEventCondition();
        private final RuleState timing = new RuleState();
        private Optional<ChannelValue> input = Optional.empty();
        /**
         * Last tick at which a pending node may still run.
         */
        private long expires;

        private LocalEvent(CanvasGraph.Node node, TriggerRule rule) {
            this.node = node;
            this.rule = rule;
        }
    }

    private static final class RuleState {
        private boolean initialized;
        private ChannelReception previous = zeroReception();
        private ChannelReception current = zeroReception();
        private long inputSerial;
        /**
         * -1 so it differs from the first serials before initialization resets it to 0.
         */
        private long firedSerial = -1L;
        /**
         * NEVER until a rule first reserves a pending slot.
         */
        private long conditionSince = NEVER;
        private long nextAllowedTick = NEVER;
        private boolean pending;
        private boolean seenChange;
        private final SignalTriggerCondition signalCondition = new SignalTriggerCondition();
        // 首次使用时编译的值条件，随 MaidState 重建而更新。
        private TriggerValueCondition.Compiled valueCondition;
        private boolean valueConditionInitialized;
        private boolean valueConditionSatisfied;
        // 等待冷却或重试的排队事件及其接收值。
        private boolean pendingEvent;
        private ChannelReception pendingReception = zeroReception();
        // 排队时值条件是否满足；执行时不再重新计算。
        private boolean pendingValueConditionSatisfied;
    }

    /**
     * Rule and event state stay valid only while all three values match.
     */
    private record Identity(UUID configId, long revision, long lifecycleGeneration) {
    }

}
