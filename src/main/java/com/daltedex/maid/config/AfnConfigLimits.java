/*
 * Defines fixed ceilings on AFN configuration sizes and a per-server budget record whose values
 * must sit inside those ceilings. Building a ServerBudgets checks every field with bounded and
 * throws IllegalArgumentException instead of clamping, so any instance, DEFAULTS included,
 * respects the ceilings. validate then measures a housekeeper config's collection sizes and
 * binding description lengths against one budget. Text lengths are counted in Unicode code points.
 */
package com.daltedex.maid.config;

/**
 * Hard resource ceilings for AFN configuration data.
 */
public final class AfnConfigLimits {
    /**
     * These constants are inclusive upper bounds; the ServerBudgets fields that have a matching
     * constant are checked against it, and the codepoint limits count code points, not chars.
     */
    public static final int HARD_MAX_CONFIGS_SERVER = 16_384;
    public static final int HARD_MAX_CONFIGS_PER_OWNER = 1_024;
    public static final int HARD_MAX_BINDINGS_PER_MAID = 128;
    public static final int HARD_MAX_LONG_BINDINGS_PER_MAID = 10;
    public static final int HARD_MAX_TRIGGER_RULES_PER_MAID = 256;
    public static final int HARD_MAX_TRIGGER_BEHAVIORS_PER_RULE = 64;
    public static final int HARD_MAX_TRIGGER_BEHAVIOR_CODEPOINTS = 2_048;
    public static final int HARD_MAX_LOGISTICS_PROFILES_PER_MAID = 128;
    public static final int HARD_MAX_STOCK_PROFILES_PER_MAID = 128;
    public static final int HARD_MAX_ALIAS_CODEPOINTS = 64;
    public static final int HARD_MAX_NAME_CODEPOINTS = 96;
    public static final int HARD_MAX_DESCRIPTION_CODEPOINTS = 512;
    public static final int HARD_MAX_ALLOWED_LOGISTICS_CONFIGS = 128;
    public static final int HARD_MAX_ORDERED_COMPONENT_LABELS = 128;

    private AfnConfigLimits() {
    }

    /**
     * Server budgets. They can only tighten the hard limits above.
     */
    public record ServerBudgets(
            int maxConfigsPerOwner,
            int maxConfigsServer,
            int maxBindingsPerMaid,
            int maxLongBindingsPerMaid,
            int maxTriggerRulesPerMaid,
            int maxTriggerBehaviorsPerRule,
            int maxLogisticsProfilesPerMaid,
            int maxStockProfilesPerMaid,
            int maxBindingDescriptionCodepoints
    ) {
        /**
         * DEFAULTS goes through the compact constructor like any other instance, so each value is
         * checked, e.g. 64 against 1,024 and 128 against 512.
         */
        public static final ServerBudgets DEFAULTS = new ServerBudgets(
                64,
                4_096,
                16,
                10,
                32,
                16,
                32,
                32,
                128
        );

        /**
         * The compact constructor reassigns the parameters before the record fields are set, so a
         * budget outside its range never exists; the exception names the offending field.
         */
        public ServerBudgets {
            maxConfigsPerOwner = bounded(
                    maxConfigsPerOwner,
                    0,
                    HARD_MAX_CONFIGS_PER_OWNER,
                    "maxConfigsPerOwner"
            );

            maxConfigsServer = bounded(
                    maxConfigsServer,
                    0,
                    HARD_MAX_CONFIGS_SERVER,
                    "maxConfigsServer"
            );

            maxBindingsPerMaid = bounded(
                    maxBindingsPerMaid,
                    0,
                    HARD_MAX_BINDINGS_PER_MAID,
                    "maxBindingsPerMaid"
            );

            maxLongBindingsPerMaid = bounded(
                    maxLongBindingsPerMaid,
                    0,
                    HARD_MAX_LONG_BINDINGS_PER_MAID,
                    "maxLongBindingsPerMaid"
            );

            maxTriggerRulesPerMaid = bounded(
                    maxTriggerRulesPerMaid,
                    0,
                    HARD_MAX_TRIGGER_RULES_PER_MAID,
                    "maxTriggerRulesPerMaid"
            );

            // The minimum here is 1, while the other budgets allow 0; a zero budget elsewhere
            // makes validate reject any config with even one item of that kind.
            maxTriggerBehaviorsPerRule = bounded(
                    maxTriggerBehaviorsPerRule,
                    1,
                    HARD_MAX_TRIGGER_BEHAVIORS_PER_RULE,
                    "maxTriggerBehaviorsPerRule"
            );

            maxLogisticsProfilesPerMaid = bounded(
                    maxLogisticsProfilesPerMaid,
                    0,
                    HARD_MAX_LOGISTICS_PROFILES_PER_MAID,
                    "maxLogisticsProfilesPerMaid"
            );

            maxStockProfilesPerMaid = bounded(
                    maxStockProfilesPerMaid,
                    0,
                    HARD_MAX_STOCK_PROFILES_PER_MAID,
                    "maxStockProfilesPerMaid"
            );

            maxBindingDescriptionCodepoints = bounded(
                    maxBindingDescriptionCodepoints,
                    0,
                    HARD_MAX_DESCRIPTION_CODEPOINTS,
                    "maxBindingDescriptionCodepoints"
            );
        }

        /**
         * Count limits are checked first in one condition with one message; with DEFAULTS, 16
         * bindings pass and 17 fail, and only bindings whose longSignalEnabled is true count
         * toward the 10 long bindings.
         */
        public void validate(AfnHousekeeperConfig config) {
            if (config.bindings().size() > this.maxBindingsPerMaid
                    || config.bindings().stream().filter(ChannelBinding::longSignalEnabled).count() > this.maxLongBindingsPerMaid
                    || config.triggerRules().size() > this.maxTriggerRulesPerMaid
                    || config.triggerRules().stream().anyMatch(rule -> rule.behaviors().size() > this.maxTriggerBehaviorsPerRule)
                    || config.logisticsProfiles().size() > this.maxLogisticsProfilesPerMaid
                    || config.stockQueryProfiles().size() > this.maxStockProfilesPerMaid) {
                throw new IllegalArgumentException("AFN maid configuration exceeds server budgets");
            }
            // Description lengths are checked only once every count limit has passed, and they
            // fail with their own message.
            for (ChannelBinding binding : config.bindings()) {
                if (codepoints(binding.description()) > this.maxBindingDescriptionCodepoints) {
                    throw new IllegalArgumentException("AFN binding description exceeds server budget");
                }
            }
        }
    }

    /**
     * A character outside the Basic Multilingual Plane takes two chars but counts once here, so a
     * limit of 64 allows 64 such characters.
     */
    public static int codepoints(String value) {
        return value.codePointCount(0, value.length());
    }

    /**
     * Null is rejected the same way as oversize text; on success the same string is returned so
     * the call can sit inside an assignment.
     */
    static String boundedText(String value, int maximum, String field) {
        if (value == null || codepoints(value) > maximum) {
            throw new IllegalArgumentException(field + " exceeds its size limit");
        }
        return value;
    }

    /**
     * Both bounds are inclusive: bounded(128, 0, 128, f) returns 128, while 129 or -1 throws.
     */
    static int bounded(int value, int minimum, int maximum, String field) {
        if (value < minimum || value > maximum) {
            throw new IllegalArgumentException(field + " is outside its allowed range");
        }
        return value;
    }

}
