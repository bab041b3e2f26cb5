/*
 * Compares one field of the maid's current state against a configured operand and operator.
 * matches reads state, operand and operator from the config and gets the actual value through the
 * Values callback. It resolves the operand as text for SITTING and WORK or as a number otherwise,
 * then turns a three-way comparison into the operator's result. An empty result means the
 * condition could not be evaluated, which is distinct from false.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelValue;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

/** Side-effect-free evaluation of conditions on the current maid state. */
public final class MaidStateCondition {
    public enum Field {
        HEALTH, SITTING, WORK, OWNER_DISTANCE, EMPTY_SLOTS;

        public String labelKey() { return "workflow.state_" + name().toLowerCase(Locale.ROOT); }
        public Field next() { return values()[(ordinal() + 1) % values().length]; }
        /**
         * Used when the config sets no operand: under the default operators this means sitting is
         * true, work is idle, at least one slot is empty, or health and owner distance are at most
         * 10.
         */
        public String defaultOperand() {
            return this == SITTING ? "true" : this == WORK ? "touhou_little_maid:idle"
                    : this == EMPTY_SLOTS ? "1" : "10";
        }
    }

    @FunctionalInterface
    public interface Values {
        Optional<ChannelValue> get(Field field);
    }

    private MaidStateCondition() {}

    public static Optional<Boolean> matches(JsonObject config, Values values,
            Optional<ChannelValue> context,
            Function<String, Optional<ChannelValue>> resolver) {
        try {
            // The state name must match a Field name exactly in upper case; anything else throws
            // and is caught below as empty.
            Field field = Field.valueOf(text(config, "state", "HEALTH"));
            ChannelValue actual = values.get(field).orElse(null);
            if (actual == null) return Optional.empty();
            String expected = text(config, "operand", field.defaultOperand());
            // Defaults are equality for SITTING and WORK, >= for EMPTY_SLOTS, and <= for HEALTH
            // and OWNER_DISTANCE.
            String operator = text(config, "operator", field == Field.SITTING
                    || field == Field.WORK ? "==" : field == Field.EMPTY_SLOTS ? ">=" : "<=");
            int comparison;
            if (field == Field.SITTING || field == Field.WORK) {
                // Only equality operators are allowed on boolean and text fields.
                if (!operator.equals("=") && !operator.equals("==") && !operator.equals("!="))
                    return Optional.empty();
                String operand = ChannelExpr.resolveText(expected, context, resolver, "");
                if (field == Field.SITTING) {
                    if (!operand.equalsIgnoreCase("true") && !operand.equalsIgnoreCase("false"))
                        return Optional.empty();
                    if (!(actual instanceof ChannelValue.Bool current)) return Optional.empty();
                    comparison = Boolean.compare(current.value(), Boolean.parseBoolean(operand));
                } else {
                    if (operand.isBlank() || !(actual instanceof ChannelValue.Text current))
                        return Optional.empty();
                    // Lexicographic comparison; only its sign matters, since only equality
                    // operators reach here.
                    comparison = current.value().compareTo(operand);
                }
            } else {
                Double right = ChannelExpr.resolveDouble(expected, context, resolver);
                if (right == null || !(actual instanceof ChannelValue.Real current)
                        || current.components().size() != 1) return Optional.empty();
                // Health 8.0 with operand 10 and operator <= gives a negative comparison and so
                // true.
                comparison = Double.compare(current.components().getFirst(), right);
            }
            return switch (operator) {
                case "=", "==" -> Optional.of(comparison == 0);
                case "!=" -> Optional.of(comparison != 0);
                case "<" -> Optional.of(comparison < 0);
                case ">" -> Optional.of(comparison > 0);
                case "<=" -> Optional.of(comparison <= 0);
                case ">=" -> Optional.of(comparison >= 0);
                default -> Optional.empty();
            };
        } catch (RuntimeException ignored) {
            // Any config value that can't be read as a string ends here as empty.
            return Optional.empty();
        }
    }

    private static String text(JsonObject config, String key, String fallback) {
        return config.has(key) ? config.get(key).getAsString() : fallback;
    }
}
