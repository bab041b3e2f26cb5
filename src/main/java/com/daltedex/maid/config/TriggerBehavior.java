/*
 * Describes and validates one step of a trigger's behavior sequence: a type, a text content whose
 * meaning depends on the type, an optional target binding, and duration and signal strength kept
 * as expression strings. The compact constructor normalizes every field and rejects content or
 * expressions that do not fit the type, using the static move, pose and comma-scanning helpers,
 * which callers can also use. Expressions are only checked for syntax when built. resolvedDuration
 * and resolvedSignal evaluate them later through ChannelExpr against an input value and a channel
 * lookup, clamping to per-type ranges.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelValue;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.world.item.ItemStack;

public record TriggerBehavior(
    UUID behaviorId,
    Type type,
    String content,
    Optional<UUID> targetBindingId,
    String durationTicks,
    String signalStrength
) {

    public static final String DEFAULT_NOTIFICATION = "有来信！${当前信道名}";
    public static final String DEFAULT_INTELLIGENT_PROMPT = "结合来信、职责与环境判断并执行必要操作。";
    /**
     * These are passed as the fallback argument to ChannelExpr.resolveInt by resolvedDuration for
     * ACTIVATE_CHANNEL and WAIT; every other type passes 0.
     */
    public static final int DEFAULT_ACTIVATION_TICKS = 20;
    public static final int DEFAULT_WAIT_TICKS = 20;
    /**
     * Upper bound for every resolved duration, whatever the type.
     */
    public static final int MAX_DURATION_TICKS = 12000;
    /**
     * Fixed MOVE targets, compared by exact equality with the content; any other MOVE content must
     * be an x,z position or start with the structure prefix.
     */
    public static final String MOVE_OWNER = "owner";
    public static final String MOVE_ORIGIN = "origin";
    public static final String MOVE_STRUCTURE_PREFIX = "struct:";
    /**
     * The only four contents a POSE behavior accepts, checked by isPose with exact equality.
     */
    public static final String POSE_SIT = "sit";
    public static final String POSE_STAND = "stand";
    public static final String POSE_BEG = "beg";
    public static final String POSE_UNBEG = "unbeg";

    public TriggerBehavior {
        ChannelBinding.requireUuid(behaviorId, "behaviorId");
        Objects.requireNonNull(type, "type");
        // Null content is treated as empty text before the code-point bound is applied, so missing
        // content fails only through the per-type checks below.
        content = AfnConfigLimits.boundedText(Objects.requireNonNullElse(content, ""), AfnConfigLimits.HARD_MAX_TRIGGER_BEHAVIOR_CODEPOINTS, "trigger behavior content");
        // The Optional must itself be non-null; when it holds an id, that id passes the same check
        // as behaviorId.
        targetBindingId = Objects.requireNonNull(targetBindingId, "targetBindingId");
        targetBindingId.ifPresent(id -> ChannelBinding.requireUuid(id, "targetBindingId"));
        // Both expressions are stripped and capped at 64 code points, with null read as empty;
        // only the type-specific branches below demand that they parse.
        durationTicks = normalizeExpr(durationTicks, "durationTicks");
        signalStrength = normalizeExpr(signalStrength, "signalStrength");
        if (type.requiresContent() && content.isBlank()) {
            throw new IllegalArgumentException("trigger behavior content must not be blank");
        }
        // Each branch validates only what its type uses: POSE never parses durationTicks, and
        // NOTIFY, INTELLIGENT_REMINDER and CLEAR_CHANNEL parse neither expression.
        if (type == Type.MOVE) {
            // A bare "struct:" passes here, since isMoveStructure tests only the prefix.
            if (!MOVE_OWNER.equals(content) && !MOVE_ORIGIN.equals(content) && !isMovePosition(content) && !isMoveStructure(content)) {
                throw new IllegalArgumentException("Invalid move target");
            }
            requireParsable(durationTicks, "move durationTicks");
        } else if (type == Type.POSE) {
            if (!isPose(content)) {
                throw new IllegalArgumentException("Invalid pose target");
            }
        } else if (type == Type.WORK) {
            requireParsable(durationTicks, "work durationTicks");
        } else if (type == Type.ACTIVATE_CHANNEL) {
            requireParsable(durationTicks, "activation durationTicks");
            requireParsable(signalStrength, "activation signalStrength");
            // For ACTIVATE_CHANNEL the content is an output expression, so its syntax is checked
            // and the validator's detail is carried into the exception message.
            BehaviorOutputSyntax.Validation validation = BehaviorOutputSyntax.validate(content);
            if (!validation.valid()) {
                throw new IllegalArgumentException("Invalid activation output syntax: " + validation.detail());
            }
        } else if (type == Type.WAIT) {
            requireParsable(durationTicks, "wait durationTicks");
        }
    }

    /**
     * Builds a behavior whose target binding is always empty; the result depends only on the id,
     * type, content and the two expression strings.
     */
    public TriggerBehavior(UUID behaviorId, Type type, String content, ItemStack firstFrequency, ItemStack secondFrequency, String durationTicks, String signalStrength) {
        this(behaviorId, type, content, Optional.empty(), durationTicks, signalStrength);
    }

    /**
     * Numeric form: the ints become their decimal text, so a duration of 40 is stored as the
     * constant expression "40".
     */
    public TriggerBehavior(UUID behaviorId, Type type, String content, Optional<UUID> targetBindingId, int durationTicks, int signalStrength) {
        this(behaviorId, type, content, targetBindingId, Integer.toString(durationTicks), Integer.toString(signalStrength));
    }

    /**
     * Shared by both expression fields: null becomes empty, then the text is stripped, then
     * bounded to 64 code points under the given label.
     */
    private static String normalizeExpr(String value, String label) {
        return AfnConfigLimits.boundedText(Objects.requireNonNullElse(value, "").strip(), 64, label);
    }

    private static void requireParsable(String value, String label) {
        if (!ChannelExpr.isParsable(value)) {
            throw new IllegalArgumentException("Invalid " + label + " expression");
        }
    }

    public enum Type {
        NOTIFY,
        INTELLIGENT_REMINDER,
        ACTIVATE_CHANNEL,
        WAIT,
        MOVE,
        WORK,
        POSE,
        CLEAR_CHANNEL;

        /**
         * Only these two types need non-blank content; the others either have their own content
         * rules in the constructor or accept any text.
         */
        public boolean requiresContent() {
            return this == NOTIFY || this == INTELLIGENT_REMINDER;
        }
    }

    /**
     * True when content splits into two valid parts; "10, -5" is a position, while "owner" is not,
     * because with no comma its right part is empty.
     */
    public static boolean isMovePosition(String content) {
        return parseMovePositionParts(content) != null;
    }

    public static boolean isMoveStructure(String content) {
        return content != null && content.startsWith(MOVE_STRUCTURE_PREFIX);
    }

    /**
     * Returns the stripped name after the prefix, or null when the prefix is missing; "struct:
     * base" gives "base".
     */
    public static String parseMoveStructure(String content) {
        if (!isMoveStructure(content)) {
            return null;
        }
        return content.substring(MOVE_STRUCTURE_PREFIX.length()).strip();
    }

    /**
     * Inverse of parseMoveStructure: null becomes an empty name, so the result always starts with
     * the prefix.
     */
    public static String moveStructureContent(String name) {
        return MOVE_STRUCTURE_PREFIX + (name == null ? "" : name.strip());
    }

    /**
     * Returns the stripped x and z parts, or null. A second top-level comma stays in the right
     * part and rejects it, so "1, 2, 3" fails; each part must also parse and look like a value.
     */
    public static String[] parseMovePositionParts(String content) {
        String[] parts = splitMovePositionParts(content);
        if (parts == null) {
            return null;
        }
        String left = parts[0];
        String right = parts[1];
        if (left.isEmpty() || right.isEmpty() || findTopLevelComma(right) >= 0
                || !ChannelExpr.isParsable(left) || !ChannelExpr.isParsable(right)) {
            return null;
        }
        return looksLikeExpr(left) && looksLikeExpr(right) ? parts : null;
    }

    /**
     * Always returns two strings: null input gives two empties, and input without a top-level
     * comma gives an empty right part, which parseMovePositionParts then rejects.
     */
    public static String[] splitMovePositionParts(String content) {
        if (content == null) {
            return new String[]{"", ""};
        }
        int comma = findTopLevelComma(content);
        if (comma < 0) {
            return new String[]{content.strip(), ""};
        }
        return new String[]{content.substring(0, comma).strip(), content.substring(comma + 1).strip()};
    }

    /**
     * Accepts a part that holds a ${...} placeholder or folds to a constant number, so a parsable
     * part with neither is refused as a coordinate.
     */
    private static boolean looksLikeExpr(String text) {
        if (text == null || text.isBlank()) {
            return false;
        }
        if (text.contains("${")) {
            return true;
        }
        return ChannelExpr.foldDouble(text) != null;
    }

    // Index of the first comma outside quotes, parentheses and brackets, or -1.
    private static int findTopLevelComma(String content) {
        int parentheses = 0;
        int brackets = 0;
        boolean quoted = false;
        boolean escaped = false;
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            // A backslash escapes the next character only inside quotes, so an escaped quote does
            // not end the quoted run.
            if (escaped) {
                escaped = false;
                continue;
            }
            if (c == '\\' && quoted) {
                escaped = true;
                continue;
            }
            if (c == '"') {
                quoted = !quoted;
                continue;
            }
            if (quoted) {
                continue;
            }
            if (c == '(') {
                parentheses++;
            } else if (c == ')') {
                // Closers are clamped at zero depth, so a stray ')' or ']' does not hide later
                // commas; in "max(1,2), 3" the inner comma is skipped and 8 is returned.
                parentheses = Math.max(0, parentheses - 1);
            } else if (c == '[') {
                brackets++;
            } else if (c == ']') {
                brackets = Math.max(0, brackets - 1);
            } else if (c == ',' && parentheses == 0 && brackets == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Can return null for content that isMovePosition accepts, when either part fails to fold to
     * an int.
     */
    public static int[] parseMovePosition(String content) {
        String[] parts = parseMovePositionParts(content);
        if (parts == null) {
            return null;
        }
        Integer x = ChannelExpr.foldInt(parts[0]);
        Integer z = ChannelExpr.foldInt(parts[1]);
        return x == null || z == null ? null : new int[]{x, z};
    }

    public static boolean isPose(String content) {
        return POSE_SIT.equals(content) || POSE_STAND.equals(content) || POSE_BEG.equals(content) || POSE_UNBEG.equals(content);
    }

    /**
     * Evaluates durationTicks with a lookup that resolves no channel names.
     */
    public int resolvedDuration(Optional<ChannelValue> input) {
        return resolvedDuration(input, name -> Optional.empty());
    }

    public int resolvedDuration(Optional<ChannelValue> input,
                                Function<String, Optional<ChannelValue>> channels) {
        // Fallback and lower bound depend on type: ACTIVATE_CHANNEL 20 and 2, WAIT 20 and 1, every
        // other type 0 and 0; all are capped at MAX_DURATION_TICKS.
        int fallback = switch (type) {
            case ACTIVATE_CHANNEL -> DEFAULT_ACTIVATION_TICKS;
            case WAIT -> DEFAULT_WAIT_TICKS;
            default -> 0;
        };
        int min = type == Type.ACTIVATE_CHANNEL ? 2 : (type == Type.WAIT ? 1 : 0);
        return ChannelExpr.resolveInt(durationTicks, input, channels, fallback, min, MAX_DURATION_TICKS);
    }

    /**
     * Evaluates signalStrength with a lookup that resolves no channel names.
     */
    public int resolvedSignal(Optional<ChannelValue> input) {
        return resolvedSignal(input, name -> Optional.empty());
    }

    public int resolvedSignal(Optional<ChannelValue> input,
                              Function<String, Optional<ChannelValue>> channels) {
        // Signal strength falls back to 15 and is kept within 0 to 15, the redstone strength
        // range.
        return ChannelExpr.resolveInt(signalStrength, input, channels, 15, 0, 15);
    }
}
