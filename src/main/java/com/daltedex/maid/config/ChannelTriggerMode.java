/*
 * Maps each user-selectable trigger mode to the rule condition it uses. It also gives each mode a
 * translation key, cycles modes in declaration order, and parses stored text back into a mode.
 */
package com.daltedex.maid.config;

import java.util.Locale;
import java.util.Optional;

/** User-facing mode for channel-aware trigger rules. */
public enum ChannelTriggerMode {
    RISING(TriggerRule.ConditionType.RISING),
    FALLING(TriggerRule.ConditionType.FALLING),
    VALUE_CHANGED(TriggerRule.ConditionType.VALUE_REVISION_CHANGED),
    BOOLEAN_CHANGED(TriggerRule.ConditionType.BOOLEAN_CHANGED);

    private final TriggerRule.ConditionType condition;

    ChannelTriggerMode(TriggerRule.ConditionType condition) {
        this.condition = condition;
    }

    public TriggerRule.ConditionType conditionType() {
        return condition;
    }

    public String labelKey() {
        return "workflow.trigger_" + name().toLowerCase(Locale.ROOT);
    }

    public ChannelTriggerMode next() {
        // Wraps from the last mode back to RISING.
        return values()[(ordinal() + 1) % values().length];
    }

    /** Text may carry a suffix after ':' such as RISING:4; only the part before it is matched. */
    public static Optional<ChannelTriggerMode> parse(String text) {
        if (text == null) return Optional.empty();
        String key = text.strip().split(":", 2)[0].toUpperCase(Locale.ROOT);
        for (ChannelTriggerMode mode : values()) {
            // Either name is accepted, case-insensitively, so "value_revision_changed" gives
            // VALUE_CHANGED.
            if (mode.name().equals(key) || mode.condition.name().equals(key)) return Optional.of(mode);
        }
        return Optional.empty();
    }
}
