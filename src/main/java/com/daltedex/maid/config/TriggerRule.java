/*
 * Defines one trigger rule: an input binding, a condition on its value, an optional
 * value-condition expression, timing settings, an action, and, for owner notifications, an ordered
 * list of TriggerBehavior steps. The compact constructor normalizes the text fields, checks ids,
 * limits and behavior-id uniqueness, and ties the action to the behaviors: NOTIFY_OWNER needs at
 * least one behavior, and every other action needs none. Action enforces, per ActionType, which of
 * its optional fields must be present. Cooldown is stored as an expression string; it is folded
 * and clamped at build time when constant, and resolved later by resolvedCooldown.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelValue;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

public record TriggerRule(
    UUID ruleId,
    String name,
    UUID inputBindingId,
    boolean enabled,
    Condition condition,
    Action action,
    List<TriggerBehavior> behaviors,
    String valueCondition,
    int minimumStableTicks,
    int debounceTicks,
    String cooldownTicks,
    String logicGraph
) {

    /**
     * Lowest cooldown for NOTIFY_OWNER rules, applied both when a constant cooldown is folded in
     * the constructor and when one is resolved.
     */
    public static final int MIN_REMINDER_COOLDOWN_TICKS = 60;
    /**
     * Upper cooldown bound for every action type.
     */
    public static final int MAX_COOLDOWN_TICKS = 1_728_000;
    public static final int MAX_LOGIC_GRAPH_CODEPOINTS = 16_384;
    /**
     * Input id of a rule that listens to no channel and runs only its canvas's local events (time,
     * location, owner, maid nearby). A fixed name-based UUID, so it passes the non-nil check and
     * matches no binding.
     */
    public static final UUID NO_INPUT_BINDING = UUID.nameUUIDFromBytes(
        "touhou_little_maid_afn:no_input_binding".getBytes(StandardCharsets.UTF_8));

    /**
     * Builds a rule with an empty logic graph.
     */
    public TriggerRule(UUID ruleId, String name, UUID inputBindingId, boolean enabled, Condition condition, Action action, List<TriggerBehavior> behaviors, String valueCondition, int minimumStableTicks, int debounceTicks, String cooldownTicks) {
        this(ruleId, name, inputBindingId, enabled, condition, action, behaviors, valueCondition, minimumStableTicks, debounceTicks, cooldownTicks, "");
    }

    /**
     * Takes the cooldown as an int and stores its decimal text, with an empty logic graph.
     */
    public TriggerRule(UUID ruleId, String name, UUID inputBindingId, boolean enabled, Condition condition, Action action, List<TriggerBehavior> behaviors, String valueCondition, int minimumStableTicks, int debounceTicks, int cooldownTicks) {
        this(ruleId, name, inputBindingId, enabled, condition, action, behaviors, valueCondition, minimumStableTicks, debounceTicks, Integer.toString(cooldownTicks), "");
    }

    /**
     * Int cooldown with an explicit logic graph.
     */
    public TriggerRule(UUID ruleId, String name, UUID inputBindingId, boolean enabled, Condition condition, Action action, List<TriggerBehavior> behaviors, String valueCondition, int minimumStableTicks, int debounceTicks, int cooldownTicks, String logicGraph) {
        this(ruleId, name, inputBindingId, enabled, condition, action, behaviors, valueCondition, minimumStableTicks, debounceTicks, Integer.toString(cooldownTicks), logicGraph);
    }

    public TriggerRule {
        ChannelBinding.requireUuid(ruleId, "ruleId");
        ChannelBinding.requireUuid(inputBindingId, "inputBindingId");
        // The name is stripped before its bound and emptiness checks, so a name of only spaces is
        // rejected.
        name = AfnConfigLimits.boundedText(Objects.requireNonNull(name, "name").strip(), AfnConfigLimits.HARD_MAX_NAME_CODEPOINTS, "trigger name");
        if (name.isEmpty()) {
            throw new IllegalArgumentException("trigger name must not be empty");
        }
        Objects.requireNonNull(condition, "condition");
        Objects.requireNonNull(action, "action");
        // Behaviors are copied into an unmodifiable list, so later changes to the caller's list
        // cannot reach the rule; the copy is then checked for size, null entries and duplicate
        // ids.
        behaviors = List.copyOf(Objects.requireNonNull(behaviors, "behaviors"));
        if (behaviors.size() > AfnConfigLimits.HARD_MAX_TRIGGER_BEHAVIORS_PER_RULE) {
            throw new IllegalArgumentException("Too many trigger behaviors");
        }
        if (behaviors.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Trigger behaviors must not contain null");
        }
        // Duplicate ids collapse in the set: three behaviors sharing two ids give a set of 2
        // against a list of 3, and the rule is rejected.
        if (new HashSet<>(behaviors.stream().map(TriggerBehavior::behaviorId).toList()).size()
            != behaviors.size()) {
            throw new IllegalArgumentException("Trigger behavior ids must be unique");
        }
        // The value condition is normalized before it is bounded and compiled, so the stored text
        // is the normalized form.
        valueCondition = AfnConfigLimits.boundedText(
            TriggerValueCondition.normalize(Objects.requireNonNull(valueCondition, "valueCondition")), TriggerValueCondition.MAX_CODEPOINTS, "trigger value condition");
        TriggerValueCondition.Compiled compiled = TriggerValueCondition.compile(valueCondition);
        // A condition that fails to compile is still kept when the failure is soft or the text
        // counts as incomplete; only other failures reject the rule.
        if (!compiled.valid()
            && !TriggerValueCondition.isSoftFailure(compiled.detail())
            && !TriggerValueCondition.isIncomplete(valueCondition)) {
            throw new IllegalArgumentException("Invalid trigger value condition: " + compiled.detail());
        }
        // A null logic graph becomes empty; here the graph is only length-bounded, not parsed.
        logicGraph = AfnConfigLimits.boundedText(
            Objects.requireNonNullElse(logicGraph, ""), MAX_LOGIC_GRAPH_CODEPOINTS,
            "trigger logic graph");
        // Together these two checks pair behaviors with NOTIFY_OWNER: a notification rule with no
        // steps is rejected, and so is any other action that has steps.
        if (action.type() == ActionType.NOTIFY_OWNER && behaviors.isEmpty()) {
            throw new IllegalArgumentException("Notification actions require at least one behavior");
        }
        if (action.type() != ActionType.NOTIFY_OWNER && !behaviors.isEmpty()) {
            throw new IllegalArgumentException("Only notification actions support behavior sequences");
        }
        // Both stability windows are checked against 0 to 72000 ticks.
        AfnConfigLimits.bounded(minimumStableTicks, 0, 72_000, "minimumStableTicks");
        AfnConfigLimits.bounded(debounceTicks, 0, 72_000, "debounceTicks");
        // Cooldown follows the same rules as behavior expressions: null becomes empty, the text is
        // stripped and capped at 64 code points, and it must parse.
        cooldownTicks = AfnConfigLimits.boundedText(
            Objects.requireNonNullElse(cooldownTicks, "").strip(), 64, "cooldownTicks");
        if (!ChannelExpr.isParsable(cooldownTicks)) {
            throw new IllegalArgumentException("Invalid cooldownTicks expression");
        }
        // A constant cooldown is clamped here and stored back as canonical text: for NOTIFY_OWNER,
        // "20" becomes "60"; for other actions, "-5" becomes "0" and "2000000" becomes "1728000".
        // Expressions that do not fold keep their text and are bounded in resolvedCooldown.
        Integer folded = ChannelExpr.foldInt(cooldownTicks);
        if (folded != null) {
            if (action.type() == ActionType.NOTIFY_OWNER) {
                folded = Math.max(MIN_REMINDER_COOLDOWN_TICKS, folded);
            }
            folded = Math.max(0, Math.min(MAX_COOLDOWN_TICKS, folded));
            cooldownTicks = Integer.toString(folded);
        }
    }

    /**
     * Resolves with a lookup that knows no channels.
     */
    public int resolvedCooldown(Optional<ChannelValue> input) {
        return resolvedCooldown(input, name -> Optional.empty());
    }

    public int resolvedCooldown(Optional<ChannelValue> input,
                                Function<String, Optional<ChannelValue>> channels) {
        boolean reminder = action.type() == ActionType.NOTIFY_OWNER;
        int min = reminder ? MIN_REMINDER_COOLDOWN_TICKS : 0;
        // The minimum serves as both the fallback and the lower bound, so a reminder falls back to
        // 60 ticks. Channel names resolve through the lookup, as in the behavior resolvers.
        return ChannelExpr.resolveInt(cooldownTicks, input, channels, min, min, MAX_COOLDOWN_TICKS);
    }

    /**
     * Nothing here ties a ConditionType to particular operands; Condition checks every operand the
     * same way whatever the type.
     */
    public enum ConditionType {
        RISING,
        FALLING,
        POWERED,
        UNPOWERED,
        STRENGTH_AT_LEAST,
        STRENGTH_AT_MOST,
        VALUE_REVISION_CHANGED,
        REAL_EQUALS,
        REAL_GREATER_THAN,
        REAL_LESS_THAN,
        BOOLEAN_CHANGED,
        TEXT_EQUALS,
        TEXT_PREFIX
    }

    /**
     * Both numbers must be finite and the hysteresis non-negative, so NaN or infinity is rejected;
     * the text operand is required and bounded to 1024 code points.
     */
    public record Condition(ConditionType type, double numericOperand, double hysteresis, String textOperand) {
        public Condition {
            Objects.requireNonNull(type, "type");
            if (!Double.isFinite(numericOperand) || !Double.isFinite(hysteresis) || hysteresis < 0.0D) {
                throw new IllegalArgumentException("Invalid trigger numeric operand");
            }
            textOperand = AfnConfigLimits.boundedText(
                Objects.requireNonNull(textOperand, "textOperand"), 1024, "trigger text operand");
        }
    }

    public enum ActionType {
        WRITE_VALUE,
        PULSE_VALUE,
        CLEAR,
        DISPATCH_LOGISTICS,
        NOTIFY_OWNER
    }

    /**
     * Every field must be non-null as an object; validateShape then decides, per type, which
     * Optionals hold values.
     */
    public record Action(
        ActionType type,
        Optional<UUID> targetBindingId,
        Optional<UUID> logisticsProfileId,
        Optional<ChannelTransmission> transmission,
        int pulseTicks,
        String notification
    ) {
        public Action {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(targetBindingId, "targetBindingId");
            Objects.requireNonNull(logisticsProfileId, "logisticsProfileId");
            Objects.requireNonNull(transmission, "transmission");
            Objects.requireNonNull(notification, "notification");
            // Notification text is bounded for every type, but only NOTIFY_OWNER requires it to be
            // non-blank.
            notification = AfnConfigLimits.boundedText(notification, 256, "trigger notification");
            targetBindingId.ifPresent(id -> ChannelBinding.requireUuid(id, "targetBindingId"));
            logisticsProfileId.ifPresent(id -> ChannelBinding.requireUuid(id, "logisticsProfileId"));
            // Pulse length is limited to 0 to 1200 ticks for every type before the shape check
            // narrows it further.
            AfnConfigLimits.bounded(pulseTicks, 0, 1_200, "pulseTicks");
            validateShape(type, targetBindingId, logisticsProfileId, transmission, pulseTicks, notification);
        }

        private static void validateShape(
            ActionType type,
            Optional<UUID> binding,
            Optional<UUID> profile,
            Optional<ChannelTransmission> transmission,
            int pulseTicks,
            String notification
        ) {
            // Apart from notification text, which only NOTIFY_OWNER checks, each case requires
            // exactly its own fields. WRITE_VALUE and PULSE_VALUE need a binding and a
            // transmission, with zero pulse ticks for WRITE_VALUE and at least 2 for PULSE_VALUE.
            // CLEAR needs only a binding, DISPATCH_LOGISTICS only a profile, and NOTIFY_OWNER only
            // text. Any extra field fails: a CLEAR with a transmission is rejected.
            switch (type) {
                case WRITE_VALUE -> require(binding.isPresent() && transmission.isPresent()
                    && profile.isEmpty() && pulseTicks == 0, "write action requires a binding and value");
                case PULSE_VALUE -> require(binding.isPresent() && transmission.isPresent()
                    && profile.isEmpty() && pulseTicks >= 2, "pulse action requires a binding, value and duration");
                case CLEAR -> require(binding.isPresent() && transmission.isEmpty()
                    && profile.isEmpty() && pulseTicks == 0, "clear action requires only a binding");
                case DISPATCH_LOGISTICS -> require(profile.isPresent() && binding.isEmpty()
                    && transmission.isEmpty() && pulseTicks == 0, "dispatch action requires only a logistics profile");
                case NOTIFY_OWNER -> require(!notification.isBlank() && binding.isEmpty()
                    && profile.isEmpty() && transmission.isEmpty() && pulseTicks == 0,
                    "notification action requires only text");
            }
        }

        /**
         * Throws IllegalArgumentException with the case's message when the shape test is false.
         */
        private static void require(boolean condition, String message) {
            if (!condition) {
                throw new IllegalArgumentException(message);
            }
        }
    }
}
