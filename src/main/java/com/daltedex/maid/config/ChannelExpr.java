/*
 * Resolves configuration text into ints, doubles, text or fixed-size component lists. Text
 * containing "${" is handed to BehaviorOutputSyntax.evaluate with an input value and a resolver
 * for named channels, and the result is converted by its type. Any other text is folded as plain
 * arithmetic by the nested Parser. The numeric paths never throw; they return null, and callers
 * substitute defaults or treat the setting as unset. Text is normalized through
 * TriggerValueCondition.normalize before parsing everywhere except resolveText.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public final class ChannelExpr {

    private ChannelExpr() {
    }

    /**
     * Accepts empty or still-incomplete input as well as anything that would resolve, so only
     * complete text that fails to parse is rejected.
     */
    public static boolean isParsable(String text) {
        String source = TriggerValueCondition.normalize(text).strip();
        if (source.isEmpty() || BehaviorOutputSyntax.isIncomplete(source)) return true;
        if (source.contains("${")) return BehaviorOutputSyntax.validate(source).valid();
        return foldInt(source) != null || foldDouble(source) != null;
    }

    public static Integer resolveInt(String text, Optional<ChannelValue> input) {
        return resolveInt(text, input, name -> Optional.empty());
    }

    public static Integer resolveInt(String text, Optional<ChannelValue> input,
            Function<String, Optional<ChannelValue>> namedResolver) {
        String source = TriggerValueCondition.normalize(text).strip();
        if (source.isEmpty() || BehaviorOutputSyntax.isIncomplete(source)) return null;
        if (source.contains("${")) {
            Optional<ChannelValue> value = BehaviorOutputSyntax.evaluate(source, input, namedResolver);
            // A template whose evaluation gives no value yields null; otherwise the result is
            // rounded through toInt.
            return value.isEmpty() ? null : toInt(value.orElseThrow());
        }
        return foldInt(source);
    }

    public static Double resolveDouble(String text, Optional<ChannelValue> input,
                                       Function<String, Optional<ChannelValue>> namedResolver) {
        String source = TriggerValueCondition.normalize(text).strip();
        if (source.isEmpty() || BehaviorOutputSyntax.isIncomplete(source)) return null;
        if (!source.contains("${")) return foldDouble(source);
        Optional<ChannelValue> value = BehaviorOutputSyntax.evaluate(source, input, namedResolver);
        // Only a single finite real component counts as a number; a vector value gives null.
        if (value.orElse(null) instanceof ChannelValue.Real real && real.components().size() == 1)
            return Double.isFinite(real.components().getFirst()) ? real.components().getFirst() : null;
        // Booleans become 1.0 or 0.0, and text results are folded as arithmetic, so a channel
        // holding "3*2" gives 6.0.
        if (value.orElse(null) instanceof ChannelValue.Bool flag) return flag.value() ? 1.0 : 0.0;
        return value.orElse(null) instanceof ChannelValue.Text literal ? foldDouble(literal.value()) : null;
    }

    public static List<String> components(String text, int expected) {
        String value = TriggerValueCondition.normalize(text).strip();
        // Surrounding brackets are stripped only when both are present.
        if (value.startsWith("[") && value.endsWith("]")) value = value.substring(1, value.length() - 1);
        ArrayList<String> output = new ArrayList<>();
        int depth = 0, start = 0;
        boolean quoted = false, escaped = false;
        for (int index = 0; index < value.length(); index++) {
            char next = value.charAt(index);
            // Inside quotes a backslash escapes the next character, so an escaped quote doesn't
            // end the quoted run.
            if (escaped) escaped = false;
            else if (quoted && next == '\\') escaped = true;
            else if (next == '"') quoted = !quoted;
            else if (!quoted) {
                // Nesting depth keeps commas inside brackets or parentheses in the same part: "[1,
                // (2, 3), 4]" with expected 3 gives "1", "(2, 3)" and "4".
                if (next == '(' || next == '[' || next == '{') depth++;
                else if (next == ')' || next == ']' || next == '}') depth--;
                else if (next == ',' && depth == 0) {
                    output.add(value.substring(start, index).strip());
                    start = index + 1;
                }
                // A closer without a matching opener aborts at once.
                if (depth < 0) return List.of();
            }
        }
        output.add(value.substring(start).strip());
        // Unbalanced quotes or brackets, a wrong count or an empty part all give an empty list, so
        // callers test isEmpty before indexing.
        return !quoted && depth == 0 && output.size() == expected
                && output.stream().noneMatch(String::isBlank) ? List.copyOf(output) : List.of();
    }

    public static int resolveInt(String text, Optional<ChannelValue> input, int fallback,
                                 int minimum, int maximum) {
        return resolveInt(text, input, name -> Optional.empty(), fallback, minimum, maximum);
    }

    public static int resolveInt(String text, Optional<ChannelValue> input,
                                 Function<String, Optional<ChannelValue>> resolver,
                                 int fallback, int minimum, int maximum) {
        Integer value = resolveInt(text, input, resolver);
        // Only a resolved value is clamped, so 300 with range 0..255 gives 255; the fallback is
        // returned as it is.
        return value == null ? fallback : Math.max(minimum, Math.min(maximum, value));
    }

    public static String resolveText(String source, Optional<ChannelValue> input,
                                     String fallback) {
        return resolveText(source, input, name -> Optional.empty(), fallback);
    }

    public static String resolveText(String source, Optional<ChannelValue> input,
                                     Function<String, Optional<ChannelValue>> resolver,
                                     String fallback) {
        // Unlike the numeric resolvers, this path doesn't normalize the text.
        String text = source == null ? "" : source.strip();
        if (text.isEmpty()) return fallback == null ? "" : fallback;
        // With a null fallback, the raw text itself is returned whenever it can't be evaluated,
        // while an empty source gives "".
        if (BehaviorOutputSyntax.isIncomplete(text)) return fallback == null ? text : fallback;
        if (text.contains("${")) {
            Optional<ChannelValue> value = BehaviorOutputSyntax.evaluate(text, input, resolver);
            return value.isEmpty() ? fallback == null ? text : fallback
                    : ChannelValue.asText(value.orElseThrow());
        }
        return text;
    }

    public static Integer toInt(ChannelValue value) {
        if (value == null) return null;
        if (value instanceof ChannelValue.Real real) {
            if (real.components().isEmpty()) return null;
            double component = real.components().getFirst();
            if (!Double.isFinite(component)) return null;
            // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2; results outside the
            // int range give null.
            long rounded = Math.round(component);
            return rounded < Integer.MIN_VALUE || rounded > Integer.MAX_VALUE
                    ? null : (int) rounded;
        }
        if (value instanceof ChannelValue.Bool flag) return flag.value() ? 1 : 0;
        return value instanceof ChannelValue.Text text ? foldInt(text.value()) : null;
    }

    public static Integer foldInt(String source) {
        Double value = foldDouble(source);
        if (value == null) return null;
        // "7/2" folds to 3.5 and rounds to 4.
        long rounded = Math.round(value);
        if (rounded < Integer.MIN_VALUE || rounded > Integer.MAX_VALUE) return null;
        return (int) rounded;
    }

    public static Double foldDouble(String source) {
        String text = source == null ? "" : source.strip();
        if (text.isEmpty()) return null;
        try {
            Parser parser = new Parser(text);
            // expectEnd rejects leftovers, so "1e3" fails at the 'e' and "2 3" fails at the second
            // number. Any parse error, division by zero or non-finite result gives null.
            double value = parser.parseExpression();
            parser.expectEnd();
            return Double.isFinite(value) ? value : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Recursive-descent evaluator driven by a cursor. Expressions are sums of terms, terms are
     * products of factors, and factors are signed numbers or parenthesized expressions. Each call
     * consumes input by advancing the cursor, so a Parser serves a single string only.
     */
    private static final class Parser {

        private final String input;
        private int cursor;

        Parser(String input) {
            this.input = input;
        }

        double parseExpression() {
            double value = parseTerm();
            // Left-associative, so "8-2-1" evaluates to 5.
            while (true) {
                skipWhitespace();
                if (match('+')) value += parseTerm();
                else if (match('-')) value -= parseTerm();
                else return value;
            }
        }

        private double parseTerm() {
            double value = parseFactor();
            while (true) {
                skipWhitespace();
                if (match('*')) value *= parseFactor();
                else if (match('/')) {
                    double right = parseFactor();
                    // Thrown rather than producing infinity; foldDouble turns it into null.
                    if (right == 0) throw new IllegalArgumentException("div0");
                    value /= right;
                } else return value;
            }
        }

        private double parseFactor() {
            skipWhitespace();
            // Unary signs recurse, so "--3" is 3.
            if (match('+')) return parseFactor();
            if (match('-')) return -parseFactor();
            if (match('(')) {
                double value = parseExpression();
                skipWhitespace();
                if (!match(')')) throw new IllegalArgumentException("unclosed");
                return value;
            }
            int start = cursor;
            // Numbers are runs of digits and dots with no exponent; a malformed run such as
            // "1.2.3" makes Double.parseDouble throw.
            while (cursor < input.length() && (
                    Character.isDigit(input.charAt(cursor)) || input.charAt(cursor) == '.')) cursor++;
            if (start == cursor) throw new IllegalArgumentException("expected number");
            return Double.parseDouble(input.substring(start, cursor));
        }

        void expectEnd() {
            skipWhitespace();
            if (cursor < input.length()) throw new IllegalArgumentException("trailing");
        }

        private void skipWhitespace() {
            while (cursor < input.length() && Character.isWhitespace(input.charAt(cursor))) cursor++;
        }

        private boolean match(char expected) {
            // Consumes the character only when it matches.
            if (cursor >= input.length() || input.charAt(cursor) != expected) return false;
            cursor++;
            return true;
        }
    }
}
