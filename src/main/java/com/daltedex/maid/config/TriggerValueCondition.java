/*
 * Compiles a user-written condition string into an expression tree and evaluates it against
 * channel values. `compile` first normalizes full-width punctuation. A precedence-climbing parser
 * then builds typed nodes, records every referenced channel and enforces size limits. `validate`
 * accepts input that looks half-typed and otherwise requires each referenced channel to appear in
 * a supplied list. At evaluation, reference nodes fetch a channel through a caller-supplied
 * function, convert it to JSON and walk an optional path. Arithmetic uses BigDecimal, and a
 * missing value propagates upward until any comparison involving it yields false.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelValue;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public final class TriggerValueCondition {
    /**
     * Counted in code points of the normalized text, so a surrogate pair counts once.
     */
    public static final int MAX_CODEPOINTS = 1_024;
    /**
     * MAX_NODES counts every node built through node(), literals included. MAX_REFERENCES counts
     * distinct channel names, and MAX_PATH_DEPTH counts the path steps after one channel name.
     */
    private static final int MAX_NODES = 128, MAX_REFERENCES = 16, MAX_PATH_DEPTH = 8;
    /**
     * 34 digits with half-even rounding, the same settings as MathContext.DECIMAL128; applied to
     * every arithmetic step and to negation.
     */
    private static final MathContext MATH = new MathContext(34, RoundingMode.HALF_EVEN);

    private TriggerValueCondition() {
    }

    /**
     * A blank source yields a valid, empty result with no root, which matches everything. Any
     * other result must have a BOOLEAN root: "${temp} > 3" compiles, while "${temp}" or "1 + 2"
     * alone is rejected.
     */
    public static Compiled compile(String raw) {
        String source = normalize(raw);
        // The blank check runs before the length check, so whitespace-only input of any length is
        // valid.
        if (source.isBlank()) return new Compiled(source, null, Set.of(), "");
        if (source.codePointCount(0, source.length()) > MAX_CODEPOINTS) {
            return Compiled.invalid(source, "条件过长");
        }
        try {
            Parser parser = new Parser(source);
            Node node = parser.parse();
            if (node.kind() != Kind.BOOLEAN) {
                throw parser.failure("条件必须包含比较运算");
            }
            return new Compiled(source, node, parser.references(), "");
        } catch (ParseFailure ex) {
            // When the text has an open string or more '{' than '}', every parse error collapses
            // to the single detail "incomplete", whatever the parser reported.
            if (isIncomplete(source)) return Compiled.invalid(source, "incomplete");
            return Compiled.invalid(source, ex.getMessage());
        }
    }

    /**
     * Counts '{' minus '}' outside double-quoted text, where a backslash skips the next character;
     * single quotes are not tracked. For example, "${a > 1" ends with a count of 1 and is
     * incomplete. A surplus '}' makes the count negative, which is not incomplete.
     */
    public static boolean isIncomplete(String raw) {
        String source = normalize(Objects.requireNonNullElse(raw, ""));
        int braces = 0;
        boolean string = false;
        boolean escaped = false;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (string) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') string = false;
                continue;
            }
            if (c == '"') string = true;
            else if (c == '{') braces++;
            else if (c == '}') braces--;
        }
        return string || braces > 0;
    }

    /**
     * Null counts as soft. The prefixes match the messages thrown for an unclosed reference, an
     * unterminated text literal, input that ends where a value is expected, and a missing ')'
     * after a group or function. Prefix tests are needed because failure() appends the position to
     * each message.
     */
    public static boolean isSoftFailure(String detail) {
        return "incomplete".equals(detail)
                || detail == null || detail.startsWith("缺少 }") || detail.startsWith("文本缺少结束引号")
                || detail.startsWith("表达式不完整") || detail.startsWith("缺少右括号")
                || detail.startsWith("函数缺少右括号");
    }

    /**
     * Soft or incomplete failures validate as true with an empty detail, so text that is still
     * being typed is not flagged. After a successful compile, each referenced channel must be in
     * the list; a null list rejects any condition that references a channel. Only one unknown
     * channel is reported.
     */
    public static Validation validate(String raw, Iterable<String> availableChannels) {
        Compiled compiled = compile(raw);
        if (!compiled.valid()) {
            return isSoftFailure(compiled.detail()) || isIncomplete(raw)
                    ? new Validation(true, "") : new Validation(false, compiled.detail());
        }
        if (compiled.empty()) return new Validation(true, "");
        LinkedHashSet<String> channels = new LinkedHashSet<>();
        // Null entries in the channel list are skipped.
        if (availableChannels != null) for (String channel : availableChannels) if (channel != null) channels.add(channel);
        for (String channel : compiled.referencedChannels()) {
            if (!channels.contains(channel)) return new Validation(false, "未知信道：" + channel);
        }
        return new Validation(true, "");
    }

    // Maps full-width and typographic punctuation to their ASCII counterparts.
    public static String normalize(String raw) {
        return Objects.requireNonNullElse(raw, "").replace('￥', '$')
                .replace('＄', '$').replace('＝', '=').replace('＞', '>')
                .replace('＜', '<').replace('＆', '&').replace('｜', '|')
                .replace('！', '!').replace('＋', '+').replace('－', '-')
                .replace('—', '-').replace('–', '-').replace('＊', '*')
                .replace('／', '/').replace('，', ',').replace('。', '.')
                .replace('．', '.').replace('（', '(').replace('）', ')')
                .replace('［', '[').replace('］', ']').replace('｛', '{')
                .replace('｝', '}').replace('“', '"').replace('”', '"')
                .replace('‘', '\'').replace('’', '\'').replace('　', ' ');
    }

    /**
     * Immutable compile result. A null root with a non-blank source means the condition is
     * invalid, and detail then holds the reason.
     */
    public static final class Compiled {
        private final String source;
        private final Node root;
        private final Set<String> referencedChannels;
        private final String detail;

        private Compiled(String source, Node root, Set<String> channels, String detail) {
            this.source = source;
            this.root = root;
            // Set.copyOf gives an unmodifiable copy whose iteration order is unspecified, so the
            // parser's insertion order is not kept.
            this.referencedChannels = Set.copyOf(channels);
            this.detail = Objects.requireNonNullElse(detail, "");
        }

        private static Compiled invalid(String source, String detail) {
            return new Compiled(source, null, Set.of(), detail);
        }

        /**
         * A blank source is valid even though its root is null.
         */
        public boolean valid() { return source.isBlank() || root != null; }
        public boolean empty() { return source.isBlank(); }
        public String detail() { return detail; }
        public Set<String> referencedChannels() { return referencedChannels; }

        /**
         * An empty condition always matches. An invalid one, or a null lookup function, never
         * matches. Any runtime exception from the lookup or from evaluation counts as no match,
         * and only a present JSON boolean true counts as a match.
         */
        public boolean matches(Function<String, Optional<ChannelValue>> values) {
            if (empty()) return true;
            if (!valid() || values == null) return false;
            try {
                Eval result = root.evaluate(values);
                return result.present() && result.value().isJsonPrimitive()
                        && result.value().getAsJsonPrimitive().isBoolean()
                        && result.value().getAsBoolean();
            } catch (RuntimeException ex) {
                return false;
            }
        }
    }

    public record Validation(boolean valid, String detail) {
        public Validation { detail = Objects.requireNonNullElse(detail, ""); }
    }

    // Precedence-climbing parser for the condition language.
    private static final class Parser {
        /**
         * cursor is a char index into the normalized source. nodes counts every node across the
         * whole parse, and references keeps distinct channel names in the order first seen.
         */
        private final String source;
        private final LinkedHashSet<String> references = new LinkedHashSet<>();
        private int cursor;
        private int nodes;

        private Parser(String source) { this.source = source; }

        /**
         * Parsing starts at precedence 1 so every operator level is accepted. Text left after the
         * expression is an error, e.g. the ')' in "1 > 2 )".
         */
        private Node parse() {
            Node result = expression(1);
            whitespace();
            if (cursor != source.length()) throw failure("无法识别的内容");
            return result;
        }

        private Set<String> references() { return references; }

        /**
         * Parses one unary operand, then folds operators of at least minimumPrecedence. Each right
         * side is parsed at precedence + 1, so equal levels associate left: "1 - 2 - 3" becomes (1
         * - 2) - 3. In "${a} > 1 && ${b} < 2", '>' (3) binds before '&&' (2), giving two BOOLEAN
         * comparisons joined by a BOOLEAN node.
         */
        private Node expression(int minimumPrecedence) {
            Node left = unary();
            while (true) {
                whitespace();
                // No operator here yields "", whose precedence of -1 always ends the loop.
                String operator = peekOperator();
                int precedence = precedence(operator);
                if (precedence < minimumPrecedence) return left;
                cursor += operator.length();
                Node right = expression(precedence + 1);
                Kind kind;
                if (operator.equals("&") || operator.equals("&&") || operator.equals("||")) {
                    if (left.kind() != Kind.BOOLEAN || right.kind() != Kind.BOOLEAN) {
                        throw failure("逻辑运算两侧必须是比较式");
                    }
                    kind = Kind.BOOLEAN;
                } else if (isComparison(operator)) {
                    // A comparison operand may not be BOOLEAN, so "1 < 2 < 3" and comparing two
                    // comparisons are both rejected.
                    if (left.kind() == Kind.BOOLEAN || right.kind() == Kind.BOOLEAN) throw failure("不允许连续比较");
                    kind = Kind.BOOLEAN;
                } else {
                    // VALUE operands such as references or text pass here and are only checked as
                    // numbers at evaluation, where a non-number makes the result missing.
                    if (left.kind() == Kind.BOOLEAN || right.kind() == Kind.BOOLEAN) throw failure("四则运算只能用于数值");
                    kind = Kind.NUMBER;
                }
                left = node(new BinaryNode(operator, left, right, kind));
            }
        }

        /**
         * Signs nest by recursion: "--5" becomes '-' applied to '-' applied to 5. Because atom()
         * never consumes '-', a negative literal is always a UnaryNode.
         */
        private Node unary() {
            whitespace();
            if (take('+')) return node(new UnaryNode('+', unary()));
            if (take('-')) return node(new UnaryNode('-', unary()));
            return atom();
        }

        /**
         * Tries, in order, a parenthesized group, a ${...} reference, a quoted text and a bare
         * token. A bare token followed by '(' is a function call. Parentheses add no node of their
         * own.
         */
        private Node atom() {
            whitespace();
            if (take('(')) {
                Node node = expression(1);
                whitespace();
                if (!take(')')) throw failure("缺少右括号");
                return node;
            }
            if (startsWith("${")) return reference();
            // Reached when input ends where a value is expected; this message is treated as soft.
            if (cursor >= source.length()) throw failure("表达式不完整");
            char first = source.charAt(cursor);
            // Either quote character starts a text literal, which has kind VALUE.
            if (first == '"' || first == '\'') return node(new LiteralNode(new JsonPrimitive(quoted()), Kind.VALUE));
            String token = bareToken();
            if (token.isEmpty()) throw failure("缺少值");
            String lower = token.toLowerCase(Locale.ROOT);
            whitespace();
            // Whitespace is skipped first, so "add (1, 2)" is also a call.
            if (cursor < source.length() && source.charAt(cursor) == '(') {
                return arithmeticFunction(lower);
            }
            // true and false are matched case-insensitively and have kind VALUE, so a bare "true"
            // cannot be a whole condition, but "${x} == TRUE" works.
            if (lower.equals("true") || lower.equals("false")) {
                return node(new LiteralNode(new JsonPrimitive(Boolean.parseBoolean(lower)), Kind.VALUE));
            }
            if (lower.equals("null")) return node(new LiteralNode(JsonNull.INSTANCE, Kind.VALUE));
            // BigDecimal accepts forms such as "1.5" and "1e3". Any other token becomes bare text,
            // so "${mode} = on" compares against the string "on".
            try {
                return node(new LiteralNode(new JsonPrimitive(new BigDecimal(token)), Kind.NUMBER));
            } catch (NumberFormatException ignored) {
                return node(new LiteralNode(new JsonPrimitive(token), Kind.VALUE));
            }
        }

        /**
         * The name arrives lowercased, so ADD(1, 2) builds the same node as 1 + 2. An unknown name
         * fails before '(' is consumed.
         */
        private Node arithmeticFunction(String name) {
            String operator = switch (name) {
                case "add" -> "+";
                case "sub" -> "-";
                case "mul" -> "*";
                case "div" -> "/";
                default -> throw failure("不支持的函数：" + name);
            };
            cursor++;
            // Both arguments are full expressions, but a comparison passed as an argument is
            // rejected by the kind check below.
            Node left = expression(1);
            whitespace();
            if (!take(',')) throw failure("函数需要两个参数");
            Node right = expression(1);
            whitespace();
            if (!take(')')) throw failure("函数缺少右括号");
            if (left.kind() == Kind.BOOLEAN || right.kind() == Kind.BOOLEAN) {
                throw failure("四则运算只能用于数值");
            }
            return node(new BinaryNode(operator, left, right, Kind.NUMBER));
        }

        /**
         * Skips "${", then scans to the first '}' outside single or double quotes; inside quotes a
         * backslash skips the next character. So in "${s["a}b"]}" the inner '}' belongs to the
         * key.
         */
        private Node reference() {
            cursor += 2;
            int start = cursor;
            boolean quoted = false;
            char quote = 0;
            while (cursor < source.length()) {
                char c = source.charAt(cursor);
                if (quoted) {
                    if (c == '\\') cursor++;
                    else if (c == quote) quoted = false;
                } else if (c == '"' || c == '\'') {
                    quoted = true;
                    quote = c;
                } else if (c == '}') {
                    break;
                }
                cursor++;
            }
            // Input ran out before '}'; this message is treated as soft.
            if (cursor >= source.length()) throw failure("缺少 }");
            String body = source.substring(start, cursor).strip();
            cursor++;
            ParsedReference reference = parseReferenceBody(body);
            // A name is added before the limit check, so the 17th distinct channel fails, while
            // repeated names never count again.
            references.add(reference.channel());
            if (references.size() > MAX_REFERENCES) throw failure("引用信道过多");
            return node(new ReferenceNode(reference.channel(), reference.path()));
        }

        /**
         * The channel name runs up to the first '.' or '['. For example, "sensor.data[0]['x']"
         * gives channel "sensor" and steps: key data, index 0, key x.
         */
        private ParsedReference parseReferenceBody(String body) {
            int split = 0;
            while (split < body.length() && body.charAt(split) != '.' && body.charAt(split) != '[') split++;
            String channel = body.substring(0, split).strip();
            if (channel.isEmpty()) throw failure("信道名不能为空");
            ArrayList<PathStep> path = new ArrayList<>();
            int position = split;
            while (position < body.length()) {
                // Checked before each step, so the ninth step fails.
                if (path.size() >= MAX_PATH_DEPTH) throw failure("JSON 路径过深");
                char marker = body.charAt(position);
                if (marker == '.') {
                    position++;
                    int start = position;
                    while (position < body.length() && body.charAt(position) != '.' && body.charAt(position) != '[') position++;
                    String key = body.substring(start, position).strip();
                    if (key.isEmpty()) throw failure("JSON 路径为空");
                    path.add(PathStep.key(key));
                } else if (marker == '[') {
                    int end = findBracketEnd(body, position + 1);
                    if (end < 0) throw failure("缺少 ]");
                    String key = body.substring(position + 1, end).strip();
                    // Quotes are stripped only when both ends carry the same quote character.
                    if (key.length() >= 2 && key.charAt(0) == '"' && key.charAt(key.length() - 1) == '"'
                            || key.length() >= 2 && key.charAt(0) == '\'' && key.charAt(key.length() - 1) == '\'') {
                        key = decodeQuoted(key);
                    }
                    if (key.isEmpty()) throw failure("JSON 路径为空");
                    // Numeric bracket contents are array indexes, anything else is an object key.
                    try {
                        int index = Integer.parseInt(key);
                        if (index < 0) throw failure("数组下标不能为负数");
                        path.add(PathStep.index(index));
                    } catch (NumberFormatException ignored) {
                        path.add(PathStep.key(key));
                    }
                    // Continues just past ']', where the next character must be '.', '[' or the
                    // end.
                    position = end + 1;
                } else {
                    // Any other character after a step is an error, e.g. the x in "s[0]x".
                    throw failure("JSON 路径格式错误");
                }
            }
            return new ParsedReference(channel, List.copyOf(path));
        }

        /**
         * Returns the index of the first ']' outside quotes, skipping the character after a
         * backslash inside quotes, or -1 if none is found.
         */
        private int findBracketEnd(String value, int start) {
            boolean quoted = false;
            char quote = 0;
            for (int i = start; i < value.length(); i++) {
                char c = value.charAt(i);
                if (quoted) {
                    if (c == '\\') i++;
                    else if (c == quote) quoted = false;
                } else if (c == '"' || c == '\'') {
                    quoted = true;
                    quote = c;
                } else if (c == ']') {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Consumes from the opening quote through the matching closing quote, leaving cursor after
         * it; the other quote character is ordinary text. Only the six listed escapes are allowed.
         */
        private String quoted() {
            char quote = source.charAt(cursor++);
            StringBuilder result = new StringBuilder();
            while (cursor < source.length()) {
                char c = source.charAt(cursor++);
                if (c == quote) return result.toString();
                if (c == '\\') {
                    // A backslash as the last character of the input.
                    if (cursor >= source.length()) throw failure("文本转义不完整");
                    char escaped = source.charAt(cursor++);
                    result.append(switch (escaped) {
                        case 'n' -> '\n';
                        case 'r' -> '\r';
                        case 't' -> '\t';
                        case '\\' -> '\\';
                        case '"' -> '"';
                        case '\'' -> '\'';
                        default -> throw failure("不支持的文本转义");
                    });
                } else {
                    result.append(c);
                }
            }
            throw failure("文本缺少结束引号");
        }

        /**
         * Stops at whitespace, parentheses, comma and operator characters; characters such as '.',
         * '$', '[' and '{' stay in the token. The token is empty when an operator comes first, as
         * in "> 3".
         */
        private String bareToken() {
            int start = cursor;
            while (cursor < source.length()) {
                char c = source.charAt(cursor);
                if (Character.isWhitespace(c) || c == '(' || c == ')' || c == '+' || c == '-' || c == '*'
                        || c == '/' || c == '=' || c == '!' || c == '>' || c == '<'
                        || c == '&' || c == '|' || c == ',') break;
                cursor++;
            }
            return source.substring(start, cursor);
        }

        /**
         * Two-character operators are tried before their one-character prefixes, so ">=" is not
         * read as '>' followed by '='. A single '|' is not an operator, so parsing stops there and
         * parse() rejects the rest.
         */
        private String peekOperator() {
            for (String operator : List.of("||", "&&", "==", "!=", ">=", "<=", "&", "=", ">", "<", "+", "-", "*", "/")) {
                if (startsWith(operator)) return operator;
            }
            return "";
        }

        /**
         * From loosest to tightest binding: '||', then '&' and '&&', then comparisons, then '+'
         * and '-', then '*' and '/'. Any other string returns -1, which is below every minimum.
         */
        private static int precedence(String operator) {
            return switch (operator) {
                case "||" -> 1;
                case "&", "&&" -> 2;
                case "=", "==", "!=", ">", ">=", "<", "<=" -> 3;
                case "+", "-" -> 4;
                case "*", "/" -> 5;
                default -> -1;
            };
        }

        /**
         * The 129th node created fails, whether it is a literal, a sign or an operator.
         */
        private Node node(Node node) {
            if (++nodes > MAX_NODES) throw failure("条件过于复杂");
            return node;
        }

        private void whitespace() {
            while (cursor < source.length() && Character.isWhitespace(source.charAt(cursor))) cursor++;
        }

        private boolean startsWith(String value) { return source.startsWith(value, cursor); }

        private boolean take(char value) {
            if (cursor < source.length() && source.charAt(cursor) == value) {
                cursor++;
                return true;
            }
            return false;
        }

        /**
         * The position is the cursor's char index in the normalized source.
         */
        private ParseFailure failure(String detail) {
            return new ParseFailure(detail + "（位置 " + cursor + "）");
        }

        /**
         * Removes the outer quotes. A backslash takes the next character literally, with no
         * \n-style translation, and a backslash that is the last inner character is kept as is. An
         * unescaped matching quote inside throws without a position.
         */
        private static String decodeQuoted(String source) {
            char quote = source.charAt(0);
            StringBuilder result = new StringBuilder();
            for (int i = 1; i < source.length() - 1; i++) {
                char c = source.charAt(i);
                if (c == '\\' && i + 1 < source.length() - 1) result.append(source.charAt(++i));
                else if (c == quote) throw new ParseFailure("JSON 路径引号错误");
                else result.append(c);
            }
            return result.toString();
        }
    }

    /**
     * Static type known at parse time. VALUE means the type is known only at evaluation.
     */
    private enum Kind { VALUE, NUMBER, BOOLEAN }

    private interface Node {
        Kind kind();
        Eval evaluate(Function<String, Optional<ChannelValue>> values);
    }

    private record LiteralNode(JsonElement literal, Kind kind) implements Node {
        @Override public Eval evaluate(Function<String, Optional<ChannelValue>> values) { return Eval.of(literal); }
    }

    /**
     * Yields missing when the channel is absent or a step does not fit. An index step needs an
     * array long enough for the index, and a key step needs an object containing that key. A key
     * that holds JSON null is present.
     */
    private record ReferenceNode(String channel, List<PathStep> path) implements Node {
        @Override public Kind kind() { return Kind.VALUE; }
        @Override public Eval evaluate(Function<String, Optional<ChannelValue>> values) {
            Optional<ChannelValue> resolved = values.apply(channel);
            if (resolved == null || resolved.isEmpty()) return Eval.missing();
            JsonElement current = jsonValue(resolved.orElseThrow());
            for (PathStep step : path) {
                if (step.index() >= 0) {
                    if (!current.isJsonArray() || step.index() >= current.getAsJsonArray().size()) return Eval.missing();
                    current = current.getAsJsonArray().get(step.index());
                } else {
                    if (!current.isJsonObject() || !current.getAsJsonObject().has(step.key())) return Eval.missing();
                    current = current.getAsJsonObject().get(step.key());
                }
            }
            return Eval.of(current);
        }
    }

    /**
     * A non-numeric operand makes the result missing. With '+', the value passes through unchanged
     * apart from the trailing-zero stripping in Eval.number.
     */
    private record UnaryNode(char sign, Node operand) implements Node {
        @Override public Kind kind() { return Kind.NUMBER; }
        @Override public Eval evaluate(Function<String, Optional<ChannelValue>> values) {
            BigDecimal value = number(operand.evaluate(values));
            if (value == null) return Eval.missing();
            return Eval.number(sign == '-' ? value.negate(MATH) : value);
        }
    }

    /**
     * '&' and '&&' skip the right side when the left is not true, and '||' skips it when the left
     * is true. A non-boolean or missing side counts as false. Other operators evaluate both sides.
     * Arithmetic on a missing or non-numeric side, or division by zero, gives missing, so "${a} /
     * 0 > 1" is false.
     */
    private record BinaryNode(String operator, Node left, Node right, Kind kind) implements Node {
        @Override public Eval evaluate(Function<String, Optional<ChannelValue>> values) {
            if (operator.equals("&") || operator.equals("&&")) {
                Boolean first = bool(left.evaluate(values));
                if (first == null || !first) return Eval.bool(false);
                Boolean second = bool(right.evaluate(values));
                return Eval.bool(second != null && second);
            }
            if (operator.equals("||")) {
                Boolean first = bool(left.evaluate(values));
                if (first != null && first) return Eval.bool(true);
                Boolean second = bool(right.evaluate(values));
                return Eval.bool(second != null && second);
            }
            Eval leftValue = left.evaluate(values);
            Eval rightValue = right.evaluate(values);
            if (isComparison(operator)) return Eval.bool(compare(operator, leftValue, rightValue));
            BigDecimal first = number(leftValue);
            BigDecimal second = number(rightValue);
            if (first == null || second == null) return Eval.missing();
            BigDecimal result = switch (operator) {
                case "+" -> first.add(second, MATH);
                case "-" -> first.subtract(second, MATH);
                case "*" -> first.multiply(second, MATH);
                case "/" -> second.signum() == 0 ? null : first.divide(second, MATH);
                default -> null;
            };
            return result == null ? Eval.missing() : Eval.number(result);
        }
    }

    /**
     * An index of -1 marks a key step; index steps carry an empty key.
     */
    private record PathStep(String key, int index) {
        private static PathStep key(String key) { return new PathStep(key, -1); }
        private static PathStep index(int index) { return new PathStep("", index); }
    }

    private record ParsedReference(String channel, List<PathStep> path) {}

    /**
     * present=false separates a missing value from a present JSON null; of() also turns a Java
     * null into JSON null.
     */
    private record Eval(JsonElement value, boolean present) {
        private static Eval of(JsonElement value) { return new Eval(value == null ? JsonNull.INSTANCE : value, true); }
        private static Eval missing() { return new Eval(JsonNull.INSTANCE, false); }
        private static Eval bool(boolean value) { return of(new JsonPrimitive(value)); }
        /**
         * Trailing zeros are stripped, so 2.50 is stored as 2.5.
         */
        private static Eval number(BigDecimal value) { return of(new JsonPrimitive(value.stripTrailingZeros())); }
    }

    /**
     * A boolean maps to a JSON boolean. A real value with exactly one component becomes a number;
     * otherwise, including zero components, it becomes an array. Text goes through JSON parsing.
     */
    private static JsonElement jsonValue(ChannelValue value) {
        return switch (value) {
            case ChannelValue.Bool b -> new JsonPrimitive(b.value());
            case ChannelValue.Real r -> {
                if (r.components().size() == 1) yield new JsonPrimitive(r.components().getFirst());
                JsonArray array = new JsonArray();
                r.components().forEach(array::add);
                yield array;
            }
            case ChannelValue.Text t -> parseJsonOrText(t.value());
        };
    }

    /**
     * Null or blank text becomes a string primitive. Text that parses as JSON becomes that
     * element, so "42" is a number and an object can be walked by a path. Text that fails to parse
     * stays a string.
     */
    private static JsonElement parseJsonOrText(String text) {
        if (text == null || text.isBlank()) return new JsonPrimitive(Objects.requireNonNullElse(text, ""));
        try {
            JsonElement parsed = JsonParser.parseString(text);
            return parsed == null ? JsonNull.INSTANCE : parsed;
        } catch (RuntimeException ignored) {
            return new JsonPrimitive(text);
        }
    }

    /**
     * Only JSON number primitives count, so the quoted literal '5' is text and never equals the
     * number 5.
     */
    private static BigDecimal number(Eval value) {
        if (value == null || !value.present() || !value.value().isJsonPrimitive()) return null;
        JsonPrimitive primitive = value.value().getAsJsonPrimitive();
        if (!primitive.isNumber()) return null;
        try {
            return primitive.getAsBigDecimal();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static Boolean bool(Eval value) {
        if (value == null || !value.present() || !value.value().isJsonPrimitive()) return null;
        JsonPrimitive primitive = value.value().getAsJsonPrimitive();
        return primitive.isBoolean() ? primitive.getAsBoolean() : null;
    }

    /**
     * If either side is missing, the result is false, even for '!='. Two numbers compare by value,
     * so 2.0 == 2. Otherwise only equality operators apply: strings compare exactly, booleans by
     * value, mixed primitive types are unequal, and anything else uses JsonElement equality.
     */
    private static boolean compare(String operator, Eval left, Eval right) {
        if (!left.present() || !right.present()) return false;
        BigDecimal leftNumber = number(left);
        BigDecimal rightNumber = number(right);
        if (leftNumber != null && rightNumber != null) {
            int compared = leftNumber.compareTo(rightNumber);
            return comparisonResult(operator, compared);
        }
        // Non-numeric values only support equality checks.
        if (!operator.equals("=") && !operator.equals("==") && !operator.equals("!=")) return false;
        boolean equal;
        if (left.value().isJsonPrimitive() && right.value().isJsonPrimitive()) {
            JsonPrimitive a = left.value().getAsJsonPrimitive();
            JsonPrimitive b = right.value().getAsJsonPrimitive();
            if (a.isString() && b.isString()) equal = a.getAsString().equals(b.getAsString());
            else if (a.isBoolean() && b.isBoolean()) equal = a.getAsBoolean() == b.getAsBoolean();
            else equal = false;
        } else {
            // JSON null, objects and arrays land here. Two JSON nulls are equal, so "${a} == null"
            // holds when a resolves to JSON null but not when a is missing.
            equal = left.value().equals(right.value());
        }
        return operator.equals("!=") ? !equal : equal;
    }

    /**
     * Maps the sign of compareTo onto the operator.
     */
    private static boolean comparisonResult(String operator, int compared) {
        return switch (operator) {
            case "=", "==" -> compared == 0;
            case "!=" -> compared != 0;
            case ">" -> compared > 0;
            case ">=" -> compared >= 0;
            case "<" -> compared < 0;
            case "<=" -> compared <= 0;
            default -> false;
        };
    }

    private static boolean isComparison(String value) {
        return value.equals("=") || value.equals("==") || value.equals("!=")
                || value.equals(">") || value.equals(">=") || value.equals("<") || value.equals("<=");
    }

    /**
     * Unchecked; compile() catches it and turns its message into the invalid result's detail.
     */
    private static final class ParseFailure extends RuntimeException {
        private ParseFailure(String message) { super(message); }
    }
}
