/*
 * Converts a housekeeper configuration to and from an NBT compound tag. encode writes a schema
 * version, two flags and four lists (channel bindings, trigger rules, logistics profiles, stock
 * query profiles), turning each element into a compound through its own helper. decode reads the
 * version, refuses newer schemas, and upgrades unversioned tags by filling in empty lists. It then
 * decodes each list under a size cap, using shared checks that throw IllegalArgumentException on
 * missing or mistyped keys. Exceptions raised while decoding become a MALFORMED DecodeResult
 * instead of escaping to the caller. Item stacks in bindings are saved and parsed through the
 * registry provider passed to each direction.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class AfnHousekeeperConfigNbt {
    /**
     * Key of the integer schema version; decode treats its absence as version 0, the unversioned
     * layout.
     */
    private static final String SCHEMA_VERSION = "config_schema_version";

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private AfnHousekeeperConfigNbt() {
    }

    /**
     * Builds a fresh compound on each call and always stamps the current schema version, so output
     * is read by decode without migration. Every list key is written even when its list is empty;
     * decode needs these keys for versioned tags. The registry provider is used only to save the
     * binding item stacks.
     */
    public static CompoundTag encode(AfnHousekeeperConfig config, HolderLookup.Provider registries) {
        CompoundTag result = new CompoundTag();
        result.putInt(SCHEMA_VERSION, AfnHousekeeperConfig.CURRENT_SCHEMA_VERSION);
        result.putBoolean("enabled", config.enabled());
        // The auto-execute flag is stored under the key "context_disclosure"; decode reads the
        // same key back, so both sides must change together.
        result.putBoolean("context_disclosure", config.autoExecuteEnabled());
        ListTag bindings = new ListTag();
        for (ChannelBinding binding : config.bindings()) bindings.add(encodeBinding(binding, registries));
        result.put("bindings", bindings);
        ListTag rules = new ListTag();
        for (TriggerRule rule : config.triggerRules()) rules.add(encodeRule(rule, registries));
        result.put("trigger_rules", rules);
        ListTag logistics = new ListTag();
        for (LogisticsProfile profile : config.logisticsProfiles()) logistics.add(encodeLogistics(profile));
        result.put("logistics_profiles", logistics);
        ListTag stock = new ListTag();
        for (StockQueryProfile profile : config.stockQueryProfiles()) stock.add(encodeStock(profile));
        result.put("stock_profiles", stock);
        return result;
    }

    /**
     * Never throws for bad input: the version check returns early with a failure, and anything
     * thrown by the helpers below is caught and returned as MALFORMED with the exception's class
     * name and message.
     */
    public static DecodeResult decode(CompoundTag raw, HolderLookup.Provider registries) {
        try {
            // Only a numeric tag counts as a version; a missing key or a non-numeric value both
            // read as 0.
            int version = raw.contains(SCHEMA_VERSION, Tag.TAG_ANY_NUMERIC) ? raw.getInt(SCHEMA_VERSION) : 0;
            if (version > AfnHousekeeperConfig.CURRENT_SCHEMA_VERSION) return DecodeResult.failure(Failure.FUTURE_VERSION, "future config schema " + version);
            if (version < 0) return DecodeResult.failure(Failure.MALFORMED, "negative config schema");
            // Only version 0 is rewritten. Any version from 1 up to the current one is decoded as
            // stored, so those tags must already hold all four list keys or typedList will reject
            // them.
            CompoundTag source = version == 0 ? migrateZero(raw) : raw;
            // An absent flag defaults to true. By contrast, a missing "enabled" flag at the config
            // constructor reads as false through getBoolean.
            boolean autoExecute = source.contains("context_disclosure") ? source.getBoolean("context_disclosure") : true;
            List<ChannelBinding> bindings = decodeList(source, "bindings", AfnConfigLimits.HARD_MAX_BINDINGS_PER_MAID, value -> decodeBinding(value, registries));
            List<TriggerRule> rules = decodeList(source, "trigger_rules", AfnConfigLimits.HARD_MAX_TRIGGER_RULES_PER_MAID, value -> decodeRule(value, registries));
            List<LogisticsProfile> logistics = decodeList(source, "logistics_profiles", AfnConfigLimits.HARD_MAX_LOGISTICS_PROFILES_PER_MAID, AfnHousekeeperConfigNbt::decodeLogistics);
            List<StockQueryProfile> stock = decodeList(source, "stock_profiles", AfnConfigLimits.HARD_MAX_STOCK_PROFILES_PER_MAID, AfnHousekeeperConfigNbt::decodeStock);
            // The result is always stamped with the current schema version, whatever version was
            // read.
            return DecodeResult.success(new AfnHousekeeperConfig(AfnHousekeeperConfig.CURRENT_SCHEMA_VERSION, source.getBoolean("enabled"), autoExecute,
                bindings, rules, logistics, stock));
        } catch (RuntimeException | LinkageError exception) {
            // LinkageError is caught together with RuntimeException, so a class or method that
            // fails to link during decoding is reported as malformed data instead of propagating.
            return DecodeResult.failure(Failure.MALFORMED, exception.getClass().getSimpleName() + ": " + exception.getMessage());
        }
    }

    /**
     * Works on a copy so the caller's tag stays untouched. It only adds empty lists where keys are
     * missing; existing values are kept. The version it writes into the copy is not read again by
     * decode.
     */
    private static CompoundTag migrateZero(CompoundTag source) {
        CompoundTag result = source.copy();
        result.putInt(SCHEMA_VERSION, 4);
        putEmptyListIfAbsent(result, "bindings");
        putEmptyListIfAbsent(result, "trigger_rules");
        putEmptyListIfAbsent(result, "logistics_profiles");
        putEmptyListIfAbsent(result, "stock_profiles");
        return result;
    }

    private static void putEmptyListIfAbsent(CompoundTag target, String key) {
        if (!target.contains(key)) target.put(key, new ListTag());
    }

    /**
     * Each binding becomes one compound. Both frequency stacks are always written, including empty
     * ones, because decodeBinding requires both keys to be compounds.
     */
    private static CompoundTag encodeBinding(ChannelBinding binding, HolderLookup.Provider registries) {
        CompoundTag result = new CompoundTag();
        result.putUUID("binding_id", binding.bindingId());
        result.putUUID("channel_id", binding.channelId());
        result.putLong("generation", binding.generation());
        result.putString("alias", binding.alias());
        result.putString("description", binding.description());
        result.put("first_frequency", binding.firstFrequency().saveOptional(registries));
        result.put("second_frequency", binding.secondFrequency().saveOptional(registries));
        result.putString("mode", binding.mode().name());
        result.putString("value_hint", binding.valueHint().name());
        result.put("policy", encodePolicy(binding.policy()));
        result.putBoolean("agent_visible", binding.agentVisible());
        result.putBoolean("allow_value_disclosure", binding.allowValueDisclosure());
        result.putBoolean("long_signal_enabled", binding.longSignalEnabled());
        return result;
    }

    /**
     * Identity, text, frequency, enum and policy keys are required and throw when missing or
     * mistyped. The three trailing flags are optional and read as false when absent. The last
     * constructor argument is always Optional.empty(), since encodeBinding stores nothing for it.
     */
    private static ChannelBinding decodeBinding(CompoundTag value, HolderLookup.Provider registries) {
        requireUuid(value, "binding_id"); requireUuid(value, "channel_id"); requireType(value, "generation", Tag.TAG_ANY_NUMERIC);
        requireType(value, "alias", Tag.TAG_STRING); requireType(value, "description", Tag.TAG_STRING);
        requireType(value, "first_frequency", Tag.TAG_COMPOUND); requireType(value, "second_frequency", Tag.TAG_COMPOUND);
        requireType(value, "mode", Tag.TAG_STRING); requireType(value, "value_hint", Tag.TAG_STRING); requireType(value, "policy", Tag.TAG_COMPOUND);
        return new ChannelBinding(value.getUUID("binding_id"), value.getUUID("channel_id"), value.getLong("generation"),
            value.getString("alias"), value.getString("description"),
            ItemStack.parseOptional(registries, value.getCompound("first_frequency")), ItemStack.parseOptional(registries, value.getCompound("second_frequency")),
            enumValue(ChannelMode.class, value.getString("mode")), enumValue(ChannelValueHint.class, value.getString("value_hint")),
            decodePolicy(value.getCompound("policy")), value.getBoolean("agent_visible"), value.getBoolean("allow_value_disclosure"),
            value.getBoolean("long_signal_enabled"), Optional.empty());
    }

    /**
     * Six permission flags and three confirmation policies, stored by enum name.
     */
    private static CompoundTag encodePolicy(BindingPolicy policy) {
        CompoundTag result = new CompoundTag();
        result.putBoolean("read", policy.allowRead()); result.putBoolean("write", policy.allowWrite()); result.putBoolean("pulse", policy.allowPulse());
        result.putBoolean("clear", policy.allowClear()); result.putBoolean("persistent_output", policy.allowPersistentOutput());
        result.putBoolean("logistics_dispatch", policy.allowLogisticsDispatch()); result.putString("write_confirmation", policy.writeConfirmation().name());
        result.putString("pulse_confirmation", policy.pulseConfirmation().name()); result.putString("clear_confirmation", policy.clearConfirmation().name());
        return result;
    }

    /**
     * Missing permission flags read as false, and missing confirmations fall back through
     * confirmation(), so a partial policy compound still decodes.
     */
    private static BindingPolicy decodePolicy(CompoundTag value) {
        return new BindingPolicy(value.getBoolean("read"), value.getBoolean("write"), value.getBoolean("pulse"), value.getBoolean("clear"),
            value.getBoolean("persistent_output"), value.getBoolean("logistics_dispatch"), confirmation(value, "write_confirmation"),
            confirmation(value, "pulse_confirmation"), confirmation(value, "clear_confirmation"));
    }

    /**
     * A missing key or a non-string value yields ALWAYS. A string that names no constant throws
     * through enumValue, failing the whole decode.
     */
    private static ConfirmationPolicy confirmation(CompoundTag value, String key) {
        return value.contains(key, Tag.TAG_STRING) ? enumValue(ConfirmationPolicy.class, value.getString(key)) : ConfirmationPolicy.ALWAYS;
    }

    /**
     * Optional ids and the transmission are written only when present. Their absent keys are how
     * decodeRule recovers Optional.empty(). Cooldown, duration and strength are stored as strings,
     * while stable and debounce ticks are ints.
     */
    private static CompoundTag encodeRule(TriggerRule rule, HolderLookup.Provider registries) {
        CompoundTag result = new CompoundTag(); result.putUUID("rule_id", rule.ruleId()); result.putString("name", rule.name());
        result.putUUID("input_binding_id", rule.inputBindingId()); result.putBoolean("enabled", rule.enabled());
        result.putInt("minimum_stable_ticks", rule.minimumStableTicks());
        result.putInt("debounce_ticks", rule.debounceTicks());
        result.putString("cooldown_ticks", rule.cooldownTicks());
        result.putString("value_condition", rule.valueCondition());
        result.putString("logic_graph", rule.logicGraph());
        ListTag behaviors = new ListTag();
        for (TriggerBehavior behavior : rule.behaviors()) {
            CompoundTag item = new CompoundTag();
            item.putUUID("behavior_id", behavior.behaviorId());
            item.putString("type", behavior.type().name());
            item.putString("content", behavior.content());
            behavior.targetBindingId().ifPresent(id -> item.putUUID("target_binding_id", id));
            item.putString("duration_ticks", behavior.durationTicks());
            item.putString("signal_strength", behavior.signalStrength());
            behaviors.add(item);
        }
        result.put("behaviors", behaviors);
        CompoundTag condition = new CompoundTag(); condition.putString("type", rule.condition().type().name());
        condition.putDouble("numeric_operand", rule.condition().numericOperand()); condition.putDouble("hysteresis", rule.condition().hysteresis());
        condition.putString("text_operand", rule.condition().textOperand()); result.put("condition", condition);
        TriggerRule.Action action = rule.action(); CompoundTag actionTag = new CompoundTag(); actionTag.putString("type", action.type().name());
        action.targetBindingId().ifPresent(id -> actionTag.putUUID("target_binding_id", id));
        action.logisticsProfileId().ifPresent(id -> actionTag.putUUID("logistics_profile_id", id));
        action.transmission().ifPresent(value -> actionTag.put("transmission", encodeTransmission(value)));
        actionTag.putInt("pulse_ticks", action.pulseTicks());
        actionTag.putString("notification", action.notification());
        result.put("action", actionTag);
        return result;
    }

    /**
     * Decodes the action before the behaviors, because legacy tags without a behaviors list derive
     * their single behavior from the action. Numeric fields not checked by requireType read as 0
     * when absent. The cooldown falls back to "60" when missing.
     */
    private static TriggerRule decodeRule(CompoundTag value, HolderLookup.Provider registries) {
        requireUuid(value, "rule_id"); requireUuid(value, "input_binding_id"); requireType(value, "name", Tag.TAG_STRING);
        requireType(value, "condition", Tag.TAG_COMPOUND); requireType(value, "action", Tag.TAG_COMPOUND);
        CompoundTag condition = value.getCompound("condition"); requireType(condition, "type", Tag.TAG_STRING);
        CompoundTag action = value.getCompound("action"); requireType(action, "type", Tag.TAG_STRING);
        // A transmission present under another tag type is silently treated as absent, not
        // rejected.
        TriggerRule.Action decodedAction = new TriggerRule.Action(enumValue(TriggerRule.ActionType.class, action.getString("type")),
            optionalUuid(action, "target_binding_id"), optionalUuid(action, "logistics_profile_id"),
            action.contains("transmission", Tag.TAG_COMPOUND) ? Optional.of(decodeTransmission(action.getCompound("transmission"))) : Optional.empty(), action.getInt("pulse_ticks"),
            stringOrEmpty(action, "notification"));
        List<TriggerBehavior> behaviors = decodeBehaviors(value, decodedAction, registries);
        return new TriggerRule(value.getUUID("rule_id"), value.getString("name"), value.getUUID("input_binding_id"), value.getBoolean("enabled"),
            new TriggerRule.Condition(enumValue(TriggerRule.ConditionType.class, condition.getString("type")), condition.getDouble("numeric_operand"),
                condition.getDouble("hysteresis"), stringOrEmpty(condition, "text_operand")), decodedAction, behaviors,
            stringOrEmpty(value, "value_condition"), value.getInt("minimum_stable_ticks"), value.getInt("debounce_ticks"),
            exprTag(value, "cooldown_ticks", Integer.toString(60)),
            stringOrEmpty(value, "logic_graph"));
    }

    /**
     * Handles two layouts. If a behaviors list exists, it is decoded under the per-rule limit.
     * Otherwise an older rule is migrated: only a NOTIFY_OWNER action yields a behavior, and any
     * other action type yields an empty list.
     */
    private static List<TriggerBehavior> decodeBehaviors(CompoundTag rule, TriggerRule.Action migratedAction,
                                                         HolderLookup.Provider registries) {
        if (rule.contains("behaviors", Tag.TAG_LIST)) {
            ListTag stored = rule.getList("behaviors", Tag.TAG_COMPOUND);
            if (stored.size() > AfnConfigLimits.HARD_MAX_TRIGGER_BEHAVIORS_PER_RULE) throw new IllegalArgumentException("Too many trigger behaviors");
            List<TriggerBehavior> result = new ArrayList<>();
            for (int index = 0; index < stored.size(); index++) {
                CompoundTag item = stored.getCompound(index);
                requireUuid(item, "behavior_id"); requireType(item, "type", Tag.TAG_STRING); requireType(item, "content", Tag.TAG_STRING);
                TriggerBehavior.Type type = enumValue(TriggerBehavior.Type.class, item.getString("type"));
                Optional<UUID> target = optionalUuid(item, "target_binding_id");
                // A missing duration defaults by type: WAIT uses DEFAULT_WAIT_TICKS and every
                // other type uses DEFAULT_ACTIVATION_TICKS. A missing strength defaults to "15".
                String duration = exprTag(item, "duration_ticks", Integer.toString(type == TriggerBehavior.Type.WAIT
                        ? TriggerBehavior.DEFAULT_WAIT_TICKS : TriggerBehavior.DEFAULT_ACTIVATION_TICKS));
                String strength = exprTag(item, "signal_strength", "15");
                result.add(new TriggerBehavior(item.getUUID("behavior_id"), type, item.getString("content"), target, duration, strength));
            }
            return List.copyOf(result);
        }
        if (migratedAction.type() != TriggerRule.ActionType.NOTIFY_OWNER) return List.of();
        // The legacy "intelligent" flag chooses between an intelligent reminder built from the
        // stored prompt and a plain notify built from the action's notification text.
        boolean intelligent = rule.getBoolean("intelligent");
        String content = intelligent ? stringOrEmpty(rule, "intelligent_prompt") : migratedAction.notification();
        TriggerBehavior.Type type = intelligent ? TriggerBehavior.Type.INTELLIGENT_REMINDER : TriggerBehavior.Type.NOTIFY;
        // Blank content, or plain notify text that begins with the fixed legacy prefix, is
        // replaced by a fixed default text for the chosen type.
        if (content.isBlank() || (!intelligent && content.startsWith("AFN 来信提醒"))) {
            content = intelligent ? "结合来信、职责与环境判断并执行必要操作。" : "有来信！${当前信道名}";
        }
        // The id is a name-based UUID of "ruleId:TYPE", so decoding the same legacy rule twice
        // yields the same behavior id. For example, rule id X with a notify behavior always hashes
        // the key "X:NOTIFY".
        String migrationKey = rule.getUUID("rule_id") + ":" + type.name();
        UUID behaviorId = UUID.nameUUIDFromBytes(migrationKey.getBytes(StandardCharsets.UTF_8));
        return List.of(new TriggerBehavior(behaviorId, type, content, Optional.empty(),
                Integer.toString(20), "15"));
    }

    /**
     * Stores the confirmation policy by name and the allowed config names as a list of string
     * tags.
     */
    private static CompoundTag encodeLogistics(LogisticsProfile profile) {
        CompoundTag result = new CompoundTag(); result.putUUID("profile_id", profile.profileId()); result.putString("name", profile.name());
        result.putUUID("dispatch_binding_id", profile.dispatchBindingId()); result.putBoolean("enabled", profile.enabled());
        result.putBoolean("agent_visible", profile.agentVisible()); result.putString("confirmation", profile.confirmationPolicy().name());
        result.put("allowed_named_configs", encodeStrings(profile.allowedNamedConfigs())); result.putBoolean("allow_raw_item_syntax", profile.allowRawItemSyntax());
        result.putBoolean("allow_count_override", profile.allowCountOverride()); result.putInt("max_count_per_item", profile.maxCountPerItem());
        result.putBoolean("allow_address_override", profile.allowAddressOverride()); result.putInt("cooldown_ticks", profile.cooldownTicks());
        return result;
    }

    /**
     * Only the ids and name are required; the remaining flags and counts read as false or 0 when
     * absent. The named config list, however, must exist and stay within
     * HARD_MAX_ALLOWED_LOGISTICS_CONFIGS.
     */
    private static LogisticsProfile decodeLogistics(CompoundTag value) {
        requireUuid(value, "profile_id"); requireUuid(value, "dispatch_binding_id"); requireType(value, "name", Tag.TAG_STRING);
        return new LogisticsProfile(value.getUUID("profile_id"), value.getString("name"), value.getUUID("dispatch_binding_id"),
            value.getBoolean("enabled"), value.getBoolean("agent_visible"), confirmation(value, "confirmation"),
            decodeStrings(value, "allowed_named_configs", AfnConfigLimits.HARD_MAX_ALLOWED_LOGISTICS_CONFIGS), value.getBoolean("allow_raw_item_syntax"), value.getBoolean("allow_count_override"),
            value.getInt("max_count_per_item"), value.getBoolean("allow_address_override"), value.getInt("cooldown_ticks"));
    }

    /**
     * Stores both binding ids, the expected format by enum name, and the component labels in their
     * given order as string tags.
     */
    private static CompoundTag encodeStock(StockQueryProfile profile) {
        CompoundTag result = new CompoundTag(); result.putUUID("profile_id", profile.profileId()); result.putString("name", profile.name());
        result.putUUID("trigger_binding_id", profile.triggerBindingId()); result.putUUID("result_binding_id", profile.resultBindingId());
        result.putBoolean("enabled", profile.enabled()); result.putBoolean("agent_visible", profile.agentVisible());
        result.putBoolean("allow_value_disclosure", profile.allowValueDisclosure()); result.putString("confirmation", profile.confirmationPolicy().name());
        result.putString("expected_format", profile.expectedFormat().name()); result.put("ordered_component_labels", encodeStrings(profile.orderedComponentLabels()));
        result.putInt("settle_ticks", profile.settleTicks()); result.putInt("timeout_ticks", profile.timeoutTicks());
        return result;
    }

    /**
     * The label list keeps its stored order and is capped at HARD_MAX_ORDERED_COMPONENT_LABELS.
     * Settle and timeout ticks read as 0 when absent.
     */
    private static StockQueryProfile decodeStock(CompoundTag value) {
        requireUuid(value, "profile_id"); requireUuid(value, "trigger_binding_id"); requireUuid(value, "result_binding_id");
        requireType(value, "name", Tag.TAG_STRING); requireType(value, "expected_format", Tag.TAG_STRING);
        return new StockQueryProfile(value.getUUID("profile_id"), value.getString("name"), value.getUUID("trigger_binding_id"),
            value.getUUID("result_binding_id"), value.getBoolean("enabled"), value.getBoolean("agent_visible"),
            value.getBoolean("allow_value_disclosure"), confirmation(value, "confirmation"),
            enumValue(StockQueryProfile.ExpectedFormat.class, value.getString("expected_format")), decodeStrings(value, "ordered_component_labels", AfnConfigLimits.HARD_MAX_ORDERED_COMPONENT_LABELS),
            value.getInt("settle_ticks"), value.getInt("timeout_ticks"));
    }

    /**
     * The kind name is written next to the payload so decodeValue can choose the branch before
     * reading the payload. Only the key for the matching variant is written.
     */
    private static CompoundTag encodeValue(ChannelValue value) {
        CompoundTag result = new CompoundTag(); result.putString("kind", value.kind().name());
        switch (value) {
            case ChannelValue.Real real -> { ListTag values = new ListTag(); for (double component : real.components()) values.add(DoubleTag.valueOf(component)); result.put("components", values); }
            case ChannelValue.Text text -> result.putString("text", text.value());
            case ChannelValue.Bool bool -> result.putBoolean("boolean", bool.value());
        }
        return result;
    }

    /**
     * The value is optional: when absent, the "value" key is omitted and decodeTransmission
     * returns Optional.empty().
     */
    private static CompoundTag encodeTransmission(ChannelTransmission transmission) {
        CompoundTag result = new CompoundTag();
        result.putInt("strength", transmission.strength());
        transmission.value().ifPresent(value -> result.put("value", encodeValue(value)));
        return result;
    }

    /**
     * Strength must be numeric. A "value" entry that is not a compound is ignored as absent
     * instead of rejected.
     */
    private static ChannelTransmission decodeTransmission(CompoundTag value) {
        requireType(value, "strength", Tag.TAG_ANY_NUMERIC);
        Optional<ChannelValue> channelValue = value.contains("value", Tag.TAG_COMPOUND)
                ? Optional.of(decodeValue(value.getCompound("value"))) : Optional.empty();
        return new ChannelTransmission(value.getInt("strength"), channelValue);
    }

    /**
     * REAL needs a double list of 1 to 128 components. For example, an empty list or one with 129
     * entries throws. TEXT requires its string. BOOLEAN reads false when its key is missing.
     */
    private static ChannelValue decodeValue(CompoundTag value) {
        requireType(value, "kind", Tag.TAG_STRING); ChannelValue.Kind kind = enumValue(ChannelValue.Kind.class, value.getString("kind"));
        return switch (kind) {
            case REAL -> {
                ListTag values = typedList(value, "components", Tag.TAG_DOUBLE);
                if (values.isEmpty() || values.size() > 128) throw new IllegalArgumentException("Invalid REAL component count");
                double[] components = new double[values.size()];
                for (int index = 0; index < components.length; index++) components[index] = values.getDouble(index);
                yield ChannelValue.real(components);
            }
            case TEXT -> { requireType(value, "text", Tag.TAG_STRING); yield ChannelValue.text(value.getString("text")); }
            case BOOLEAN -> ChannelValue.bool(value.getBoolean("boolean"));
        };
    }

    private static ListTag encodeStrings(List<String> values) { ListTag result = new ListTag(); for (String value : values) result.add(StringTag.valueOf(value)); return result; }

    /**
     * Rejects a missing key, a wrong element type, or more than maximum entries. The result is an
     * unmodifiable copy.
     */
    private static List<String> decodeStrings(CompoundTag value, String key, int maximum) {
        ListTag list = typedList(value, key, Tag.TAG_STRING); if (list.size() > maximum) throw new IllegalArgumentException(key + " exceeds its list limit");
        ArrayList<String> result = new ArrayList<>(list.size()); for (int index = 0; index < list.size(); index++) result.add(list.getString(index)); return List.copyOf(result);
    }

    /**
     * Checks the size limit before decoding any element, so an oversized list fails without
     * decoding a single element. The first element that throws aborts the whole list.
     */
    private static <T> List<T> decodeList(CompoundTag value, String key, int maximum, Decoder<T> decoder) {
        ListTag list = typedList(value, key, Tag.TAG_COMPOUND); if (list.size() > maximum) throw new IllegalArgumentException(key + " exceeds its list limit");
        ArrayList<T> result = new ArrayList<>(list.size()); for (int index = 0; index < list.size(); index++) result.add(decoder.decode(list.getCompound(index))); return List.copyOf(result);
    }

    /**
     * Absent keys give an empty string, but a key present with a non-string tag throws instead of
     * being ignored.
     */
    private static String stringOrEmpty(CompoundTag value, String key) {
        if (!value.contains(key)) return "";
        requireType(value, key, Tag.TAG_STRING); return value.getString(key);
    }

    /** Reads a numeric expression that may be stored as an int or as a string. */
    private static String exprTag(CompoundTag tag, String key, String exprFallback) {
        // Missing keys and keys of any other tag type both give the fallback. A numeric tag
        // becomes its integer text: an int 40 is returned as "40".
        if (!tag.contains(key)) return exprFallback;
        if (tag.contains(key, Tag.TAG_STRING)) return tag.getString(key);
        if (tag.contains(key, Tag.TAG_ANY_NUMERIC)) return Integer.toString(tag.getInt(key));
        return exprFallback;
    }

    /**
     * Absent is fine, but a key that is present must hold a valid UUID or decoding fails.
     */
    private static Optional<UUID> optionalUuid(CompoundTag value, String key) {
        if (!value.contains(key)) return Optional.empty(); requireUuid(value, key); return Optional.of(value.getUUID(key));
    }
    private static void requireUuid(CompoundTag value, String key) { if (!value.hasUUID(key)) throw new IllegalArgumentException("Missing UUID " + key); }
    private static void requireType(CompoundTag value, String key, int type) { if (!value.contains(key, type)) throw new IllegalArgumentException("Missing or invalid " + key); }
    private static ListTag typedList(CompoundTag value, String key, int elementType) {
        // A missing key fails here, because the null from get is not a ListTag. An empty list
        // passes for any expected element type, since it has no elements to check.
        Tag raw = value.get(key); if (!(raw instanceof ListTag list) || (!list.isEmpty() && list.getElementType() != elementType)) throw new IllegalArgumentException("Invalid list element type for " + key);
        return list;
    }
    /**
     * Rethrows with the enum's simple name and the bad value. It stays an
     * IllegalArgumentException, so decode's catch reports it as MALFORMED.
     */
    private static <E extends Enum<E>> E enumValue(Class<E> type, String name) {
        try { return Enum.valueOf(type, name); } catch (IllegalArgumentException exception) { throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " value: " + name, exception); }
    }

    @FunctionalInterface private interface Decoder<T> { T decode(CompoundTag value); }
    public enum Failure { NONE, FUTURE_VERSION, MALFORMED }

    /**
     * The compact constructor replaces null parts with safe defaults: an empty config, MALFORMED,
     * and an empty detail. A result built with a null failure therefore never counts as
     * successful.
     */
    public record DecodeResult(Optional<AfnHousekeeperConfig> config, Failure failure, String detail) {
        public DecodeResult {
            config = config == null ? Optional.empty() : config;
            failure = failure == null ? Failure.MALFORMED : failure;
            detail = detail == null ? "" : detail;
        }
        /**
         * Success needs both NONE and a present config; either one alone is not enough.
         */
        public boolean successful() { return failure == Failure.NONE && config.isPresent(); }
        static DecodeResult success(AfnHousekeeperConfig config) { return new DecodeResult(Optional.of(config), Failure.NONE, ""); }
        static DecodeResult failure(Failure failure, String detail) { return new DecodeResult(Optional.empty(), failure, detail); }
    }
}
