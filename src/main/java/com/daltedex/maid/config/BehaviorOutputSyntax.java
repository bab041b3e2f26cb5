/*
 * Turns a template of literal text and `${...}` blocks into an output channel value. Each block
 * holds a JSON path or a nested function call, evaluated against the triggering input and named
 * channel lookups. compile splits the normalized source into literal and expression parts, and a
 * recursive-descent Parser builds a small immutable tree, failing with SyntaxFailure when any
 * block, node, depth or path cap is passed. evaluate turns the input into Gson JSON and offers
 * each block first to AfnSyntaxBridge and then to the local tree. A source that is one bare block
 * keeps its result's type; otherwise all parts are joined into text. Function results are Values,
 * which tell JSON null apart from a missing result, and any missing block empties the whole
 * output.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelValue;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;

/**
 * Holds only static members; the private constructor below blocks instances.
 */
public final class BehaviorOutputSyntax {
    /**
     * Cap on `${` openings per source; the 33rd opening fails compile.
     */
    private static final int MAX_BLOCKS = 32;
    /**
     * Cap on parse-tree nodes per block, counted by Parser.node for every literal, path and call.
     */
    private static final int MAX_NODES = 128;
    /**
     * Deepest allowed function nesting; a call at the top of a block is depth 0.
     */
    private static final int MAX_DEPTH = 12;
    /**
     * Cap on steps in one path; the 9th step fails while parsing.
     */
    private static final int MAX_PATH_DEPTH = 8;
    /**
     * 34 digits with HALF_EVEN is the precision of MathContext.DECIMAL128, so div(1, 3) gives a
     * 34-digit result instead of throwing for a non-terminating decimal.
     */
    private static final MathContext MATH = new MathContext(34, RoundingMode.HALF_EVEN);
    /**
     * round accepts a digit count from 0 to 3 only.
     */
    private static final int MAX_ROUND_DIGITS = 3;
    /**
     * Longer game_time strings (after strip) are rejected before any parsing.
     */
    private static final int MAX_GAME_TIME_CHARS = 64;
    /**
     * Functions the local evaluator implements; the switch in validateFunction and the one in
     * apply must list the same names.
     */
    private static final Set<String> LOCAL_FUNCTION_NAMES =
            Set.of("default", "exists", "type", "size", "number", "game_time", "text", "boolean", "json",
                    "sum", "avg", "min", "max", "round", "clamp", "join", "add", "sub", "mul", "div");
    /**
     * Computed once at class load, so names the bridge reports later are not picked up.
     */
    public static final Set<String> FUNCTION_NAMES = resolveFunctionNames();

    private BehaviorOutputSyntax() {}

    private static Set<String> resolveFunctionNames() {
        // An empty discovery returns the local Set.of, which is already unmodifiable.
        Set<String> discovered = AfnSyntaxBridge.discoveredFunctionNames();
        if (discovered.isEmpty()) {
            return LOCAL_FUNCTION_NAMES;
        }
        // Local names come first, then bridge-only names; LinkedHashSet drops duplicates and keeps
        // that order.
        LinkedHashSet<String> names = new LinkedHashSet<>(LOCAL_FUNCTION_NAMES);
        names.addAll(discovered);
        return Collections.unmodifiableSet(names);
    }

    /**
     * A channel lookup that also answers a readable channel's signal strength; a null name asks
     * for the triggering reception's strength. Empty when unknown or not readable.
     */
    public interface ChannelLookup extends Function<String, Optional<ChannelValue>> {
        OptionalInt strength(String name);
    }

    /**
     * Outcome of validate; detail holds the failure message with its position, or is empty when
     * valid.
     */
    public record Validation(boolean valid, String detail) {
        public Validation {
            // A null detail is stored as an empty string, so callers never see null.
            detail = Objects.requireNonNullElse(detail, "");
        }
    }

    /**
     * Only whether compile throws matters here; the compiled program is thrown away.
     */
    public static Validation validate(String source) {
        try {
            compile(Objects.requireNonNullElse(source, ""));
            return new Validation(true, "");
        } catch (SyntaxFailure failure) {
            // A failing source that still has an unclosed `${` is reported valid, whatever error
            // compile actually hit, so text that is still being typed does not show an error.
            if (isIncomplete(source)) {
                return new Validation(true, "");
            }
            return new Validation(false, failure.getMessage());
        }
    }

    /**
     * Walks the blocks with the same findClosing that compile uses, and is true as soon as one
     * `${` has no matching `}`. Example: "a ${x} b ${y" closes the first block and then finds -1
     * for the second, giving true; text with no `${` gives false.
     */
    public static boolean isIncomplete(String source) {
        String safe = normalize(Objects.requireNonNullElse(source, ""));
        for (int cursor = 0; cursor < safe.length(); ) {
            int opening = safe.indexOf("${", cursor);
            if (opening < 0) {
                return false;
            }
            int closing = findClosing(safe, opening + 2);
            if (closing < 0) {
                return true;
            }
            cursor = closing + 1;
        }
        return false;
    }

    /**
     * With no named channels every lookup is empty, so paths resolve against the input alone.
     */
    public static Optional<ChannelValue> evaluate(String source, Optional<ChannelValue> input) {
        return evaluate(source, input, name -> Optional.empty());
    }

    /**
     * Every RuntimeException, SyntaxFailure included, ends as an empty result, so a bad template
     * yields no output rather than an error.
     */
    public static Optional<ChannelValue> evaluate(
            String source, Optional<ChannelValue> input,
            Function<String, Optional<ChannelValue>> channels) {
        String safe = normalize(Objects.requireNonNullElse(source, ""));
        // Blank or whitespace-only templates produce no value at all, not an empty text value.
        if (safe.isBlank()) {
            return Optional.empty();
        }
        try {
            Program program = compile(safe);
            // A null or empty input leaves the root null; paths are then missing unless a named
            // channel answers their first key.
            JsonElement root = input == null || input.isEmpty() ? null : toJson(input.orElseThrow());
            EvalContext context = new EvalContext(root, channels);
            // A template that is exactly one block keeps the result's type through project. With a
            // = 5, "${$.a}" gives real 5, while "x ${$.a}" gives text "x 5".
            if (program.nativePart != null) {
                JsonElement value = evaluatePart(program.nativePart.expressionBody, program.nativePart.expression, context);
                // Both a missing result and a JSON null end as an empty Optional, the latter
                // through project.
                return value == null ? Optional.empty() : project(value);
            }
            StringBuilder text = new StringBuilder();
            for (Part part : program.parts) {
                if (part.literal != null) {
                    text.append(part.literal);
                } else {
                    JsonElement value = evaluatePart(part.expressionBody, part.expression, context);
                    if (value == null) {
                        // One missing block empties the whole output instead of leaving a gap in
                        // the text.
                        return Optional.empty();
                    }
                    // asText writes numbers in plain form and JSON null as the word null.
                    text.append(asText(value));
                }
                // Length is measured in code points, not chars, after each part is appended, so
                // literal text after the last block counts too.
                if (text.codePointCount(0, text.length()) > 1024) {
                    return Optional.empty();
                }
            }
            return Optional.of(ChannelValue.text(text.toString()));
        } catch (RuntimeException failure) {
            return Optional.empty();
        }
    }

    /**
     * The bridge gets the raw block text and a root widened with the named channels. Its answer
     * wins whenever it returns a present Optional; the locally parsed tree runs only when it
     * returns null or empty.
     */
    private static JsonElement evaluatePart(String body, Expression local, EvalContext context) {
        Optional<JsonElement> afn = AfnSyntaxBridge.evaluate(body, context.afnRoot(local));
        if (afn != null && afn.isPresent()) {
            return afn.orElseThrow();
        }
        Value value = local.evaluate(context);
        // A missing Value becomes Java null, which callers treat as no output; a present JSON null
        // stays JsonNull.
        return value.present ? value.value : null;
    }

    /**
     * Built fresh for each evaluate call; pairs the input root with the name lookup that paths try
     * first.
     */
    private record EvalContext(JsonElement root,
                               Function<String, Optional<ChannelValue>> channels) {
        private JsonElement named(String key) {
            // Null channels, null or empty keys, null Optionals and thrown exceptions all return
            // null, so a failing channel looks the same as an unknown name.
            if (channels == null || key == null || key.isEmpty()) {
                return null;
            }
            try {
                Optional<ChannelValue> value = channels.apply(key);
                return value == null || value.isEmpty()
                        ? null
                        : toJson(value.orElseThrow());
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        /**
         * Builds the bridge's root: the input object's members, plus the named channel value for
         * each first path key in the block. A channel value replaces an input member of the same
         * name. Example: input {"a":1} with a channel speed=[1,2] and the block sum($.speed) gives
         * {"a":1,"speed":[1,2]}.
         */
        private JsonElement afnRoot(Expression local) {
            if (channels == null) {
                return root;
            }
            LinkedHashSet<String> names = new LinkedHashSet<>();
            collectPathRoots(local, names);
            // No path keys to look up, so the bridge sees the input exactly as given.
            if (names.isEmpty()) {
                return root;
            }
            JsonObject object = new JsonObject();
            // Only an object input gives members to copy; a scalar or array input adds nothing
            // here.
            if (root != null && root.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry
                        : root.getAsJsonObject().entrySet()) {
                    object.add(entry.getKey(), entry.getValue());
                }
            }
            boolean added = false;
            for (String name : names) {
                JsonElement value = named(name);
                if (value != null) {
                    object.add(name, value);
                    added = true;
                }
            }
            // With no channel found, a non-object input is handed over unchanged. Once a channel
            // is added, a non-object input is left out and only the channel members remain; with a
            // null input and no channel, an empty object is returned.
            if (!added && root != null && !root.isJsonObject()) {
                return root;
            }
            return object;
        }
    }

    /**
     * Each node turns the context into a Value; nodes are immutable records built once by Parser.
     */
    private interface Expression { Value evaluate(EvalContext context); }

    /**
     * Recurses through function arguments only; literals add nothing. Each path adds just its
     * first key, and index-first paths are skipped because their key is empty.
     */
    private static void collectPathRoots(Expression expression, Set<String> names) {
        if (expression instanceof PathExpression path) {
            if (!path.steps.isEmpty() && !path.steps.getFirst().key().isEmpty()) {
                names.add(path.steps.getFirst().key());
            }
        } else if (expression instanceof FunctionExpression function) {
            for (Expression argument : function.arguments) {
                collectPathRoots(argument, names);
            }
        }
    }

    public static String normalize(String source) {
        return TriggerValueCondition.normalize(source);
    }

    /**
     * Splits the normalized source into parts. Example: "Hi ${name}!" gives literal "Hi ",
     * expression "name", literal "!", which is one block but not the single-block form.
     */
    private static Program compile(String source) {
        String safe = normalize(source);
        ArrayList<Part> parts = new ArrayList<>();
        int blocks = 0;
        for (int cursor = 0; cursor < safe.length(); ) {
            int opening = safe.indexOf("${", cursor);
            if (opening < 0) {
                parts.add(Part.literal(safe.substring(cursor)));
                cursor = safe.length();
                break;
            }
            // Counted before the closing brace is searched for, so the 33rd opening fails even if
            // it is unclosed.
            if (++blocks > MAX_BLOCKS) throw new SyntaxFailure("语法块过多");
            if (opening > cursor) parts.add(Part.literal(safe.substring(cursor, opening)));
            int closing = findClosing(safe, opening + 2);
            // The position here is the index of `${` in the normalized source, while Parser
            // positions count from the start of the block body.
            if (closing < 0) throw new SyntaxFailure("缺少 }（位置 " + opening + "）");
            String body = safe.substring(opening + 2, closing).strip();
            if (body.isEmpty()) throw new SyntaxFailure("语法块不能为空");
            // The stripped body is kept next to its tree because the bridge evaluates that text.
            parts.add(Part.expression(body, new Parser(body).parseTopLevel()));
            cursor = closing + 1;
        }
        // An empty source still gets one empty literal part, so Program is never empty.
        if (safe.isEmpty()) parts.add(Part.literal(""));
        String stripped = safe.strip();
        Part only = parts.size() == 1 ? parts.getFirst() : null;
        // A single part only happens when the block spans the whole source: "${a}" qualifies, but
        // "  ${a}  " adds two literal whitespace parts and is evaluated as text.
        boolean nativeOnly = blocks == 1 && only != null && only.expression != null
                && stripped.startsWith("${") && stripped.endsWith("}");
        return new Program(List.copyOf(parts), nativeOnly ? only : null);
    }

    /**
     * Returns the index of the `}` that ends a block. Quoted strings with backslash escapes are
     * skipped, and a `}` inside parentheses or brackets is ignored, so default($.a, {"x":1})
     * inside a block ends at the final brace. Braces themselves are not counted. An unbalanced `)`
     * or `]` makes a count non-zero, after which no `}` is accepted.
     */
    private static int findClosing(String source, int start) {
        int parentheses = 0;
        int brackets = 0;
        boolean quoted = false;
        boolean escaped = false;
        for (int index = start; index < source.length(); index++) {
            char value = source.charAt(index);
            if (quoted) {
                if (escaped) escaped = false;
                else if (value == '\\') escaped = true;
                else if (value == '"') quoted = false;
                continue;
            }
            if (value == '"') quoted = true;
            else if (value == '(') parentheses++;
            else if (value == ')') parentheses--;
            else if (value == '[') brackets++;
            else if (value == ']') brackets--;
            else if (value == '}' && parentheses == 0 && brackets == 0) return index;
        }
        return -1;
    }

    /**
     * nativePart is the sole element of parts when the template is a single bare block, otherwise
     * null.
     */
    private record Program(List<Part> parts, Part nativePart) {}
    /**
     * Exactly one of literal or expression is set; the two factories below keep that rule.
     */
    private record Part(String literal, String expressionBody, Expression expression) {
        private static Part literal(String value) { return new Part(value, null, null); }
        private static Part expression(String body, Expression value) {
            return new Part(null, body, value);
        }
    }

    private record LiteralExpression(JsonElement value) implements Expression {
        /**
         * Literals are always present, even a JSON null, so default treats null as a value to
         * replace.
         */
        @Override public Value evaluate(EvalContext context) { return Value.of(value); }
    }

    private record PathExpression(List<PathStep> steps) implements Expression {
        /**
         * A non-empty first key is first tried as a named channel. If one answers, the later steps
         * walk from its value; otherwise the full path, first key included, walks the input root.
         * This holds even after an explicit $, so a channel named a wins for "$.a". Example:
         * speed[1] with channel speed=[4,5] gives 5.
         */
        @Override public Value evaluate(EvalContext context) {
            JsonElement current;
            int start = 0;
            if (!steps.isEmpty() && !steps.getFirst().key().isEmpty()) {
                JsonElement named = context.named(steps.getFirst().key());
                if (named != null) {
                    current = named;
                    start = 1;
                } else {
                    current = context.root();
                    if (current == null) return Value.missing();
                }
            } else {
                // A path of only $ returns the root itself, or missing when there is no input.
                current = context.root();
                if (current == null) return Value.missing();
            }
            for (int index = start; index < steps.size(); index++) {
                PathStep step = steps.get(index);
                // Index steps need an array long enough, and key steps need an object with that
                // member. Any mismatch, including stepping into JSON null, gives missing rather
                // than throwing.
                if (step.index >= 0) {
                    if (!current.isJsonArray()
                            || step.index >= current.getAsJsonArray().size()) {
                        return Value.missing();
                    }
                    current = current.getAsJsonArray().get(step.index);
                } else {
                    if (!current.isJsonObject() || !current.getAsJsonObject().has(step.key)) {
                        return Value.missing();
                    }
                    current = current.getAsJsonObject().get(step.key);
                }
            }
            // A member that holds JSON null is returned as present null, not missing.
            return Value.of(current);
        }
    }

    /**
     * index -1 marks a key step, and index steps carry an empty key; both PathExpression and
     * collectPathRoots tell the kinds apart by this. Keys are never empty, because the parser
     * rejects empty segments.
     */
    private record PathStep(String key, int index) {
        private static PathStep key(String key) { return new PathStep(key, -1); }
        private static PathStep index(int index) { return new PathStep("", index); }
    }

    private record FunctionExpression(String name, List<Expression> arguments) implements Expression {
        /**
         * Every argument is evaluated, left to right, before the function runs, so default
         * evaluates its fallback even when it is not needed.
         */
        @Override public Value evaluate(EvalContext context) {
            ArrayList<Value> values = new ArrayList<>(arguments.size());
            for (Expression argument : arguments) values.add(argument.evaluate(context));
            return apply(name, values);
        }
    }

    /**
     * Single-use cursor parser over one block body; cursor and the node count change as it goes,
     * so an instance cannot be reused.
     */
    private static final class Parser {
        private final String source;
        private int cursor;
        private int nodes;
        private Parser(String source) { this.source = source; }

        private Expression parseTopLevel() {
            whitespace();
            // A body that looks like name( parses as a call; anything else is a path where $ is
            // optional. A top-level body is never a literal: "${1}" is index 1 of the root and
            // "${true}" is the key true.
            Expression result = looksLikeFunction() ? expression(0) : path(true);
            whitespace();
            // Trailing text after a complete expression, such as "a b", is a syntax failure.
            if (cursor != source.length()) fail("无法识别的内容");
            return result;
        }
        /**
         * Dispatches on the first character: a quote starts a string literal, $ a path, [ or { a
         * JSON literal, and anything else a bare token that must be a call, true, false, null or a
         * number. A path without $ is therefore rejected inside call arguments.
         */
        private Expression expression(int depth) {
            if (depth > MAX_DEPTH) fail("函数嵌套过深");
            whitespace();
            if (cursor >= source.length()) fail("表达式不完整");
            char current = source.charAt(cursor);
            if (current == '"') return node(new LiteralExpression(new JsonPrimitive(quoted())));
            if (current == '$') return path(false);
            if (current == '[' || current == '{') return jsonLiteral();
            int start = cursor;
            // Token characters are letters, digits, underscore, minus and plus, so tokens such as
            // -3 and 1e3 are read whole.
            while (cursor < source.length()
                    && (Character.isLetterOrDigit(source.charAt(cursor))
                    || source.charAt(cursor) == '_' || source.charAt(cursor) == '-'
                    || source.charAt(cursor) == '+')) cursor++;
            String token = source.substring(start, cursor).strip();
            whitespace();
            // A ( after the token makes this a call; an empty token before ( reaches
            // validateFunction and fails as an unknown function.
            if (cursor < source.length() && source.charAt(cursor) == '(') {
                cursor++;
                ArrayList<Expression> arguments = new ArrayList<>();
                whitespace();
                if (!take(')')) {
                    while (true) {
                        arguments.add(expression(depth + 1));
                        whitespace();
                        if (take(')')) break;
                        if (!take(',')) fail("函数参数之间缺少逗号");
                    }
                }
                // Function names are case-insensitive: SUM( and sum( give the same node.
                String name = token.toLowerCase(Locale.ROOT);
                // json( is allowed only as the outermost call in a block, never as an argument.
                if (name.equals("json") && depth > 0) {
                    fail("json() 只能作为最外层函数");
                }
                // Arity and argument roles are checked while parsing, so a wrong call fails
                // validate instead of only returning nothing at run time.
                validateFunction(name, arguments.size());
                validateArgumentRoles(name, arguments);
                return node(new FunctionExpression(name, List.copyOf(arguments)));
            }
            if (token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false")) {
                return node(new LiteralExpression(new JsonPrimitive(Boolean.parseBoolean(token))));
            }
            if (token.equalsIgnoreCase("null")) return node(new LiteralExpression(JsonNull.INSTANCE));
            // BigDecimal keeps literals exact, so 0.1 stays 0.1 through add and mul.
            try { return node(new LiteralExpression(new JsonPrimitive(new BigDecimal(token)))); }
            catch (NumberFormatException ignored) {
                if (token.isEmpty()) fail("缺少值");
                fail("函数参数必须是 $ 路径、函数或 JSON 字面量");
                return path(false);
            }
        }

        /**
         * The arithmetic functions take numeric literals in any position but need at least one
         * path or call: add(1, 2) fails, while add($.a, 1) and add(1, $.a) pass. Every other
         * function needs a path or call first. For default, join, round and clamp, every later
         * argument must be a literal, so clamp($.v, 0, 10) passes and clamp($.v, $.min, 10) fails.
         * For other names the loop starts past the end and checks nothing more.
         */
        private void validateArgumentRoles(String name, List<Expression> arguments) {
            if (name.equals("add") || name.equals("sub")
                    || name.equals("mul") || name.equals("div")) {
                boolean hasDynamic = false;
                for (Expression argument : arguments) {
                    if (argument instanceof LiteralExpression literal) {
                        if (!literal.value().isJsonPrimitive()
                                || !literal.value().getAsJsonPrimitive().isNumber()) {
                            fail("算术函数的字面量参数必须是数字");
                        }
                    } else {
                        hasDynamic = true;
                    }
                }
                if (!hasDynamic) {
                    fail("算术函数至少需要一个路径或函数参数");
                }
                return;
            }
            if (arguments.getFirst() instanceof LiteralExpression) {
                fail("函数的第一个参数必须是路径或另一个函数");
            }
            int firstLiteral = switch (name) {
                case "default", "join", "round", "clamp" -> 1;
                default -> arguments.size();
            };
            for (int index = firstLiteral; index < arguments.size(); index++) {
                if (!(arguments.get(index) instanceof LiteralExpression)) {
                    fail("函数的配置参数必须是 JSON 字面量");
                }
            }
        }
        /**
         * Scans to the first comma or ) that is outside strings and brackets, then Gson parses
         * that slice. In [1,2], "-" the scan stops at the comma after ].
         */
        private Expression jsonLiteral() {
            int start = cursor, square = 0, curly = 0;
            boolean quoted = false, escaped = false;
            while (cursor < source.length()) {
                char value = source.charAt(cursor);
                if (quoted) {
                    if (escaped) escaped = false;
                    else if (value == '\\') escaped = true;
                    else if (value == '"') quoted = false;
                } else {
                    if (value == '"') quoted = true;
                    else if (value == '[') square++;
                    else if (value == ']') square--;
                    else if (value == '{') curly++;
                    else if (value == '}') curly--;
                    else if (square == 0 && curly == 0 && (value == ',' || value == ')')) break;
                    // Checked after every character, so a stray closer fails at once with the
                    // cursor on it.
                    if (square < 0 || curly < 0) fail("JSON 字面量括号不匹配");
                }
                cursor++;
            }
            // Hitting the end of the body with an open string or bracket is a failure, not a
            // partial literal.
            if (quoted || square != 0 || curly != 0) fail("JSON 字面量不完整");
            String token = source.substring(start, cursor).strip();
            if (token.isEmpty()) fail("缺少 JSON 字面量");
            try { return node(new LiteralExpression(JsonParser.parseString(token))); }
            catch (RuntimeException invalid) { fail("无法识别的 JSON 字面量"); return node(new LiteralExpression(JsonNull.INSTANCE)); }
        }
        /**
         * At top level $ is optional, so speed and $speed both start with key speed. Inside calls
         * this is only reached after seeing $. Later segments are .key or [x], where x is a quoted
         * key or a bare token. Example: $.list[0].name gives key list, index 0, key name, and
         * $["a.b"] gives the single key a.b.
         */
        private Expression path(boolean topLevel) {
            whitespace();
            boolean explicitRoot = take('$');
            ArrayList<PathStep> steps = new ArrayList<>();
            if (cursor < source.length()
                    && source.charAt(cursor) != '['
                    && source.charAt(cursor) != '.'
                    && source.charAt(cursor) != ','
                    && source.charAt(cursor) != ')'
                    && !Character.isWhitespace(source.charAt(cursor))
                    && (explicitRoot || topLevel)) {
                addPathToken(steps, pathToken());
            }
            while (cursor < source.length()) {
                whitespace();
                if (take('.')) {
                    String key = pathToken();
                    if (key.isEmpty()) fail("路径字段为空");
                    steps.add(PathStep.key(key));
                } else if (take('[')) {
                    whitespace();
                    String key = cursor < source.length() && source.charAt(cursor) == '"'
                            ? quoted() : bracketToken();
                    whitespace();
                    if (!take(']')) fail("路径缺少 ]");
                    // Quoted bracket keys also go through addPathToken, so ["3"] becomes index
                    // step 3, not the key "3".
                    addPathToken(steps, key);
                } else break;
                // Checked after each added step, so a path fails as soon as a 9th step is added.
                if (steps.size() > MAX_PATH_DEPTH) fail("路径过深");
            }
            return node(new PathExpression(List.copyOf(steps)));
        }
        /**
         * Stops at . [ ] , ) or whitespace; any other character, a quote or $ included, stays in
         * the token.
         */
        private String pathToken() {
            int start = cursor;
            while (cursor < source.length()) {
                char value = source.charAt(cursor);
                if (value == '.' || value == '[' || value == ']'
                        || value == ',' || value == ')' || Character.isWhitespace(value)) {
                    break;
                }
                cursor++;
            }
            return source.substring(start, cursor).strip();
        }
        /**
         * Takes everything up to the next ], so a bare bracket key may hold dots or spaces.
         */
        private String bracketToken() {
            int start = cursor;
            while (cursor < source.length() && source.charAt(cursor) != ']') cursor++;
            return source.substring(start, cursor).strip();
        }
        /**
         * Integer tokens become index steps and all other tokens keys. A value too large for int,
         * such as 99999999999, makes parseInt throw NumberFormatException, so it is kept as a key.
         * A negative index fails.
         */
        private void addPathToken(List<PathStep> steps, String token) {
            if (token.isEmpty()) fail("路径为空");
            try {
                int index = Integer.parseInt(token);
                if (index < 0) fail("数组下标不能为负数");
                steps.add(PathStep.index(index));
            } catch (NumberFormatException ignored) {
                steps.add(PathStep.key(token));
            }
        }
        /**
         * Looks ahead without moving the cursor: letters, digits or underscores, then optional
         * whitespace, then (. Unlike expression, it does not accept - or + in the name.
         */
        private boolean looksLikeFunction() {
            int index = cursor;
            while (index < source.length()
                    && (Character.isLetterOrDigit(source.charAt(index)) || source.charAt(index) == '_')) {
                index++;
            }
            while (index < source.length() && Character.isWhitespace(source.charAt(index))) index++;
            return index < source.length() && source.charAt(index) == '(';
        }
        /**
         * Decodes only \" \\ \n \r and \t; any other escape, or a string with no closing quote,
         * fails.
         */
        private String quoted() {
            if (!take('"')) fail("缺少引号");
            StringBuilder result = new StringBuilder();
            while (cursor < source.length()) {
                char value = source.charAt(cursor++);
                if (value == '"') return result.toString();
                if (value != '\\') { result.append(value); continue; }
                if (cursor >= source.length()) fail("文本转义不完整");
                char escaped = source.charAt(cursor++);
                result.append(switch (escaped) {
                    case '"', '\\' -> escaped;
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    case 't' -> '\t';
                    default -> throw new SyntaxFailure("不支持的文本转义");
                });
            }
            fail("文本缺少结束引号");
            return "";
        }
        /**
         * Every node passes through here, so the 129th node in a block fails.
         */
        private Expression node(Expression value) {
            if (++nodes > MAX_NODES) fail("语法过于复杂");
            return value;
        }
        private boolean take(char value) {
            if (cursor < source.length() && source.charAt(cursor) == value) {
                cursor++;
                return true;
            }
            return false;
        }
        private void whitespace() {
            while (cursor < source.length() && Character.isWhitespace(source.charAt(cursor))) {
                cursor++;
            }
        }
        /**
         * The position is the cursor inside the stripped block body, not inside the whole
         * template.
         */
        private void fail(String detail) { throw new SyntaxFailure(detail + "（位置 " + cursor + "）"); }
    }

    /**
     * Arity the bridge reports for a name, as {min, max}, takes precedence; otherwise the local
     * table applies and an unknown name fails.
     */
    private static void validateFunction(String name, int arguments) {
        int[] arity = AfnSyntaxBridge.discoveredArity(name);
        if (arity == null) {
            int[] local = switch (name) {
                case "default", "join", "add", "sub", "mul", "div", "round" -> new int[] {2, 2};
                case "clamp" -> new int[] {3, 3};
                case "exists", "type", "size", "number", "game_time", "text", "boolean", "json",
                        "sum", "avg", "min", "max" -> new int[] {1, 1};
                default -> throw new SyntaxFailure("不支持的函数：" + name);
            };
            if (arguments < local[0] || arguments > local[1]) {
                throw new SyntaxFailure(name + " 参数数量错误");
            }
            return;
        }
        if (arguments < arity[0] || arguments > arity[1]) {
            throw new SyntaxFailure(name + " 参数数量错误");
        }
    }

    /**
     * Dispatch at run time; a function only the bridge knows reaches the default branch and
     * throws, which evaluate turns into no output. That happens only when the bridge itself did
     * not answer.
     */
    private static Value apply(String name, List<Value> values) {
        return switch (name) {
            case "default" -> {
                requireArgs(name, values, 2, 2);
                // Falls back when the first value is missing or JSON null. The fallback is
                // returned as is, even if it is null: default($.a, 0) with a = null gives 0.
                yield values.getFirst().present && !values.getFirst().value.isJsonNull()
                        ? values.getFirst() : values.get(1);
            }
            // True for any present value, a JSON null included; only missing paths give false.
            case "exists" -> { requireArgs(name, values, 1, 1); yield Value.of(new JsonPrimitive(values.getFirst().present)); }
            case "type" -> {
                requireArgs(name, values, 1, 1);
                Value argument = values.getFirst();
                // "missing" is kept apart from "null", so type() shows whether a path was absent
                // or held JSON null.
                yield Value.of(new JsonPrimitive(argument.present ? typeName(argument.value) : "missing"));
            }
            case "size" -> size(values);
            case "number" -> convertNumber(values);
            case "game_time" -> convertGameTime(values);
            case "text" -> convertText(values);
            case "boolean" -> convertBoolean(values);
            case "json" -> convertJson(values);
            case "sum", "avg", "min", "max" -> aggregate(name, values);
            case "round" -> round(values);
            case "clamp" -> clamp(values);
            case "join" -> join(values);
            case "add", "sub", "mul", "div" -> arithmetic(name, values);
            default -> throw new SyntaxFailure("不支持的函数：" + name);
        };
    }

    /**
     * Arrays count elements, objects count members and strings count code points, so "héllo" is 5
     * and one emoji is 1. Numbers, booleans and null give missing.
     */
    private static Value size(List<Value> values) {
        requireArgs("size", values, 1, 1);
        Value value = values.getFirst();
        if (!value.present) return Value.missing();
        int size = value.value.isJsonArray()
                ? value.value.getAsJsonArray().size()
                : value.value.isJsonObject()
                ? value.value.getAsJsonObject().size()
                : value.value.isJsonPrimitive()
                && value.value.getAsJsonPrimitive().isString()
                ? value.value.getAsString().codePointCount(0,
                value.value.getAsString().length()) : -1;
        return size < 0 ? Value.missing() : Value.of(new JsonPrimitive(size));
    }

    /**
     * Numbers pass through with trailing zeros stripped: 1.50 becomes 1.5, and 100 becomes 1E+2,
     * which asText still prints as 100. Strings are converted by the bridge when it offers a
     * conversion, else by parseNumberText. Booleans, null, arrays and objects give missing.
     */
    private static Value convertNumber(List<Value> values) {
        requireArgs("number", values, 1, 1);
        Value value = values.getFirst();
        if (!value.present) {
            return Value.missing();
        }
        if (value.value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.value.getAsJsonPrimitive();
            if (primitive.isNumber()) {
                return Value.of(new JsonPrimitive(primitive.getAsBigDecimal().stripTrailingZeros()));
            }
            if (primitive.isString()) {
                String source = primitive.getAsString();
                if (AfnSyntaxBridge.hasNumberConversion()) {
                    BigDecimal bridged = AfnSyntaxBridge.convertNumber(source);
                    return bridged == null
                            ? Value.missing()
                            : Value.of(new JsonPrimitive(bridged.stripTrailingZeros()));
                }
                BigDecimal parsed = parseNumberText(source);
                return parsed == null
                        ? Value.missing()
                        : Value.of(new JsonPrimitive(parsed.stripTrailingZeros()));
            }
        }
        return Value.missing();
    }

    /**
     * Tries the whole stripped text as a strict JSON number first, then looks for a single number
     * inside it: " 42 " gives 42, "speed 3.5 m/s" gives 3.5, and "3 of 4" gives null.
     */
    private static BigDecimal parseNumberText(String text) {
        String stripped = Objects.requireNonNullElse(text, "").strip();
        BigDecimal exact = parseStrictNumber(stripped);
        return exact != null ? exact : extractSoleNumberToken(stripped);
    }

    /**
     * A number starts at an optional sign followed by a digit, or by a dot that has a digit after
     * it. Finding a second start returns null. Example: "x-.5y" starts at -, reads .5 and yields
     * token -.5, which becomes -0.5.
     */
    private static BigDecimal extractSoleNumberToken(String text) {
        int start = -1;
        int end = -1;
        for (int cursor = 0; cursor < text.length(); ) {
            char current = text.charAt(cursor);
            int firstDigit = current == '-' || current == '+' ? cursor + 1 : cursor;
            boolean startsNumber = firstDigit < text.length()
                    && (digit(text.charAt(firstDigit))
                    || text.charAt(firstDigit) == '.'
                    && firstDigit + 1 < text.length()
                    && digit(text.charAt(firstDigit + 1)));
            if (!startsNumber) {
                cursor++;
                continue;
            }
            // After the first number the scan goes on from its end, so "12-3" and "a1b2" both find
            // a second number and give null.
            if (start >= 0) {
                return null;
            }
            start = cursor;
            cursor = firstDigit;
            while (cursor < text.length() && digit(text.charAt(cursor))) {
                cursor++;
            }
            if (cursor < text.length() && text.charAt(cursor) == '.') {
                int decimal = cursor;
                cursor++;
                while (cursor < text.length() && digit(text.charAt(cursor))) {
                    cursor++;
                }
                // A dot with no digits after it is left out of the token, so "7." gives 7.
                if (cursor == decimal + 1) {
                    cursor = decimal;
                }
            }
            if (cursor < text.length()
                    && (text.charAt(cursor) == 'e' || text.charAt(cursor) == 'E')) {
                int exponent = cursor + 1;
                if (exponent < text.length()
                        && (text.charAt(exponent) == '+' || text.charAt(exponent) == '-')) {
                    exponent++;
                }
                // An e straight after the digits with no exponent digits after it fails the whole
                // text, so "5em" gives null rather than 5.
                if (exponent >= text.length() || !digit(text.charAt(exponent))) {
                    return null;
                }
                cursor = exponent + 1;
                while (cursor < text.length() && digit(text.charAt(cursor))) {
                    cursor++;
                }
            }
            end = cursor;
        }
        if (start < 0) {
            return null;
        }
        String token = text.substring(start, end);
        // A leading + is dropped because parseStrictNumber accepts only a minus sign.
        if (token.charAt(0) == '+') {
            token = token.substring(1);
        }
        if (token.isEmpty()) {
            return null;
        }
        // A leading dot gets a zero in front (.5 becomes 0.5, -.5 becomes -0.5), since the strict
        // grammar needs a digit before the point.
        if (token.charAt(0) == '.') {
            token = "0" + token;
        } else if (token.startsWith("-.")) {
            token = "-0" + token.substring(1);
        }
        return parseStrictNumber(token);
    }

    private static boolean digit(char character) {
        return character >= '0' && character <= '9';
    }

    /**
     * Only string inputs convert; numbers and other types give missing. The bridge conversion is
     * used when it is available.
     */
    private static Value convertGameTime(List<Value> values) {
        requireArgs("game_time", values, 1, 1);
        Value value = values.getFirst();
        if (!value.present) {
            return Value.missing();
        }
        if (value.value.isJsonPrimitive() && value.value.getAsJsonPrimitive().isString()) {
            String source = value.value.getAsJsonPrimitive().getAsString();
            if (AfnSyntaxBridge.hasGameTimeConversion()) {
                Integer bridged = AfnSyntaxBridge.convertGameTime(source);
                return bridged == null
                        ? Value.missing()
                        : Value.of(new JsonPrimitive(bridged));
            }
            Integer ticks = parseGameTime(source);
            return ticks == null
                    ? Value.missing()
                    : Value.of(new JsonPrimitive(ticks));
        }
        return Value.missing();
    }

    /**
     * Reads H:MM or HH:MM, 24-hour or with an am/pm suffix (a space before it is allowed), and
     * maps it to a tick count. 06:00 is 0 and a day is 24000 ticks, so each minute is 50/3 ticks.
     * Example: 12:00 is 360 minutes, (360*50+1)/3 = 6000; 0:00 wraps to 1080 minutes, giving
     * 18000.
     */
    private static Integer parseGameTime(String source) {
        String clock = Objects.requireNonNullElse(source, "").strip();
        if (clock.length() > MAX_GAME_TIME_CHARS) {
            return null;
        }
        int halfDay = -1;
        if (clock.length() >= 2) {
            int suffix = clock.length() - 2;
            char first = Character.toLowerCase(clock.charAt(suffix));
            char second = Character.toLowerCase(clock.charAt(suffix + 1));
            if ((first == 'a' || first == 'p') && second == 'm') {
                halfDay = first == 'a' ? 0 : 12;
                clock = clock.substring(0, suffix).stripTrailing();
            }
        }
        int colon = clock.indexOf(':');
        // Needs exactly one colon, at index 1 or 2, followed by exactly two digits: "12:5" and
        // "123:00" both fail.
        if (colon < 1 || colon > 2 || clock.lastIndexOf(':') != colon
                || clock.length() != colon + 3) {
            return null;
        }
        int hour = decimal(clock, 0, colon);
        int minute = decimal(clock, colon + 1, clock.length());
        if (hour < 0 || minute < 0 || minute > 59
                || hour > (halfDay < 0 ? 23 : 12)) {
            return null;
        }
        if (halfDay >= 0) {
            // hour % 12 maps 12am to 0 and 12pm to 12, while 1pm becomes 13.
            hour = hour % 12 + halfDay;
        }
        int minutesSinceDayStart = Math.floorMod(hour * 60 + minute - 360, 1440);
        // The +1 rounds to the nearest tick: 1 minute is 50/3 = 16.67, and (50+1)/3 = 17.
        return (minutesSinceDayStart * 50 + 1) / 3;
    }

    /**
     * Returns -1 at the first non-digit, so a sign or a space inside either field fails the time.
     */
    private static int decimal(String source, int start, int end) {
        int result = 0;
        for (int index = start; index < end; index++) {
            char character = source.charAt(index);
            if (!digit(character)) {
                return -1;
            }
            result = result * 10 + character - '0';
        }
        return result;
    }

    /**
     * Accepts only the JSON number grammar: an optional minus, no leading zeros, a fraction that
     * has digits, and an exponent that has digits. "01", "1.", ".5" and "+1" all give null, while
     * "-0.5e3" is accepted.
     */
    private static BigDecimal parseStrictNumber(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        int index = 0;
        if (token.charAt(index) == '-') {
            index++;
            if (index == token.length()) {
                return null;
            }
        }
        if (token.charAt(index) == '0') {
            index++;
            if (index < token.length() && Character.isDigit(token.charAt(index))) {
                return null;
            }
        } else if (token.charAt(index) >= '1' && token.charAt(index) <= '9') {
            while (index < token.length() && Character.isDigit(token.charAt(index))) {
                index++;
            }
        } else {
            return null;
        }
        if (index < token.length() && token.charAt(index) == '.') {
            index++;
            int fraction = index;
            while (index < token.length() && Character.isDigit(token.charAt(index))) {
                index++;
            }
            if (fraction == index) {
                return null;
            }
        }
        if (index < token.length()
                && (token.charAt(index) == 'e' || token.charAt(index) == 'E')) {
            index++;
            if (index < token.length()
                    && (token.charAt(index) == '+'
                    || token.charAt(index) == '-')) {
                index++;
            }
            int exponent = index;
            while (index < token.length()
                    && Character.isDigit(token.charAt(index))) {
                index++;
            }
            if (exponent == index) {
                return null;
            }
        }
        if (index != token.length()) {
            return null;
        }
        try {
            return new BigDecimal(token);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Strings pass through unchanged, and numbers and booleans are written by asText, so
     * text(1.50) gives "1.5". JSON null, arrays and objects give missing, because null is not a
     * JsonPrimitive.
     */
    private static Value convertText(List<Value> values) {
        requireArgs("text", values, 1, 1);
        Value value = values.getFirst();
        if (!value.present) {
            return Value.missing();
        }
        if (!value.value.isJsonPrimitive()) {
            return Value.missing();
        }
        JsonPrimitive primitive = value.value.getAsJsonPrimitive();
        return primitive.isString()
                ? Value.of(primitive)
                : Value.of(new JsonPrimitive(asText(value.value)));
    }

    /**
     * Matching is case-sensitive: "true" and "false" convert, but "TRUE" gives missing.
     */
    private static Value convertBoolean(List<Value> values) {
        requireArgs("boolean", values, 1, 1);
        Value value = values.getFirst();
        if (!value.present) {
            return Value.missing();
        }
        if (value.value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return Value.of(primitive);
            }
            if (primitive.isString()) {
                String text = primitive.getAsString();
                if ("true".equals(text)) {
                    return Value.of(new JsonPrimitive(true));
                }
                if ("false".equals(text)) {
                    return Value.of(new JsonPrimitive(false));
                }
            }
        }
        return Value.missing();
    }

    /**
     * Writes any present value, JSON null included, as compact Gson JSON text: {"a":1} becomes the
     * string {"a":1} and null becomes "null".
     */
    private static Value convertJson(List<Value> values) {
        requireArgs("json", values, 1, 1);
        Value value = values.getFirst();
        return value.present
                ? Value.of(new JsonPrimitive(value.value.toString()))
                : Value.missing();
    }

    /**
     * Needs a non-empty array whose elements are all JSON numbers; a numeric string or any other
     * element gives missing. avg([1, 2]) gives 1.5, and min and max keep the earlier element when
     * values are equal.
     */
    private static Value aggregate(String name, List<Value> values) {
        requireArgs(name, values, 1, 1);
        Value value = values.getFirst();
        if (!value.present || !value.value.isJsonArray()
                || value.value.getAsJsonArray().isEmpty()) {
            return Value.missing();
        }
        ArrayList<BigDecimal> numbers = new ArrayList<>();
        for (JsonElement element : value.value.getAsJsonArray()) {
            BigDecimal number = number(Value.of(element), false);
            if (number == null) {
                return Value.missing();
            }
            numbers.add(number);
        }
        BigDecimal result = numbers.getFirst();
        if (name.equals("sum") || name.equals("avg")) {
            result = BigDecimal.ZERO;
            for (BigDecimal number : numbers) {
                result = result.add(number, MATH);
            }
            if (name.equals("avg")) {
                result = result.divide(BigDecimal.valueOf(numbers.size()), MATH);
            }
        } else {
            for (int index = 1; index < numbers.size(); index++) {
                int compared = numbers.get(index).compareTo(result);
                if (name.equals("min") ? compared < 0 : compared > 0) {
                    result = numbers.get(index);
                }
            }
        }
        return Value.of(new JsonPrimitive(result.stripTrailingZeros()));
    }

    /**
     * The digit count must be an exact integer from 0 to 3; 2.0 is accepted by intValueExact.
     * HALF_UP rounds ties away from zero: round(2.345, 2) gives 2.35 and round(-2.5, 0) gives -3.
     */
    private static Value round(List<Value> values) {
        requireArgs("round", values, 2, 2);
        BigDecimal value = number(values.get(0), false);
        BigDecimal digits = number(values.get(1), false);
        if (value == null || digits == null) {
            return Value.missing();
        }
        int scale;
        try {
            scale = digits.intValueExact();
        } catch (ArithmeticException invalid) {
            return Value.missing();
        }
        if (scale < 0 || scale > MAX_ROUND_DIGITS) {
            return Value.missing();
        }
        return Value.of(new JsonPrimitive(value
                .setScale(scale, RoundingMode.HALF_UP)
                .stripTrailingZeros()));
    }

    /**
     * Missing when any bound is not a number or min is above max; equal bounds pin the value to
     * that bound.
     */
    private static Value clamp(List<Value> values) {
        requireArgs("clamp", values, 3, 3);
        BigDecimal value = number(values.get(0), false);
        BigDecimal minimum = number(values.get(1), false);
        BigDecimal maximum = number(values.get(2), false);
        if (value == null || minimum == null || maximum == null
                || minimum.compareTo(maximum) > 0) {
            return Value.missing();
        }
        if (value.compareTo(minimum) < 0) {
            value = minimum;
        }
        if (value.compareTo(maximum) > 0) {
            value = maximum;
        }
        return Value.of(new JsonPrimitive(value.stripTrailingZeros()));
    }

    /**
     * Any primitive separator is written with asText, and so is each element, so join([1, "a",
     * null], "-") gives "1-a-null" and nested arrays appear as JSON text.
     */
    private static Value join(List<Value> values) {
        requireArgs("join", values, 2, 2);
        Value array = values.getFirst();
        Value separator = values.get(1);
        if (!array.present || !array.value.isJsonArray()
                || !separator.present || !separator.value.isJsonPrimitive()) {
            return Value.missing();
        }
        String delimiter = asText(separator.value);
        StringBuilder result = new StringBuilder();
        for (JsonElement element : array.value.getAsJsonArray()) {
            if (!result.isEmpty()) {
                result.append(delimiter);
            }
            result.append(asText(element));
        }
        return Value.of(new JsonPrimitive(result.toString()));
    }

    /**
     * Both operands must be JSON numbers. Division by zero gives missing instead of throwing, and
     * all results use the 34-digit MATH context.
     */
    private static Value arithmetic(String name, List<Value> values) {
        requireArgs(name, values, 2, 2);
        BigDecimal left = number(values.get(0), false);
        BigDecimal right = number(values.get(1), false);
        if (left == null || right == null) {
            return Value.missing();
        }
        BigDecimal result = switch (name) {
            case "add" -> left.add(right, MATH);
            case "sub" -> left.subtract(right, MATH);
            case "mul" -> left.multiply(right, MATH);
            case "div" -> right.signum() == 0 ? null : left.divide(right, MATH);
            default -> null;
        };
        return result == null
                ? Value.missing()
                : Value.of(new JsonPrimitive(result.stripTrailingZeros()));
    }

    /**
     * Runs again at evaluation time as a guard, since the parse-time arity may come from the
     * bridge.
     */
    private static void requireArgs(String name, List<Value> values, int minimum, int maximum) {
        if (values.size() < minimum || values.size() > maximum) {
            throw new SyntaxFailure(name + " 参数数量错误");
        }
    }
    /**
     * Every call here passes false, so numeric strings such as "5" give null; number() can convert
     * them first. Number values Gson cannot read as BigDecimal also give null.
     */
    private static BigDecimal number(Value value, boolean allowText) {
        if (value == null || !value.present || !value.value.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = value.value.getAsJsonPrimitive();
        try {
            if (primitive.isNumber()) {
                return primitive.getAsBigDecimal();
            }
            if (!allowText || !primitive.isString()) {
                return null;
            }
            return new BigDecimal(primitive.getAsString());
        } catch (RuntimeException e) {
            return null;
        }
    }
    /**
     * Unlike convertBoolean, this accepts "TRUE" or "False" in any letter case.
     */
    private static Boolean booleanValue(Value value) {
        if (value == null || !value.present || !value.value.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive primitive = value.value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            if (primitive.getAsString().equalsIgnoreCase("true")) {
                return true;
            }
            if (primitive.getAsString().equalsIgnoreCase("false")) {
                return false;
            }
        }
        return null;
    }
    /**
     * Maps a present value to the names type() reports; strings are the fall-through case.
     */
    private static String typeName(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "null";
        }
        if (value.isJsonArray()) {
            return "array";
        }
        if (value.isJsonObject()) {
            return "object";
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return "boolean";
        }
        if (primitive.isNumber()) {
            return "number";
        }
        return "string";
    }

    /**
     * Null gives empty, and numbers become a double, with non-finite results such as 1E+400 giving
     * empty. Arrays of 1 to 128 finite numbers become one real vector. Every other array (empty,
     * too long or mixed) and every object is sent as JSON text, so [] gives "[]".
     */
    private static Optional<ChannelValue> project(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return Optional.empty();
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return Optional.of(ChannelValue.bool(primitive.getAsBoolean()));
            }
            if (primitive.isNumber()) {
                double number = primitive.getAsDouble();
                return Double.isFinite(number)
                        ? Optional.of(ChannelValue.real(number))
                        : Optional.empty();
            }
            return Optional.of(ChannelValue.text(primitive.getAsString()));
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            if (!array.isEmpty() && array.size() <= 128) {
                double[] numbers = new double[array.size()];
                boolean numeric = true;
                for (int index = 0; index < numbers.length; index++) {
                    JsonElement element = array.get(index);
                    if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
                        numeric = false;
                        break;
                    }
                    numbers[index] = element.getAsDouble();
                    // A number that overflows to infinity clears the flag, and the array then goes
                    // out as JSON text.
                    numeric &= Double.isFinite(numbers[index]);
                }
                if (numeric) {
                    return Optional.of(ChannelValue.real(numbers));
                }
            }
        }
        return Optional.of(ChannelValue.text(value.toString()));
    }

    /**
     * A one-component real becomes a plain number and any other count becomes an array. Text goes
     * through parseText so JSON or comma lists inside it can be reached by paths.
     */
    private static JsonElement toJson(ChannelValue value) {
        return switch (value) {
            case ChannelValue.Bool bool -> new JsonPrimitive(bool.value());
            case ChannelValue.Real real -> {
                if (real.components().size() == 1) {
                    yield new JsonPrimitive(real.components().getFirst());
                }
                JsonArray array = new JsonArray();
                real.components().forEach(array::add);
                yield array;
            }
            case ChannelValue.Text text -> parseText(text.value());
        };
    }

    /**
     * Text starting with { or [ is parsed as JSON if it is valid. Otherwise text with a comma is
     * split into scalars: "1, 2, x" gives [1,2,"x"], and "a," gives ["a",""] because split with -1
     * keeps the trailing empty piece. Any other text stays a single string.
     */
    private static JsonElement parseText(String text) {
        String stripped = Objects.requireNonNullElse(text, "").strip();
        if (stripped.startsWith("{") || stripped.startsWith("[")) {
            try {
                return JsonParser.parseString(stripped);
            } catch (RuntimeException ignored) {
            }
        }
        if (text != null && text.indexOf(',') >= 0) {
            JsonArray array = new JsonArray();
            for (String value : text.split(",", -1)) {
                array.add(parseScalar(value.strip()));
            }
            return array;
        }
        return new JsonPrimitive(Objects.requireNonNullElse(text, ""));
    }

    /**
     * Booleans match in any case, and BigDecimal also accepts forms such as "+5", ".5" and "1e3".
     * An empty piece fails BigDecimal and stays the string "".
     */
    private static JsonElement parseScalar(String value) {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return new JsonPrimitive(Boolean.parseBoolean(value));
        }
        try {
            return new JsonPrimitive(new BigDecimal(value));
        } catch (NumberFormatException ignored) {
            return new JsonPrimitive(value);
        }
    }

    /**
     * Numbers print without exponent or trailing zeros (1E+2 prints 100, 2.50 prints 2.5), and
     * zero of any scale prints "0". Arrays and objects print as compact JSON.
     */
    private static String asText(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "null";
        }
        if (value.isJsonPrimitive()) {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isString()) {
                return primitive.getAsString();
            }
            if (primitive.isNumber()) {
                var number = primitive.getAsBigDecimal();
                return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
            }
            return primitive.toString();
        }
        return value.toString();
    }

    /**
     * present tells a missing result apart from a JSON null; value is never Java null, because
     * both factories store JsonNull instead.
     */
    private record Value(JsonElement value, boolean present) {
        private static Value of(JsonElement value) {
            return new Value(value == null ? JsonNull.INSTANCE : value, true);
        }
        private static Value missing() { return new Value(JsonNull.INSTANCE, false); }
    }

    /**
     * Unchecked failure for bad syntax or a bad call; validate reports its message, and evaluate's
     * RuntimeException catch turns it into no output.
     */
    private static final class SyntaxFailure extends RuntimeException {
        private SyntaxFailure(String message) { super(message); }
    }
}
