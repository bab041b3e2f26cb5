/*
 * Declares the server's NeoForge config spec in one static initializer, grouping bounded integer
 * limits under the sections configuration, runtime, agent, logistics and stock_query, plus an
 * audit mode enum. Each limit is kept in a private static handle and read through a static getter
 * that calls get() every time, so this class keeps no cached copy of a value. Upper bounds in the
 * configuration section come from AfnConfigLimits hard caps, while the other sections use literal
 * bounds. configBudgets() collects the nine configuration-section values into one
 * AfnConfigLimits.ServerBudgets for callers that need them together.
 */
package com.daltedex.maid.server;

import com.daltedex.maid.config.AfnConfigLimits;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class SfnServerConfig {
    /**
     * Assigned last in the static block, after every value below has been defined on the builder,
     * so the built spec contains all of them.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Each handle is assigned exactly once in the static block, and is read only through its
     * matching getter.
     */
    private static final ModConfigSpec.IntValue MAX_CONFIGS_PER_OWNER;
    private static final ModConfigSpec.IntValue MAX_CONFIGS_GLOBAL;
    private static final ModConfigSpec.IntValue MAX_BINDINGS_PER_MAID;
    private static final ModConfigSpec.IntValue MAX_LONG_BINDINGS_PER_MAID;
    private static final ModConfigSpec.IntValue MAX_TRIGGER_RULES_PER_MAID;
    private static final ModConfigSpec.IntValue MAX_TRIGGER_BEHAVIORS_PER_RULE;
    private static final ModConfigSpec.IntValue MAX_LOGISTICS_PROFILES_PER_MAID;
    private static final ModConfigSpec.IntValue MAX_STOCK_PROFILES_PER_MAID;
    private static final ModConfigSpec.IntValue MAX_BINDING_DESCRIPTION_CODEPOINTS;
    private static final ModConfigSpec.IntValue CHANNEL_POLL_INTERVAL;
    private static final ModConfigSpec.IntValue MAX_TRIGGER_ACTIONS_PER_TICK;
    private static final ModConfigSpec.IntValue MAX_PENDING_TRIGGER_ACTIONS;
    private static final ModConfigSpec.IntValue TRIGGER_ACTION_TTL_TICKS;
    private static final ModConfigSpec.IntValue MAX_TRIGGER_ACTIONS_PER_MAID_MINUTE;
    private static final ModConfigSpec.IntValue MAX_TRIGGER_ACTIONS_GLOBAL_MINUTE;
    private static final ModConfigSpec.IntValue MAX_INCOMING_REMINDERS_PER_MAID;
    private static final ModConfigSpec.IntValue REMINDER_APPROACH_RANGE_BLOCKS;
    private static final ModConfigSpec.IntValue REMINDER_APPROACH_TIMEOUT_TICKS;
    private static final ModConfigSpec.IntValue REMINDER_WALK_REFRESH_TICKS;
    private static final ModConfigSpec.IntValue MAX_SMART_REMINDERS_PER_MAID_MINUTE;
    private static final ModConfigSpec.IntValue MAX_SMART_REMINDERS_GLOBAL_MINUTE;
    private static final ModConfigSpec.IntValue SMART_REMINDER_MIN_INTERVAL_TICKS;
    private static final ModConfigSpec.IntValue MAX_TOOL_CALLS_PER_MAID_MINUTE;
    private static final ModConfigSpec.IntValue MAX_TOOL_CALLS_PER_OWNER_MINUTE;
    private static final ModConfigSpec.IntValue MAX_TOOL_CALLS_GLOBAL_MINUTE;
    private static final ModConfigSpec.IntValue MAX_PENDING_PROPOSALS_PER_MAID;
    private static final ModConfigSpec.IntValue MAX_PENDING_PROPOSALS_PER_OWNER;
    private static final ModConfigSpec.IntValue MAX_PENDING_PROPOSALS_GLOBAL;
    private static final ModConfigSpec.IntValue PROPOSAL_TIMEOUT_TICKS;
    private static final ModConfigSpec.IntValue MAX_LOGISTICS_QUEUE_PER_BINDING;
    private static final ModConfigSpec.IntValue MAX_DIRECT_LOGISTICS_COUNT;
    private static final ModConfigSpec.IntValue LOGISTICS_HIGH_TICKS;
    private static final ModConfigSpec.IntValue LOGISTICS_LOW_TICKS;
    private static final ModConfigSpec.IntValue MAX_PENDING_STOCK_QUERIES_PER_MAID;
    private static final ModConfigSpec.IntValue MAX_PENDING_STOCK_QUERIES_GLOBAL;
    private static final ModConfigSpec.EnumValue<AuditMode> AUDIT_MODE;

    static {
        // A single builder is shared by all sections, so the order of push, define and pop calls
        // below decides where each key lives in the config file.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // The header comment is attached to the configuration section that is opened on the same
        // chain.
        builder.comment("Touhou Maid: Steward server limits").push("configuration");
        // Owner and global counts have a minimum of 1, while the per-maid counts that follow allow
        // 0.
        MAX_CONFIGS_PER_OWNER = integer(builder, "max_configs_per_owner", 64, 1, AfnConfigLimits.HARD_MAX_CONFIGS_PER_OWNER,
                "Maximum persisted maid configurations charged to one owner.");
        MAX_CONFIGS_GLOBAL = integer(builder, "max_configs_global", 4096, 1, AfnConfigLimits.HARD_MAX_CONFIGS_SERVER,
                "Maximum persisted maid configurations in one server world.");
        MAX_BINDINGS_PER_MAID = integer(builder, "max_bindings_per_maid", 16, 0, AfnConfigLimits.HARD_MAX_BINDINGS_PER_MAID,
                "Configured AFN channel bindings per maid.");
        // With defaults 16 bindings and 10 long-signal bindings, the long-signal limit sits below
        // the overall binding limit, but each range is checked on its own.
        MAX_LONG_BINDINGS_PER_MAID = integer(builder, "max_long_signal_bindings_per_maid", 10, 0, AfnConfigLimits.HARD_MAX_LONG_BINDINGS_PER_MAID,
                "Long-signal bindings on one maid. AFN still charges one device quota.");
        MAX_TRIGGER_RULES_PER_MAID = integer(builder, "max_trigger_rules_per_maid", 32, 0, AfnConfigLimits.HARD_MAX_TRIGGER_RULES_PER_MAID,
                "Saved deterministic trigger rules per maid.");
        MAX_TRIGGER_BEHAVIORS_PER_RULE = integer(builder, "max_trigger_behaviors_per_rule", 16, 1, AfnConfigLimits.HARD_MAX_TRIGGER_BEHAVIORS_PER_RULE,
                "Ordered behaviors in one incoming-signal reminder.");
        MAX_LOGISTICS_PROFILES_PER_MAID = integer(builder, "max_logistics_profiles_per_maid", 32, 0, AfnConfigLimits.HARD_MAX_LOGISTICS_PROFILES_PER_MAID,
                "Saved logistics dispatch profiles per maid.");
        MAX_STOCK_PROFILES_PER_MAID = integer(builder, "max_stock_profiles_per_maid", 32, 0, AfnConfigLimits.HARD_MAX_STOCK_PROFILES_PER_MAID,
                "Saved stock query profiles per maid.");
        MAX_BINDING_DESCRIPTION_CODEPOINTS = integer(builder, "max_binding_description_codepoints", 128, 0, AfnConfigLimits.HARD_MAX_DESCRIPTION_CODEPOINTS,
                "Description size of one channel binding.");
        // Each section is closed before the next is pushed, so keys such as
        // channel_poll_interval_ticks land under runtime and not inside configuration.
        builder.pop();

        builder.push("runtime");
        // Allowed range is 1 to 40 ticks, and the default of 4 means reception is polled every
        // fourth tick.
        CHANNEL_POLL_INTERVAL = integer(builder, "channel_poll_interval_ticks", 4, 1, 40,
                "Reception polling interval. Runtime instances are UUID-staggered.");
        MAX_TRIGGER_ACTIONS_PER_TICK = integer(builder, "max_trigger_actions_per_tick", 8, 1, 256,
                "Maximum deterministic trigger actions executed in one server tick.");
        MAX_PENDING_TRIGGER_ACTIONS = integer(builder, "max_pending_trigger_actions", 64, 1, 1024,
                "Maximum trigger rules waiting for their stable-time window.");
        // Bounds 20 to 72000 ticks span one second to one hour at 20 ticks per second, and the
        // default of 2400 is two minutes.
        TRIGGER_ACTION_TTL_TICKS = integer(builder, "trigger_action_ttl_ticks", 2400, 20, 72_000,
                "Maximum age of a pending deterministic trigger condition.");
        // This key and the global key below are per-minute budgets, separate from the per-tick cap
        // above.
        MAX_TRIGGER_ACTIONS_PER_MAID_MINUTE = integer(builder,
                "max_trigger_actions_per_maid_per_minute", 120, 1, 10_000,
                "Deterministic trigger action budget for one maid per minute.");
        MAX_TRIGGER_ACTIONS_GLOBAL_MINUTE = integer(builder,
                "max_trigger_actions_global_per_minute", 2000, 1, 100_000,
                "Deterministic trigger action budget for the whole server per minute.");
        MAX_INCOMING_REMINDERS_PER_MAID = integer(builder,
                "max_incoming_reminders_per_maid", 8, 1, 64,
                "Queued incoming reminders waiting for one maid to deliver.");
        // Measured in blocks, from 4 to 256, with a default of 64.
        REMINDER_APPROACH_RANGE_BLOCKS = integer(builder,
                "reminder_approach_range_blocks", 64, 4, 256,
                "Maximum owner distance at which a maid temporarily leaves its activity range "
                        + "to deliver a reminder.");
        // The default of 600 ticks is 30 seconds at 20 ticks per second, and the range is one
        // second to ten minutes.
        REMINDER_APPROACH_TIMEOUT_TICKS = integer(builder,
                "reminder_approach_timeout_ticks", 600, 20, 12_000,
                "Wait before a maid that cannot approach delivers the reminder in place.");
        REMINDER_WALK_REFRESH_TICKS = integer(builder,
                "reminder_walk_refresh_ticks", 10, 1, 100,
                "Minimum interval between reminder walk-target refreshes.");
        // The per-maid default of 6 per minute, together with the 100-tick minimum interval below,
        // caps smart reminders for one maid. At most one starts per 5 seconds, and no more than 6
        // in any minute.
        MAX_SMART_REMINDERS_PER_MAID_MINUTE = integer(builder,
                "max_smart_reminders_per_maid_per_minute", 6, 1, 120,
                "Maximum Agent requests started by incoming reminders for one maid per minute.");
        MAX_SMART_REMINDERS_GLOBAL_MINUTE = integer(builder,
                "max_smart_reminders_global_per_minute", 120, 1, 10_000,
                "Maximum Agent requests started by incoming reminders across the server per minute.");
        SMART_REMINDER_MIN_INTERVAL_TICKS = integer(builder,
                "smart_reminder_min_interval_ticks", 100, 20, 12_000,
                "Minimum interval between Agent requests started by one maid's reminders.");
        builder.pop();

        builder.push("agent");
        // Tool-call budgets come in three scopes, per maid (default 60), per owner across that
        // owner's maids (default 240) and per server (default 2000).
        MAX_TOOL_CALLS_PER_MAID_MINUTE = integer(builder, "max_tool_calls_per_maid_per_minute", 60, 1, 1200,
                "All AFN agent tools, including reads.");
        MAX_TOOL_CALLS_PER_OWNER_MINUTE = integer(builder, "max_tool_calls_per_owner_per_minute", 240, 1, 5000,
                "Shared budget across an owner's maids.");
        MAX_TOOL_CALLS_GLOBAL_MINUTE = integer(builder, "max_tool_calls_global_per_minute", 2000, 1, 100_000,
                "Whole-server AFN agent tool budget.");
        // Pending-proposal ceilings use the same three scopes, with defaults of 4, 16 and 256.
        MAX_PENDING_PROPOSALS_PER_MAID = integer(builder, "max_pending_proposals_per_maid", 4, 1, 64,
                "Unconfirmed side effects for one maid.");
        MAX_PENDING_PROPOSALS_PER_OWNER = integer(builder, "max_pending_proposals_per_owner", 16, 1, 256,
                "Unconfirmed side effects for one owner.");
        MAX_PENDING_PROPOSALS_GLOBAL = integer(builder, "max_pending_proposals_global", 256, 1, 4096,
                "Whole-server unconfirmed side-effect ceiling.");
        // The default of 1200 ticks keeps a confirmation valid for 60 seconds, and the range is 5
        // seconds to 10 minutes.
        PROPOSAL_TIMEOUT_TICKS = integer(builder, "proposal_timeout_ticks", 1200, 100, 12_000,
                "How long owner confirmation remains valid.");
        builder.pop();

        builder.push("logistics");
        MAX_LOGISTICS_QUEUE_PER_BINDING = integer(builder, "max_queue_per_binding", 16, 1, 256,
                "Bounded dispatch queue behind each logistics binding.");
        // Default and maximum are both 1000000, so out of the box the most permissive count is
        // allowed.
        MAX_DIRECT_LOGISTICS_COUNT = integer(builder, "max_direct_count", 1_000_000, 1, 1_000_000,
                "Maximum item count in one structured direct-binding logistics request.");
        // HIGH and LOW durations both have a minimum of 2 ticks, so with defaults of 4 each, one
        // full command edge plus its separator takes at least 8 ticks.
        LOGISTICS_HIGH_TICKS = integer(builder, "high_ticks", 4, 2, 40,
                "Minimum visible HIGH portion of a logistics command edge.");
        LOGISTICS_LOW_TICKS = integer(builder, "low_ticks", 4, 2, 40,
                "Minimum visible LOW separator between logistics commands.");
        builder.pop();

        builder.push("stock_query");
        // Concurrent stock observations, per maid (default 2) and per server (default 128).
        MAX_PENDING_STOCK_QUERIES_PER_MAID = integer(builder, "max_pending_per_maid", 2, 1, 16,
                "Concurrent stock observations for one maid.");
        MAX_PENDING_STOCK_QUERIES_GLOBAL = integer(builder, "max_pending_global", 128, 1, 2048,
                "Concurrent stock observations for the server.");
        builder.pop();

        builder.push("audit");
        // The two strings become separate comment lines on the mode key, and defineEnum limits the
        // value to the AuditMode constants with REQUIRED as the default.
        AUDIT_MODE = builder
                .comment("REQUIRED rejects tools when audit capacity is unavailable.",
                        "BEST_EFFORT and OFF reduce the safety guarantee and are administrator choices.")
                .defineEnum("mode", AuditMode.REQUIRED);
        builder.pop();
        // The spec is built only after the audit section is popped, which leaves the builder back
        // at its root level.
        SPEC = builder.build();
    }

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private SfnServerConfig() {}

    /**
     * Attaches the comment before calling defineInRange because the builder applies a pending
     * comment to the next entry it defines. For example, a call with name "low_ticks", default 4
     * and bounds 2 to 40 yields an IntValue limited to 2..40.
     */
    private static ModConfigSpec.IntValue integer(ModConfigSpec.Builder builder, String name, int defaultValue,
            int minimum, int maximum, String comment) {
        return builder.comment(comment).defineInRange(name, defaultValue, minimum, maximum);
    }

    /**
     * Three configuration-section values also have their own getters: this one, maxConfigsGlobal
     * and maxTriggerBehaviorsPerRule.
     */
    public static int maxConfigsPerOwner() { return MAX_CONFIGS_PER_OWNER.get(); }
    public static int maxConfigsGlobal() { return MAX_CONFIGS_GLOBAL.get(); }
    /**
     * Arguments are positional, so their order must match the ServerBudgets constructor. Each call
     * reads all nine values afresh, so the record reflects the config as loaded at that moment.
     */
    public static AfnConfigLimits.ServerBudgets configBudgets() {
        return new AfnConfigLimits.ServerBudgets(MAX_CONFIGS_PER_OWNER.get(), MAX_CONFIGS_GLOBAL.get(),
                MAX_BINDINGS_PER_MAID.get(), MAX_LONG_BINDINGS_PER_MAID.get(),
                MAX_TRIGGER_RULES_PER_MAID.get(), MAX_TRIGGER_BEHAVIORS_PER_RULE.get(),
                MAX_LOGISTICS_PROFILES_PER_MAID.get(), MAX_STOCK_PROFILES_PER_MAID.get(),
                MAX_BINDING_DESCRIPTION_CODEPOINTS.get());
    }
    /**
     * Each getter returns the handle's current value, so a caller that needs a stable value across
     * several uses should read it once.
     */
    public static int channelPollInterval() { return CHANNEL_POLL_INTERVAL.get(); }
    public static int maxTriggerActionsPerTick() { return MAX_TRIGGER_ACTIONS_PER_TICK.get(); }
    /**
     * The same value is also passed into configBudgets, so both paths report one setting.
     */
    public static int maxTriggerBehaviorsPerRule() { return MAX_TRIGGER_BEHAVIORS_PER_RULE.get(); }
    public static int maxPendingTriggerActions() { return MAX_PENDING_TRIGGER_ACTIONS.get(); }
    public static int triggerActionTtlTicks() { return TRIGGER_ACTION_TTL_TICKS.get(); }
    public static int maxTriggerActionsPerMaidMinute() { return MAX_TRIGGER_ACTIONS_PER_MAID_MINUTE.get(); }
    public static int maxTriggerActionsGlobalMinute() { return MAX_TRIGGER_ACTIONS_GLOBAL_MINUTE.get(); }
    public static int maxIncomingRemindersPerMaid() { return MAX_INCOMING_REMINDERS_PER_MAID.get(); }
    public static int reminderApproachRangeBlocks() { return REMINDER_APPROACH_RANGE_BLOCKS.get(); }
    public static int reminderApproachTimeoutTicks() { return REMINDER_APPROACH_TIMEOUT_TICKS.get(); }
    public static int reminderWalkRefreshTicks() { return REMINDER_WALK_REFRESH_TICKS.get(); }
    public static int maxSmartRemindersPerMaidMinute() { return MAX_SMART_REMINDERS_PER_MAID_MINUTE.get(); }
    public static int maxSmartRemindersGlobalMinute() { return MAX_SMART_REMINDERS_GLOBAL_MINUTE.get(); }
    public static int smartReminderMinIntervalTicks() { return SMART_REMINDER_MIN_INTERVAL_TICKS.get(); }
    public static int maxToolCallsPerMaidMinute() { return MAX_TOOL_CALLS_PER_MAID_MINUTE.get(); }
    public static int maxToolCallsPerOwnerMinute() { return MAX_TOOL_CALLS_PER_OWNER_MINUTE.get(); }
    public static int maxToolCallsGlobalMinute() { return MAX_TOOL_CALLS_GLOBAL_MINUTE.get(); }
    public static int maxPendingProposalsPerMaid() { return MAX_PENDING_PROPOSALS_PER_MAID.get(); }
    public static int maxPendingProposalsPerOwner() { return MAX_PENDING_PROPOSALS_PER_OWNER.get(); }
    public static int maxPendingProposalsGlobal() { return MAX_PENDING_PROPOSALS_GLOBAL.get(); }
    public static int proposalTimeoutTicks() { return PROPOSAL_TIMEOUT_TICKS.get(); }
    public static int maxLogisticsQueuePerBinding() { return MAX_LOGISTICS_QUEUE_PER_BINDING.get(); }
    public static int maxDirectLogisticsCount() { return MAX_DIRECT_LOGISTICS_COUNT.get(); }
    public static int logisticsHighTicks() { return LOGISTICS_HIGH_TICKS.get(); }
    public static int logisticsLowTicks() { return LOGISTICS_LOW_TICKS.get(); }
    public static int maxPendingStockQueriesPerMaid() { return MAX_PENDING_STOCK_QUERIES_PER_MAID.get(); }
    public static int maxPendingStockQueriesGlobal() { return MAX_PENDING_STOCK_QUERIES_GLOBAL.get(); }
    /**
     * Returns the configured enum constant, or REQUIRED when the key keeps its default.
     */
    public static AuditMode auditMode() { return AUDIT_MODE.get(); }

    /**
     * The constant names are the values accepted for the audit mode key in the config file.
     */
    public enum AuditMode { REQUIRED, BEST_EFFORT, OFF }
}
