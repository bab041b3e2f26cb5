/*
 * Holds an immutable, validated configuration snapshot for the housekeeper and rejects, with
 * IllegalArgumentException, any schema version, list size or cross-reference that does not fit.
 * The compact constructor copies each list, caps its size, and then checks the whole graph.
 * Bindings are indexed first because logistics profiles, stock query profiles and trigger rules
 * all refer back to them by id. The permissions each binding grants decide which of those
 * references are accepted. As a result, every constructed instance, including those made by
 * withEnabled, has passed the same checks.
 */
package com.daltedex.maid.config;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public record AfnHousekeeperConfig(int configSchemaVersion, boolean enabled, boolean autoExecuteEnabled,
        List<ChannelBinding> bindings, List<TriggerRule> triggerRules,
        List<LogisticsProfile> logisticsProfiles,
        List<StockQueryProfile> stockQueryProfiles) {
    /**
     * Only this exact version is accepted, so a config stored under any other version fails
     * construction instead of being read.
     */
    public static final int CURRENT_SCHEMA_VERSION = 4;

    public AfnHousekeeperConfig {
        if (configSchemaVersion != CURRENT_SCHEMA_VERSION)
            throw new IllegalArgumentException("Unsupported AFN config schema version");
        // Each list component is replaced by an immutable copy, so later changes to the caller's
        // list cannot change this record.
        bindings = immutableBounded(bindings, AfnConfigLimits.HARD_MAX_BINDINGS_PER_MAID, "bindings");
        triggerRules = immutableBounded(triggerRules, AfnConfigLimits.HARD_MAX_TRIGGER_RULES_PER_MAID, "trigger rules");
        logisticsProfiles = immutableBounded(logisticsProfiles, AfnConfigLimits.HARD_MAX_LOGISTICS_PROFILES_PER_MAID,
                "logistics profiles");
        stockQueryProfiles = immutableBounded(stockQueryProfiles, AfnConfigLimits.HARD_MAX_STOCK_PROFILES_PER_MAID,
                "stock query profiles");
        // At most ten bindings may enable long signals; an eleventh makes the count 11 and
        // construction fails.
        if (bindings.stream().filter(ChannelBinding::longSignalEnabled).count()
                > AfnConfigLimits.HARD_MAX_LONG_BINDINGS_PER_MAID)
            throw new IllegalArgumentException("Too many long-signal bindings");
        if (bindings.size() > AfnConfigLimits.HARD_MAX_BINDINGS_PER_MAID)
            throw new IllegalArgumentException("Too many AFN runtime endpoints");
        // Runs after the copies so the graph checks see the same lists the record will store.
        validateGraph(bindings, triggerRules, logisticsProfiles, stockQueryProfiles);
    }

    public static AfnHousekeeperConfig safeDefaults() {
        // Empty lists pass every graph check trivially, so this always constructs successfully.
        return new AfnHousekeeperConfig(CURRENT_SCHEMA_VERSION, true, true, List.of(), List.of(), List.of(), List.of());
    }

    public AfnHousekeeperConfig withEnabled(boolean nextEnabled) {
        // Goes through the constructor again, so the copy is fully revalidated; passing
        // CURRENT_SCHEMA_VERSION matches the only value the constructor accepts.
        return new AfnHousekeeperConfig(CURRENT_SCHEMA_VERSION, nextEnabled, autoExecuteEnabled,
                bindings, triggerRules, logisticsProfiles, stockQueryProfiles);
    }

    private static <T> List<T> immutableBounded(List<T> input, int maximum, String field) {
        // Rejects a null list with the field name as message before copying; the size limit is
        // then checked on the copy, so 129 entries against a maximum of 128 throws "Too many "
        // plus the field name.
        var result = List.copyOf(Objects.requireNonNull(input, field));
        if (result.size() > maximum) throw new IllegalArgumentException("Too many " + field);
        return result;
    }

    private static void validateGraph(List<ChannelBinding> bindings, List<TriggerRule> rules,
            List<LogisticsProfile> logistics, List<StockQueryProfile> stocks) {
        // A binding's id, channel id and case-folded alias must each be unique, so aliases "Main"
        // and "main" collide.
        Map<UUID, ChannelBinding> bindingsById = new HashMap<>();
        Set<UUID> channelIds = new HashSet<>();
        Set<String> aliases = new HashSet<>();
        for (ChannelBinding binding : bindings) {
            Objects.requireNonNull(binding, "binding");
            if (bindingsById.putIfAbsent(binding.bindingId(), binding) != null
                    || !channelIds.add(binding.channelId()) || !aliases.add(fold(binding.alias())))
                throw new IllegalArgumentException("Binding ids and aliases must be unique");
        }
        Map<UUID, LogisticsProfile> logisticsById = new HashMap<>();
        Set<String> logisticsNames = new HashSet<>();
        // A logistics profile needs a unique id, a unique folded name, and an existing dispatch
        // binding whose policy allows logistics dispatch.
        for (LogisticsProfile profile : logistics) {
            Objects.requireNonNull(profile, "logistics profile");
            var dispatch = bindingsById.get(profile.dispatchBindingId());
            if (logisticsById.putIfAbsent(profile.profileId(), profile) != null
                    || !logisticsNames.add(fold(profile.name())) || dispatch == null
                    || !dispatch.policy().allowLogisticsDispatch())
                throw new IllegalArgumentException("Invalid logistics profile graph");
        }
        Set<UUID> stockIds = new HashSet<>();
        Set<String> stockNames = new HashSet<>();
        // A stock query profile's trigger binding must allow pulse or write, and its result
        // binding must allow read.
        for (var profile : stocks) {
            Objects.requireNonNull(profile, "stock query profile");
            var trigger = bindingsById.get(profile.triggerBindingId());
            var result = bindingsById.get(profile.resultBindingId());
            if (!stockIds.add(profile.profileId()) || !stockNames.add(fold(profile.name()))
                    || trigger == null || result == null
                    || !(trigger.policy().allowPulse() || trigger.policy().allowWrite())
                    || !result.policy().allowRead())
                throw new IllegalArgumentException("Invalid stock query profile graph");
        }
        Set<UUID> ruleIds = new HashSet<>();
        Set<String> readableAliases = new HashSet<>();
        // Collects the aliases, exactly as written, of bindings that can receive and allow reads;
        // value conditions are validated only against these.
        bindings.stream().filter(candidate -> candidate.mode().canReceive() && candidate.policy().allowRead())
                .forEach(candidate -> readableAliases.add(candidate.alias()));
        for (TriggerRule rule : rules) {
            Objects.requireNonNull(rule, "trigger rule");
            var input = bindingsById.get(rule.inputBindingId());
            // A rule with no input binding is accepted only as a NOTIFY_OWNER rule whose parsed
            // logic graph contains an event owned by this rule id.
            boolean localOnly = rule.inputBindingId().equals(TriggerRule.NO_INPUT_BINDING)
                    && rule.action().type() == TriggerRule.ActionType.NOTIFY_OWNER
                    && CanvasEventCondition.hasOwnedEvent(CanvasGraph.parse(rule.logicGraph()), rule.ruleId());
            // Every other rule needs an existing input binding that can receive and allows read,
            // and rule ids must be unique.
            if (!ruleIds.add(rule.ruleId())
                    || !(localOnly || input != null && input.mode().canReceive() && input.policy().allowRead()))
                throw new IllegalArgumentException("Invalid trigger input binding");
            // Only activate and clear behaviors that name a target are checked: the target must
            // exist, be able to send and allow write, and also allow clear for CLEAR_CHANNEL or
            // pulse for ACTIVATE_CHANNEL.
            for (var behavior : rule.behaviors()) {
                if ((behavior.type() == TriggerBehavior.Type.ACTIVATE_CHANNEL
                        || behavior.type() == TriggerBehavior.Type.CLEAR_CHANNEL)
                        && behavior.targetBindingId().isPresent()) {
                    var target = behavior.targetBindingId().map(bindingsById::get).orElse(null);
                    if (target == null || !target.mode().canSend() || !target.policy().allowWrite()
                            || (behavior.type() == TriggerBehavior.Type.CLEAR_CHANNEL
                                    ? !target.policy().allowClear() : !target.policy().allowPulse()))
                        throw new IllegalArgumentException("Invalid trigger behavior target binding");
                }
            }
            // The condition may refer only to readable aliases, and the validator's detail text is
            // carried into the exception message.
            var valueCondition = TriggerValueCondition.validate(rule.valueCondition(), readableAliases);
            if (!valueCondition.valid())
                throw new IllegalArgumentException("Invalid trigger value condition: " + valueCondition.detail());
            // An action target must exist and grant the permission its action type needs, as
            // decided by actionAllowed.
            rule.action().targetBindingId().ifPresent(id -> {
                var target = bindingsById.get(id);
                if (target == null || !actionAllowed(rule.action().type(), target))
                    throw new IllegalArgumentException("Invalid trigger target binding");
            });
            // Beyond the profile-level check, the dispatch binding must also be able to send
            // before a rule may use this profile.
            rule.action().logisticsProfileId().ifPresent(id -> {
                var logisticsProfile = logisticsById.get(id);
                if (logisticsProfile == null)
                    throw new IllegalArgumentException("Invalid trigger logistics profile");
                var dispatchBinding = bindingsById.get(logisticsProfile.dispatchBindingId());
                if (dispatchBinding == null || !dispatchBinding.policy().allowLogisticsDispatch()
                        || !dispatchBinding.mode().canSend())
                    throw new IllegalArgumentException("Trigger logistics profile is not dispatch-capable");
            });
        }
    }

    /**
     * Maps an action type to the target permission it requires; logistics dispatch and owner
     * notification need no write, pulse or clear permission on the target.
     */
    private static boolean actionAllowed(TriggerRule.ActionType action, ChannelBinding target) {
        return switch (action) {
            case WRITE_VALUE -> target.policy().allowWrite();
            case PULSE_VALUE -> target.policy().allowPulse();
            case CLEAR -> target.policy().allowClear();
            case DISPATCH_LOGISTICS, NOTIFY_OWNER -> true;
        };
    }

    /**
     * Folding with Locale.ROOT keeps the uniqueness checks independent of the default locale; a
     * null value throws NullPointerException.
     */
    private static String fold(String value) { return value.toLowerCase(Locale.ROOT); }
}
