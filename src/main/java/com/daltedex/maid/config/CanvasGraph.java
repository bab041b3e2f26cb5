/*
 * Parses a node-canvas JSON document into an immutable graph of nodes, port-to-port edges, pan and
 * zoom, and writes it back as JSON at the current schema version. Parsing skips malformed or
 * surplus entries, truncates strings, drops edges whose endpoints are not parsed nodes, and keeps
 * only the first edge per source node and output port. The private constructor applies the edge
 * rules again, so graphs from the Builder obey them too. reachableBehaviorIds walks the edges
 * depth-first from an event node, and orderBehaviors uses that walk to filter and reorder a
 * caller's behaviour list.
 */
package com.daltedex.maid.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
 * Bounded node-canvas JSON parser and immutable graph representation.
 *
 * <p>Canvases of version 2 or later with an edges array are explicit: behaviours
 * are ordered only through this graph.
 */
public final class CanvasGraph {
    /**
     * Always written by toJson; parse accepts versions 1 through this value and rejects others.
     */
    public static final int SCHEMA_VERSION = 3;
    public static final int MAX_NODES = 256;
    public static final int MAX_EDGES = 512;
    public static final int MAX_ID_CODEPOINTS = 96;
    public static final int MAX_PORT_CODEPOINTS = 48;
    public static final int MAX_TYPE_CODEPOINTS = 64;
    public static final int MAX_CONFIG_CODEPOINTS = 8192;
    /**
     * Lower zoom bound; clampZoom caps the upper end at 2.5.
     */
    public static final double MIN_ZOOM = 0.1D;

    private final List<Node> nodes;
    private final List<Edge> edges;
    private final double panX;
    private final double panY;
    private final double zoom;
    /**
     * True only for parsed canvases of version 2 or later that have an "edges" key, or for any
     * Builder output; reachableBehaviorIds and orderBehaviors rely on it.
     */
    private final boolean explicitEdges;

    private CanvasGraph(List<Node> nodes, List<Edge> edges, double panX, double panY,
            double zoom, boolean explicitEdges) {
        this.nodes = List.copyOf(nodes);
        this.edges = canonicalEdges(edges);
        this.panX = finiteOr(panX, 0D);
        this.panY = finiteOr(panY, 0D);
        this.zoom = clampZoom(zoom);
        this.explicitEdges = explicitEdges;
    }

    /**
     * Keeps the first occurrence of each exact edge key and the first edge for each source node
     * and output port, and stops accepting after MAX_EDGES. Example: A.out→B.in followed by
     * A.out→C.in keeps only the first, because output A/out is already taken. Endpoints are not
     * checked here; callers filter them first.
     */
    private static List<Edge> canonicalEdges(Collection<Edge> source) {
        if (source == null || source.isEmpty()) return List.of();
        List<Edge> result = new ArrayList<>();
        Set<String> seenEdges = new HashSet<>();
        Set<String> occupiedOutputs = new HashSet<>();
        for (Edge edge : source) {
            // A duplicate key short-circuits before the output is claimed, so an exact repeat
            // never blocks anything new.
            if (edge != null && result.size() < MAX_EDGES && seenEdges.add(edge.key())
                    && occupiedOutputs.add(edge.from() + '\0' + edge.fromPort())) {
                result.add(edge);
            }
        }
        return List.copyOf(result);
    }

    public static CanvasGraph empty() {
        return new CanvasGraph(List.of(), List.of(), 0D, 0D, 1D, false);
    }

    /**
     * Lenient entry point: malformed JSON and an unsupported version both yield the empty graph.
     */
    public static CanvasGraph parse(String source) {
        if (source == null || source.isBlank()) return empty();
        try {
            return parse(JsonParser.parseString(source));
        } catch (RuntimeException ignored) {
            return empty();
        }
    }

    /** Parser that throws on malformed JSON or an unsupported version instead of returning an empty graph. */
    public static CanvasGraph parseStrict(String source) {
        // Null or blank input is still the empty graph rather than an error.
        if (source == null || source.isBlank()) return empty();
        return parse(JsonParser.parseString(source));
    }

    /** Normalize JSON to the current bounded schema. */
    public static String normalize(String source) {
        // Uses the lenient parse, so unreadable input normalizes to an empty version-3 canvas; a
        // version-1 canvas comes back with an edges array and reparses as explicit.
        return parse(source).toJson();
    }

    private static CanvasGraph parse(JsonElement parsed) {
        if (parsed == null || parsed.isJsonNull()) return empty();
        JsonObject root;
        // A bare JSON array is taken as the node list; with no version key it counts as version 1,
        // so the graph is not explicit.
        if (parsed.isJsonArray()) {
            root = new JsonObject();
            root.add("nodes", parsed);
        } else if (parsed.isJsonObject()) {
            root = parsed.getAsJsonObject();
        } else {
            return empty();
        }
        // A missing or unreadable version falls back to 1.
        int version = integer(root, "version", 1);
        if (version < 1 || version > SCHEMA_VERSION) {
            throw new JsonSyntaxException("unsupported canvas graph version");
        }
        List<Node> nodeList = new ArrayList<>();
        Map<String, Node> nodeById = new LinkedHashMap<>();
        JsonElement nodeJson = root.get("nodes");
        if (nodeJson != null && nodeJson.isJsonArray()) {
            for (JsonElement element : nodeJson.getAsJsonArray()) {
                // Uses continue rather than break, so once the cap is reached the remaining
                // entries are read but skipped.
                if (!element.isJsonObject() || nodeList.size() >= MAX_NODES) continue;
                Node node = Node.fromJson(element.getAsJsonObject());
                // Invalid nodes come back null and are dropped; for a repeated id the first node
                // wins.
                if (node != null && nodeById.putIfAbsent(node.id(), node) == null) nodeList.add(node);
            }
        }
        List<Edge> edgeList = new ArrayList<>();
        Set<String> seenEdgeIdentities = new HashSet<>();
        Set<String> occupiedOutputs = new HashSet<>();
        JsonElement edgeJson = root.get("edges");
        if (edgeJson != null && edgeJson.isJsonArray()) {
            for (JsonElement element : edgeJson.getAsJsonArray()) {
                if (!element.isJsonObject() || edgeList.size() >= MAX_EDGES) continue;
                Edge edge = Edge.fromJson(element.getAsJsonObject());
                // Nodes are parsed first, so edges that point at dropped, duplicate or over-cap
                // nodes are discarded here.
                if (edge == null || !nodeById.containsKey(edge.from()) || !nodeById.containsKey(edge.to())) continue;
                String edgeKey = edge.key();
                String outputKey = edge.from() + '\0' + edge.fromPort();
                // Same uniqueness rules as canonicalEdges; only accepted edges count toward
                // MAX_EDGES.
                if (seenEdgeIdentities.add(edgeKey) && occupiedOutputs.add(outputKey)) edgeList.add(edge);
            }
        }
        // The key only has to be present, so an empty edges array still makes a version-2 or later
        // canvas explicit. A version-1 canvas keeps its edges, but reachableBehaviorIds returns
        // nothing for it.
        boolean explicit = version >= 2 && root.has("edges");
        return new CanvasGraph(nodeList, edgeList, number(root, "panX", 0D),
                number(root, "panY", 0D), number(root, "zoom", 1D), explicit);
    }

    public List<Node> nodes() { return nodes; }
    public List<Edge> edges() { return edges; }
    public double panX() { return panX; }
    public double panY() { return panY; }
    public double zoom() { return zoom; }
    public boolean hasExplicitEdges() { return explicitEdges; }

    /**
     * Linear search by exact id.
     */
    public Optional<Node> node(String id) {
        if (id == null) return Optional.empty();
        return nodes.stream().filter(node -> node.id().equals(id)).findFirst();
    }

    /**
     * Results keep the stored edge order; a blank id yields an empty list.
     */
    public List<Edge> outgoing(String nodeId) {
        if (nodeId == null || nodeId.isBlank()) return List.of();
        return edges.stream().filter(edge -> edge.from().equals(nodeId)).toList();
    }

    public List<Edge> incoming(String nodeId) {
        if (nodeId == null || nodeId.isBlank()) return List.of();
        return edges.stream().filter(edge -> edge.to().equals(nodeId)).toList();
    }

    /**
     * The first EVENT node in node order.
     */
    public Optional<Node> eventNode() {
        return nodes.stream().filter(node -> node.kind() == Kind.EVENT).findFirst();
    }

    public Optional<Node> eventNode(String id) {
        return node(id).filter(node -> node.kind() == Kind.EVENT);
    }

    /**
     * Any JSON primitive is returned as text, so numbers and booleans are stringified; arrays,
     * objects, null and missing keys give empty. node.config() hands back a deep copy on each
     * call.
     */
    public Optional<String> configString(String nodeId, String key) {
        if (key == null || key.isBlank()) return Optional.empty();
        return node(nodeId).flatMap(node -> {
            JsonElement value = node.config().get(key);
            if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) return Optional.empty();
            try {
                return Optional.ofNullable(value.getAsString());
            } catch (RuntimeException ignored) {
                return Optional.empty();
            }
        });
    }

    /**
     * A non-numeric string makes getAsInt throw, which is reported as empty instead of failing.
     */
    public OptionalInt configInt(String nodeId, String key) {
        if (key == null || key.isBlank()) return OptionalInt.empty();
        return node(nodeId).flatMap(node -> {
            JsonElement value = node.config().get(key);
            if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) return Optional.empty();
            try {
                return Optional.of(value.getAsInt());
            } catch (RuntimeException ignored) {
                return Optional.empty();
            }
        }).map(OptionalInt::of).orElseGet(OptionalInt::empty);
    }

    /**
     * Always writes the current version and an edges array, even an empty one.
     */
    public String toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("version", SCHEMA_VERSION);
        JsonArray nodeArray = new JsonArray();
        for (Node node : nodes) nodeArray.add(node.toJson());
        object.add("nodes", nodeArray);
        JsonArray edgeArray = new JsonArray();
        for (Edge edge : edges) edgeArray.add(edge.toJson());
        object.add("edges", edgeArray);
        object.addProperty("panX", panX);
        object.addProperty("panY", panY);
        object.addProperty("zoom", zoom);
        return object.toString();
    }

    /** Behaviour ids reachable from the first event node, in deterministic edge order. */
    public List<String> reachableBehaviorIds() { return reachableBehaviorIds(null); }

    /**
     * Behaviour ids reachable from the requested event, or from the first event node when no
     * event is named; falls back to the legacy channel-activated event node.
     */
    public List<String> reachableBehaviorIds(String eventId) {
        // Canvases without explicit edges, or with none, order nothing.
        if (!explicitEdges || edges.isEmpty()) return List.of();
        Map<String, Node> byId = new LinkedHashMap<>();
        nodes.forEach(node -> byId.put(node.id(), node));
        Map<String, List<Edge>> bySource = new LinkedHashMap<>();
        // Groups outgoing edges by source while keeping their stored order.
        for (Edge edge : edges) bySource.computeIfAbsent(edge.from(), ignored -> new ArrayList<>()).add(edge);
        ArrayDeque<String> stack = new ArrayDeque<>();
        // A named start is used only if it exists and is an EVENT node. A name that does not match
        // skips the first-event choice below and goes straight to the channel-activated fallback.
        if (eventId != null && !eventId.isBlank()) {
            Node requested = byId.get(eventId);
            if (requested != null && requested.kind() == Kind.EVENT) stack.push(requested.id());
        }
        if (stack.isEmpty() && (eventId == null || eventId.isBlank())) {
            nodes.stream().filter(node -> node.kind() == Kind.EVENT).findFirst().ifPresent(node -> stack.push(node.id()));
        }
        // Fallback start chosen by id alone; its kind is not checked.
        if (stack.isEmpty() && byId.containsKey("$event:channel_activated")) stack.push("$event:channel_activated");
        if (stack.isEmpty()) return List.of();
        Set<String> visited = new LinkedHashSet<>();
        List<String> ordered = new ArrayList<>();
        // Iterative depth-first walk. A node can be pushed twice before it is visited, so
        // duplicates are rejected when popped.
        while (!stack.isEmpty()) {
            String nodeId = stack.pop();
            if (!visited.add(nodeId)) continue;
            Node node = byId.get(nodeId);
            if (node == null) continue;
            // Only BEHAVIOR nodes are recorded; EVENT and LOGIC nodes are passed through. Example:
            // edges E→L, E→B2, L→B1 visit E, L, B1, B2 and give [B1, B2].
            if (node.kind() == Kind.BEHAVIOR) ordered.add(node.id());
            List<Edge> next = bySource.getOrDefault(nodeId, List.of());
            // Push in reverse so edges are visited in their stored order.
            for (int index = next.size() - 1; index >= 0; index--) {
                Edge edge = next.get(index);
                if (!visited.contains(edge.to())) stack.push(edge.to());
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * Orders a behaviour collection according to reachable graph nodes.
     * Canvases without explicit edges keep their original order.
     */
    public static <T> List<T> orderBehaviors(String graphJson, Collection<T> fallback, Function<T, String> idOf) {
        // With no event name, the walk starts from the first event node.
        return orderBehaviors(graphJson, null, fallback, idOf);
    }

    public static <T> List<T> orderBehaviors(String graphJson, String eventId,
            Collection<T> fallback, Function<T, String> idOf) {
        List<T> source = fallback == null ? List.of() : List.copyOf(fallback);
        if (source.isEmpty()) return source;
        // A malformed graph parses as empty and is not explicit, so the fallback order is returned
        // unchanged.
        CanvasGraph graph = parse(graphJson);
        if (!graph.hasExplicitEdges()) return source;
        List<String> reachable = graph.reachableBehaviorIds(eventId);
        // An explicit graph with nothing reachable drops every behaviour instead of falling back.
        if (reachable.isEmpty()) return List.of();
        Map<String, T> byId = new HashMap<>();
        for (T behavior : source) {
            if (behavior == null) continue;
            final String id;
            id = idOf.apply(behavior);
            if (id == null || id.isBlank()) continue;
            // Behaviours with a blank id are ignored; for a repeated id the first behaviour wins.
            byId.putIfAbsent(id, behavior);
        }
        List<T> result = new ArrayList<>();
        // Output follows reachable order. Reachable ids with no behaviour are skipped, and
        // unreachable behaviours are dropped.
        for (String id : reachable) {
            T behavior = byId.get(id);
            if (behavior != null) result.add(behavior);
        }
        return List.copyOf(result);
    }

    public enum Kind { EVENT, BEHAVIOR, LOGIC }

    /**
     * The compact constructor truncates id and type to their code-point limits and rejects them if
     * blank. It deep-copies config and rejects it if its compact JSON exceeds
     * MAX_CONFIG_CODEPOINTS. Non-finite coordinates become 0, and all coordinates are clamped to
     * ±1,000,000.
     */
    public record Node(String id, Kind kind, String type, JsonObject config, double x, double y) {
        public Node {
            id = bounded(id, MAX_ID_CODEPOINTS, "node id");
            if (id.isBlank()) throw new IllegalArgumentException("node id is blank");
            kind = Objects.requireNonNull(kind, "node kind");
            type = bounded(type, MAX_TYPE_CODEPOINTS, "node type");
            if (type.isBlank()) throw new IllegalArgumentException("node type is blank");
            // The copy, together with the copying config() accessor, keeps the record's JSON from
            // being changed through a shared reference.
            config = config == null ? new JsonObject() : config.deepCopy();
            if (config.toString().codePointCount(0, config.toString().length()) > MAX_CONFIG_CODEPOINTS) {
                throw new IllegalArgumentException("node config is too large");
            }
            x = clampCoordinate(finiteOr(x, 0D));
            y = clampCoordinate(finiteOr(y, 0D));
        }
        public Node(String id, Kind kind, String type) { this(id, kind, type, new JsonObject(), 0D, 0D); }
        public JsonObject config() { return config.deepCopy(); }

        /**
         * Returns null instead of throwing, so parse can skip bad entries; a missing or blank id
         * from both "id" and "key" ends up here. An unknown kind becomes LOGIC.
         */
        private static Node fromJson(JsonObject object) {
            try {
                String id = string(object, "id", string(object, "key", ""));
                String rawKind = string(object, "kind", "LOGIC");
                Kind kind;
                try {
                    kind = Kind.valueOf(rawKind.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    kind = Kind.LOGIC;
                }
                // Type falls back to the raw "kind" text, so {"kind":"loop"} gives a LOGIC node of
                // type "loop".
                String type = string(object, "type", string(object, "kind", "logic"));
                if (kind == Kind.LOGIC && object.has("kind") && !object.has("type")) {
                    type = object.get("kind").getAsString();
                }
                JsonObject config = object.has("config") && object.get("config").isJsonObject()
                        ? object.getAsJsonObject("config") : new JsonObject();
                // Flat "expression", "iterations" and "cases" keys are folded in only when no
                // non-empty config object was supplied.
                if (config.isEmpty()) {
                    copyIfPresent(object, config, "expression");
                    copyIfPresent(object, config, "iterations");
                    copyIfPresent(object, config, "cases");
                }
                return new Node(id, kind, type, config, number(object, "x", 0D), number(object, "y", 0D));
            } catch (RuntimeException ignored) { return null; }
        }

        private JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("id", id);
            object.addProperty("kind", kind.name());
            object.addProperty("type", type);
            object.add("config", config.deepCopy());
            object.addProperty("x", x);
            object.addProperty("y", y);
            return object;
        }
    }

    /**
     * Endpoints and ports are truncated before the blank check. A blank endpoint throws, while
     * blank ports default to "out" and "in".
     */
    public record Edge(String from, String fromPort, String to, String toPort) {
        public Edge {
            from = bounded(from, MAX_ID_CODEPOINTS, "edge source");
            to = bounded(to, MAX_ID_CODEPOINTS, "edge target");
            fromPort = bounded(fromPort, MAX_PORT_CODEPOINTS, "edge source port");
            toPort = bounded(toPort, MAX_PORT_CODEPOINTS, "edge target port");
            if (from.isBlank() || to.isBlank()) throw new IllegalArgumentException("edge endpoint blank");
            if (fromPort.isBlank()) fromPort = "out";
            if (toPort.isBlank()) toPort = "in";
        }
        public Edge(String from, String to) { this(from, "out", to, "in"); }
        /**
         * Returns null for edges with a blank endpoint, so parse drops them.
         */
        private static Edge fromJson(JsonObject object) {
            try {
                return new Edge(string(object, "from", ""), string(object, "fromPort", "out"),
                        string(object, "to", ""), string(object, "toPort", "in"));
            } catch (RuntimeException ignored) { return null; }
        }
        private JsonObject toJson() {
            JsonObject object = new JsonObject();
            object.addProperty("from", from);
            object.addProperty("fromPort", fromPort);
            object.addProperty("to", to);
            object.addProperty("toPort", toPort);
            return object;
        }
        /**
         * NUL-joined identity used for duplicate detection in parse, canonicalEdges and
         * Builder.addEdge.
         */
        public String key() { return from + '\0' + fromPort + '\0' + to + '\0' + toPort; }
    }

    /**
     * Mutable editor whose build() always produces an explicit-edge graph. addNode and addEdge
     * silently ignore null, duplicate or over-cap input, and addEdge enforces one edge per source
     * port.
     */
    public static final class Builder {
        private final List<Node> nodes = new ArrayList<>();
        private final List<Edge> edges = new ArrayList<>();
        private double panX;
        private double panY;
        private double zoom = 1D;

        public Builder() { }

        /**
         * Copies the lists and view of an existing graph, so edits do not touch the source.
         */
        public Builder(CanvasGraph source) {
            if (source != null) {
                nodes.addAll(source.nodes);
                edges.addAll(source.edges);
                panX = source.panX;
                panY = source.panY;
                zoom = source.zoom;
            }
        }

        public Builder addNode(Node node) {
            if (node != null && nodes.size() < MAX_NODES
                    && nodes.stream().noneMatch(existing -> existing.id().equals(node.id()))) nodes.add(node);
            return this;
        }

        public Builder addEdge(Edge edge) {
            if (edge != null && edges.size() < MAX_EDGES) {
                if (edges.stream().anyMatch(existing -> existing.key().equals(edge.key()))) return this;
                if (edges.stream().anyMatch(existing -> existing.from().equals(edge.from())
                        && existing.fromPort().equals(edge.fromPort()))) return this;
                edges.add(edge);
            }
            return this;
        }

        /**
         * Matches all four parts exactly and does not apply the "out"/"in" defaults, so stored
         * port names must be passed.
         */
        public Builder removeEdge(String from, String fromPort, String to, String toPort) {
            edges.removeIf(edge -> edge.from().equals(from) && edge.fromPort().equals(fromPort)
                    && edge.to().equals(to) && edge.toPort().equals(toPort));
            return this;
        }
        public Builder pan(double x, double y) { panX = finiteOr(x, 0D); panY = finiteOr(y, 0D); return this; }
        public Builder zoom(double value) { zoom = clampZoom(value); return this; }
        public CanvasGraph build() {
            Map<String, Node> nodeById = new HashMap<>();
            for (Node node : nodes) nodeById.put(node.id(), node);
            // Endpoints are checked only here, so nodes and edges may be added in any order. Edges
            // whose nodes were never added are dropped.
            List<Edge> validEdges = edges.stream()
                    .filter(edge -> nodeById.containsKey(edge.from()) && nodeById.containsKey(edge.to())).toList();
            return new CanvasGraph(nodes, validEdges, panX, panY, zoom, true);
        }
    }

    private static void copyIfPresent(JsonObject source, JsonObject target, String key) {
        if (source.has(key)) target.add(key, source.get(key).deepCopy());
    }

    /**
     * Null becomes empty. Truncation counts code points, so surrogate pairs are never split.
     */
    private static String bounded(String value, int max, String field) {
        String text = Objects.requireNonNullElse(value, "");
        if (text.codePointCount(0, text.length()) > max) {
            text = text.substring(0, text.offsetByCodePoints(0, max));
        }
        return text;
    }

    /**
     * A missing or null key, or a value that cannot be read as text, returns the fallback.
     */
    private static String string(JsonObject object, String key, String fallback) {
        try {
            JsonElement value = object.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsString();
        } catch (RuntimeException ignored) { return fallback; }
    }

    /**
     * Any read failure, including a non-numeric value, returns the fallback.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try { return object.has(key) ? object.get(key).getAsInt() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static double number(JsonObject object, String key, double fallback) {
        try { return object.has(key) ? object.get(key).getAsDouble() : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double clampCoordinate(double value) {
        return Math.max(-1_000_000D, Math.min(1_000_000D, value));
    }

    /**
     * A non-finite value becomes 1 and the result is clamped to [0.1, 2.5]; for example, 5 gives
     * 2.5.
     */
    private static double clampZoom(double value) {
        return Math.max(MIN_ZOOM, Math.min(2.5D, finiteOr(value, 1D)));
    }
}
