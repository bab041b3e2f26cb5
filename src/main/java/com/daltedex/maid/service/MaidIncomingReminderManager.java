/*
 * Keeps per-server, per-maid queues of reminder plans and runs them from the maid's server tick.
 * The enqueue methods check their input and build ReminderPlan objects. tick then takes the head
 * reminder and waits, runs an action, walks the maid somewhere, or speaks once the owner is within
 * speaking range. Any move captures an Excursion holding the maid's home restriction, sitting pose
 * and facing; tick widens the restriction for one tick and finishMaidTick narrows it again, so
 * those two calls must bracket every maid tick. After speech the queue holds until the bubble and
 * any AI reply settle; then the maid resumes approaching, settles where she stands, or walks back
 * to her origin.
 */
package com.daltedex.maid.service;

import com.daltedex.maid.TouhouLittleMaidAfn;
import com.daltedex.maid.compat.StructureMoveCompat;
import com.daltedex.maid.config.TriggerBehavior;
import com.daltedex.maid.server.SfnServerConfig;
import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.ChatClientInfo;
import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.MaidAIChatManager;
import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.TTSCallback;
import com.github.tartaricacid.touhoulittlemaid.ai.service.tts.TTSConfig;
import com.github.tartaricacid.touhoulittlemaid.ai.service.tts.TTSSite;
import com.github.tartaricacid.touhoulittlemaid.ai.service.tts.TTSSystemServices;
import com.github.tartaricacid.touhoulittlemaid.config.subconfig.AIConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.IChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.WaitingChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.message.ai.TTSAudioToClientPackage;
import com.github.tartaricacid.touhoulittlemaid.network.message.ai.TTSSystemAudioToClientPackage;

import java.lang.reflect.Method;
import java.net.http.HttpRequest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/** Queues server-managed incoming reminders until the assigned maid can deliver them from a safe distance. */
public final class MaidIncomingReminderManager {
    /**
     * Keyed weakly by server so a stopped server's state can be collected. The synchronized
     * wrapper and the lock in stateFor cover creation; per-maid work only runs on the server
     * thread.
     */
    private static final Map<MinecraftServer, ServerState> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Upper bound on queues and rate entries per server, enforced by ServerState.trim.
     */
    private static final int MAX_TRACKED_MAIDS = 4096;
    /**
     * Codepoint limits. boundText and boundSmartText cut longer text to limit minus one codepoints
     * plus an ellipsis, so the result has exactly the limit.
     */
    private static final int MAX_TEXT_CODEPOINTS = 320;
    private static final int MAX_SMART_TEXT_CODEPOINTS = 1536;
    /**
     * Spacing between plain deliveries; 20 ticks is one second at the normal 20 ticks per second.
     */
    private static final long DELIVERY_GAP_TICKS = 20L;
    /**
     * Length of each smart-request budget window: 1200 ticks, which is 60 seconds.
     */
    private static final long TICKS_PER_MINUTE = 1200L;
    /**
     * Distances are kept squared so they compare directly with distanceToSqr. A maid within 3.5
     * blocks of her owner is close enough to speak.
     */
    private static final double SPEAK_DISTANCE_SQR = 3.5D * 3.5D;
    /**
     * Within 1.75 blocks of a move position or of the excursion origin counts as arrived.
     */
    private static final double RETURN_DISTANCE_SQR = 1.75D * 1.75D;
    /**
     * Progress means the squared distance to the walk target drops more than 0.0625 below the best
     * value seen so far.
     */
    private static final double STRUCTURE_STUCK_DELTA_SQR = 0.25D * 0.25D;
    /**
     * With no such progress for 80 ticks, the maid counts as stuck and her path is rebuilt.
     */
    private static final long STRUCTURE_STUCK_TICKS = 80L;
    /**
     * With no progress for 2400 ticks, a structure move gives up and completes without arriving.
     */
    private static final long STRUCTURE_NO_PROGRESS_GIVE_UP_TICKS = 2_400L;
    /** Within this of the edge approach point, teleport the maid onto the structure entry. */
    private static final double STRUCTURE_EDGE_SNAP_SQR = 1.25D * 1.25D;
    /** Stuck within this of the boarding entry → same teleport fallback. */
    private static final double STRUCTURE_ENTRY_SNAP_SQR = 1.25D * 1.25D;
    /**
     * After a teleport onto a structure, this many ticks pass before the move completes.
     */
    private static final long STRUCTURE_AFTER_TELEPORT_TICKS = 20L;
    /**
     * The speech hold is 40 ticks plus 3 per codepoint, capped at 200. For example, 20 codepoints
     * gives 100 ticks, and 54 or more gives 200.
     */
    private static final long MIN_SPEECH_HOLD_TICKS = 40L;
    private static final long MAX_SPEECH_HOLD_TICKS = 200L;
    /** Extra radius added to the temporary restriction while the maid is on an excursion. */
    private static final int RANGE_BYPASS_MARGIN = 8;

    /**
     * Static-only holder; not meant to be instantiated.
     */
    private MaidIncomingReminderManager() {
    }

    /**
     * Queues a one-item NOTIFY sequence whose text is shown as-is. It fails under the same
     * conditions as enqueueSequence.
     */
    public static boolean enqueue(final EntityMaid maid, final UUID ownerId, final String text, final long gameTime) {
        return enqueueSequence(maid, ownerId, List.of(new Delivery(false, text)), gameTime);
    }

    /**
     * Queues a one-item INTELLIGENT sequence. Its text is sent as a prompt to the maid's AI chat
     * instead of being shown directly.
     */
    public static boolean enqueueSmart(final EntityMaid maid, final UUID ownerId, final String prompt, final long gameTime) {
        return enqueueSequence(maid, ownerId, List.of(new Delivery(true, prompt)), gameTime);
    }

    /**
     * NOTIFY and INTELLIGENT speak, WAIT delays, ACTIVATE_CHANNEL runs an action, and the MOVE
     * kinds relocate the maid before the next item runs.
     */
    public enum DeliveryKind { NOTIFY, INTELLIGENT, ACTIVATE_CHANNEL, WAIT, MOVE_OWNER, MOVE_ORIGIN, MOVE_POSITION, MOVE_STRUCTURE }

    /**
     * One step of a plan. Depending on kind, text is spoken text, a prompt, an x/z string or a
     * structure name, and ticks is a wait length or a timeout.
     */
    public record Delivery(DeliveryKind kind, String text, int ticks, Runnable action) {
        /**
         * kind is required. A null text becomes an empty string, so later strip and codePointCount
         * calls need no null check.
         */
        public Delivery {
            kind = Objects.requireNonNull(kind, "kind");
            text = Objects.requireNonNullElse(text, "");
        }

        /**
         * Builds a speaking step with no ticks and no action.
         */
        public Delivery(final boolean intelligent, final String text) {
            this(intelligent ? DeliveryKind.INTELLIGENT : DeliveryKind.NOTIFY, text, 0, null);
        }

        /**
         * Negative ticks become 0 when queued, and tick waits at least one tick for any WAIT.
         */
        public static Delivery waitTicks(final int ticks) {
            return new Delivery(DeliveryKind.WAIT, "", ticks, null);
        }

        /**
         * The action runs once on the server thread when the step reaches the head. Exceptions it
         * throws are logged and swallowed.
         */
        public static Delivery activate(final Runnable action) {
            return new Delivery(DeliveryKind.ACTIVATE_CHANNEL, "", 0, Objects.requireNonNull(action, "action"));
        }

        public static Delivery moveOwner() { return new Delivery(DeliveryKind.MOVE_OWNER, "", 0, null); }
        public static Delivery moveOrigin() { return new Delivery(DeliveryKind.MOVE_ORIGIN, "", 0, null); }

        /**
         * The x/z string is parsed only when the step runs, and an unparsable value skips the
         * step. A timeout of 0 or less means no timeout.
         */
        public static Delivery movePosition(final String xz, final int timeoutTicks) {
            return new Delivery(DeliveryKind.MOVE_POSITION, xz, timeoutTicks, null);
        }

        /**
         * The name is stripped here and again in tickMoveStructure; an empty name makes the move a
         * no-op.
         */
        public static Delivery moveStructure(final String name, final int timeoutTicks) {
            return new Delivery(DeliveryKind.MOVE_STRUCTURE, name == null ? "" : name.strip(), timeoutTicks, null);
        }
    }

    /**
     * Queues a plan that may wait on live workflow state between deliveries. {@code next} is polled
     * only after the previous item has been shown and its waiting bubble/speech hold has ended.
     */
    public static boolean enqueueWorkflow(
            final EntityMaid maid,
            final UUID ownerId,
            final Supplier<List<Delivery>> next,
            final BooleanSupplier valid,
            final long gameTime) {
        // Rejects the plan unless the call is on the server thread, the owner is online and owns
        // this maid, and valid passes right now. tick repeats the owner and validity checks before
        // every step.
        if (maid == null || ownerId == null || next == null || valid == null
                || !(maid.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread()
                || level.getServer().getPlayerList().getPlayer(ownerId) == null
                || !ownerId.equals(maid.getOwnerUUID()) || !valid.getAsBoolean()) {
            return false;
        }
        final ServerState state = stateFor(level.getServer());
        // The plan starts with an empty deque, so tick's first pass pulls the first batch from
        // next.
        return enqueuePlan(maid, state, new ReminderPlan(ownerId, new ArrayDeque<>(), gameTime, next, valid));
    }

    public static boolean enqueueSequence(final EntityMaid maid, final UUID ownerId, final List<Delivery> items, final long gameTime) {
        // Accepts at most 64 items. A null item or a speaking step with blank text rejects the
        // whole list, so nothing is queued in part.
        if (maid == null || ownerId == null || items == null || items.isEmpty() || items.size() > 64
                || !(maid.level() instanceof ServerLevel level)
                || !level.getServer().isSameThread()) return false;
        final ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        if (owner == null) return false;
        final ServerState state = stateFor(level.getServer());
        final ArrayList<Reminder> reminders = new ArrayList<>(items.size());
        for (final Delivery delivery : items) {
            if (delivery == null
                    || ((delivery.kind() == DeliveryKind.NOTIFY || delivery.kind() == DeliveryKind.INTELLIGENT)
                        && (delivery.text() == null || delivery.text().isBlank())))
                return false;
            final String text = switch (delivery.kind()) {
                case NOTIFY -> boundText(delivery.text());
                case INTELLIGENT -> boundSmartText(delivery.text());
                // Non-speaking kinds keep their text unbounded, because it carries coordinates or
                // a structure name.
                default -> Objects.requireNonNullElse(delivery.text(), "");
            };
            reminders.add(new Reminder(delivery.kind(), text, Math.max(0, delivery.ticks()), delivery.action()));
        }
        // A fixed sequence has no supplier and is always valid, so finished() becomes true once
        // its deque drains.
        return enqueuePlan(maid, state, new ReminderPlan(ownerId, new ArrayDeque<>(reminders), gameTime, null, () -> true));
    }

    private static boolean enqueuePlan(final EntityMaid maid, final ServerState state, final ReminderPlan plan) {
        // computeIfAbsent also counts as an access in the access-ordered map. That makes this maid
        // the most recent, so trim evicts other maids first.
        final MaidQueue queue = state.queues.computeIfAbsent(maid.getUUID(), ignored -> new MaidQueue());
        // Per-maid plan limit from config. On rejection an empty queue entry may remain; the next
        // tick removes it because it has no plans and no excursion.
        if (queue.plans.size() >= SfnServerConfig.maxIncomingRemindersPerMaid()) return false;
        queue.plans.addLast(plan);
        state.trim();
        // trim can evict this queue only when every other tracked queue has an excursion. The
        // return value reports whether the plan survived.
        return state.queues.containsKey(maid.getUUID());
    }

    /** Called once per maid tick on the server. */
    public static void tick(final EntityMaid maid, final long gameTime) {
        // Only server-thread ticks for maids that already have a queue do anything; no state is
        // created here.
        if (maid == null || !(maid.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) return;
        final ServerState state = STATES.get(level.getServer());
        if (state == null) return;
        final MaidQueue queue = state.queues.get(maid.getUUID());
        if (queue == null) return;

        // Keep the excursion bypass active for this tick; it is restored by finishMaidTick,
        // clearForMaid or clear.
        if (queue.excursion != null) queue.excursion.applyTickBypass(maid);

        // After a delivery the queue stays idle until waitingForDelivery reports that the reply
        // wait and speech hold are over.
        if (queue.waitingAfterDelivery) {
            if (waitingForDelivery(maid, queue, gameTime))
                return;
            queue.waitingAfterDelivery = false;
            // No work is left, so the maid settles where the speech happened instead of walking
            // back.
            if (queue.plans.isEmpty()) {
                settleInPlaceAndFinish(state, queue, maid, gameTime);
                return;
            }
            // More work follows, so the excursion goes back to approaching with a fresh phase
            // clock.
            if (queue.excursion != null) {
                queue.excursion.phase = ExcursionPhase.APPROACHING;
                queue.excursion.phaseStartedTick = gameTime;
            }
        }

        if (queue.excursion != null && queue.excursion.phase == ExcursionPhase.RETURNING) {
            // An explicit return, or one with no work left, continues; otherwise newly queued
            // work resumes the approach.
            if (queue.explicitReturnRequested || queue.plans.isEmpty()) {
                tickReturn(state, queue, maid, gameTime);
                return;
            }
            // Only RETURNING is read by tick. Re-entering APPROACHING just restarts the phase
            // clock.
            queue.excursion.phase = ExcursionPhase.APPROACHING;
            queue.excursion.phaseStartedTick = gameTime;
        }

        // With no plans, an idle queue is dropped, and a queue with an excursion ends it in place.
        if (queue.plans.isEmpty()) {
            if (queue.excursion == null) {
                state.queues.remove(maid.getUUID());
            } else {
                settleInPlaceAndFinish(state, queue, maid, gameTime);
            }
            return;
        }
        // nextDeliveryTick gates every kind of step. Its initial Long.MIN_VALUE lets the first
        // step run at once.
        if (gameTime < queue.nextDeliveryTick) return;

        // Only the head plan runs; later plans wait until it finishes or is dropped.
        final ReminderPlan plan = queue.plans.peekFirst();
        final ServerPlayer owner = level.getServer().getPlayerList().getPlayer(plan.ownerId());
        // If the owner is offline, the maid changed owner, or valid fails, the whole plan is
        // dropped, including its remaining steps.
        if (owner == null || !plan.ownerId().equals(maid.getOwnerUUID()) || !plan.valid.getAsBoolean()) {
            queue.plans.removeFirst();
            if (queue.plans.isEmpty()) {
                if (queue.excursion == null) state.queues.remove(maid.getUUID());
                else settleInPlaceAndFinish(state, queue, maid, gameTime);
            }
            return;
        }
        // A workflow plan's deque is empty between batches. The supplier is polled only here, so
        // it never runs while a previous speech hold is active.
        if (plan.reminders.isEmpty()) {
            try {
                final List<Delivery> more = plan.next == null ? List.of() : plan.next.get();
                if (more != null && !more.isEmpty()) {
                    // A batch of more than 64 items is turned by the catch below into dropping the
                    // plan.
                    if (more.size() > 64) throw new IllegalArgumentException("Too many workflow deliveries");
                    for (final Delivery delivery : more) {
                        final String text = switch (delivery.kind()) {
                            case NOTIFY -> boundText(delivery.text());
                            case INTELLIGENT -> boundSmartText(delivery.text());
                            default -> delivery.text();
                        };
                        plan.reminders.addLast(new Reminder(delivery.kind(), text, Math.max(0, delivery.ticks()), delivery.action()));
                    }
                } else {
                    // A null or empty batch ends the workflow. Setting next to null lets
                    // finished() become true.
                    plan.next = null;
                }
            } catch (RuntimeException | LinkageError failure) {
                plan.reminders.clear();
                plan.next = null;
                TouhouLittleMaidAfn.LOGGER.debug("Unable to advance an AFN workflow", failure);
            }
            // Whether the workflow ended or failed, the plan is removed, and the next plan is
            // tried one tick later.
            if (plan.reminders.isEmpty()) {
                queue.plans.removeFirst();
                queue.nextDeliveryTick = gameTime + 1L;
                return;
            }
        }

        final Reminder reminder = plan.reminders.peekFirst();
        // Records when this reminder became the head. The value survives across ticks because
        // startedTick only resets when a different Reminder object becomes active.
        plan.startedTick(reminder, gameTime);
        if (reminder.kind() == DeliveryKind.WAIT) {
            plan.reminders.removeFirst();
            if (plan.finished()) queue.plans.removeFirst();
            // A WAIT always costs at least one tick. For example, ticks 100 at game time 500 lets
            // the next step run at 600.
            queue.nextDeliveryTick = gameTime + Math.max(1, reminder.ticks());
            return;
        }
        if (reminder.kind() == DeliveryKind.ACTIVATE_CHANNEL) {
            // The step is removed before its action runs, so an action that throws is never
            // repeated.
            plan.reminders.removeFirst();
            if (plan.finished()) queue.plans.removeFirst();
            try {
                if (reminder.action() != null) reminder.action().run();
            } catch (RuntimeException | LinkageError failure) {
                TouhouLittleMaidAfn.LOGGER.debug("Unable to execute an AFN reminder behavior", failure);
            }
            queue.nextDeliveryTick = gameTime + 1L;
            return;
        }
        if (reminder.kind() == DeliveryKind.MOVE_OWNER) {
            final boolean sameLevel = maid.level() == owner.level();
            final boolean ownerAvailable = owner.isAlive() && !owner.isSpectator();
            final boolean closeEnough = sameLevel && ownerAvailable
                    && maid.distanceToSqr(owner) <= SPEAK_DISTANCE_SQR;
            // An excursion is captured only once per queue, and only when canBeginExcursion allows
            // it. Otherwise the maid stays put until the approach timeout.
            if (!closeEnough && queue.excursion == null
                    && canBeginExcursion(maid, owner, sameLevel, ownerAvailable)) {
                queue.excursion = Excursion.capture(maid, gameTime);
                if (queue.excursion.restoreSitting) maid.setInSittingPose(false);
                queue.excursion.applyTickBypass(maid);
            }
            final long approachStartedTick = plan.startedTick(reminder, gameTime);
            // A game time earlier than the start, for example after the time was set back, counts
            // as timed out.
            final boolean timedOut = gameTime < approachStartedTick
                    || gameTime - approachStartedTick >= SfnServerConfig.reminderApproachTimeoutTicks();
            if (!closeEnough && !timedOut) {
                // The walk target is refreshed at most once per reminderWalkRefreshTicks, at speed
                // 0.6 with a close-enough distance of 2 blocks.
                if (sameLevel && ownerAvailable && maid.canBrainMoving()
                        && (queue.lastWalkTick == Long.MIN_VALUE || gameTime < queue.lastWalkTick
                        || gameTime - queue.lastWalkTick >= SfnServerConfig.reminderWalkRefreshTicks())) {
                    queue.lastWalkTick = gameTime;
                    BehaviorUtils.setWalkAndLookTargetMemories(maid, owner, 0.6F, 2);
                }
                return;
            }
            // Arriving and timing out both complete the step, and the restriction is re-centred
            // wherever the maid now stands.
            arrivedAtMoveTarget(maid, queue);
            plan.reminders.removeFirst();
            if (plan.finished()) queue.plans.removeFirst();
            queue.nextDeliveryTick = gameTime + 1L;
            // The next step starts its approach with a fresh phase clock.
            if (queue.excursion != null) {
                queue.excursion.phase = ExcursionPhase.APPROACHING;
                queue.excursion.phaseStartedTick = gameTime;
            }
            return;
        }
        if (reminder.kind() == DeliveryKind.MOVE_ORIGIN) {
            // Without an excursion there is nothing to return from, so the step completes at once.
            if (queue.excursion == null) {
                plan.reminders.removeFirst();
                if (plan.finished()) queue.plans.removeFirst();
                queue.nextDeliveryTick = gameTime + 1L;
                return;
            }
            // This flag keeps tick's RETURNING branch running on later ticks even though this plan
            // still has steps.
            queue.explicitReturnRequested = true;
            queue.excursion.phase = ExcursionPhase.RETURNING;
            // The return timeout starts at this tick unless the phase clock already lies ahead of
            // it.
            if (queue.excursion.phaseStartedTick < gameTime) queue.excursion.phaseStartedTick = gameTime;
            tickReturn(state, queue, maid, gameTime);
            // If tickReturn ended the excursion within this tick, the step completes now.
            // Otherwise later ticks continue through the RETURNING branch, and the step completes
            // once the excursion is gone.
            if (queue.excursion == null) {
                plan.reminders.removeFirst();
                if (plan.finished()) queue.plans.removeFirst();
                queue.nextDeliveryTick = gameTime + 1L;
            }
            return;
        }
        if (reminder.kind() == DeliveryKind.MOVE_POSITION) {
            final int[] xz = TriggerBehavior.parseMovePosition(reminder.text());
            if (xz == null) {
                plan.reminders.removeFirst();
                if (plan.finished()) queue.plans.removeFirst();
                queue.nextDeliveryTick = gameTime + 1L;
                return;
            }
            // The target keeps the maid's current block Y, so only horizontal distance matters.
            // For example, a maid at y 64.7 aiming for 100, -20 targets the block centre 100.5,
            // 64.5, -20.5.
            final BlockPos target = new BlockPos(xz[0], (int) Math.floor(maid.getY()), xz[1]);
            final double distSqr = maid.distanceToSqr(target.getX() + 0.5D, target.getY() + 0.5D, target.getZ() + 0.5D);
            // Arrival is checked before any anchor is created, so a maid already at the target
            // never starts an excursion.
            if (distSqr <= RETURN_DISTANCE_SQR) {
                arrivedAtMoveTarget(maid, queue);
                plan.reminders.removeFirst();
                if (plan.finished()) queue.plans.removeFirst();
                queue.nextDeliveryTick = gameTime + 1L;
                return;
            }
            // Moving to a position always gets an Excursion, even with the owner far away, so the
            // restriction is widened during the walk.
            ensureMoveAnchor(maid, queue, gameTime);
            final int timeoutTicks = reminder.ticks();
            final long positionStartedTick = plan.startedTick(reminder, gameTime);
            // The timeout applies only when positive, so 0 keeps the maid trying until she arrives
            // or the plan is dropped.
            final boolean timedOut = timeoutTicks > 0 && gameTime >= positionStartedTick
                    && gameTime - positionStartedTick >= timeoutTicks;
            // On timeout the maid stays where she stopped, and no anchor is set.
            if (timedOut) {
                plan.reminders.removeFirst();
                if (plan.finished()) queue.plans.removeFirst();
                queue.nextDeliveryTick = gameTime + 1L;
                return;
            }
            // The sitting pose is cleared so the maid can walk.
            if (maid.isMaidInSittingPose()) maid.setInSittingPose(false);
            if (maid.canBrainMoving()
                    && (queue.lastWalkTick == Long.MIN_VALUE || gameTime < queue.lastWalkTick
                    || gameTime - queue.lastWalkTick >= SfnServerConfig.reminderWalkRefreshTicks())) {
                queue.lastWalkTick = gameTime;
                // Aims at the target block itself, as the return does: a walk that stops within 2
                // blocks could end outside the 1.75-block arrival radius and never complete.
                BehaviorUtils.setWalkAndLookTargetMemories(maid, target, 0.6F, 0);
            }
            return;
        }
        if (reminder.kind() == DeliveryKind.MOVE_STRUCTURE) {
            tickMoveStructure(plan, queue, maid, reminder, gameTime);
            return;
        }
        // Speaking steps use the same approach rules as MOVE_OWNER, and they speak either on
        // arrival or on timeout.
        final boolean sameLevel = maid.level() == owner.level();
        final boolean ownerAvailable = owner.isAlive() && !owner.isSpectator();
        final boolean closeEnough = sameLevel && ownerAvailable
                && maid.distanceToSqr(owner) <= SPEAK_DISTANCE_SQR;
        if (!closeEnough && queue.excursion == null && canBeginExcursion(maid, owner, sameLevel, ownerAvailable)) {
            queue.excursion = Excursion.capture(maid, gameTime);
            if (queue.excursion.restoreSitting) maid.setInSittingPose(false);
            queue.excursion.applyTickBypass(maid);
        }

        final long approachStartedTick = plan.startedTick(reminder, gameTime);
        final boolean timedOut = gameTime < approachStartedTick
                || gameTime - approachStartedTick >= SfnServerConfig.reminderApproachTimeoutTicks();
        // A speaking step that timed out still goes on to speak even if the owner is far away.
        if (!closeEnough && !timedOut) {
            if (sameLevel && ownerAvailable && maid.canBrainMoving()
                    && (queue.lastWalkTick == Long.MIN_VALUE || gameTime < queue.lastWalkTick
                    || gameTime - queue.lastWalkTick >= SfnServerConfig.reminderWalkRefreshTicks())) {
                queue.lastWalkTick = gameTime;
                BehaviorUtils.setWalkAndLookTargetMemories(maid, owner, 0.6F, 2);
            }
            return;
        }

        // When the smart budget is used up, the reminder stays at the head and is retried after
        // the minimum smart interval.
        if (reminder.kind() == DeliveryKind.INTELLIGENT && !state.acquireSmartBudget(maid.getUUID(), gameTime, 1)) {
            queue.nextDeliveryTick = gameTime + SfnServerConfig.smartReminderMinIntervalTicks();
            return;
        }
        // The reminder is removed before speaking, so a failure inside speak or smartChat cannot
        // deliver it twice.
        plan.reminders.removeFirst();
        if (plan.finished()) queue.plans.removeFirst();
        // Smart replies use the configured interval as spacing; plain speech waits
        // DELIVERY_GAP_TICKS.
        queue.nextDeliveryTick = gameTime + (reminder.kind() == DeliveryKind.INTELLIGENT
                ? SfnServerConfig.smartReminderMinIntervalTicks() : DELIVERY_GAP_TICKS);
        if (reminder.kind() == DeliveryKind.INTELLIGENT) smartChat(maid, owner, reminder.text());
        else speak(maid, reminder.text());
        // Starts the post-delivery hold, which is checked at the top of the following ticks.
        queue.noteDelivery(maid, reminder, gameTime);
        // The phase is recorded here, but the actual wait is enforced by waitingAfterDelivery.
        if (queue.excursion != null) {
            queue.excursion.phase = ExcursionPhase.WAITING_FOR_SPEECH;
            queue.excursion.phaseStartedTick = gameTime;
        }
    }

    /**
     * Must run after every maid tick that called tick. It undoes applyTickBypass so the maid's
     * home mode and restriction hold their non-bypass values between ticks.
     */
    public static void finishMaidTick(final EntityMaid maid) {
        if (maid == null || !(maid.level() instanceof ServerLevel level)) {
            return;
        }
        final ServerState state = STATES.get(level.getServer());
        if (state == null) {
            return;
        }
        final MaidQueue queue = state.queues.get(maid.getUUID());
        if (queue != null && queue.excursion != null) {
            queue.excursion.restoreTickBypass(maid);
        }
    }

    /**
     * Drops the maid's queue and rate entry. An active excursion is fully undone, restoring
     * sitting and facing if she sat when it was captured.
     */
    public static void clearForMaid(final EntityMaid maid) {
        if (maid == null || !(maid.level() instanceof ServerLevel level)) return;
        final ServerState state = STATES.get(level.getServer());
        if (state == null) return;
        final MaidQueue queue = state.queues.remove(maid.getUUID());
        if (queue != null && queue.excursion != null) {
            queue.excursion.restorePermanently(maid, queue.excursion.restoreSitting);
        }
        state.smartRates.remove(maid.getUUID());
    }

    /**
     * Removes the whole server state. Loaded maids with excursions are restored; maids whose level
     * or entity is missing are skipped.
     */
    public static void clear(final MinecraftServer server) {
        if (server == null) return;
        final ServerState state = STATES.remove(server);
        if (state == null) return;
        state.queues.forEach((maidId, queue) -> {
            if (queue.excursion == null) return;
            final ServerLevel level = server.getLevel(queue.excursion.dimension);
            if (level != null && level.getEntity(maidId) instanceof EntityMaid maid) {
                queue.excursion.restorePermanently(maid, queue.excursion.restoreSitting);
            }
        });
    }

    /**
     * An excursion needs the owner on the same level, alive and not spectating. The maid must not
     * be sleeping, leashed or riding, and must be within the configured approach range.
     */
    private static boolean canBeginExcursion(
            final EntityMaid maid,
            final ServerPlayer owner,
            final boolean sameLevel,
            final boolean ownerAvailable) {
        if (!sameLevel || !ownerAvailable || maid.isSleeping() || maid.isLeashed() || maid.isPassenger()) {
            return false;
        }
        final double range = SfnServerConfig.reminderApproachRangeBlocks();
        // For example, a range of 16 blocks allows a squared distance of up to 256.
        return maid.distanceToSqr(owner) <= range * range;
    }

    /**
     * Returns true while the post-delivery wait lasts. For smart replies it waits until a waiting
     * bubble has appeared and then cleared, or until smartWaitDeadline, and always until
     * speechHoldUntil.
     */
    private static boolean waitingForDelivery(final EntityMaid maid, final MaidQueue queue, final long gameTime) {
        final boolean waiting = hasWaitingChatBubble(maid);
        if (waiting) queue.sawSmartWaitingBubble = true;
        if (queue.smartResponsePending) {
            // The bubble appeared and is now gone, so the wait ends after at least 20 more ticks.
            if (queue.sawSmartWaitingBubble && !waiting) {
                queue.smartResponsePending = false;
                queue.speechHoldUntil = Math.max(queue.speechHoldUntil, gameTime + MIN_SPEECH_HOLD_TICKS / 2L);
            } else if (gameTime >= queue.smartWaitDeadline) {
                queue.smartResponsePending = false;
            }
        }
        return queue.smartResponsePending || gameTime < queue.speechHoldUntil;
    }

    /**
     * Scans the maid's current chat bubbles for a WaitingChatBubbleData.
     */
    private static boolean hasWaitingChatBubble(final EntityMaid maid) {
        for (final IChatBubbleData bubble : maid.getChatBubbleManager().getChatBubbleDataCollection()) {
            if (bubble instanceof WaitingChatBubbleData) return true;
        }
        return false;
    }

    /**
     * Moves the maid onto a named structure through StructureMoveCompat, re-resolved every tick
     * from her current position. Progress state lives on the queue; it resets when the name
     * changes and in completeStructureMove.
     */
    private static void tickMoveStructure(
            final ReminderPlan plan, final MaidQueue queue, final EntityMaid maid,
            final Reminder reminder, final long gameTime) {
        final String name = reminder.text() == null ? "" : reminder.text().strip();
        // If the compat is unavailable or the name is empty, the step completes as a no-op that
        // only re-anchors the restriction.
        if (!StructureMoveCompat.isAvailable() || name.isEmpty()) {
            TouhouLittleMaidAfn.LOGGER.info(
                    "AFN steward structure move skipped (available={}, name='{}')",
                    StructureMoveCompat.isAvailable(), name);
            completeStructureMove(plan, queue, maid, gameTime);
            return;
        }
        // A new target name resets progress tracking so an earlier move's best distance cannot
        // count.
        if (!name.equals(queue.structureName)) {
            queue.structureName = name;
            queue.structureBestDistanceSqr = Double.MAX_VALUE;
            queue.structureLastProgressTick = gameTime;
            queue.structureTeleported = false;
            TouhouLittleMaidAfn.LOGGER.info("AFN steward structure move start target='{}'", name);
        }
        ensureMoveAnchor(maid, queue, gameTime);
        final long startedTick = plan.startedTick(reminder, gameTime);
        // A backward clock counts as zero elapsed here, unlike MOVE_OWNER, where it means timed
        // out.
        final long elapsed = gameTime >= startedTick ? gameTime - startedTick : 0L;
        final int timeoutTicks = reminder.ticks();
        final StructureMoveCompat.EntryTarget target = StructureMoveCompat.resolve(
                (ServerLevel) maid.level(), name, maid.position());
        // The teleport target is used as the entry when present, otherwise the walk target.
        final Vec3 entry = target.teleportTarget() != null ? target.teleportTarget() : target.walkTarget();
        // Arrival is checked first, so a maid already boarded completes immediately.
        final boolean arrived = isBoardedAtEntry(maid, entry);
        if (arrived) {
            if (target.onSeat() && !maid.isPassenger()) {
                sitOnCreateSeat((ServerLevel) maid.level(), target.seatPos(), maid);
            }
            completeStructureMove(plan, queue, maid, gameTime);
            return;
        }
        final boolean missing = entry == null;
        final boolean timedOut = timeoutTicks > 0 && elapsed >= timeoutTicks;
        // Seat targets take their own path, which can seat the maid without walking all the way.
        if (target.onSeat() && target.seatPos() != null) {
            tickSeatBoarding(plan, queue, maid, gameTime, target, entry, timedOut);
            return;
        }
        // With no entry resolved, the maid waits for one, giving up after the timeout or 2400
        // ticks since the step began.
        if (missing) {
            if (timedOut || elapsed >= STRUCTURE_NO_PROGRESS_GIVE_UP_TICKS) {
                completeStructureMove(plan, queue, maid, gameTime);
            }
            return;
        }
        // Walk to the edge approach point when there is one, otherwise to the entry itself.
        final Vec3 walk = structureWalkTarget(target, entry);
        // Updates the best distance and reports stuck after 80 ticks without progress.
        final boolean stuck = trackStructureProgress(queue, maid, walk, gameTime);
        // After a teleport, the move completes 20 ticks later, or at timeout, whether or not the
        // arrival test passes.
        if (queue.structureTeleported) {
            if (queue.structureLastProgressTick == Long.MIN_VALUE || gameTime < queue.structureLastProgressTick
                    || gameTime - queue.structureLastProgressTick >= STRUCTURE_AFTER_TELEPORT_TICKS
                    || timedOut) {
                if (target.onSeat() && !maid.isPassenger()) {
                    sitOnCreateSeat((ServerLevel) maid.level(), target.seatPos(), maid);
                }
                completeStructureMove(plan, queue, maid, gameTime);
            }
            return;
        }
        final Vec3 teleport = target.teleportTarget();
        // Snapping happens only when a teleport target exists; otherwise the maid keeps walking.
        if (teleport != null && (isAtStructureEdge(maid, target, entry)
                || isStuckBesideEntry(maid, entry, stuck))) {
            // At the edge or stuck close to the entry: snap onto it instead of walking.
            teleportOntoEntry(maid, target, queue, gameTime);
            return;
        }
        // Gives up on the step's own timeout or after 2400 ticks without progress.
        if (timedOut || isStructureNoProgressGiveUp(queue, gameTime, timedOut)) {
            completeStructureMove(plan, queue, maid, gameTime);
            return;
        }
        walkStructureTo(maid, queue, walk, gameTime, stuck);
    }

    /**
     * Once teleported, the maid is seated if not already riding, and the step completes. Reaching
     * the edge, or being stuck beside the entry, teleports her onto the seat.
     */
    private static void tickSeatBoarding(
            final ReminderPlan plan, final MaidQueue queue, final EntityMaid maid, final long gameTime,
            final StructureMoveCompat.EntryTarget target, final Vec3 entry, final boolean timedOut) {
        if (queue.structureTeleported) {
            if (!maid.isPassenger()) sitOnCreateSeat((ServerLevel) maid.level(), target.seatPos(), maid);
            completeStructureMove(plan, queue, maid, gameTime);
            return;
        }
        final Vec3 walk = structureWalkTarget(target, entry);
        final boolean stuck = trackStructureProgress(queue, maid, walk, gameTime);
        if (target.teleportTarget() != null
                && (isAtStructureEdge(maid, target, entry) || isStuckBesideEntry(maid, entry, stuck))) {
            teleportOntoEntry(maid, target, queue, gameTime);
            return;
        }
        if (timedOut || isStructureNoProgressGiveUp(queue, gameTime, timedOut)) {
            completeStructureMove(plan, queue, maid, gameTime);
            return;
        }
        walkStructureTo(maid, queue, walk, gameTime, stuck);
    }

    /**
     * Returns true (stuck) when there is no walk target or when 80 or more ticks pass without
     * progress. For example, with a best distance of 25.0 the next value must fall below 24.9375
     * to count as progress.
     */
    private static boolean trackStructureProgress(
            final MaidQueue queue, final EntityMaid maid, final Vec3 walk, final long gameTime) {
        if (walk == null) return true;
        final double distSqr = maid.distanceToSqr(walk);
        if (distSqr + STRUCTURE_STUCK_DELTA_SQR < queue.structureBestDistanceSqr) {
            queue.structureBestDistanceSqr = distSqr;
            queue.structureLastProgressTick = gameTime;
        }
        // No recorded progress (Long.MIN_VALUE) or a backward clock also counts as stuck.
        return queue.structureLastProgressTick == Long.MIN_VALUE || gameTime < queue.structureLastProgressTick
                || gameTime - queue.structureLastProgressTick >= STRUCTURE_STUCK_TICKS;
    }

    /**
     * A reset tracker holding Long.MIN_VALUE never gives up on its own.
     */
    private static boolean isStructureNoProgressGiveUp(
            final MaidQueue queue, final long gameTime, final boolean timedOut) {
        if (timedOut) return true;
        if (queue.structureLastProgressTick == Long.MIN_VALUE) return false;
        if (gameTime < queue.structureLastProgressTick) return false;
        return gameTime - queue.structureLastProgressTick >= STRUCTURE_NO_PROGRESS_GIVE_UP_TICKS;
    }

    /**
     * When stuck, the navigation and old path are dropped, so the new walk target forces a fresh
     * path. It shares the lastWalkTick refresh gate with the other moves.
     */
    private static void walkStructureTo(
            final EntityMaid maid, final MaidQueue queue, final Vec3 walk, final long gameTime, final boolean stuck) {
        if (maid.isMaidInSittingPose()) maid.setInSittingPose(false);
        if (walk == null || !maid.canBrainMoving()) return;
        final boolean refreshDue = queue.lastWalkTick == Long.MIN_VALUE || gameTime < queue.lastWalkTick
                || gameTime - queue.lastWalkTick >= SfnServerConfig.reminderWalkRefreshTicks();
        if (!refreshDue) return;
        if (stuck) {
            maid.getNavigation().stop();
            maid.getBrain().eraseMemory(MemoryModuleType.PATH);
        }
        queue.lastWalkTick = gameTime;
        // BlockPos.containing floors each coordinate to its block. Aims at that block itself: a
        // walk that stops within 2 blocks could end outside the 1.25-block edge snap and never board.
        BehaviorUtils.setWalkAndLookTargetMemories(
                maid, BlockPos.containing(walk), 0.6F, 0);
    }

    /** Pathfind toward the edge approach point when available, otherwise toward the entry. */
    private static Vec3 structureWalkTarget(
            final StructureMoveCompat.EntryTarget target, final Vec3 entry) {
        final Vec3 edge = target.edgeApproach();
        return edge != null ? edge : entry;
    }

    /**
     * The teleport fallback fires only when stuck and within 1.25 blocks of the entry.
     */
    private static boolean isStuckBesideEntry(final EntityMaid maid, final Vec3 entry, final boolean stuck) {
        return stuck && entry != null
                && maid.distanceToSqr(entry) <= STRUCTURE_ENTRY_SNAP_SQR;
    }

    /** Maid has reached the structure border — same close‑enough test for seat and edge targets. */
    private static boolean isAtStructureEdge(
            final EntityMaid maid, final StructureMoveCompat.EntryTarget target, final Vec3 entry) {
        // Horizontally close but at a different height: walking cannot finish, so count it as arrived at the edge.
        if (isHeightBlockedAtEntry(maid, entry)) return true;
        // Otherwise the maid is at the edge once she is within 1.25 blocks of the edge approach
        // point.
        final Vec3 edge = target.edgeApproach();
        return edge != null && maid.distanceToSqr(edge) <= STRUCTURE_EDGE_SNAP_SQR;
    }

    /** The maid is horizontally within reach of the entry yet above or below it. */
    private static boolean isHeightBlockedAtEntry(final EntityMaid maid, final Vec3 entry) {
        if (entry == null) return false;
        final double dx = maid.getX() - entry.x;
        final double dy = maid.getY() - entry.y;
        final double dz = maid.getZ() - entry.z;
        final double horizSqr = dx * dx + dz * dz;
        // For example, a maid 1 block away horizontally and 1.5 below gives horizSqr 1.0, at most
        // 1.5625, and a height gap of 1.5, inside 0.45 to 2.5, so this is true. A gap under 0.45
        // is left to isBoardedAtEntry.
        return horizSqr <= STRUCTURE_EDGE_SNAP_SQR && Math.abs(dy) >= 0.45D && Math.abs(dy) <= 2.5D;
    }

    /**
     * The maid is boarded within 1 block horizontally and 0.8 vertically, or within 3 blocks while
     * riding or sitting.
     */
    private static boolean isBoardedAtEntry(
            final EntityMaid maid, final Vec3 entry) {
        if (entry == null) return false;
        final double dx = maid.getX() - entry.x;
        final double dy = maid.getY() - entry.y;
        final double dz = maid.getZ() - entry.z;
        if (dx * dx + dz * dz <= 1.0D && Math.abs(dy) <= 0.8D) return true;
        return (maid.isPassenger() || maid.isMaidInSittingPose())
                && maid.distanceToSqr(entry) <= 9.0D;
    }

    private static void teleportOntoEntry(
            final EntityMaid maid, final StructureMoveCompat.EntryTarget target,
            final MaidQueue queue, final long gameTime) {
        final Vec3 teleport = target.teleportTarget();
        if (teleport == null) return;
        // Navigation and movement memories are cleared first so the brain does not walk her back
        // off the entry.
        maid.getNavigation().stop();
        maid.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        maid.getBrain().eraseMemory(MemoryModuleType.PATH);
        // Dismounts first so the teleport or the seating applies to the maid herself.
        if (maid.isPassenger()) maid.stopRiding();
        if (target.onSeat() && target.seatPos() != null) {
            sitOnCreateSeat((ServerLevel) maid.level(), target.seatPos(), maid);
        } else {
            if (maid.isMaidInSittingPose()) maid.setInSittingPose(false);
            maid.teleportTo(teleport.x, teleport.y, teleport.z);
        }
        // Marks the teleport and restarts the progress clock, which tickMoveStructure uses for the
        // 20-tick settle.
        queue.structureTeleported = true;
        queue.structureLastProgressTick = gameTime;
        queue.structureBestDistanceSqr = Double.MAX_VALUE;
    }

    /**
     * If the maid is already riding, or no seat position is given, only the sit pose is set.
     * Otherwise she is teleported over the seat and SeatBlock.sitDown is called reflectively,
     * falling back to the sit pose when that fails.
     */
    private static void sitOnCreateSeat(
            final ServerLevel level, final BlockPos seatPos, final EntityMaid maid) {
        if (maid.isPassenger()) {
            if (!maid.isMaidInSittingPose()) maid.setInSittingPose(true);
            return;
        }
        if (seatPos == null) {
            maid.setInSittingPose(true);
            return;
        }
        // The offsets put the maid at the block's horizontal centre, 0.2 above its base.
        maid.teleportTo(seatPos.getX() + 0.5D, seatPos.getY() + 0.2D, seatPos.getZ() + 0.5D);
        try {
            final Class<?> seatBlock = Class.forName("com.simibubi.create.content.contraptions.actors.seat.SeatBlock");
            final Method sitDown = seatBlock.getMethod(
                    "sitDown", Level.class, BlockPos.class, Entity.class);
            sitDown.invoke(null, level, seatPos, maid);
            if (!maid.isMaidInSittingPose()) maid.setInSittingPose(true);
        } catch (Throwable failure) {
            TouhouLittleMaidAfn.LOGGER.debug("Create SeatBlock.sitDown unavailable; using sit pose", failure);
            maid.setInSittingPose(true);
        }
    }

    /**
     * Shared completion for structure moves: re-anchors the restriction, removes the step, and
     * resets tracking so the next structure move starts fresh.
     */
    private static void completeStructureMove(
            final ReminderPlan plan, final MaidQueue queue, final EntityMaid maid, final long gameTime) {
        arrivedAtMoveTarget(maid, queue);
        plan.reminders.removeFirst();
        if (plan.finished()) queue.plans.removeFirst();
        queue.nextDeliveryTick = gameTime + 1L;
        queue.structureName = null;
        queue.structureBestDistanceSqr = Double.MAX_VALUE;
        queue.structureLastProgressTick = Long.MIN_VALUE;
        queue.structureTeleported = false;
    }

    /**
     * Ends any excursion where the maid stands instead of walking back, and re-centres the
     * restriction even when there was no excursion.
     */
    private static void settleInPlaceAndFinish(
            final ServerState state, final MaidQueue queue, final EntityMaid maid, final long gameTime) {
        if (queue.excursion != null) {
            queue.excursion.settleInPlace(maid);
            queue.excursion = null;
        }
        anchorRestrictionHere(maid);
        queue.explicitReturnRequested = false;
        removeIfEmpty(state, maid.getUUID(), queue);
    }

    /** Re-centres an active home restriction on the maid's current position. */
    private static void anchorRestrictionHere(final EntityMaid maid) {
        try {
            // Maids with neither home mode nor a restriction are left untouched.
            if (!maid.isHomeModeEnable() && !maid.hasRestriction()) return;
            final BlockPos here = maid.blockPosition().immutable();
            // The radius is at least 8. For example, 5.4 becomes 8 and 12.6 rounds to 13.
            final int radius = Math.max(8, Math.round(maid.getRestrictRadius()));
            maid.restrictTo(here, radius);
        } catch (RuntimeException | LinkageError failure) {
            TouhouLittleMaidAfn.LOGGER.debug("Unable to retarget maid home restriction", failure);
        }
    }

    /**
     * With an excursion, the anchor flag makes restoreTickBypass re-centre on the current spot
     * each tick instead of the original centre.
     */
    private static void arrivedAtMoveTarget(final EntityMaid maid, final MaidQueue queue) {
        if (queue.excursion != null) queue.excursion.anchorHere(maid);
        else anchorRestrictionHere(maid);
    }

    /**
     * Creates an excursion if none exists, standing a sitting maid up, and makes sure the bypass
     * is active for this tick.
     */
    private static void ensureMoveAnchor(final EntityMaid maid, final MaidQueue queue, final long gameTime) {
        if (queue.excursion == null) {
            queue.excursion = Excursion.capture(maid, gameTime);
            if (queue.excursion.restoreSitting) maid.setInSittingPose(false);
        }
        queue.excursion.applyTickBypass(maid);
    }

    /**
     * Walks the maid back to the captured origin. The return ends within 1.75 blocks, at timeout,
     * or if she is sitting, and a dimension change ends it at once. Finishing restores the
     * original restriction and her sitting state.
     */
    private static void tickReturn(
            final ServerState state, final MaidQueue queue, final EntityMaid maid, final long gameTime) {
        final Excursion excursion = queue.excursion;
        if (excursion == null) return;
        if (!maid.level().dimension().equals(excursion.dimension)) {
            finishExcursion(state, queue, maid, true);
            return;
        }
        final double distance = maid.distanceToSqr(
                excursion.origin.getX() + 0.5D, excursion.origin.getY(), excursion.origin.getZ() + 0.5D);
        final boolean timedOut = gameTime < excursion.phaseStartedTick
                || gameTime - excursion.phaseStartedTick >= SfnServerConfig.reminderApproachTimeoutTicks();
        // A maid put into the sitting pose is treated as having returned.
        if (distance <= RETURN_DISTANCE_SQR || timedOut || maid.isMaidInSittingPose()) {
            finishExcursion(state, queue, maid, true);
            return;
        }
        if (maid.canBrainMoving()) {
            // A close-enough distance of 0 aims at the origin block itself. This call is not
            // throttled by lastWalkTick.
            BehaviorUtils.setWalkAndLookTargetMemories(
                    maid, excursion.origin, 0.6F, 0);
        }
    }

    /**
     * Re-seats the maid only if the caller asks for it and she was sitting when the excursion was
     * captured.
     */
    private static void finishExcursion(
            final ServerState state, final MaidQueue queue, final EntityMaid maid, final boolean restoreSitting) {
        final Excursion excursion = queue.excursion;
        if (excursion != null) {
            excursion.restorePermanently(maid, restoreSitting && excursion.restoreSitting);
            queue.excursion = null;
        }
        queue.explicitReturnRequested = false;
        // The queue stays while plans or a post-delivery wait remain.
        removeIfEmpty(state, maid.getUUID(), queue);
    }

    /**
     * Shows a bubble and sends the owner a gray system line: the maid's name in angle brackets and
     * a fixed notice. It then plays TTS if enabled; TTS errors are logged, not thrown.
     */
    private static void speak(final EntityMaid maid, final String text) {
        maid.getChatBubbleManager().addChatBubble(TextChatBubbleData.type2(Component.literal(text)));
        if (maid.getOwner() instanceof ServerPlayer owner) {
            final MutableComponent notice = Component.literal("<")
                    .append(maid.getName())
                    .append(">")
                    .append(CommonComponents.SPACE)
                    .append("有来信！");
            owner.sendSystemMessage(notice.withStyle(ChatFormatting.GRAY));
        }
        try {
            final MaidAIChatManager manager = maid.getAiChatManager();
            final TTSSite site = manager.getTTSSite();
            if (AIConfig.TTS_ENABLED.get() && site != null && site.enabled()) {
                playReminderTts(maid, manager, site, text);
            }
        } catch (RuntimeException | LinkageError failure) {
            TouhouLittleMaidAfn.LOGGER.debug("Unable to use the maid TTS for an AFN reminder", failure);
        }
    }

    /**
     * System TTS sites play on the owner's client through a packet. Other sites synthesize on the
     * server, and ReminderTtsCallback forwards the audio.
     */
    private static void playReminderTts(
            final EntityMaid maid, final MaidAIChatManager manager, final TTSSite site, final String text) {
        if (!(maid.getOwner() instanceof ServerPlayer owner)) return;
        String language = manager.getTTSLanguage();
        final int separator = language == null ? -1 : language.indexOf('_');
        // Keeps only the part before the first underscore, so "en_us" becomes "en". A leading
        // underscore (separator 0) is left as is.
        if (separator > 0) language = language.substring(0, separator);
        if (language == null || language.isBlank()) language = "en";
        final TTSConfig config = new TTSConfig(manager.getTTSModel(), language);
        if (site.client() instanceof TTSSystemServices) {
            PacketDistributor.sendToPlayer(
                    owner, new TTSSystemAudioToClientPackage(site.id(), text, config, (TTSSystemServices) site.client()));
            return;
        }
        site.client().play(text, config, new ReminderTtsCallback(maid));
    }

    /**
     * Sends the prompt through the maid's AI chat as the owner, falling back to "zh_cn" when no
     * chat language is set. waitingForDelivery later watches the waiting bubble to tell when the
     * request has finished.
     */
    private static void smartChat(final EntityMaid maid, final ServerPlayer owner, final String prompt) {
        try {
            final MaidAIChatManager manager = maid.getAiChatManager();
            String language = manager.getChatLanguage();
            if (language == null || language.isBlank()) language = "zh_cn";
            manager.chat(prompt, new ChatClientInfo(language, maid.getName().getString(), List.of()), owner);
        } catch (RuntimeException | LinkageError failure) {
            TouhouLittleMaidAfn.LOGGER.debug("Unable to start an Agent request for an AFN reminder", failure);
        }
    }

    /**
     * Strips the text, then cuts it by codepoints so surrogate pairs stay whole. For example, 400
     * codepoints becomes 319 plus the ellipsis.
     */
    private static String boundText(final String value) {
        final String text = value.strip();
        final int count = text.codePointCount(0, text.length());
        if (count <= MAX_TEXT_CODEPOINTS) return text;
        final int end = text.offsetByCodePoints(0, MAX_TEXT_CODEPOINTS - 1);
        return text.substring(0, end) + "…";
    }

    /**
     * Same cut as boundText with the larger limit: 1535 codepoints plus the ellipsis.
     */
    private static String boundSmartText(final String value) {
        final String text = value.strip();
        final int count = text.codePointCount(0, text.length());
        if (count <= MAX_SMART_TEXT_CODEPOINTS) return text;
        final int end = text.offsetByCodePoints(0, MAX_SMART_TEXT_CODEPOINTS - 1);
        return text.substring(0, end) + "…";
    }

    /**
     * Locks the synchronized map so computeIfAbsent creates at most one state per server.
     */
    private static ServerState stateFor(final MinecraftServer server) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(server, ignored -> new ServerState());
        }
    }

    /**
     * The queue is kept while it has plans, a post-delivery wait or an excursion.
     */
    private static void removeIfEmpty(final ServerState state, final UUID maidId, final MaidQueue queue) {
        if (queue.plans.isEmpty() && !queue.waitingAfterDelivery && queue.excursion == null) state.queues.remove(maidId);
    }

    /**
     * Both maps are access-ordered, so iteration starts at the least recently used maid, which
     * trim evicts first.
     */
    private static final class ServerState {
        private final LinkedHashMap<UUID, MaidQueue> queues = new LinkedHashMap<>(16, 0.75F, true);
        private final LinkedHashMap<UUID, SmartRate> smartRates = new LinkedHashMap<>(16, 0.75F, true);
        /**
         * Start of the global window; Long.MIN_VALUE forces a reset on first use.
         */
        private long smartMinuteStart = Long.MIN_VALUE;
        private int smartRequestsThisMinute;

        /**
         * Uses two one-minute windows, global and per maid, each starting at the first request
         * after the previous one expired. Both must have room, and nothing is counted on refusal.
         * For example, with a per-maid limit of 2, requests at 0 and 100 pass, one at 500 fails,
         * and one at 1200 resets the window and passes.
         */
        private boolean acquireSmartBudget(final UUID maidId, final long gameTime, final int count) {
            if (count <= 0) return true;
            if (smartMinuteStart == Long.MIN_VALUE || gameTime < smartMinuteStart
                    || gameTime - smartMinuteStart >= TICKS_PER_MINUTE) {
                smartMinuteStart = gameTime;
                smartRequestsThisMinute = 0;
            }
            final SmartRate rate = smartRates.computeIfAbsent(maidId, ignored -> new SmartRate());
            if (rate.minuteStart == Long.MIN_VALUE || gameTime < rate.minuteStart
                    || gameTime - rate.minuteStart >= TICKS_PER_MINUTE) {
                rate.minuteStart = gameTime;
                rate.requests = 0;
            }
            if (smartRequestsThisMinute + count > SfnServerConfig.maxSmartRemindersGlobalMinute()
                    || rate.requests + count > SfnServerConfig.maxSmartRemindersPerMaidMinute()) return false;
            smartRequestsThisMinute += count;
            rate.requests += count;
            return true;
        }

        /**
         * Evicts the least recently used queues without an excursion until at most 4096 remain. If
         * every remaining queue has one, it stops above the cap. Rate entries are evicted purely
         * by recency.
         */
        private void trim() {
            while (queues.size() > MAX_TRACKED_MAIDS) {
                boolean removed = false;
                final Iterator<Map.Entry<UUID, MaidQueue>> iterator = queues.entrySet().iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().getValue().excursion == null) {
                        iterator.remove();
                        removed = true;
                        break;
                    }
                }
                if (!removed) break;
            }
            while (smartRates.size() > MAX_TRACKED_MAIDS) {
                smartRates.remove(smartRates.keySet().iterator().next());
            }
        }
    }

    /**
     * Per-maid window start and request count read by acquireSmartBudget.
     */
    private static final class SmartRate {
        private long minuteStart = Long.MIN_VALUE;
        private int requests;
    }

    /**
     * Per-maid runtime state: head-first plans, timing gates, post-delivery wait flags,
     * structure-move progress and the active excursion.
     */
    private static final class MaidQueue {
        private final ArrayDeque<ReminderPlan> plans = new ArrayDeque<>();
        private long nextDeliveryTick = Long.MIN_VALUE;
        private long lastWalkTick = Long.MIN_VALUE;
        /**
         * Only ever raised with max, so a longer earlier hold is never shortened.
         */
        private long speechHoldUntil;
        private long smartWaitDeadline;
        private boolean waitingAfterDelivery;
        private boolean smartResponsePending;
        private boolean sawSmartWaitingBubble;
        private boolean explicitReturnRequested;
        private String structureName;
        private double structureBestDistanceSqr = Double.MAX_VALUE;
        private long structureLastProgressTick = Long.MIN_VALUE;
        private boolean structureTeleported;
        private Excursion excursion;

        /**
         * For example, 50 codepoints give a hold of 40 plus 150, which is 190 ticks. Smart
         * deliveries also wait for the reply until the approach timeout; plain ones set the
         * deadline to now.
         */
        private void noteDelivery(final EntityMaid maid, final Reminder reminder, final long gameTime) {
            final int codePoints = reminder.text().codePointCount(0, reminder.text().length());
            final long hold = Math.min(
                    MAX_SPEECH_HOLD_TICKS, MIN_SPEECH_HOLD_TICKS + codePoints * 3L);
            speechHoldUntil = Math.max(speechHoldUntil, gameTime + hold);
            waitingAfterDelivery = true;
            smartResponsePending = reminder.kind() == DeliveryKind.INTELLIGENT;
            // A waiting bubble that already exists at delivery counts as seen.
            sawSmartWaitingBubble = reminder.kind() == DeliveryKind.INTELLIGENT
                    && hasWaitingChatBubble(maid);
            smartWaitDeadline = reminder.kind() == DeliveryKind.INTELLIGENT
                    ? gameTime + SfnServerConfig.reminderApproachTimeoutTicks() : gameTime;
        }
    }

    /**
     * tick only reads RETURNING; the other phases are just recorded.
     */
    private enum ExcursionPhase {
        APPROACHING,
        WAITING_FOR_SPEECH,
        RETURNING
    }

    /**
     * Snapshot of the maid taken when a move begins. applyTickBypass widens for one tick and
     * restoreTickBypass narrows back; restorePermanently or settleInPlace ends the excursion.
     */
    private static final class Excursion {
        private final BlockPos origin;
        private final ResourceKey<Level> dimension;
        private final boolean restoreSitting;
        private final boolean originalHomeMode;
        private final BlockPos originalRestrictCenter;
        private final int originalRestrictRadius;
        private final float originalYRot;
        private final float originalYHeadRot;
        private ExcursionPhase phase = ExcursionPhase.APPROACHING;
        private long phaseStartedTick;
        private boolean tickBypassApplied;
        private boolean anchoredToDestination;

        private Excursion(final EntityMaid maid, final long gameTime) {
            origin = maid.blockPosition().immutable();
            dimension = maid.level().dimension();
            restoreSitting = maid.isMaidInSittingPose();
            originalHomeMode = maid.isHomeModeEnable();
            originalRestrictCenter = maid.getRestrictCenter().immutable();
            // The radius is rounded and clamped to be non-negative.
            originalRestrictRadius = Math.max(0, Math.round(maid.getRestrictRadius()));
            originalYRot = maid.getYRot();
            originalYHeadRot = maid.getYHeadRot();
            phaseStartedTick = gameTime;
        }

        private static Excursion capture(final EntityMaid maid, final long gameTime) {
            return new Excursion(maid, gameTime);
        }

        /**
         * Runs at most once per tick because of tickBypassApplied. The widened radius is computed
         * as a long and clamped; for example, radius 10 with range 16 gives 10 plus 16 plus 8,
         * which is 34.
         */
        private void applyTickBypass(final EntityMaid maid) {
            if (tickBypassApplied) return;
            tickBypassApplied = true;
            try {
                maid.setHomeModeEnable(false);
                final long requiredRadius = (long) originalRestrictRadius
                        + SfnServerConfig.reminderApproachRangeBlocks() + RANGE_BYPASS_MARGIN;
                final int temporaryRadius = (int) Math.min(Integer.MAX_VALUE, requiredRadius);
                maid.restrictTo(originalRestrictCenter, temporaryRadius);
            } catch (final RuntimeException | LinkageError failure) {
                // A partial bypass must never leak: restore all captured values immediately.
                restoreTickBypass(maid);
                // Rethrown after the rollback so the caller still sees the failure.
                throw failure;
            }
        }

        /**
         * The nested finally blocks restore home mode and clear the flag even if the restriction
         * call throws. An anchored excursion re-centres on the current spot with the original
         * radius; otherwise the original centre and radius return.
         */
        private void restoreTickBypass(final EntityMaid maid) {
            if (!tickBypassApplied) return;
            try {
                if (anchoredToDestination) {
                    maid.restrictTo(maid.blockPosition().immutable(), originalRestrictRadius);
                } else {
                    maid.restrictTo(originalRestrictCenter, originalRestrictRadius);
                }
            } finally {
                try {
                    maid.setHomeModeEnable(originalHomeMode);
                } finally {
                    tickBypassApplied = false;
                }
            }
        }

        /**
         * Clears the anchor so the original restriction comes back. It then stops all movement
         * and, if asked, restores facing and sitting.
         */
        private void restorePermanently(final EntityMaid maid, final boolean restoreSittingNow) {
            anchoredToDestination = false;
            restoreTickBypass(maid);
            maid.getNavigation().stop();
            maid.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            maid.getBrain().eraseMemory(MemoryModuleType.PATH);
            maid.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
            if (restoreSittingNow) {
                maid.setYRot(originalYRot);
                maid.setYHeadRot(originalYHeadRot);
                maid.setInSittingPose(true);
            }
        }

        /**
         * The bypass is undone first, so the anchor sees the restored home mode before the
         * restriction is re-centred here.
         */
        private void settleInPlace(final EntityMaid maid) {
            restoreTickBypass(maid);
            this.anchorHere(maid);
            maid.getNavigation().stop();
            maid.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            maid.getBrain().eraseMemory(MemoryModuleType.PATH);
            maid.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
        }

        /**
         * Sets the flag that restoreTickBypass checks on later ticks.
         */
        private void anchorHere(final EntityMaid maid) {
            anchoredToDestination = true;
            MaidIncomingReminderManager.anchorRestrictionHere(maid);
        }
    }

    /**
     * Step after bounding. startedTick compares it by identity, not by record equality.
     */
    private record Reminder(DeliveryKind kind, String text, int ticks, Runnable action) {}

    /**
     * Holds the owner, pending steps, an optional workflow supplier and a validity check, plus
     * timing for the current head step.
     */
    private static final class ReminderPlan {
        private final UUID ownerId;
        private final ArrayDeque<Reminder> reminders;
        private Supplier<List<Delivery>> next;
        private final BooleanSupplier valid;
        private Reminder active;
        private long activeStartedTick;

        private ReminderPlan(
                final UUID ownerId, final ArrayDeque<Reminder> reminders, final long gameTime,
                final Supplier<List<Delivery>> next, final BooleanSupplier valid) {
            this.ownerId = ownerId;
            this.reminders = reminders;
            this.next = next;
            this.valid = valid;
            // Placeholder start time, replaced when the first reminder becomes active.
            this.activeStartedTick = gameTime;
        }

        private UUID ownerId() { return ownerId; }

        /**
         * A workflow plan with a live supplier is never finished, even when its deque is empty.
         */
        private boolean finished() {
            return reminders.isEmpty() && next == null;
        }

        /**
         * Identity comparison means a separately created but equal Reminder still restarts the
         * clock.
         */
        private long startedTick(final Reminder reminder, final long gameTime) {
            if (active != reminder) {
                active = reminder;
                activeStartedTick = gameTime;
            }
            return activeStartedTick;
        }
    }

    /**
     * Server-side TTS callback that sends the synthesized audio to the owner's client.
     */
    private static final class ReminderTtsCallback extends TTSCallback {
        private final EntityMaid maid;

        private ReminderTtsCallback(final EntityMaid maid) {
            super(maid, "", -1L);
            this.maid = maid;
        }

        /**
         * Sending is scheduled on the server executor, and the maid's liveness and owner are
         * checked there before sending.
         */
        @Override
        public void onSuccess(final byte[] data) {
            if (!(maid.level() instanceof ServerLevel level)) {
                return;
            }
            // Liveness is rechecked on the server thread because the maid may have died before the
            // task runs.
            level.getServer().execute(() -> {
                if (!maid.isAlive()) {
                    return;
                }
                final LivingEntity liveOwner = maid.getOwner();
                if (liveOwner instanceof ServerPlayer owner) {
                    PacketDistributor.sendToPlayer(owner, new TTSAudioToClientPackage(maid.getId(), data));
                }
            });
        }

        /**
         * Failures are only logged; the reminder already counts as delivered.
         */
        public void onFailure(final HttpRequest request, final Throwable throwable, final int errorCode) {
            TouhouLittleMaidAfn.LOGGER.debug("Unable to synthesize an AFN reminder", throwable);
        }
    }
}
