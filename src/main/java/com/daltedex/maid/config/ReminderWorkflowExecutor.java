/*
 * Walks a canvas graph outward from one event node and hands back behaviour nodes one at a time,
 * using a Cursor that keeps its own stack of pending frames instead of recursing. Control nodes
 * (if, maid_state, case, wait, wait_until, for, while) pick which output ports to follow, and each
 * chosen port pushes a visit for every matching outgoing edge. A loop is a frame that is pushed
 * back after each iteration and schedules its body under a fresh pass number. A wait_until node
 * parks the cursor in a WaitState, which callers poll through next(gameTime) or resumeWaiting
 * until the condition holds or its deadline passes. Step, depth and iteration caps bound the work,
 * and execute drains a cursor into a list.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelValue;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/** Evaluates graph control flow as a lazy, bounded sequence of behaviours. */
public final class ReminderWorkflowExecutor {
    /**
     * Caps the frames popped over the cursor's whole life; once the count passes this, next clears
     * the stack and every later call yields nothing.
     */
    private static final int MAX_STEPS = 4096;
    /**
     * Visits more than this many edges away from the event node are dropped.
     */
    private static final int MAX_DEPTH = 128;
    /**
     * Upper clamp for every for/while iteration count, and the default limit for a while node that
     * sets neither maxIterations nor iterations.
     */
    private static final int MAX_ITERATIONS = 64;

    private ReminderWorkflowExecutor() {}

    public static Cursor start(CanvasGraph graph, String eventId,
            Collection<TriggerBehavior> behaviors,
            Function<String, Optional<ChannelValue>> channels,
            Optional<ChannelValue> eventValue) {
        // Delegates with a state lookup that returns empty for every name.
        return start(graph, eventId, behaviors, channels, eventValue, name -> Optional.empty());
    }

    public static Cursor start(CanvasGraph graph, String eventId,
            Collection<TriggerBehavior> behaviors,
            Function<String, Optional<ChannelValue>> channels,
            Optional<ChannelValue> eventValue,
            MaidStateCondition.Values states) {
        return new Cursor(graph, eventId, behaviors, channels, eventValue, states);
    }

    /** Lazily yields executable behaviours in selected control-flow order. */
    public static final class Cursor {
        /**
         * Node lookup by id, filled only when the constructor accepts the graph.
         */
        private final Map<String, CanvasGraph.Node> nodes = new HashMap<>();
        /**
         * Outgoing edges grouped by source node id, kept in graph order; schedule depends on that
         * order.
         */
        private final Map<String, List<CanvasGraph.Edge>> outgoing = new HashMap<>();
        /**
         * Behaviours keyed by the string form of behaviorId; with duplicates, putIfAbsent keeps
         * the first one configured.
         */
        private final Map<String, TriggerBehavior> behaviors = new HashMap<>();
        private final Function<String, Optional<ChannelValue>> channels;
        private final Optional<ChannelValue> eventValue;
        /**
         * Compiled conditions cached by expression text, shared by if, wait_until and while nodes.
         */
        private final Map<String, TriggerValueCondition.Compiled> conditions = new HashMap<>();
        /**
         * Holds node id + NUL + pass, so each node runs at most once per pass; loop iterations
         * take a new pass so their body can run again.
         */
        private final Set<String> visited = new HashSet<>();
        /**
         * LIFO stack: the most recently pushed frame runs next, which gives a depth-first order.
         */
        private final ArrayDeque<Frame> pending = new ArrayDeque<>();
        private int steps;
        /**
         * Bumped for every loop iteration and every loop exit.
         */
        private long pass;
        private final MaidStateCondition.Values states;
        /**
         * Non-null only while a wait_until node is blocking the rest of the workflow.
         */
        private WaitState waiting;

        private Cursor(CanvasGraph graph, String eventId,
                Collection<TriggerBehavior> configured,
                Function<String, Optional<ChannelValue>> channels,
                Optional<ChannelValue> eventValue,
                MaidStateCondition.Values states) {
            // A null channel function is replaced by one that reports no value, so later calls
            // never null-check it.
            this.states = states; this.channels = channels == null ? name -> Optional.empty() : channels;
            this.eventValue = eventValue == null ? Optional.empty() : eventValue;
            // If this returns early, pending stays empty and next always returns empty.
            if (graph == null || !graph.hasExplicitEdges() || graph.eventNode(eventId).isEmpty()) return;
            graph.nodes().forEach(node -> nodes.put(node.id(), node));
            graph.edges().forEach(edge -> outgoing.computeIfAbsent(edge.from(), ignored -> new ArrayList<>()).add(edge));
            if (configured != null) configured.stream().filter(Objects::nonNull)
                    .forEach(behavior -> behaviors.putIfAbsent(behavior.behaviorId().toString(), behavior));
            // The root visit has depth 0, which is the only case where an event node forwards its
            // out port.
            pending.push(new Visit(eventId, Set.of(), 0, 0, Set.of()));
        }

        /** Returns the next executable step without retaining the remaining workflow. */
        public Optional<TriggerBehavior> next() { return next(0); }

        /** Returns whether a bounded wait is reserving this cursor's remaining tail. */
        public boolean isWaiting() { return waiting != null; }

        /** Evaluates the pending wait at the given tick and continues past it once it matched or timed out. */
        public void resumeWaiting(long gameTime) {
            WaitState wait = waiting;
            // Polls at most once per tick: a repeat call at the same gameTime returns early unless
            // the deadline has already been reached.
            if (wait == null || gameTime == wait.lastPoll && gameTime < wait.deadline) return;
            wait.lastPoll = gameTime;
            Map<String, Optional<ChannelValue>> observed = new HashMap<>();
            // Snapshots every channel the condition reads, so the condition is evaluated against
            // one consistent view.
            for (String name : wait.condition.referencedChannels()) observed.put(name, channels.apply(name));
            // Re-evaluates only on the first poll or when a referenced value changed; otherwise
            // the earlier match result is reused.
            if (!wait.initialized || !observed.equals(wait.observed)) {
                wait.matched = wait.condition.matches(name -> observed.getOrDefault(name, Optional.empty()));
                wait.observed = observed;
                wait.initialized = true;
            }
            if (wait.matched || gameTime >= wait.deadline) {
                // Cleared before scheduling so the follow-on visits run as normal work on the next
                // pop.
                waiting = null;
                // Continues from the wait node's own visit through its "satisfied" or "timeout"
                // port.
                schedule(wait.visit.id, Set.of(wait.matched ? "satisfied" : "timeout"), wait.visit);
            }
        }

        public Optional<TriggerBehavior> next(long gameTime) {
            // While still waiting this returns empty without touching the stack; isWaiting tells
            // that apart from the end of the workflow.
            if (waiting != null) { resumeWaiting(gameTime); if (waiting != null) return Optional.empty(); }
            // steps rises before the check, so the stack is cleared after the MAX_STEPS-th pop.
            while (!pending.isEmpty() && ++steps <= MAX_STEPS) {
                Frame frame = pending.pop();
                if (frame instanceof Loop loop) { advanceLoop(loop); continue; }
                Visit visit = (Visit) frame;
                String id = visit.id;
                // Skips a visit that is too deep, that reached a loop boundary, that would close a
                // cycle on its own path, or whose node already ran in this pass.
                if (visit.depth > MAX_DEPTH || visit.stopAt.contains(id) || visit.path.contains(id)
                        || !visited.add(id + '\0' + visit.pass)) continue;
                CanvasGraph.Node node = nodes.get(id);
                if (node == null) continue;
                Set<String> path = new HashSet<>(visit.path); path.add(id);
                // Adds this node to the path carried by its successors, which is how cycles are
                // detected.
                Visit current = new Visit(id, visit.stopAt, visit.pass, visit.depth, Set.copyOf(path));
                if (node.kind() == CanvasGraph.Kind.BEHAVIOR) {
                    // Successors are pushed before the behaviour is returned, so the next call
                    // resumes after it; a behaviour node without a configured behaviour is still
                    // passed through.
                    schedule(id, Set.of("out"), current);
                    TriggerBehavior behavior = behaviors.get(id);
                    if (behavior != null) return Optional.of(behavior);
                    continue;
                }
                if (node.kind() == CanvasGraph.Kind.EVENT) {
                    // An event node reached through an edge ends that branch.
                    if (visit.depth == 0) schedule(id, Set.of("out"), current);
                    continue;
                }
                JsonObject config = node.config();
                switch (node.type().toLowerCase(Locale.ROOT)) {
                    case "if" -> {
                        TriggerValueCondition.Compiled condition = condition(config);
                        // An invalid or empty condition schedules nothing, so that branch ends.
                        if (condition.valid() && !condition.empty())
                            schedule(id, Set.of(condition.matches(channels) ? "true" : "false"), current);
                    }
                    // An empty result from MaidStateCondition ends the branch.
                    case "maid_state" -> MaidStateCondition.matches(config, states, eventValue, channels)
                            .ifPresent(matches -> schedule(id,
                                    Set.of(matches ? "true" : "false"), current));
                    case "case" -> schedule(id, Set.of(selectCase(config)), current);
                    case "wait" -> {
                        schedule(id, Set.of("out"), current);
                        // The tick count is passed on as text and is not parsed here; it is "20"
                        // when iterations is blank.
                        String ticks = configString(config, "iterations"); if (ticks.isBlank()) ticks = Integer.toString(TriggerBehavior.DEFAULT_WAIT_TICKS);
                        // The UUID comes from the node id, so the same wait node gets the same
                        // behaviour id every time.
                        return Optional.of(new TriggerBehavior(UUID.nameUUIDFromBytes(("wait:" + id)
                                .getBytes(StandardCharsets.UTF_8)), TriggerBehavior.Type.WAIT, "",
                                Optional.empty(), ticks, "0"));
                    }
                    case "wait_until" -> {
                        TriggerValueCondition.Compiled condition = condition(config);
                        // timeoutTicks wins, then iterations, then 200; an unresolvable expression
                        // gives null and the branch ends with nothing scheduled.
                        Integer ticks = configExprInt(config, "timeoutTicks", configExprInt(config, "iterations", 200, eventValue, channels), eventValue, channels);
                        if (condition.valid() && !condition.empty() && ticks != null) {
                            // The deadline lies 1 to 12000 ticks past gameTime; for example ticks
                            // 0 at tick 100 gives a deadline of 101.
                            waiting = new WaitState(current, condition, gameTime + Math.max(1, Math.min(12000, ticks)));
                            // Polls at once, so a condition that already holds continues in this
                            // same call.
                            resumeWaiting(gameTime);
                            // If the wait resolved right away, waiting is null and the loop goes
                            // on to pop the scheduled branch.
                            if (waiting != null) return Optional.empty();
                        }
                    }
                    case "for", "while" -> {
                        boolean conditional = node.type().equalsIgnoreCase("while");
                        // while uses maxIterations, then iterations, then 64; for uses iterations,
                        // default 1. The result is clamped to 0..64, so iterations 100 runs 64
                        // times.
                        Integer limit = conditional
                                ? configExprInt(config, "maxIterations", configExprInt(config, "iterations", MAX_ITERATIONS, eventValue, channels), eventValue, channels)
                                : configExprInt(config, "iterations", 1, eventValue, channels);
                        // An unresolvable limit drops the node without following any port.
                        if (limit == null) continue;
                        // The Loop frame is handled the next time it is popped, through
                        // advanceLoop.
                        pending.push(new Loop(current, node, 0, Math.max(0, Math.min(MAX_ITERATIONS, limit)), conditional));
                    }
                    default -> {}
                }
            }
            pending.clear();
            return Optional.empty();
        }

        private void advanceLoop(Loop loop) {
            Visit parent = loop.parent; JsonObject config = loop.node.config();
            TriggerValueCondition.Compiled condition = loop.conditional ? condition(config) : null;
            // A while node with an invalid or empty condition ends there, without even taking its
            // done port.
            if (loop.conditional && (!condition.valid() || condition.empty())) return;
            // Checked before every iteration, so a limit of 0, or a false while condition, goes
            // straight to done.
            boolean repeat = loop.iteration < loop.limit && (!loop.conditional || condition.matches(channels));
            if (!repeat) {
                // The done branch gets a new pass, so nodes after the loop run even if they
                // already ran inside the body; only stopAt, pass, depth and path are taken from
                // this visit.
                schedule(loop.node.id(), Set.of("done"), new Visit(parent.id, parent.stopAt, ++pass, parent.depth, parent.path));
                return;
            }
            // Pushed under the body visits, so the whole body drains before the next iteration
            // check.
            pending.push(new Loop(parent, loop.node, loop.iteration + 1, loop.limit, loop.conditional));
            // The loop node and every done target become boundaries, so the body cannot run back
            // into the loop or past it during an iteration.
            Set<String> boundaries = new HashSet<>(parent.stopAt); boundaries.add(loop.node.id());
            outgoing.getOrDefault(loop.node.id(), List.of()).stream().filter(edge -> edge.fromPort().equals("done"))
                    .forEach(edge -> boundaries.add(edge.to()));
            // The body and out ports are both followed on every iteration, each time under a new
            // pass so visited does not block the body nodes.
            schedule(loop.node.id(), Set.of("body", "out"),
                    new Visit(parent.id, Set.copyOf(boundaries), ++pass, parent.depth, parent.path));
        }

        private TriggerValueCondition.Compiled condition(JsonObject config) {
            return conditions.computeIfAbsent(configString(config, "expression"), TriggerValueCondition::compile);
        }

        private void schedule(String id, Set<String> ports, Visit parent) {
            List<CanvasGraph.Edge> edges = outgoing.getOrDefault(id, List.of());
            // Edges are pushed in reverse, so the edge declared first is popped and run first.
            for (int index = edges.size() - 1; index >= 0; index--) {
                CanvasGraph.Edge edge = edges.get(index);
                if (ports.contains(edge.fromPort()))
                    pending.push(new Visit(edge.to(), parent.stopAt, parent.pass, parent.depth + 1, parent.path));
            }
        }

        /**
         * Evaluates the expression and compares it with the first 16 case entries in order; the
         * first equal one gives a 1-based port, so a match on the third entry gives "case3".
         * Non-primitive entries are skipped but still use up their index, and a failed expression
         * or a missing cases array gives "default".
         */
        private String selectCase(JsonObject config) {
            ChannelValue actual = BehaviorOutputSyntax.evaluate(configString(config, "expression"),
                    eventValue, channels).orElse(null);
            JsonElement entries = config.get("cases");
            if (actual != null && entries != null && entries.isJsonArray()) {
                JsonArray cases = entries.getAsJsonArray();
                for (int index = 0; index < Math.min(16, cases.size()); index++) {
                    JsonElement entry = cases.get(index);
                    if (!entry.isJsonPrimitive()) continue;
                    Optional<ChannelValue> expected = BehaviorOutputSyntax.evaluate(entry.getAsString(),
                            eventValue, channels);
                    if (expected.isPresent() && sameValue(actual, expected.orElseThrow()))
                        return "case" + (index + 1);
                }
            }
            return "default";
        }

        private static final class WaitState {
            private final Visit visit;
            private final TriggerValueCondition.Compiled condition;
            private final long deadline;
            /**
             * Starts at Long.MIN_VALUE so the first poll is never skipped as a repeat.
             */
            private long lastPoll = Long.MIN_VALUE;
            private Map<String, Optional<ChannelValue>> observed = Map.of();
            private boolean initialized;
            private boolean matched;
            private WaitState(Visit visit, TriggerValueCondition.Compiled condition, long deadline) {
                this.visit = visit; this.condition = condition; this.deadline = deadline;
            }
        }

        /**
         * A stack frame is either a node visit or a loop waiting for its next iteration check.
         */
        private sealed interface Frame permits Visit, Loop {}
        private record Visit(String id, Set<String> stopAt, long pass, int depth,
                Set<String> path) implements Frame {}
        private record Loop(Visit parent, CanvasGraph.Node node, int iteration, int limit,
                boolean conditional) implements Frame {}
    }

    /** Collects every behaviour the cursor yields into an immutable list. */
    public static List<TriggerBehavior> execute(CanvasGraph graph, String eventId,
            Collection<TriggerBehavior> behaviors,
            Function<String, Optional<ChannelValue>> channels,
            Optional<ChannelValue> eventValue) {
        // Uses tick 0 for every call to next.
        Cursor cursor = start(graph, eventId, behaviors, channels, eventValue);
        List<TriggerBehavior> result = new ArrayList<>(); Optional<TriggerBehavior> next;
        while ((next = cursor.next()).isPresent()) result.add(next.orElseThrow());
        return List.copyOf(result);
    }

    /**
     * Real values are compared component by component with Double.compare, and Bool values by
     * value. Anything else is compared in JSON form, where numbers go through BigDecimal so that 1
     * and 1.0 are equal; for example the Text "1.0" parses to a number and equals a one-component
     * Real 1.
     */
    private static boolean sameValue(ChannelValue left, ChannelValue right) {
        if (left instanceof ChannelValue.Real first && right instanceof ChannelValue.Real second) {
            if (first.components().size() != second.components().size()) return false;
            for (int index = 0; index < first.components().size(); index++) {
                if (Double.compare(first.components().get(index), second.components().get(index)) != 0) return false;
            }
            return true;
        }
        if (left instanceof ChannelValue.Bool first && right instanceof ChannelValue.Bool second)
            return first.value() == second.value();
        JsonElement first = valueJson(left), second = valueJson(right);
        if (first.isJsonPrimitive() && second.isJsonPrimitive() && first.getAsJsonPrimitive().isNumber()
                && second.getAsJsonPrimitive().isNumber()) {
            // If a conversion fails, the values count as unequal.
            try { return first.getAsBigDecimal().compareTo(second.getAsBigDecimal()) == 0; }
            catch (RuntimeException ignored) { return false; }
        }
        return first.equals(second);
    }

    private static JsonElement valueJson(ChannelValue value) {
        // A one-component Real becomes a bare number and a longer one becomes an array; Text is
        // parsed as JSON, and text that does not parse becomes a plain string.
        return switch (value) {
            case ChannelValue.Bool bool -> new JsonPrimitive(bool.value());
            case ChannelValue.Real real -> {
                if (real.components().size() == 1) yield new JsonPrimitive(real.components().getFirst());
                JsonArray values = new JsonArray();
                real.components().forEach(values::add);
                yield values;
            }
            case ChannelValue.Text text -> { try {
                yield JsonParser.parseString(text.value()); }
                catch (RuntimeException ignored) { yield new JsonPrimitive(text.value()); } }
        };
    }

    private static String configString(JsonObject config, String key) {
        // Missing and null keys give "", and so do values that getAsString rejects, such as
        // objects.
        try { JsonElement value = config.get(key);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        } catch (RuntimeException ignored) { return ""; }
    }

    private static Integer configExprInt(JsonObject config, String key, Integer fallback,
            Optional<ChannelValue> eventValue, Function<String, Optional<ChannelValue>> channels) {
        // Only a blank key uses the fallback; otherwise the result of resolveInt is returned as it
        // is, null included.
        String raw = configString(config, key); if (raw.isBlank()) return fallback;
        return ChannelExpr.resolveInt(raw, eventValue, channels);
    }
}
