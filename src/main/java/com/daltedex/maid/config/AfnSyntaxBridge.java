/*
 * Reaches an optional structured-expression engine entirely through reflection, so this module
 * keeps working when that engine is absent or its API differs. Class and method handles are looked
 * up once into a static Binding, and a null Binding means every entry point degrades: compile
 * returns null and evaluate returns empty. compile turns source text into a Program and keeps
 * recent results in a bounded LRU cache keyed by source and limits. evaluate runs a Program
 * against a dynamic proxy whose lookups are answered by Inputs, which lazily converts channel
 * values into engine views. It then maps the engine's wireless result back to a ChannelValue. Any
 * reflective or runtime failure is logged once and turns into an invalid Program or an empty
 * result rather than an exception.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelValue;
import com.daltedex.maid.TouhouLittleMaidAfn;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Function;

/** Version-tolerant invocation of the optional output-syntax mechanism. */
final class AfnSyntaxBridge {
    private static final String PACKAGE = "com.daltedex.structured.";
    private static final int MAX_PROGRAMS = 256;
    /**
     * Sources longer than 16384 characters are compiled every time and never cached, so very large
     * texts cannot fill the cache.
     */
    private static final int MAX_CACHED_SOURCE_CHARS = 16 * 1024;
    /**
     * Resolved once at class initialization; null when any required engine class or member is
     * missing.
     */
    private static final Binding BINDING = bind();
    /**
     * The third argument makes the map access-ordered, so even get reorders entries; this is why
     * every access, including reads, holds the PROGRAMS lock.
     */
    private static final Map<CacheKey, Program> PROGRAMS = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Guarded by the class lock through reportFailure, so only the first engine failure is logged.
     */
    private static boolean failureReported;

    private AfnSyntaxBridge() {
    }

    static boolean available() {
        return BINDING != null;
    }

    static Set<String> discoveredFunctionNames() {
        return BINDING == null ? Set.of() : BINDING.functions;
    }

    /**
     * Holds the engine's compiled object together with the limits it was compiled under, so
     * evaluation converts inputs with the same limits; diagnostic is the name of the engine's enum
     * constant.
     */
    record Program(Object compiled, Object limits, boolean valid, String diagnostic, String detail) {
    }

    /**
     * Including the limits means that a changed limits snapshot not equal to the cached one misses
     * the cache and recompiles.
     */
    private record CacheKey(String source, Object limits) {
    }

    static Program compile(String source) {
        // A null return here means no engine at all, unlike the invalid Program returned when the
        // engine fails.
        if (BINDING == null) return null;
        try {
            // Read fresh on each call, so updated runtime limits are seen without restarting.
            var limits = BINDING.limits();
            var key = new CacheKey(source, limits);
            boolean cacheable = source.length() <= MAX_CACHED_SOURCE_CHARS;
            if (cacheable) {
                synchronized (PROGRAMS) {
                    var cached = PROGRAMS.get(key);
                    if (cached != null) return cached;
                }
            }
            // Compiles outside the lock, so two threads may compile the same source concurrently;
            // the later put simply replaces the earlier entry.
            var compiled = BINDING.compile.invoke(null, source, limits);
            var result = new Program(compiled, limits, (boolean) BINDING.valid.invoke(compiled),
                    ((Enum<?>) BINDING.diagnostic.invoke(compiled)).name(),
                    (String) BINDING.detail.invoke(compiled));
            if (cacheable) synchronized (PROGRAMS) {
                // Access-ordered map: evict least recently used programs past the cap.
                PROGRAMS.put(key, result);
                while (PROGRAMS.size() > MAX_PROGRAMS) PROGRAMS.remove(PROGRAMS.keySet().iterator().next());
            }
            return result;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            reportFailure(failure);
            // A failure yields an invalid Program with diagnostic ENGINE_UNAVAILABLE, so evaluate
            // returns empty for it instead of calling into the engine.
            return new Program(null, null, false, "ENGINE_UNAVAILABLE",
                    "AFN output-syntax engine unavailable");
        }
    }

    static Optional<ChannelValue> evaluate(Program program, Optional<ChannelValue> input,
            Function<String, Optional<ChannelValue>> channels) {
        // An invalid Program or one without a compiled object is never evaluated; a valid Program
        // can only come from compile with a non-null BINDING.
        if (!program.valid || program.compiled == null) return Optional.empty();
        try {
            // A fresh Inputs object per evaluation means its lookup caches never outlive a single
            // call.
            var values = new Inputs(program.limits, input, channels);
            var provider = Proxy.newProxyInstance(BINDING.provider.getClassLoader(),
                    new Class<?>[]{BINDING.provider}, (proxy, method, args) -> switch (method.getName()) {
                        case "root" -> values.root();
                        case "named" -> values.named((String) args[0]);
                        case "strength" -> values.strength((String) args[0]);
                        case "toString" -> "SFN expression inputs";
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        // Any other interface method throws, which the catch below turns into an
                        // empty result.
                        default -> throw new UnsupportedOperationException(method.getName());
                    });
            var projection = BINDING.evaluate.invoke(program.compiled, provider);
            var output = (Optional<?>) BINDING.projectedValue.invoke(projection);
            if (output.isEmpty()) return Optional.empty();
            var wireless = output.orElseThrow();
            // Only the real, text and bool wireless types are mapped; real components arrive as a
            // List of Double and are unboxed into the double array ChannelValue.real takes.
            if (BINDING.real.isInstance(wireless)) {
                @SuppressWarnings("unchecked")
                var numbers = (List<Double>) BINDING.realValues.invoke(wireless);
                return Optional.of(ChannelValue.real(numbers.stream().mapToDouble(Double::doubleValue).toArray()));
            }
            if (BINDING.text.isInstance(wireless))
                return Optional.of(ChannelValue.text((String) BINDING.textValue.invoke(wireless)));
            if (BINDING.bool.isInstance(wireless))
                return Optional.of(ChannelValue.bool((boolean) BINDING.boolValue.invoke(wireless)));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            reportFailure(failure);
        }
        return Optional.empty();
    }

    /**
     * Runs one block body against the JSON root the local syntax built. Null when the engine is
     * absent, so the local syntax answers; empty when the engine yields nothing. The root goes in
     * as the input value and the result comes back as JSON.
     */
    static Optional<JsonElement> evaluate(String body, JsonElement root) {
        if (BINDING == null) return null;
        Optional<ChannelValue> input = root == null || root.isJsonNull() ? Optional.empty()
                : root.isJsonPrimitive() && root.getAsJsonPrimitive().isBoolean() ? Optional.of(ChannelValue.bool(root.getAsBoolean()))
                : root.isJsonPrimitive() && root.getAsJsonPrimitive().isNumber() ? Optional.of(ChannelValue.real(root.getAsDouble()))
                : Optional.of(ChannelValue.text(root.isJsonPrimitive() ? root.getAsString() : root.toString()));
        return evaluate(compile("${" + body + "}"), input, null).map(value -> switch (value) {
            case ChannelValue.Bool bool -> new JsonPrimitive(bool.value());
            case ChannelValue.Text text -> new JsonPrimitive(text.value());
            case ChannelValue.Real real -> {
                if (real.components().size() == 1) yield new JsonPrimitive(real.components().getFirst());
                var array = new JsonArray();
                real.components().forEach(array::add);
                yield array;
            }
        });
    }

    /**
     * The engine checks the arguments of its own functions when it compiles, so a discovered name
     * accepts any count here; null (the local table decides) for other names or without the engine.
     */
    static int[] discoveredArity(String name) {
        return BINDING == null || !BINDING.functions.contains(name) ? null : new int[]{0, Integer.MAX_VALUE};
    }

    static boolean hasNumberConversion() {
        return BINDING != null && BINDING.functions.contains("number");
    }

    /** The engine's number(text); null when it yields no number. */
    static BigDecimal convertNumber(String source) {
        var result = convert("number", source);
        return result == null || !result.getAsJsonPrimitive().isNumber() ? null : result.getAsBigDecimal();
    }

    static boolean hasGameTimeConversion() {
        return BINDING != null && BINDING.functions.contains("game_time");
    }

    /** The engine's game_time(text) in ticks; null when it yields no whole number. */
    static Integer convertGameTime(String source) {
        var result = convert("game_time", source);
        if (result == null || !result.getAsJsonPrimitive().isNumber()) return null;
        try {
            return result.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException notWhole) {
            return null;
        }
    }

    private static JsonElement convert(String function, String source) {
        var result = evaluate(function + "(" + new JsonPrimitive(source == null ? "" : source) + ")", null);
        return result == null || result.isEmpty() || !result.orElseThrow().isJsonPrimitive() ? null : result.orElseThrow();
    }

    private static final class Inputs {
        private final Object limits;
        private final Optional<ChannelValue> input;
        private final Function<String, Optional<ChannelValue>> channels;
        private final Map<String, Object> named = new HashMap<>();
        private final Map<String, Object> strengths = new HashMap<>();
        private Object root;

        Inputs(Object limits, Optional<ChannelValue> input,
                Function<String, Optional<ChannelValue>> channels) {
            this.limits = limits;
            // A null input is treated like an empty one, so root resolves to the engine's missing
            // value.
            this.input = input == null ? Optional.empty() : input;
            this.channels = channels;
        }

        Object root() throws ReflectiveOperationException {
            // The root view is built at most once per evaluation, because named lookups may call
            // root repeatedly.
            if (root == null) root = view(input);
            return root;
        }

        Object named(String name) throws ReflectiveOperationException {
            var cached = named.get(name);
            if (cached != null) return cached;
            // A channel found by name wins; otherwise the name is looked up as a field of the root
            // value when that value is an object, and a null lookup function or null result counts
            // as absent.
            var channel = channels == null ? Optional.<ChannelValue>empty() : channels.apply(name);
            Object value;
            if (channel != null && channel.isPresent()) value = view(channel);
            else {
                var event = root();
                value = BINDING.missing;
                if ((boolean) BINDING.hasValue.invoke(event)) {
                    var resolved = BINDING.resolvedValue.invoke(event);
                    if (BINDING.object.isInstance(resolved)) {
                        var fields = (Map<?, ?>) BINDING.objectFields.invoke(resolved);
                        if (fields.containsKey(name))
                            value = BINDING.value.invoke(null, fields.get(name));
                    }
                } else if (((Enum<?>) BINDING.state.invoke(event)).name().equals("ERROR")) {
                    // Propagate the root's error resolution to named lookups.
                    value = event;
                }
            }
            // Missing results are cached too, so each name is resolved only once per evaluation.
            named.put(name, value);
            return value;
        }

        Object strength(String name) throws ReflectiveOperationException {
            var cached = strengths.get(name);
            if (cached != null) return cached;
            var value = BINDING.missing;
            // Strength is available only when the lookup function is a
            // BehaviorOutputSyntax.ChannelLookup; plain functions always yield missing.
            if (channels instanceof BehaviorOutputSyntax.ChannelLookup lookup) {
                OptionalInt strength = lookup.strength(name);
                if (strength.isPresent()) {
                    Object number = BINDING.numberConstructor.newInstance(
                            BigDecimal.valueOf(Math.max(0, Math.min(15, strength.getAsInt()))));
                    value = BINDING.value.invoke(null, number);
                }
            }
            strengths.put(name, value);
            return value;
        }

        Object view(Optional<ChannelValue> source) throws ReflectiveOperationException {
            if (source.isEmpty()) return BINDING.missing;
            // The switch has no default branch, so these three patterns cover every ChannelValue;
            // text and real views are bounded by the program's limits, while booleans need none.
            return switch (source.orElseThrow()) {
                case ChannelValue.Text text -> BINDING.viewText.invoke(null, text.value(), limits);
                case ChannelValue.Real real -> BINDING.viewReal.invoke(null, real.components(), limits);
                case ChannelValue.Bool bool -> BINDING.viewBoolean.invoke(null, bool.value());
            };
        }
    }

    private static final class Binding {
        Object defaults;
        Object missing;
        Method snapshotLimits;
        Method compile;
        Method valid;
        Method diagnostic;
        Method detail;
        Method evaluate;
        Method projectedValue;
        Constructor<?> numberConstructor;
        Method viewText;
        Method viewReal;
        Method viewBoolean;
        Method value;
        Method hasValue;
        Method resolvedValue;
        Method state;
        Class<?> provider;
        Class<?> object;
        Class<?> number;
        Class<?> real;
        Class<?> text;
        Class<?> bool;
        Method objectFields;
        Method realValues;
        Method textValue;
        Method boolValue;
        Set<String> functions;

        Object limits() throws ReflectiveOperationException {
            // Falls back to the engine's DEFAULTS when the engine has no snapshotLimits method.
            return snapshotLimits == null ? defaults : snapshotLimits.invoke(null);
        }
    }

    private static Binding bind() {
        try {
            var b = new Binding();
            var limits = Class.forName(PACKAGE + "StructuredLimits");
            b.defaults = limits.getField("DEFAULTS").get(null);
            // snapshotLimits is optional; its absence is tolerated, whereas any other missing
            // member aborts binding.
            try {
                b.snapshotLimits = Class.forName(PACKAGE + "StructuredRulesConfig").getMethod("snapshotLimits");
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            }
            var compiler = Class.forName(PACKAGE + "StructuredRuleCompiler");
            b.compile = compiler.getMethod("compileMulti", String.class, limits);
            var rule = Class.forName(PACKAGE + "CompiledRule");
            b.valid = rule.getMethod("valid");
            b.detail = rule.getMethod("detail");
            b.diagnostic = rule.getMethod("diagnostic");
            b.provider = Class.forName(PACKAGE + "StructuredRootProvider");
            b.evaluate = rule.getMethod("evaluateWireless", b.provider);
            b.projectedValue = Class.forName(PACKAGE + "StructuredProjection$Result").getMethod("value");
            var codec = Class.forName(PACKAGE + "StructuredValueCodec");
            b.viewText = codec.getMethod("viewText", String.class, limits);
            b.viewReal = codec.getMethod("viewReal", List.class, limits);
            b.viewBoolean = codec.getMethod("viewBoolean", boolean.class);
            var resolution = Class.forName(PACKAGE + "StructuredResolution");
            b.missing = resolution.getMethod("missing").invoke(null);
            b.value = resolution.getMethod("value", Class.forName(PACKAGE + "StructuredValue"));
            b.hasValue = resolution.getMethod("hasValue");
            b.resolvedValue = resolution.getMethod("value");
            b.state = resolution.getMethod("state");
            b.object = Class.forName(PACKAGE + "StructuredValue$ObjectValue");
            b.objectFields = b.object.getMethod("values");
            b.number = Class.forName(PACKAGE + "StructuredValue$NumberValue");
            b.numberConstructor = b.number.getConstructor(BigDecimal.class);
            b.real = Class.forName("com.daltedex.network.AFNWirelessValue$Real");
            b.text = Class.forName("com.daltedex.network.AFNWirelessValue$Text");
            b.bool = Class.forName("com.daltedex.network.AFNWirelessValue$Bool");
            b.realValues = b.real.getMethod("components");
            b.textValue = b.text.getMethod("value");
            b.boolValue = b.bool.getMethod("value");
            // Enum constant names of the compiler's Function type, lowercased with Locale.ROOT,
            // are kept in declaration order as the set of known function names.
            var functions = Class.forName(compiler.getName() + "$Function");
            var names = new LinkedHashSet<String>();
            for (var function : functions.getEnumConstants())
                names.add(((Enum<?>) function).name().toLowerCase(Locale.ROOT));
            b.functions = Collections.unmodifiableSet(names);
            return b;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            TouhouLittleMaidAfn.LOGGER.warn(
                    "AFN structured engine binding unavailable; Steward uses legacy output syntax ({})",
                    unavailable.toString());
            return null;
        }
    }

    private static synchronized void reportFailure(Throwable failure) {
        if (failureReported) return;
        failureReported = true;
        TouhouLittleMaidAfn.LOGGER.warn(
                "AFN structured engine failed; output suppressed rather than reinterpreted", failure);
    }
}
