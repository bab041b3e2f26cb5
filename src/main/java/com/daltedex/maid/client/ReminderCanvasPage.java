/*
 * Edits reminder trigger rules as a node graph. It reads each rule's stored logic-graph JSON into
 * a shared CanvasState, draws nodes, wires and menus through a pan and zoom view transform, and
 * after each edit writes the whole graph back into every rule with persistGraph. The input
 * handlers change either the canvas state, the screen's draft rules or the view, and then mark the
 * screen dirty. The canvas and its undo and redo history live in a per-screen PageState held in a
 * static weak map, so they survive init running again for the same screen. init must run before
 * any rendering or input, because it loads the graph, fills in missing positions and builds the
 * editor widgets.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.compat.StructureMoveCompat;
import com.daltedex.maid.config.BehaviorOutputSyntax;
import com.daltedex.maid.config.CanvasGraph;
import com.daltedex.maid.config.ChannelExpr;
import com.daltedex.maid.config.ChannelTriggerMode;
import com.daltedex.maid.config.MaidStateCondition;
import com.daltedex.maid.config.TriggerBehavior;
import com.daltedex.maid.config.TriggerValueCondition;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.text.StewardText;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

final class ReminderCanvasPage extends AfnConfigPage {
    /**
     * Height in pixels of every context-menu and dropdown row. Row hit tests divide the mouse
     * offset from the menu top by this value.
     */
    private static final int MENU_ROW = 14;
    /**
     * A dropdown shows at most this many rows. One of them is always the leading "none selected"
     * row, so at most seven options are visible at once.
     */
    private static final int MAX_DROPDOWN_ROWS = 8;
    /**
     * Packed ARGB colors passed straight to GuiGraphics fill, renderOutline and drawString for the
     * flat menus.
     */
    private static final int MENU_PANEL_COLOR = -726575;
    private static final int MENU_OUTLINE_COLOR = -9807287;
    private static final int MENU_ROW_SELECTED = -2505058;
    private static final int MENU_TEXT_COLOR = -11450306;
    private static final int WIRE_COLOR = -1521558;
    /**
     * Screen-pixel radius for picking a port to start a wire. Dropping a wire uses the slightly
     * larger drop tolerance, so a release near a port still connects.
     */
    private static final double PORT_START_TOLERANCE = 4.0;
    private static final double PORT_DROP_TOLERANCE = 5.0;
    /**
     * Each node is drawn at depth NODE_Z_BASE + index * NODE_Z_STEP in render order, and its
     * widgets and ports are nudged a little above that layer.
     */
    private static final double NODE_Z_BASE = 1.0;
    private static final double NODE_Z_STEP = 0.5;
    /**
     * Legacy id of the single channel-activated event. loadGraph remaps a node with this id to the
     * owning rule's own event id, and new canvas states start with it selected.
     */
    private static final String EVENT_ID = "$event:channel_activated";
    /**
     * Inertial pan decays by exp(-PAN_DAMPING * dt) per frame and stops below PAN_STOP_SPEED
     * pixels per second. A pan release hands on PAN_RELEASE_SCALE of the measured drag speed.
     */
    private static final double PAN_DAMPING = 5.5;
    private static final double PAN_STOP_SPEED = 18.0;
    private static final double PAN_RELEASE_SCALE = 0.65;
    /**
     * Zoom eases toward its target by a factor of 1 - exp(-ZOOM_DAMPING * dt) per frame. It snaps
     * to the target once within ZOOM_EPSILON of it, relative to the target size.
     */
    private static final double ZOOM_DAMPING = 16.0;
    private static final double ZOOM_EPSILON = 0.001;
    /**
     * Limit, in screen pixels per second, on the pan velocity measured while dragging.
     */
    private static final double MAX_FLICK_SPEED = 3200.0;
    /**
     * Page state keyed by screen. The weak keys let a closed screen's canvas and history be
     * collected, and the synchronized wrapper guards only the map itself.
     */
    private static final Map<AfnHousekeeperScreen, PageState> STATES = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Undo keeps at most this many snapshots; pushUndo drops the oldest ones beyond it.
     */
    private static final int MAX_HISTORY = 50;

    private final AfnHousekeeperScreen screen;
    /**
     * state is the canvas held by pageState. Both stay null until init runs, and most methods
     * return early while state is null.
     */
    private PageState pageState;
    private CanvasState state;
    /**
     * The reminder rules shown on the canvas, in draft order. After init this is a mutable copy
     * that addEvent and removeNode change. rule starts as the first of them, or null when there
     * are none.
     */
    private List<AfnHousekeeperDraft.TriggerRule> rules = List.of();
    private AfnHousekeeperDraft.TriggerRule rule;
    /**
     * Canvas body rectangle in screen pixels, fixed at init. Width and height are at least 1.
     */
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Zoom animation state. zoomTarget is where state.zoom is heading. The focus fields pin one
     * world point to one screen point, so the pan can be recomputed every frame while the zoom
     * changes.
     */
    private double zoomTarget = 1.0;
    private boolean zoomAnimating;
    private double zoomFocusScreenX;
    private double zoomFocusScreenY;
    private double zoomFocusWorldX;
    private double zoomFocusWorldY;
    /**
     * Inertial pan speed in screen pixels per second. advanceViewMotion applies it only while no
     * pan drag is in progress.
     */
    private double panVelocityX;
    private double panVelocityY;
    /**
     * lastMotionMillis times the per-frame view step, and lastDragMillis times successive pan drag
     * events to estimate the release speed.
     */
    private long lastMotionMillis;
    private long lastDragMillis;
    /**
     * False while the view is still moving. advanceViewMotion persists the graph once, on the
     * first frame after the motion ends.
     */
    private boolean viewSettled = true;
    private boolean menuOpen;
    private boolean categoryMenuOpen;
    private boolean draggingNode;
    private boolean panning;
    private boolean connectDragging;
    /**
     * Whether the pending wire began at an output port. If it did, the other end must be an input,
     * and the reverse.
     */
    private boolean connectFromOutput = true;
    /**
     * Only one dropdown overlay should be open at a time. Each open method clears the others, and
     * closeTransientOverlays clears them all.
     */
    private boolean targetBindingMenuOpen;
    private boolean monitorBindingMenuOpen;
    private boolean workMenuOpen;
    private boolean structureMenuOpen;
    private int menuX;
    private int menuY;
    /**
     * Screen point the pending wire is drawn to. It follows the mouse until a drag starts, and
     * from then on it tracks the drag events.
     */
    private int connectMouseX;
    private int connectMouseY;
    /**
     * True while the menu shows the root canvas menu or one of its categories. In those menus the
     * category and back rows keep the menu open when clicked.
     */
    private boolean menuIsCategoryRoot;
    private int targetMenuX;
    private int targetMenuY;
    private int targetMenuWidth = 280;
    private int monitorMenuX;
    private int monitorMenuY;
    private int monitorMenuWidth = 280;
    private int workMenuX;
    private int workMenuY;
    private int workMenuWidth = 260;
    private int structureMenuX;
    private int structureMenuY;
    private int structureMenuWidth = 260;
    /**
     * Scroll offset, in option rows, shared by whichever dropdown is open. Each open method resets
     * it to 0.
     */
    private int dropdownScroll;
    /**
     * Key of the node each dropdown edits. It is cleared when that dropdown closes.
     */
    private String targetMenuBehaviorId = "";
    private String monitorMenuEventId = "";
    private String workMenuBehaviorId = "";
    private String structureMenuBehaviorId = "";
    /**
     * Screen point where nodes added from the menu appear. spawnPosition converts it to world
     * coordinates at the moment of adding.
     */
    private double spawnMouseX;
    private double spawnMouseY;
    private List<MenuEntry> menuEntries = List.of();

    /**
     * Index of the open category in the canvas menu (0 events, 1 actions, 2 logic), or -1 at the
     * root.
     */
    private int expandedMenuCategory = -1;
    private static final int MENU_WIDTH = 168;
    /**
     * Node being dragged. dragDX and dragDY hold the world offset from its corner to the grab
     * point, so the node does not jump under the cursor.
     */
    private String draggingId = "";
    /**
     * Node and port of the wire being drawn. An empty connectFrom means no wire is pending.
     */
    private String connectFrom = "";
    private String connectPort = "out";
    private double dragDX;
    private double dragDY;
    private final CanvasEditors editors;

    /**
     * Custom node titles by node id. They are read from each node's nodeName config and saved back
     * the same way.
     */
    private final Map<String, String> nodeNames = new LinkedHashMap<>();

    /**
     * Collapsed flags by node id. A collapsed node uses the compact layout.
     */
    private final Map<String, Boolean> collapsedNodes = new LinkedHashMap<>();

    /**
     * The previous header click. A second click on the same node within 350 ms starts title
     * editing.
     */
    private String lastClickedNodeId = "";
    private long lastNodeClickMillis;

    /**
     * Inline title editor: the id of the node being renamed (empty when none), its text, and the
     * cursor as a char index into that text.
     */
    private String editingNodeId = "";
    private String editingNodeName = "";
    private int editingNodeCursor;

    /**
     * Set by any view or graph change not yet written to the rules. persistGraph clears it, and
     * pushUndo, undo and redo persist first while it is set.
     */
    private boolean graphTouched;

    /**
     * Set by loadGraph when no rule stored a viewport, so that init fits the view around all
     * nodes.
     */
    private boolean fitOnInit;
    /**
     * Makes one node drag push a single undo snapshot, on its first movement.
     */
    private boolean dragUndoPushed;

    /**
     * True only during the per-node widget pass in render, and reported through
     * manualWidgetPass().
     */
    private boolean manualWidgetPass;

    boolean manualWidgetPass() {
        return manualWidgetPass;
    }
    /**
     * Toolbar and document overlay helper. It gets the first chance at clicks, keys, typed
     * characters and scrolls.
     */
    private final CanvasDocuments documents;

    /**
     * Both helpers receive this page and the screen. No canvas is loaded until init runs.
     */
    ReminderCanvasPage(AfnHousekeeperScreen screen) {
        super(screen);
        this.screen = screen;
        this.documents = new CanvasDocuments(this, screen);
        this.editors = new CanvasEditors(this, screen);
    }

    @Override
    void init() {
        // Reuses this screen's page state or creates one, so history and the canvas object outlive
        // repeated init calls.
        pageState = STATES.computeIfAbsent(screen, ignored -> new PageState());
        x = screen.canvasBodyLeft();
        y = screen.panelBodyTop();
        width = Math.max(1, screen.canvasBodyRight() - x);
        height = Math.max(1, screen.panelBodyBottom() - y);
        // Rules are selected again on every init, which also repairs the screen's selected trigger
        // key.
        rules = selectRules();
        rule = rules.isEmpty() ? null : rules.getFirst();
        state = null;
        editors.clear();
        // Transient interaction state (menus, drags, wires, title editing) is reset here, but the
        // stored canvas and history are not.
        menuOpen = false;
        lastClickedNodeId = "";
        editingNodeId = "";
        editingNodeName = "";
        editingNodeCursor = 0;
        screen.setFocused(null);
        draggingNode = false;
        panning = false;
        draggingId = "";
        connectFrom = "";
        connectDragging = false;
        dragUndoPushed = false;
        targetBindingMenuOpen = false;
        targetMenuBehaviorId = "";
        monitorBindingMenuOpen = false;
        monitorMenuEventId = "";
        workMenuOpen = false;
        workMenuBehaviorId = "";
        structureMenuOpen = false;
        structureMenuBehaviorId = "";
        // Order matters here. loadGraph rebuilds the canvas from the rules' JSON, ensureNodes
        // gives every node a position, and only then are editor widgets created for those nodes
        // and placed.
        state = pageState.canvas;
        loadGraph();
        ensureNodes();
        editors.createAll(rules, state.eventNodes, state.logic);
        editors.reposition(nodes());
        // Runs only when loadGraph found no saved pan or zoom in any rule.
        if (fitOnInit) fitCanvas();
    }

    /**
     * Returns a mutable copy of the draft's reminder rules and keeps the screen's selected trigger
     * key pointing at one of them. An unknown key falls back to the first rule, and an empty list
     * clears the key.
     */
    private List<AfnHousekeeperDraft.TriggerRule> selectRules() {
        List<AfnHousekeeperDraft.TriggerRule> values = new ArrayList<>(reminderRules());
        if (!values.isEmpty()) {
            if (values.stream().noneMatch(value -> value.key().equals(screen.selectedTriggerKey())))
                screen.setSelectedTriggerKey(values.getFirst().key());
            return values;
        }
        screen.setSelectedTriggerKey("");
        return new ArrayList<>();
    }

    /**
     * Rebuilds the canvas from each rule's logic-graph JSON. persistGraph writes one shared graph
     * to every rule, so a repeated JSON string is read only once and later copies only record
     * ownership. Positions, owners and event types keep the first value seen. An edge is kept once
     * per key and once per output port.
     */
    private void loadGraph() {
        state.positions.clear();
        state.logic.clear();
        state.eventNodes.clear();
        state.edges.clear();
        state.hiddenChannels.clear();
        state.owners.clear();
        state.foreignNodes.clear();
        state.eventTypes.clear();
        nodeNames.clear();
        collapsedNodes.clear();
        state.panX = 0;
        state.panY = 0;
        state.zoom = 1;
        state.emptyCanvas = false;
        // viewportLoaded takes pan and zoom from the first graph that stores them. everyLegacy
        // stays true only while no rule's graph has explicit edges.
        boolean viewportLoaded = false;
        boolean everyLegacy = true;
        Set<String> loadedGraphs = new HashSet<>();
        Set<String> edgeKeys = new HashSet<>();
        // outputKeys allows one outgoing edge per output port, the same rule that finishConnection
        // keeps.
        Set<String> outputKeys = new HashSet<>();
        for (AfnHousekeeperDraft.TriggerRule current : rules) {
            String raw = current.logicGraph();
            CanvasGraph graph = CanvasGraph.parse(raw);
            // Only a page with a single rule can be an empty canvas, in which that rule's channel
            // event node is not shown.
            if (rules.size() == 1 && isEmptyCanvasGraph(raw)) state.emptyCanvas = true;
            everyLegacy &= raw == null || raw.isBlank() || !graph.hasExplicitEdges();
            collectForeignNodes(raw);
            readHiddenChannels(raw);
            String expectedEvent = eventId(current);
            // The rule's event node is found by its own id, then by the legacy channel id, then as
            // the graph's only event node.
            CanvasGraph.Node event = graph.eventNode(expectedEvent)
                    .or(() -> graph.nodes().stream()
                            .filter(node -> node.kind() == CanvasGraph.Kind.EVENT
                                    && ("$event:channel_activated".equals(node.id()) || graph.nodes().stream().filter(value -> value.kind() == CanvasGraph.Kind.EVENT).count() == 1))
                            .findFirst())
                    .orElse(null);
            // Settings stored on the event node override the rule's own values. A blank input
            // binding key is ignored.
            if (event != null) {
                graph.configString(event.id(), "inputBindingKey")
                        .filter(value -> !value.isBlank()).ifPresent(current::setInputBindingKey);
                graph.configString(event.id(), "cooldownTicks").ifPresent(current::setCooldownTicks);
                graph.configString(event.id(), "valueCondition")
                        .or(() -> graph.configString(event.id(), "condition"))
                        .ifPresent(current::setValueCondition);
            }
            // A graph string already read for another rule only records this rule as owner of its
            // event and behaviors; node parsing is skipped for it.
            if (raw != null && !raw.isBlank() && !loadedGraphs.add(raw)) {
                for (AfnHousekeeperDraft.Behavior behavior : current.behaviors())
                    state.owners.put(behavior.key(), current.key());
                state.owners.put(expectedEvent, current.key());
                continue;
            }
            // Distance units are resolution-independent, so resizing the window never moves
            // saved canvas offsets. Coordinates from the old normalized contract are
            // migrated once into the same scale of one window body.
            boolean worldCoordinates = hasWorldCoordinates(raw);
            if (!viewportLoaded && hasStoredViewport(raw)) {
                state.panX = graph.panX();
                state.panY = graph.panY();
                state.zoom = clampZoom(graph.zoom());
                viewportLoaded = true;
            }
            Map<String, String> remap = new LinkedHashMap<>();
            for (CanvasGraph.Node node : graph.nodes()) {
                // The legacy channel event id becomes this rule's event id. The same remap table
                // is applied to edge ends and legacy positions below.
                String id = node.kind() == CanvasGraph.Kind.EVENT && "$event:channel_activated".equals(node.id()) ? expectedEvent : node.id();
                remap.put(node.id(), id);
                // Extra event nodes are those other than the rule's own event and the legacy
                // channel event. EventNode.from returns null for channel-activated types.
                if (node.kind() == CanvasGraph.Kind.EVENT && !id.equals(expectedEvent) && !id.equals("$event:channel_activated")) {
                    EventNode eventNode = EventNode.from(node);
                    if (eventNode != null && eventNodeById(eventNode.id) == null) state.eventNodes.add(eventNode);
                }
                if (node.kind() == CanvasGraph.Kind.LOGIC && logicByKey(id) == null) {
                    LogicNode logic = LogicNode.from(new CanvasGraph.Node(id, node.kind(), node.type(), node.config(), node.x(), node.y()));
                    if (logic != null) state.logic.add(logic);
                }
                // Graphs without world coordinates store fractions of the canvas body, so they are
                // scaled by the current size. For example, x 0.5 on a body 600 wide becomes world
                // x 300.
                state.positions.putIfAbsent(id,
                        worldCoordinates ? new Position(node.x(), node.y())
                                : new Position(node.x() * width, node.y() * height));
                // A stored ownerRuleKey wins. Otherwise the rule whose graph is being read owns
                // the node.
                String owner = node.config().has("ownerRuleKey") ? node.config().get("ownerRuleKey").getAsString() : current.key();
                state.owners.putIfAbsent(id, owner);
                if (node.kind() == CanvasGraph.Kind.EVENT) {
                    String eventType = node.config().has("eventType")
                            ? node.config().get("eventType").getAsString()
                            : node.type();
                    state.eventTypes.putIfAbsent(id, eventType);
                }
                if (node.config().has("nodeName"))
                    nodeNames.put(id, node.config().get("nodeName").getAsString());
                if (node.config().has("collapsed"))
                    collapsedNodes.put(id, node.config().get("collapsed").getAsBoolean());
            }
            for (CanvasGraph.Edge edge : graph.edges()) {
                // Edge ends are remapped like node ids, and a legacy "out" port on a logic node
                // becomes that node's first branch port.
                String from = remap.getOrDefault(edge.from(), edge.from());
                CanvasGraph.Edge mapped = new CanvasGraph.Edge(from, normalizeLegacyPort(from, edge.fromPort()), remap.getOrDefault(edge.to(), edge.to()), edge.toPort());
                // An edge is dropped when its exact key was already seen or its output port
                // already has an edge.
                if (edgeKeys.add(mapped.key()) && outputKeys.add(mapped.from() + "\0" + mapped.fromPort())) state.edges.add(mapped);
            }

            // Entries in the older positions map only fill ids that still have no position.
            readLegacyPositions(raw, remap);
            // A rule's event and behaviors always belong to that rule, overriding any stored
            // ownerRuleKey.
            state.owners.put(expectedEvent, current.key());
            for (AfnHousekeeperDraft.Behavior behavior : current.behaviors()) state.owners.put(behavior.key(), current.key());
        }
        state.legacy = everyLegacy;
        // Without a stored viewport, init will fit the view. In either case the pan is clamped and
        // the view starts idle.
        fitOnInit = !viewportLoaded;
        state.panX = clampPan(state.panX);
        state.panY = clampPan(state.panY);
        zoomTarget = state.zoom;
        zoomAnimating = false;
        panVelocityX = 0;
        panVelocityY = 0;
        viewSettled = true;
        // persistGraph and pushUndo do nothing until this flag is set.
        state.loaded = true;
    }

    /**
     * Adds each primitive entry of the hiddenChannels array to the hidden set; rules listed there
     * show no channel event node. Blank or malformed JSON leaves the set unchanged.
     */
    private void readHiddenChannels(String raw) {
        if (raw == null || raw.isBlank()) return;
        try {
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            JsonElement list = root.get("hiddenChannels");
            if (list == null || !list.isJsonArray()) return;
            for (JsonElement element : list.getAsJsonArray())
                if (element.isJsonPrimitive()) state.hiddenChannels.add(element.getAsString());
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * Keeps deep copies of nodes whose kind is not blank, EVENT, BEHAVIOR or LOGIC, so
     * persistGraph can write them back as they were. The first copy of each id wins, and malformed
     * JSON is skipped.
     */
    private void collectForeignNodes(String raw) {
        if (raw == null || raw.isBlank()) return;
        try {
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            JsonElement list = root.get("nodes");
            if (list == null || !list.isJsonArray()) return;
            for (JsonElement element : list.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                JsonObject node = element.getAsJsonObject();
                String kind = node.has("kind") ? node.get("kind").getAsString() : "";
                if (kind.isBlank() || "EVENT".equalsIgnoreCase(kind) || "BEHAVIOR".equalsIgnoreCase(kind) || "LOGIC".equalsIgnoreCase(kind)) continue;
                String id = node.has("id") ? node.get("id").getAsString() : "";
                if (!id.isBlank()) state.foreignNodes.putIfAbsent(id, node.deepCopy());
            }
        } catch (RuntimeException | LinkageError ignored) {}
    }

    /**
     * True if the root object has any of panX, panY or zoom. Invalid JSON or a root that is not an
     * object counts as no viewport.
     */
    private static boolean hasStoredViewport(String raw) {
        if (raw == null || raw.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            return root.has("panX") || root.has("panY") || root.has("zoom");
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * A graph is an empty canvas when it says so with emptyCanvas, or when it is version 3 or
     * later with an empty nodes array. Blank or unreadable input never is.
     */
    private static boolean isEmptyCanvasGraph(String raw) {
        if (raw == null || raw.isBlank()) return false;
        try {
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            if (root.has("emptyCanvas") && root.get("emptyCanvas").getAsBoolean()) return true;
            JsonElement nodes = root.get("nodes");
            return root.has("version") && root.get("version").getAsInt() >= 3
                    && nodes != null && nodes.isJsonArray() && nodes.getAsJsonArray().isEmpty();
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * True only for a root object whose coordinateSpace is exactly world-v1, the value
     * persistGraph writes. Any other graph gets its node coordinates scaled on load.
     */
    private boolean hasWorldCoordinates(String raw) {
        try {
            JsonElement parsed = raw == null || raw.isBlank() ? null : JsonParser.parseString(raw);
            return parsed != null && parsed.isJsonObject()
                    && "world-v1".equals(parsed.getAsJsonObject().get("coordinateSpace") == null
                    ? "" : parsed.getAsJsonObject().get("coordinateSpace").getAsString());
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Reads the older top-level positions object of normalized x and y per node id. Values are
     * clamped to 0..1, with 0.1 when missing, then scaled by the body size. For example, {x: 2} on
     * a 600 by 400 body gives (600, 40).
     */
    private void readLegacyPositions(String raw, Map<String, String> remap) {
        try {
            JsonElement parsed = raw == null || raw.isBlank() ? null : JsonParser.parseString(raw);
            if (parsed == null || !parsed.isJsonObject()) return;
            JsonElement positions = parsed.getAsJsonObject().get("positions");
            if (positions == null || !positions.isJsonObject()) return;
            for (var entry : positions.getAsJsonObject().entrySet()) {
                if (!entry.getValue().isJsonObject()) continue;
                JsonObject p = entry.getValue().getAsJsonObject();
                String id = remap.getOrDefault(entry.getKey(), entry.getKey());
                state.positions.putIfAbsent(id, new Position(clamp01(number(p, "x", 0.1)) * width, clamp01(number(p, "y", 0.1)) * height));
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Maps the single "out" port of older graphs to the logic kind's first branch port, as
     * NodeView.logic lists them; WAIT keeps "out". Other ports and non-logic nodes pass through.
     * The graph's logic nodes must already be loaded for the lookup to work.
     */
    private String normalizeLegacyPort(String nodeId, String port) {
        if (!"out".equals(port)) return port;
        LogicNode logic = logicByKey(nodeId);
        if (logic == null) return port;
        return switch (logic.kind) {
            case CASE -> "default";
            case IF, MAID_STATE -> "true";
            case FOR, WHILE -> "body";
            case WAIT -> "out";
            case WAIT_UNTIL -> "satisfied";
        };
    }

    /**
     * Gives every rule event, behavior, logic node and extra event a position and an owner.
     * Positions are laid out by freePosition in visit order. Rule nodes belong to their rule, and
     * the rest default to the first rule. Positions of ids that match no node are then dropped,
     * and the selection moves to the first node if its node is gone. Nothing happens without
     * rules.
     */
    private void ensureNodes() {
        if (state == null || rule == null) return;
        int index = 0;
        for (AfnHousekeeperDraft.TriggerRule current : rules) {
            String event = eventId(current);
            // A hidden channel or an empty canvas has no event node, so none takes a grid slot.
            if (!state.emptyCanvas && !state.hiddenChannels.contains(current.key())) {
                state.positions.putIfAbsent(event, freePosition(index++));
                state.owners.put(event, current.key());
            }
            for (AfnHousekeeperDraft.Behavior behavior : current.behaviors()) {
                if (behavior == null || behavior.key().isBlank()) continue;
                state.positions.putIfAbsent(behavior.key(), freePosition(index++));
                state.owners.putIfAbsent(behavior.key(), current.key());
            }
        }
        for (LogicNode logic : state.logic) {
            state.positions.putIfAbsent(logic.id, freePosition(index++));
            state.owners.putIfAbsent(logic.id, defaultRuleKey());
        }
        for (EventNode event : state.eventNodes) {
            state.positions.putIfAbsent(event.id, freePosition(index++));
            state.owners.putIfAbsent(event.id, defaultRuleKey());
        }
        // Positions whose id matches no rule event, behavior, logic node, extra event or stored
        // event type are removed.
        state.positions.keySet().removeIf(id -> ruleByEventId(id) == null && behaviorByKey(id) == null
                && logicByKey(id) == null && eventNodeById(id) == null && !state.eventTypes.containsKey(id));
        // An empty canvas keeps an empty selection.
        if (!state.emptyCanvas && (state.selectedKey.isBlank() || nodeById(state.selectedKey) == null)) {
            List<NodeView> rendered = nodes();
            state.selectedKey = rendered.isEmpty() ? "" : rendered.getFirst().id;
        }
    }

    /**
     * Two-column grid in world units. Index 0 is (28, 28), 1 is (358, 28), 2 is (28, 198) and 3 is
     * (358, 198).
     */
    private Position freePosition(int index) {
        int column = Math.floorMod(index, 2);
        int row = Math.floorDiv(index, 2);
        return new Position(28 + column * 330.0, 28 + row * 170.0);
    }

    /**
     * World position under the remembered spawn point, computed with the current pan and zoom.
     */
    private Position spawnPosition(int nodeHeight) {
        return new Position(canvasMouseX(spawnMouseX), canvasMouseY(spawnMouseY));
    }

    /**
     * Per-frame step for the zoom animation and inertial pan, timed from the previous call with dt
     * capped at 0.05 s so a long pause cannot jump the view. On the first frame after all motion
     * ends it persists the graph once and marks the screen dirty.
     */
    private void advanceViewMotion() {
        if (state == null) return;
        long now = Util.getMillis();
        // The first call after a long idle therefore steps at most 50 ms.
        double dt = Math.min(0.05, Math.max(0.0, (now - lastMotionMillis) / 1000.0));
        lastMotionMillis = now;
        if (dt <= 0.0) return;
        boolean moved = false;
        if (zoomAnimating) {
            // Exponential easing. With dt 0.016 the zoom covers about 23% of the remaining
            // distance this frame.
            double factor = 1.0 - Math.exp(-ZOOM_DAMPING * dt);
            state.zoom += (zoomTarget - state.zoom) * factor;
            if (Math.abs(zoomTarget - state.zoom) <= ZOOM_EPSILON * Math.max(1.0, zoomTarget)) {
                state.zoom = zoomTarget;
                zoomAnimating = false;
            }
            // Solves screen = x + pan + world * zoom for pan, so the focus world point stays under
            // the focus screen point.
            state.panX = clampPan(zoomFocusScreenX - x - zoomFocusWorldX * state.zoom);
            state.panY = clampPan(zoomFocusScreenY - y - zoomFocusWorldY * state.zoom);
            moved = true;
        }
        // Inertia runs only while no pan drag is active. For example, 1000 px/s keeps about 92% of
        // its speed after one 0.016 s frame.
        if (!panning && (panVelocityX != 0.0 || panVelocityY != 0.0)) {
            state.panX = clampPan(state.panX + panVelocityX * dt);
            state.panY = clampPan(state.panY + panVelocityY * dt);
            double decay = Math.exp(-PAN_DAMPING * dt);
            panVelocityX *= decay;
            panVelocityY *= decay;
            if (Math.hypot(panVelocityX, panVelocityY) < PAN_STOP_SPEED) {
                panVelocityX = 0;
                panVelocityY = 0;
            }
            moved = true;
        }
        // graphTouched marks the moved view as unsaved, and viewSettled false makes the first idle
        // frame save it.
        if (moved) {
            graphTouched = true;
            viewSettled = false;
        } else if (!viewSettled) {
            viewSettled = true;
            persistGraph();
            screen.markDirty();
        }
    }

    /**
     * Cancels the zoom animation and inertia, leaving the current pan and zoom where they are.
     */
    private void stopViewMotion() {
        zoomAnimating = false;
        panVelocityX = 0;
        panVelocityY = 0;
    }

    /**
     * Draws, clipped to the body: the background, all wires under one world transform, each node
     * in render order on its own depth layer with its widgets and ports, and then the pending
     * wire. An unloaded canvas or an empty node list shows a centered message instead.
     */
    @Override
    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Motion advances before drawing, so this frame uses the new pan and zoom.
        advanceViewMotion();
        graphics.enableScissor(x, y, x + width, y + height);
        drawCanvasBackground(graphics);
        if (state == null) {
            drawCenteredPlain(graphics, StewardText.text("ui.canvas_is_not_loaded_yet"), x + width / 2, y + height / 2, 0xFFE5D8B9);
            graphics.disableScissor();
            return;
        }
        List<NodeView> nodeViews = nodes();
        if (nodeViews.isEmpty()) {
            drawCenteredPlain(graphics, screen.canEdit() ? StewardText.text("ui.right_click_the_canvas_to_add_a") : StewardText.text("ui.canvas_is_empty_or_read_only"), x + width / 2, y + height / 2, 0xFFE5D8B9);
            graphics.disableScissor();
            return;
        }
        // Widgets follow their nodes after any pan, zoom or drag.
        editors.reposition(nodeViews);

        graphics.pose().pushPose();
        graphics.pose().translate(x + state.panX, y + state.panY, 0);
        graphics.pose().scale((float) state.zoom, (float) state.zoom, 1);
        // Wires are drawn before any node, so nodes cover the wire ends.
        drawEdges(graphics, nodeViews);
        graphics.pose().popPose();
        graphics.flush();
        // The flag is cleared in the finally block even if drawing a node throws.
        manualWidgetPass = true;
        try {
        List<NodeView> orderedNodes = renderOrder(nodeViews);
        // Before a drag starts, the pending wire's loose end follows the mouse. During a drag,
        // mouseDragged updates that point instead.
        if (!connectFrom.isBlank() && !connectDragging) { connectMouseX = mouseX; connectMouseY = mouseY; }
        // Without a pending wire, the hovered port is any port under the cursor. With one, only a
        // compatible port on another node counts.
        PortHit hoveredTarget = connectFrom.isBlank() ? portAt(mouseX, mouseY, null, PORT_START_TOLERANCE) : connectionTargetAt(connectMouseX, connectMouseY);
        for (int index = 0; index < orderedNodes.size(); index++) {
            NodeView n = orderedNodes.get(index);
            // Later nodes sit higher. For example, index 3 is at depth 2.5, its widgets at 2.66
            // and its ports at 2.82.
            double nodeLayer = NODE_Z_BASE + index * NODE_Z_STEP;
            graphics.pose().pushPose();
            graphics.pose().translate(x + state.panX, y + state.panY, 0);
            graphics.pose().scale((float) state.zoom, (float) state.zoom, 1);
            graphics.pose().translate(0, 0, nodeLayer);
            CanvasRenderer.node(this, graphics, n, canvasMouseX(mouseX), canvasMouseY(mouseY));
            graphics.pose().popPose();
            // Widgets draw in screen space, outside the world transform, between the node body and
            // its ports.
            CanvasEditors.NodeWidgets nodeWidgets = editors.of(n.id);
            if (nodeWidgets != null) {
                graphics.pose().pushPose();
                graphics.pose().translate(0, 0, nodeLayer + 0.16);
                nodeWidgets.render(graphics, mouseX, mouseY, partialTick, n);
                graphics.pose().popPose();
            }
            graphics.pose().pushPose();
            graphics.pose().translate(x + state.panX, y + state.panY, 0);
            graphics.pose().scale((float) state.zoom, (float) state.zoom, 1);
            graphics.pose().translate(0, 0, nodeLayer + 0.32);
            CanvasRenderer.nodePorts(this, graphics, n, hoveredTarget);
            graphics.pose().popPose();
            // Give every node its own GPU batch so a later node's geometry
            // cannot be painted below an earlier node.
            graphics.flush();
        }
        if (!connectFrom.isBlank()) {
            NodeView n = nodeById(connectFrom);
            if (n != null) {
                graphics.pose().pushPose();
                graphics.pose().translate(x + state.panX, y + state.panY, 0);
                graphics.pose().scale((float) state.zoom, (float) state.zoom, 1);
                double pointerX = canvasMouseX(connectMouseX);
                double pointerY = canvasMouseY(connectMouseY);
                // One end of the wire sits on the source port and the other on the pointer. For a
                // wire started at an input the pointer becomes the start, so the curve still runs
                // from output to input.
                double portX = portWorldX(n, connectFromOutput);
                double portY = portWorldY(n, connectFromOutput, connectPort);
                double startX = connectFromOutput ? portX : pointerX;
                double startY = connectFromOutput ? portY : pointerY;
                double endX = connectFromOutput ? pointerX : portX;
                double endY = connectFromOutput ? pointerY : portY;
                CanvasWires.draw(graphics, (int) Math.round(startX), (int) Math.round(startY),
                        (int) Math.round(endX), (int) Math.round(endY), WIRE_COLOR, state.zoom);
                graphics.pose().popPose();
            }
        }
        graphics.flush();
        } finally { manualWidgetPass = false; }
        graphics.disableScissor();
    }

    /**
     * Draws each stored edge from its source output port to the target's single input. Edges whose
     * ends are not currently shown are skipped.
     */
    private void drawEdges(GuiGraphics graphics, List<NodeView> nodeViews) {
        for (CanvasGraph.Edge edge : state.edges) {
            NodeView a = findNode(nodeViews, edge.from()), b = findNode(nodeViews, edge.to());
            if (a != null && b != null) CanvasWires.draw(graphics, (int) Math.round(portWorldX(a, true)), (int) Math.round(portWorldY(a, true, edge.fromPort())), (int) Math.round(portWorldX(b, false)), (int) Math.round(portWorldY(b, false, "in")), WIRE_COLOR, state.zoom);
        }
    }

    /**
     * Linear search by id; returns null when no node has it.
     */
    static NodeView findNode(List<NodeView> nodes, String id) {
        for (NodeView node : nodes) if (node.id.equals(id)) return node; return null;
    }

    /**
     * Width of a collapsed node: title text width plus 34, clamped to 72..180. A title 50 pixels
     * wide gives 84.
     */
    int compactScreenWidth(NodeView node) {
        int titleWidth = screen.uiFont().width(node.title == null ? "" : node.title) + 34;
        int base = Math.min(180, Math.max(72, titleWidth));
        return Math.max(CanvasMetrics.COMPACT_MIN_SCREEN_WIDTH, base);
    }

    /**
     * Collapsed height fits every output port: the first port sits at 22, each further port 10
     * lower, plus 5 below the last. Two ports give 22 + 10 + 5 = 37.
     */
    int compactScreenHeight(NodeView node) {
        int ports = Math.max(1, node.outputPorts.size());
        int lastPortY = CanvasMetrics.COMPACT_PORT_FIRST_Y + (ports - 1) * compactPortSpacing();
        return Math.max(CanvasMetrics.COMPACT_HEADER_H, lastPortY + CanvasMetrics.COMPACT_PORT_BOTTOM);
    }

    int compactPortSpacing() { return CanvasMetrics.COMPACT_PORT_SPACING; }

    /**
     * An unknown port is treated as the first one, at 22.
     */
    int compactOutputPortY(NodeView node, String port) {
        int index = Math.max(0, node.outputPorts.indexOf(port));
        return CanvasMetrics.COMPACT_PORT_FIRST_Y + index * compactPortSpacing();
    }

    /**
     * Compact sizes are used as world sizes without scaling.
     */
    double compactWorldWidth(NodeView node) {
        return compactScreenWidth(node);
    }

    double compactWorldHeight(NodeView node) {
        return compactScreenHeight(node);
    }

    private double layoutWidth(NodeView node) { return node.width; }
    private double layoutHeight(NodeView node) { return node.height; }
    /**
     * Outputs sit on the node's right edge and inputs on its left. Collapsed nodes use their
     * compact width.
     */
    private double portWorldX(NodeView node, boolean output) {
        if (!node.compact) return node.x + (output ? node.width : 0);
        return node.x + (output ? compactScreenWidth(node) : 0);
    }

    /**
     * Expanded nodes take port offsets from the NodeView, and collapsed ones from the compact
     * layout.
     */
    private double portWorldY(NodeView node, boolean output, String port) {
        if (!node.compact) return node.y + (output ? node.outputY(port) : node.inputY());
        return node.y + (output ? compactOutputPortY(node, port) : compactInputPortY(node));
    }

    /**
     * The input port sits at half the compact height.
     */
    int compactInputPortY(NodeView node) {
        return compactScreenHeight(node) / 2;
    }
    /**
     * Accessors for the renderer and editor helpers. The view values fall back to no pan and zoom
     * 1 before a canvas is loaded.
     */
    int canvasX() { return x; }
    int canvasY() { return y; }
    int canvasWidth() { return width; }
    int canvasHeight() { return height; }
    boolean canvasLoaded() { return state != null; }
    double viewZoom() { return state == null ? 1.0 : state.zoom; }
    double viewPanX() { return state == null ? 0.0 : state.panX; }
    double viewPanY() { return state == null ? 0.0 : state.panY; }
    void markGraphTouched() { graphTouched = true; }
    String selectedKey() { return state == null ? "" : state.selectedKey; }
    String editingNodeId() { return editingNodeId; }
    String editingNodeName() { return editingNodeName; }
    int editingNodeCursor() { return editingNodeCursor; }
    boolean menuVisible() { return menuOpen; }
    AfnHousekeeperScreen stewardScreen() { return screen; }
    CanvasDocuments documents() { return documents; }
    /**
     * Saves a pending title edit and the graph before help is shown.
     */
    void prepareForHelp() {
        finishNodeTitleEdit(true);
        persistGraph();
    }
    void closeMenus() { closeTransientOverlays(); }
    /**
     * Opens a plain list menu centered on anchorX near the top of the canvas and kept inside the
     * body. For example, an anchor at the left edge clamps menuX to x. New nodes from this menu
     * spawn at its top-left corner.
     */
    void showMenuList(List<MenuEntry> entries, int anchorX) {
        menuEntries = List.copyOf(entries);
        expandedMenuCategory = -1;
        menuIsCategoryRoot = false;
        int menuHeight = Math.min(height, Math.max(1, menuEntries.size() * MENU_ROW));
        menuX = Math.max(x, Math.min(anchorX - MENU_WIDTH / 2, x + width - MENU_WIDTH));
        menuY = Math.max(y, Math.min(y + 27 + 2, y + height - menuHeight));
        spawnMouseX = menuX;
        spawnMouseY = menuY;
        menuOpen = true;
    }
    /**
     * Tells the renderer to reduce node content below zoom 0.45.
     */
    boolean contentReduced() { return state != null && state.zoom < CanvasMetrics.CONTENT_ZOOM_THRESHOLD; }

    /**
     * Fits text into availableWidth pixels by dropping characters from the end and adding an
     * ellipsis. It returns just the ellipsis when not even one character fits, and an empty string
     * for empty input or no width.
     */
    String compactTitle(String value, int availableWidth) {
        if (value == null || value.isEmpty() || availableWidth <= 0) return "";
        if (screen.uiFont().width(value) <= availableWidth) return value;
        String ellipsis = "…";
        int end = value.length();
        while (end > 0 && screen.uiFont().width(value.substring(0, end) + ellipsis) > availableWidth) end--;
        return end == 0 ? ellipsis : value.substring(0, end) + ellipsis;
    }

    /**
     * Fills the body and draws a world grid with 56-unit spacing. Lines are skipped below 4 pixels
     * of screen spacing and fade in up to 11 pixels. For example, zoom 0.15 gives a pitch of 8.4
     * and an alpha of about 0.63.
     */
    private void drawCanvasBackground(GuiGraphics graphics) {
        if (state == null) return;
        graphics.fill(x, y, x + width, y + height, CanvasArt.CELL_COLOR);
        double zoom = Math.max(CanvasMetrics.MIN_ZOOM, Math.min(CanvasMetrics.MAX_ZOOM, state.zoom));
        double pitch = CanvasArt.TILE_WORLD * zoom;
        if (pitch < CanvasArt.GRID_MIN_PITCH) return;
        // Grid lines fade in as their on-screen pitch grows.
        float alpha = (float) Math.min(1.0, (pitch - CanvasArt.GRID_MIN_PITCH) / CanvasArt.GRID_FADE_PITCH);
        int lineColor = CanvasArt.gridLineColor(alpha);
        if ((lineColor >>> 24) == 0) return;
        // Line thickness follows the zoom with a minimum of 1 pixel, so zoom 2.5 gives 3.
        int thickness = Math.max(1, (int) Math.round(zoom));
        // The visible world range, widened by one cell on each side so lines at the edges are not
        // missed.
        double worldLeft = -state.panX / zoom;
        double worldTop = -state.panY / zoom;
        double worldRight = (width - state.panX) / zoom;
        double worldBottom = (height - state.panY) / zoom;
        int firstX = (int) Math.floor(worldLeft / CanvasArt.TILE_WORLD) - 1;
        int lastX = (int) Math.ceil(worldRight / CanvasArt.TILE_WORLD) + 1;
        int firstY = (int) Math.floor(worldTop / CanvasArt.TILE_WORLD) - 1;
        int lastY = (int) Math.ceil(worldBottom / CanvasArt.TILE_WORLD) + 1;
        for (int index = firstX; index <= lastX; index++) {
            int lineX = (int) Math.round(x + state.panX + index * CanvasArt.TILE_WORLD * zoom);
            if (lineX >= x - thickness && lineX <= x + width) graphics.fill(lineX, y, lineX + thickness, y + height, lineColor);
        }
        for (int index = firstY; index <= lastY; index++) {
            int lineY = (int) Math.round(y + state.panY + index * CanvasArt.TILE_WORLD * zoom);
            if (lineY >= y - thickness && lineY <= y + height) graphics.fill(x, lineY, x + width, lineY + thickness, lineColor);
        }
    }

    private void drawCenteredPlain(GuiGraphics graphics, String text, int centerX, int y, int color) {
        graphics.drawString(screen.uiFont(), text, centerX - screen.uiFont().width(text) / 2, y, color, false);
    }

    /**
     * Returns a copy of the node list with the dragged node moved last, so it draws on top and
     * wins hit tests. Otherwise the list order is kept.
     */
    private List<NodeView> renderOrder(List<NodeView> values) {
        List<NodeView> ordered = new ArrayList<>(values);
        if (state != null) {
            String activeKey = draggingNode ? draggingId : "";
            NodeView active = findNode(ordered, activeKey);
            if (active != null) {
                ordered.remove(active);
                ordered.add(active);
            }
        }
        return ordered;
    }

    /**
     * Draws the toolbar lifted to depth 220, then the document overlay and the status line. At
     * most one open menu follows at depth 240, checked in the order structure, work, monitor,
     * target, context menu.
     */
    @Override
    void renderOverlay(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 220);
        graphics.flush();
        documents.renderToolbar(graphics, mouseX, mouseY);
        graphics.flush();
        graphics.pose().popPose();
        documents.renderOverlay(graphics, mouseX, mouseY);
        Component canvasStatus = screen.pageStatusText();
        // The status text is cut to the body width and tinted differently while the channel has
        // unsaved changes.
        if (!canvasStatus.getString().isBlank()) graphics.drawString(screen.uiFont(), screen.fitText(canvasStatus.getString(), Math.max(1, width - 12)), x + 6, y + height - 11, screen.channelDirty() ? 0xFFFFC9A0 : 0xFFCFE6C8, false);
        if (structureMenuOpen) {
            drawStructureMenu(graphics, mouseX, mouseY);
            return;
        }
        if (workMenuOpen) {
            drawWorkMenu(graphics, mouseX, mouseY);
            return;
        }
        if (monitorBindingMenuOpen) {
            drawMonitorBindingMenu(graphics, mouseX, mouseY);
            return;
        }
        if (targetBindingMenuOpen) {
            drawTargetBindingMenu(graphics, mouseX, mouseY);
            return;
        }
        if (!menuOpen) { return; }
        int mw = MENU_WIDTH, mh = menuEntries.size() * MENU_ROW;
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 240);
        drawFlatMenuBase(graphics, menuX, menuY, mw, mh);
        for (int i = 0; i < menuEntries.size(); i++) {
            int ry = menuY + i * MENU_ROW;
            boolean hovered = inside(mouseX, mouseY, menuX, ry, mw, MENU_ROW);
            drawFlatMenuRow(graphics, menuX, ry, mw, menuEntries.get(i).label, hovered);
        }
        graphics.pose().popPose();
    }

    /** Flat panel shared by the context menu and the dropdown menus. */
    private static void drawFlatMenuBase(GuiGraphics graphics, int menuX, int menuY, int menuWidth, int menuHeight) {
        graphics.fill(menuX, menuY, menuX + menuWidth, menuY + menuHeight, MENU_PANEL_COLOR);
        graphics.renderOutline(menuX, menuY, menuWidth, menuHeight, MENU_OUTLINE_COLOR);
    }

    /**
     * Highlights the row inset by one pixel and trims the label to the menu width less 10.
     */
    private void drawFlatMenuRow(GuiGraphics graphics, int menuX, int rowY, int menuWidth, String label, boolean highlighted) {
        if (highlighted) graphics.fill(menuX + 1, rowY + 1, menuX + menuWidth - 1, rowY + MENU_ROW - 1, MENU_ROW_SELECTED);
        graphics.drawString(screen.uiFont(), screen.uiFont().plainSubstrByWidth(label, menuWidth - 10), menuX + 5, rowY + 3, MENU_TEXT_COLOR, false);
    }

    /**
     * Rows including the "none" row: one per option plus one, capped at MAX_DROPDOWN_ROWS. Three
     * options give 4 rows, and twenty give 8.
     */
    private static int dropdownVisibleRows(int optionCount) {
        return Math.max(1, Math.min(MAX_DROPDOWN_ROWS, optionCount + 1));
    }

    private static int dropdownHeight(int optionCount) {
        return dropdownVisibleRows(optionCount) * MENU_ROW;
    }

    /**
     * Index of the first option shown, clamped into 0..max scroll.
     */
    private static int dropdownStart(int optionCount, int scroll) {
        return Math.max(0, Math.min(scroll, dropdownMaxScroll(optionCount)));
    }

    /**
     * Number of options that do not fit in the option rows. Twenty options with 7 option rows give
     * 13, and five options give 0.
     */
    private static int dropdownMaxScroll(int optionCount) {
        return Math.max(0, optionCount - (dropdownVisibleRows(optionCount) - 1));
    }

    /**
     * Handles a click in priority order: document toolbar, ending a title edit, open overlays, a
     * pending wire, the context menu, right-click menus, middle-button pan, then left clicks on
     * widgets, ports and nodes. Returns true when the click was used.
     */
    @Override
    boolean mouseClicked(double mx, double my, int button) {
        if (state == null) return false;
        if (documents.mouseClicked(mx, my, button)) return true;
        // Clicking anywhere except the edited node's 19-unit title strip commits the title.
        if (!editingNodeId.isBlank() && button == 0) {
            NodeView editing = nodeById(editingNodeId);
            double localX = canvasMouseX(mx), localY = canvasMouseY(my);
            boolean sameTitle = editing != null && inside(localX, localY, editing.x, editing.y, editing.width, CanvasMetrics.NODE_HEADER_H);
            if (!sameTitle) finishNodeTitleEdit(true);
        }
        // A click outside the open overlay only closes it and is consumed, so it does not also act
        // on the canvas.
        if (menuOpen || monitorBindingMenuOpen || targetBindingMenuOpen || workMenuOpen || structureMenuOpen) {
            if (!overlayContains(mx, my)) {
                closeTransientOverlays();
                return true;
            }
        }
        // Inside an open dropdown, a right click closes it and a left click picks a row.
        if (structureMenuOpen) {
            if (button == 1) {
                structureMenuOpen = false;
                structureMenuBehaviorId = "";
                screen.setFocused(null);
                return true;
            }
            if (!inside(mx, my, structureMenuX, structureMenuY, structureMenuWidth, dropdownHeight(availableStructures().size()))) {
                structureMenuOpen = false;
                structureMenuBehaviorId = "";
                screen.setFocused(null);
                return true;
            }
            handleStructureMenuClick(mx, my, button);
            return true;
        }
        if (workMenuOpen) {
            if (button == 1) {
                workMenuOpen = false;
                workMenuBehaviorId = "";
                screen.setFocused(null);
                return true;
            }
            if (!inside(mx, my, workMenuX, workMenuY, workMenuWidth, dropdownHeight(availableWorkTasks().size()))) {
                workMenuOpen = false;
                workMenuBehaviorId = "";
                screen.setFocused(null);
                return true;
            }
            handleWorkMenuClick(mx, my, button);
            return true;
        }
        if (monitorBindingMenuOpen) {
            if (button == 1) {
                monitorBindingMenuOpen = false;
                monitorMenuEventId = "";
                screen.setFocused(null);
                return true;
            }
            if (!inside(mx, my, monitorMenuX, monitorMenuY, monitorMenuWidth, dropdownHeight(receiveBindings().size()))) {
                monitorBindingMenuOpen = false;
                monitorMenuEventId = "";
                screen.setFocused(null);
                return true;
            }
            handleMonitorBindingMenuClick(mx, my, button);
            return true;
        }
        if (targetBindingMenuOpen) {
            if (button == 1) {
                targetBindingMenuOpen = false;
                targetMenuBehaviorId = "";
                screen.setFocused(null);
                return true;
            }
            if (!inside(mx, my, targetMenuX, targetMenuY, targetMenuWidth, dropdownHeight(sendBindings().size()))) {
                targetBindingMenuOpen = false;
                targetMenuBehaviorId = "";
                screen.setFocused(null);
                return true;
            }
            handleTargetBindingMenuClick(mx, my, button);
            return true;
        }
        // A right click cancels a pending wire.
        if (button == 1 && !connectFrom.isBlank()) {
            connectFrom = "";
            connectDragging = false;
            return true;
        }
        if (menuOpen) {
            if (button == 1) { menuOpen = false; expandedMenuCategory = -1; menuIsCategoryRoot = false; screen.setFocused(null); return true; }
            if (!inside(mx, my, menuX, menuY, MENU_WIDTH, menuEntries.size() * MENU_ROW)) { menuOpen = false; expandedMenuCategory = -1; menuIsCategoryRoot = false; screen.setFocused(null); return true; }
            if (button == 0 && inside(mx, my, menuX, menuY, MENU_WIDTH, menuEntries.size() * MENU_ROW)) {
                // Row index from the offset. For example, 30 pixels below menuY is row 2.
                int i = (int) ((my - menuY) / MENU_ROW);
                if (i >= 0 && i < menuEntries.size()) {
                    int categoryBefore = expandedMenuCategory;
                    // At the canvas root, rows 1 to 3 open categories, and inside a category row 0
                    // returns to the root. Those rows keep the menu open; any other row closes it
                    // before its action runs.
                    boolean categoryRow = menuIsCategoryRoot && ((categoryBefore < 0 && i >= 1 && i <= 3) || (categoryBefore >= 0 && i == 0));
                    if (!categoryRow) {
                        menuOpen = false;
                        expandedMenuCategory = -1;
                        menuIsCategoryRoot = false;
                        screen.setFocused(null);
                    }
                    menuEntries.get(i).action.run();
                    // If the action left the menu open without changing category, the root menu is
                    // rebuilt at the spawn point.
                    if (menuOpen && expandedMenuCategory == categoryBefore) rebuildNodeMenu();
                }
            }
            return true;
        }
        // A right click on empty canvas deletes the wire under the cursor, with undo, or else
        // opens the canvas menu. On a node it opens the node menu.
        if (button == 1 && inside(mx, my, x, y, width, height)) {
            screen.setFocused(null);
            NodeView n = nodeAt(mx, my);
            if (n == null) {
                CanvasGraph.Edge edge = edgeAt(mx, my);
                if (edge != null && screen.canEdit()) { pushUndo(); state.edges.remove(edge); graphTouched = true; persistGraph(); screen.markDirty(); return true; }
                openCanvasMenu((int) mx, (int) my);
            } else openNodeMenu(n, (int) mx, (int) my);
            return true;
        }
        // The middle button pans from anywhere in the body, even over nodes.
        if (button == 2 && inside(mx, my, x, y, width, height)) { screen.setFocused(null); beginPan(); return true; }
        if (button == 0 && screen.canEdit()) {
            if (!inside(mx, my, x, y, width, height)) return false;
            // With a wire pending, a left click on a compatible port finishes it. A click
            // elsewhere moves the wire's loose end to that point.
            if (!connectFrom.isBlank()) {
                PortHit port = connectionTargetAt(mx, my);
                if (port != null && port.output != connectFromOutput) {
                    finishConnection(port);
                    return true;
                }
                connectMouseX = (int) mx;
                connectMouseY = (int) my;
                return true;
            }
            // The topmost node's widgets get the click before ports, so a port under a widget
            // cannot start a wire.
            NodeView topNode = nodeAt(mx, my);
            if (topNode != null) {
                CanvasEditors.NodeWidgets topWidgets = editors.of(topNode.id);
                if (topWidgets != null && topWidgets.contains(mx, my)) {
                    state.selectedKey = topNode.id;
                    return topWidgets.mouseClicked(mx, my, button);
                }
            }
            // Clicking a port starts a wire without needing a drag. The wire then follows the
            // mouse until a second click, or until a drag is released.
            PortHit port = portAt(mx, my, null, PORT_START_TOLERANCE);
            if (port != null) {
                state.selectedKey = port.node.id;
                screen.setFocused(null);
                beginConnection(port, mx, my);
                return true;
            }
            NodeView n = nodeAt(mx, my);
            if (n != null) {
                state.selectedKey = n.id;
                CanvasEditors.NodeWidgets topWidgets = editors.of(n.id);
                if (topWidgets != null && topWidgets.mouseClicked(mx, my, button)) return true;
            }
            if (n != null) {
                screen.setFocused(null);
                double localX = canvasMouseX(mx), localY = canvasMouseY(my);
                double headerHeight = n.compact ? compactWorldHeight(n) : CanvasMetrics.NODE_HEADER_H;
                // Header hit test: the whole compact box for a collapsed node, the top 19 units
                // otherwise. A click below the header pans instead.
                if (inside(localX, localY, n.x, n.y, (int) Math.ceil(n.compact ? compactWorldWidth(n) : n.width), (int) Math.ceil(headerHeight))) {
                    long now = System.currentTimeMillis();
                    // A second header click on the same node within 350 ms starts title editing.
                    // lastNodeClickMillis is cleared so a third click does not count as another
                    // double click.
                    if (n.id.equals(lastClickedNodeId) && now - lastNodeClickMillis < 350) {
                        lastNodeClickMillis = 0;
                        beginNodeTitleEdit(n);
                        return true;
                    }
                    lastClickedNodeId = n.id;
                    lastNodeClickMillis = now;
                    // The collapse toggle is checked before a drag begins.
                    if (nodeToggleHit(n, localX, localY)) { toggleCollapsed(n.id); return true; }
                    draggingNode = true;
                    draggingId = n.id;
                    dragDX = localX - n.x;
                    dragDY = localY - n.y;
                } else beginPan();
                return true;
            }
            screen.setFocused(null);
            beginPan();
            return true;
        }
        return false;
    }

    /**
     * Starts editing with the custom name, or the shown title if there is none, and puts the
     * cursor at the end.
     */
    private void beginNodeTitleEdit(NodeView node) {
        if (!screen.canEdit() || node == null) return;
        editingNodeId = node.id;
        editingNodeName = nodeNames.getOrDefault(node.id, node.title == null ? "" : node.title);
        editingNodeCursor = editingNodeName.length();
        screen.setFocused(null);
    }

    /**
     * Ends editing. When saving, a name that is blank after trimming removes the custom title so
     * the default returns; any other name is stored, and the graph is persisted. Without saving,
     * the edit is dropped.
     */
    private void finishNodeTitleEdit(boolean save) {
        if (editingNodeId.isBlank()) return;
        String id = editingNodeId;
        String value = editingNodeName == null ? "" : editingNodeName.trim();
        editingNodeId = "";
        editingNodeName = "";
        editingNodeCursor = 0;
        if (save) {
            if (value.isBlank()) nodeNames.remove(id);
            else nodeNames.put(id, value);
            graphTouched = true;
            persistGraph();
            screen.markDirty();
        }
    }

    /**
     * Toggle hit box of 14 by 12 world units around the icon, offset 4 left and 3 up. On an
     * expanded node the icon is 12 units in from the right edge and 7 down.
     */
    private boolean nodeToggleHit(NodeView node, double x, double y) {
        if (node.compact) {
            double iconX = node.x + CanvasRenderer.compactToggleX(compactScreenWidth(node));
            double iconY = node.y + CanvasRenderer.compactToggleY();
            return inside(x, y, (int) Math.floor(iconX - 4.0), (int) Math.floor(iconY - 3.0), 14, 12);
        }
        double iconX = node.x + node.width - 12;
        double iconY = node.y + 7;
        return inside(x, y, (int) Math.floor(iconX - 4.0), (int) Math.floor(iconY - 3.0), 14, 12);
    }

    /**
     * While a title is being edited, every key is consumed and edits the text at the cursor; Enter
     * saves and Escape discards. Otherwise, with edit rights and no focused text input, Delete
     * removes the selected node, Ctrl+Z undoes, and Ctrl+Shift+Z or Ctrl+Y redo.
     */
    @Override
    boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (documents.keyPressed(keyCode)) return true;
        if (!editingNodeId.isBlank()) {
            switch (keyCode) {
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ENTER -> finishNodeTitleEdit(true);
                case org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE -> finishNodeTitleEdit(false);
                // Backspace removes the char before the cursor and Delete the char after it; both
                // work on chars, not code points.
                case org.lwjgl.glfw.GLFW.GLFW_KEY_BACKSPACE -> { if (editingNodeCursor > 0) { editingNodeName = editingNodeName.substring(0, editingNodeCursor - 1) + editingNodeName.substring(editingNodeCursor); editingNodeCursor--; } }
                case org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE -> { if (editingNodeCursor < editingNodeName.length()) editingNodeName = editingNodeName.substring(0, editingNodeCursor) + editingNodeName.substring(editingNodeCursor + 1); }
                case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> editingNodeCursor = Math.max(0, editingNodeCursor - 1);
                case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> editingNodeCursor = Math.min(editingNodeName.length(), editingNodeCursor + 1);
                case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> editingNodeCursor = 0;
                case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> editingNodeCursor = editingNodeName.length();
                case org.lwjgl.glfw.GLFW.GLFW_KEY_A -> { if (Screen.hasControlDown()) { return true; } }
                // Ctrl+C copies the whole name. Ctrl+X copies it and then clears it; there is no
                // selection.
                case org.lwjgl.glfw.GLFW.GLFW_KEY_C, org.lwjgl.glfw.GLFW.GLFW_KEY_X -> { if (Screen.hasControlDown() && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_C) Minecraft.getInstance().keyboardHandler.setClipboard(editingNodeName == null ? "" : editingNodeName); else if (Screen.hasControlDown() && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_X) { Minecraft.getInstance().keyboardHandler.setClipboard(editingNodeName == null ? "" : editingNodeName); editingNodeName = ""; editingNodeCursor = 0; } }
                // Paste inserts the clipboard text at the cursor, clamped into the name, and moves
                // the cursor past it.
                case org.lwjgl.glfw.GLFW.GLFW_KEY_V -> { if (Screen.hasControlDown()) {
                    String paste = Minecraft.getInstance().keyboardHandler.getClipboard();
                    if (paste != null && !paste.isEmpty()) {
                        int cursor = Math.max(0, Math.min(editingNodeCursor, editingNodeName.length()));
                        editingNodeName = editingNodeName.substring(0, cursor) + paste + editingNodeName.substring(cursor);
                        editingNodeCursor = cursor + paste.length();
                    }
                } }
            }
            return true;
        }
        // The remaining shortcuts need edit rights, a loaded canvas and no focused text field.
        if (screen.hasFocusedTextInput() || !screen.canEdit() || state == null) return false;
        if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_DELETE) {
            String selected = state.selectedKey;
            if (selected == null || selected.isBlank() || nodeById(selected) == null) return false;
            removeNode(selected);
            return true;
        }
        if (Screen.hasControlDown() && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_Z) {
            if (Screen.hasShiftDown()) redo(); else undo();
            return true;
        }
        if (Screen.hasControlDown() && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_Y) {
            redo();
            return true;
        }
        return false;
    }

    /**
     * Inserts typed characters at the cursor while a title is being edited, ignoring control
     * characters. Once the name reaches 64 code points, further input is consumed without change.
     */
    @Override
    boolean charTyped(char codePoint, int modifiers) {
        if (documents.charTyped(codePoint)) return true;
        if (editingNodeId.isBlank() || Character.isISOControl(codePoint)) return false;
        if (editingNodeName.codePointCount(0, editingNodeName.length()) >= 64) return true;
        int cursor = Math.max(0, Math.min(editingNodeCursor, editingNodeName.length()));
        editingNodeName = editingNodeName.substring(0, cursor) + codePoint + editingNodeName.substring(cursor);
        editingNodeCursor += Character.charCount(codePoint);
        return true;
    }

    /**
     * Bounds of whichever overlay is open, checked in this order. With none open, nothing is
     * contained.
     */
    private boolean overlayContains(double mouseX, double mouseY) {
        if (menuOpen) return inside(mouseX, mouseY, menuX, menuY, MENU_WIDTH, Math.max(1, menuEntries.size() * MENU_ROW));
        if (targetBindingMenuOpen) return inside(mouseX, mouseY, targetMenuX, targetMenuY, targetMenuWidth, dropdownHeight(sendBindings().size()));
        if (monitorBindingMenuOpen) return inside(mouseX, mouseY, monitorMenuX, monitorMenuY, monitorMenuWidth, dropdownHeight(receiveBindings().size()));
        if (workMenuOpen) return inside(mouseX, mouseY, workMenuX, workMenuY, workMenuWidth, dropdownHeight(availableWorkTasks().size()));
        if (structureMenuOpen) return inside(mouseX, mouseY, structureMenuX, structureMenuY, structureMenuWidth, dropdownHeight(availableStructures().size()));
        return false;
    }

    /**
     * Closes every menu and dropdown and drops keyboard focus. A pending wire and any drag are
     * left alone.
     */
    private void closeTransientOverlays() {
        menuOpen = false;
        menuIsCategoryRoot = false;
        expandedMenuCategory = -1;
        monitorBindingMenuOpen = false;
        monitorMenuEventId = "";
        targetBindingMenuOpen = false;
        targetMenuBehaviorId = "";
        workMenuOpen = false;
        workMenuBehaviorId = "";
        structureMenuOpen = false;
        structureMenuBehaviorId = "";
        screen.setFocused(null);
    }

    /**
     * Records the source end of a new wire. connectDragging stays false until the mouse drags.
     */
    private void beginConnection(PortHit port, double mouseX, double mouseY) {
        connectFrom = port.node.id;
        connectPort = port.port;
        connectFromOutput = port.output;
        connectMouseX = (int) mouseX;
        connectMouseY = (int) mouseY;
        connectDragging = false;
    }

    /**
     * Orients the wire from output to input whichever end it started at, then adds it unless that
     * output port already has an edge or 512 edges exist. Every path clears the pending wire.
     */
    private void finishConnection(PortHit target) {
        if (target == null || target.output == connectFromOutput || target.node.id.equals(connectFrom)) return;
        String from = connectFromOutput ? connectFrom : target.node.id;
        String fromPort = connectFromOutput ? connectPort : target.port;
        String to = connectFromOutput ? target.node.id : connectFrom;
        String toPort = connectFromOutput ? target.port : connectPort;
        CanvasGraph.Edge candidate = new CanvasGraph.Edge(from, fromPort, to, toPort);
        // One edge per output port: a second wire from a port that is already used is refused, not
        // swapped in.
        boolean outputAlreadyUsed = state.edges.stream().anyMatch(edge ->
                edge.from().equals(candidate.from()) && edge.fromPort().equals(candidate.fromPort()));
        if (outputAlreadyUsed) {
            connectFrom = "";
            connectDragging = false;
            return;
        }
        if (state.edges.stream().noneMatch(edge -> edge.key().equals(candidate.key()))) {
            // A new edge beyond 512 stored edges is refused.
            if (state.edges.size() >= 512) {
                connectFrom = "";
                connectDragging = false;
                return;
            }
            // The undo point is taken just before the edge is added.
            pushUndo();
            state.edges.add(candidate);
        }
        graphTouched = true;
        screen.markDirty();
        persistGraph();
        connectFrom = "";
        connectDragging = false;
    }

    /**
     * Handles left and middle drags: editor widgets first, then the pending wire, a node drag, or
     * a pan. Without edit rights nothing drags, not even the view.
     */
    @Override
    boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!screen.canEdit() || state == null || button != 0 && button != 2) return false;
        if (button == 0 && editors.mouseDragged(mx, my, button, dx, dy)) return true;
        // Any drag while a wire is pending moves its loose end and marks it as dragged, so the
        // release will try to connect.
        if (!connectFrom.isBlank()) { connectDragging = true; connectMouseX = (int) mx; connectMouseY = (int) my; return true; }
        if (draggingNode) {
            // The stored position is changed in place; nodes() builds new views from it on the
            // next frame.
            Position p = state.positions.get(draggingId);
            NodeView dragged = nodeById(draggingId);
            if (p != null && dragged != null) {
                if (!dragUndoPushed) { pushUndo(); dragUndoPushed = true; }
                // Keep dragged nodes within the same bound used when saving.
                p.x  = Math.max(-1_000_000.0, Math.min(1_000_000.0, canvasMouseX(mx) - dragDX));
                p.y  = Math.max(-1_000_000.0, Math.min(1_000_000.0, canvasMouseY(my) - dragDY));
                graphTouched = true;
                screen.markDirty();
            }
            return true;
        }
        if (panning) {
            long now = Util.getMillis();
            // Speed is this drag step over the time since the last one, with the time clamped to
            // 1..100 ms. For example, dx 10 after 20 ms gives 500 px/s, which is then capped at
            // MAX_FLICK_SPEED.
            double seconds = Math.max(0.001, Math.min(0.1, (now - lastDragMillis) / 1000.0));
            lastDragMillis = now;
            // The pan moves by the raw screen delta, so the view stays locked to the cursor at any
            // zoom.
            state.panX = clampPan(state.panX + dx); state.panY = clampPan(state.panY + dy);
            panVelocityX = clampSpeed(dx / seconds);
            panVelocityY = clampSpeed(dy / seconds);
            graphTouched = true;
            screen.markDirty();
            return true;
        }
        return false;
    }

    /**
     * Limits a measured speed to plus or minus MAX_FLICK_SPEED.
     */
    private static double clampSpeed(double value) {
        return Math.max(-MAX_FLICK_SPEED, Math.min(MAX_FLICK_SPEED, value));
    }

    /**
     * Stops any view motion and starts timing drag steps from now.
     */
    private void beginPan() {
        stopViewMotion();
        panning = true;
        lastDragMillis = Util.getMillis();
    }

    /**
     * Ends a wire drag, node drag or pan. A dragged wire tries to connect to the port under the
     * release point, while a wire started by a click stays pending. A pan hands its speed to
     * inertia, and a node drag saves at once.
     */
    @Override
    boolean mouseReleased(double mx, double my, int button) {
        if (button != 0 && button != 2) return false;
        if (button == 0 && editors.mouseReleased(mx, my, button)) return true;
        if (!connectFrom.isBlank()) {
            if (connectDragging) {
                finishConnection(connectionTargetAt(mx, my));
                // A release away from a valid port cancels the wire.
                if (!connectFrom.isBlank()) connectFrom = "";
            }
            connectDragging = false;
            connectMouseX = (int) mx;
            connectMouseY = (int) my;
            return true;
        }
        if (!draggingNode && !panning) return false;
        boolean wasPanning = panning;
        draggingNode = false;
        panning = false;
        draggingId = "";
        dragUndoPushed = false;
        if (wasPanning) {
            // Hand a reduced release speed to the per-frame inertia damper;
            // slow releases stop immediately.
            panVelocityX *= PAN_RELEASE_SCALE;
            panVelocityY *= PAN_RELEASE_SCALE;
            // A slow release stops and saves now. A fast one leaves inertia running, and
            // advanceViewMotion saves once it settles. For example, 400 px/s becomes 260 px/s,
            // which keeps moving and then decays.
            if (Math.hypot(panVelocityX, panVelocityY) < PAN_STOP_SPEED) { stopViewMotion(); persistGraph(); }
            else viewSettled = false;
        } else {
            stopViewMotion();
            persistGraph();
        }
        return true;
    }

    /**
     * With a dropdown open, the wheel scrolls it one row per notch, and an open context menu
     * consumes the wheel. On the canvas, Ctrl over a node's widgets scrolls those widgets;
     * otherwise the wheel zooms around the cursor.
     */
    @Override
    boolean mouseScrolled(double mx, double my, double horizontalDelta, double verticalDelta) {
        if (workMenuOpen || monitorBindingMenuOpen || targetBindingMenuOpen || structureMenuOpen) {
            int optionCount = structureMenuOpen ? availableStructures().size()
                    : workMenuOpen ? availableWorkTasks().size() : monitorBindingMenuOpen
                    ? receiveBindings().size() : sendBindings().size();
            int maxScroll = dropdownMaxScroll(optionCount);
            // Wheel up, a positive delta, moves toward the first option, clamped to the scroll
            // range.
            dropdownScroll = Math.max(0, Math.min(maxScroll, dropdownScroll - (int) Math.signum(verticalDelta)));
            return true;
        }
        if (menuOpen) return true;
        if (documents.mouseScrolled(mx, my, horizontalDelta, verticalDelta)) return true;
        if (state == null || !inside(mx, my, x, y, width, height) || verticalDelta == 0) return false;
        NodeView topNode = nodeAt(mx, my);
        if (topNode != null && Screen.hasControlDown()) {
            CanvasEditors.NodeWidgets topWidgets = editors.of(topNode.id);
            if (topWidgets != null && topWidgets.contains(mx, my)
                    && topWidgets.mouseScrolled(mx, my, horizontalDelta, verticalDelta)) return true;
        }
        // Scrolling during an animation builds on the target, so quick notches compound. Each
        // notch multiplies by 1.32, for example 1.0 to 1.32 to about 1.74, clamped to 0.1..2.5.
        double baseZoom = zoomAnimating ? zoomTarget : state.zoom;
        double nextZoom = clampZoom(baseZoom * Math.pow(1.32, verticalDelta));
        // At a zoom limit the scroll is consumed without change.
        if (nextZoom == baseZoom) return true;
        // Animate toward the new zoom while keeping the world point under the cursor fixed.
        zoomTarget = nextZoom;
        zoomAnimating = true;
        zoomFocusScreenX = mx;
        zoomFocusScreenY = my;
        // The world point under the cursor, taken from the current pan and zoom, which may be
        // mid-animation.
        zoomFocusWorldX = (mx - x - state.panX) / state.zoom;
        zoomFocusWorldY = (my - y - state.panY) / state.zoom;
        viewSettled = false;
        graphTouched = true;
        screen.markDirty();
        return true;
    }

    /**
     * Shows the root canvas menu at the click, kept inside the body, and remembers the click as
     * the spawn point for new nodes.
     */
    private void openCanvasMenu(int mx, int my) {
        screen.setFocused(null);
        menuIsCategoryRoot = true;
        menuEntries = List.of(
                new MenuEntry(StewardText.text("ui.show_all_nodes"), this::fitCanvas),
                new MenuEntry(StewardText.text("ui.events"), () -> openCategory(0)),
                new MenuEntry(StewardText.text("ui.actions"), () -> openCategory(1)),
                new MenuEntry(StewardText.text("ui.logic_6c2ea"), () -> openCategory(2))
        );
        expandedMenuCategory = -1;
        int menuHeight = Math.min(height, menuEntries.size() * MENU_ROW);
        menuX = Math.max(x, Math.min(mx, x + width - MENU_WIDTH));
        menuY = Math.max(y, Math.min(my, y + height - menuHeight));
        spawnMouseX = mx;
        spawnMouseY = my;
        menuOpen = true;
    }

    /**
     * Replaces the menu with one category's list. Row 0 returns to the root, and each other row
     * adds a node. The menu moves up if the longer list would run past the bottom of the body.
     */
    private void openCategory(int category) {
        expandedMenuCategory = category;
        if (category == 0) {
            menuEntries = List.of(
                    new MenuEntry(StewardText.text("ui.events_8d2a4"), this::rebuildNodeMenu),
                    new MenuEntry(StewardText.text("ui.channel_activated"), () -> addEvent(EventKind.CHANNEL_ACTIVATED)),
                    new MenuEntry(StewardText.text("ui.game_time"), () -> addEvent(EventKind.TIME)),
                    new MenuEntry(StewardText.text("ui.location_radius"), () -> addEvent(EventKind.LOCATION)),
                    new MenuEntry(StewardText.text("ui.owner_hurt"), () -> addEvent(EventKind.OWNER_HURT)),
                    new MenuEntry(StewardText.text("ui.owner_hungry"), () -> addEvent(EventKind.OWNER_HUNGER)),
                    new MenuEntry(StewardText.text("ui.owner_low_health"), () -> addEvent(EventKind.OWNER_LOW_HEALTH)),
                    new MenuEntry(StewardText.text("ui.maid_nearby"), () -> addEvent(EventKind.MAID_NEARBY))
            );
        } else if (category == 1) {
            menuEntries = List.of(
                    new MenuEntry(StewardText.text("ui.actions_59c2d"), this::rebuildNodeMenu),
                    new MenuEntry(StewardText.text("ui.notify"), () -> addBehavior(AfnHousekeeperDraft.Behavior.Type.NOTIFY)),
                    new MenuEntry(StewardText.text("ui.smart_notification"), () -> addBehavior(AfnHousekeeperDraft.Behavior.Type.INTELLIGENT_REMINDER)),
                    new MenuEntry(StewardText.text("ui.activate_channel"), () -> addBehavior(AfnHousekeeperDraft.Behavior.Type.ACTIVATE_CHANNEL)),
                    new MenuEntry(StewardText.text("workflow.clear_channel"), () -> addBehavior(AfnHousekeeperDraft.Behavior.Type.CLEAR_CHANNEL)),
                    new MenuEntry(StewardText.text("ui.move"), () -> addBehavior(AfnHousekeeperDraft.Behavior.Type.MOVE)),
                    new MenuEntry(StewardText.text("ui.task"), () -> addBehavior(AfnHousekeeperDraft.Behavior.Type.WORK)),
                    new MenuEntry(StewardText.text("ui.pose_a9605"), () -> addBehavior(AfnHousekeeperDraft.Behavior.Type.POSE))
            );
        } else {
            menuEntries = List.of(
                    new MenuEntry(StewardText.text("ui.logic_6f34f"), this::rebuildNodeMenu),
                    new MenuEntry(StewardText.text("ui.wait"), () -> addLogic(LogicKind.WAIT)),
                    new MenuEntry(StewardText.text("workflow.wait_until"), () -> addLogic(LogicKind.WAIT_UNTIL)),
                    new MenuEntry(StewardText.text("workflow.maid_state"), () -> addLogic(LogicKind.MAID_STATE)),
                    new MenuEntry(StewardText.text("ui.switch"), () -> addLogic(LogicKind.CASE)),
                    new MenuEntry(StewardText.text("ui.if"), () -> addLogic(LogicKind.IF)),
                    new MenuEntry(StewardText.text("ui.repeat"), () -> addLogic(LogicKind.FOR)),
                    new MenuEntry(StewardText.text("ui.while"), () -> addLogic(LogicKind.WHILE))
            );
        }
        // Moves the menu up only as far as the new row count needs.
        menuY = Math.min(menuY, y + height - menuEntries.size() * MENU_ROW);
    }

    /**
     * Reopens the root menu at the saved spawn point.
     */
    private void rebuildNodeMenu() { openCanvasMenu((int) spawnMouseX, (int) spawnMouseY); }

    /**
     * Animates the view to frame all nodes. The zoom is the smaller of the width and height
     * ratios, with 16 pixels of margin on each side and 10 at top and bottom, and the graph center
     * is pinned to the body center. For example, an 800 by 300 graph in a 432 by 320 body gives
     * min(400/800, 300/300) = 0.5.
     */
    private void fitCanvas() {
        if (state == null) return;
        List<NodeView> values = nodes();
        if (values.isEmpty()) return;
        // The bounds use the expanded sizes, even for collapsed nodes.
        int minX = values.stream().mapToInt(node -> node.x).min().orElse(0);
        int minY = values.stream().mapToInt(node -> node.y).min().orElse(0);
        double maxX = values.stream().mapToDouble(node -> node.x + layoutWidth(node)).max().orElse(minX + 1);
        double maxY = values.stream().mapToDouble(node -> node.y + layoutHeight(node)).max().orElse(minY + 1);
        double graphWidth = Math.max(1, maxX - minX);
        double graphHeight = Math.max(1, maxY - minY);
        double availableWidth = Math.max(1, width - 32);
        double viewportTop = 10.0;
        double viewportBottom = Math.max(viewportTop + 1, height - 10.0);
        double availableHeight = Math.max(1, viewportBottom - viewportTop);
        zoomFocusScreenX = x + width / 2.0;
        zoomFocusScreenY = y + (viewportTop + viewportBottom) / 2.0;
        zoomFocusWorldX = (minX + maxX) / 2.0;
        zoomFocusWorldY = (minY + maxY) / 2.0;
        zoomTarget = clampZoom(Math.min(availableWidth / graphWidth, availableHeight / graphHeight));
        zoomAnimating = true;
        panVelocityX = 0;
        panVelocityY = 0;
        viewSettled = false;
        graphTouched = true;
        screen.markDirty();
    }

    /**
     * Two-row node menu, collapse or expand and delete, kept inside the body.
     */
    private void openNodeMenu(NodeView n, int mx, int my) {
        screen.setFocused(null);
        int menuWidth = MENU_WIDTH;
        menuX = Math.max(x, Math.min(mx, x + width - menuWidth));
        int menuHeight = MENU_ROW * 2;
        menuY = Math.max(y, Math.min(my, y + height - menuHeight));
        menuIsCategoryRoot = false;
        menuEntries = List.of(
                new MenuEntry(n.collapsed ? StewardText.text("ui.expand_node") : StewardText.text("ui.collapse_node"), () -> toggleCollapsed(n.id)),
                new MenuEntry(StewardText.text("ui.delete_node"), () -> removeNode(n.id))
        );

        spawnMouseX = mx;
        spawnMouseY = my;
        menuOpen = true;
    }

    /**
     * Flips the node's collapsed flag, saves, and asks the screen to refresh the page so the
     * node's size and ports follow.
     */
    private void toggleCollapsed(String id) {
        boolean next = !collapsedNodes.getOrDefault(id, false);
        collapsedNodes.put(id, next);
        graphTouched = true;
        persistGraph();
        screen.markDirty();
        screen.refreshPage();
    }

    private void addEvent() { addEvent(EventKind.CHANNEL_ACTIVATED); }

    /**
     * Adds an event. A channel event first tries to unhide the selected rule's hidden channel. On
     * an empty single-rule canvas it reuses that rule; otherwise it creates a trigger rule with a
     * default name, the notify action and the first readable binding. Other kinds add a standalone
     * event node owned by the first rule. The limits are 32 standalone events and 64 rules.
     */
    private void addEvent(EventKind kind) {
        if (kind == EventKind.CHANNEL_ACTIVATED) {
            AfnHousekeeperDraft.TriggerRule selected = selectedOwnerRule();
            if (state != null && selected != null && state.hiddenChannels.contains(selected.key())) {
                pushUndo();
                state.hiddenChannels.remove(selected.key());
                String event = eventId(selected);
                state.positions.putIfAbsent(event, spawnPosition(58));
                state.owners.put(event, selected.key());
                state.selectedKey = event;
                rule = selected;
                screen.setSelectedTriggerKey(selected.key());
                graphTouched = true;
                persistGraph();
                screen.markDirty();
                screen.refreshPage();
                return;
            }
        }
        if (kind != EventKind.CHANNEL_ACTIVATED) {
            if (!screen.canEdit() || state == null || state.eventNodes.size() >= 32) return;
            pushUndo();
            // With no rules, a hidden owner rule is created first so the new node has an owner. If
            // that fails, nothing is added.
            if (rules.isEmpty() && createOwnerRule() == null) return;
            EventNode node = new EventNode(kind);
            state.eventNodes.add(node); state.eventTypes.put(node.id, kind.name());
            state.positions.put(node.id, spawnPosition(node.defaultHeight()));
            state.owners.put(node.id, defaultRuleKey());
            state.selectedKey = node.id;
            graphTouched = true;
            persistGraph();
            screen.markDirty();
            screen.refreshPage();
            return;
        }
        if (!screen.canEdit() || rules.size() >= 64) return;
        pushUndo();
        // An empty canvas already has one rule with no visible event. That rule is reset and its
        // event shown instead of adding a new rule.
        if (state.emptyCanvas && rules.size() == 1) {
            AfnHousekeeperDraft.TriggerRule existing = rules.getFirst();
            existing.setName(StewardText.text("ui.default"));
            existing.setAction("notify_owner");
            List<AfnHousekeeperDraft.Binding> bindings = receiveBindings();
            if (!bindings.isEmpty()) existing.setInputBindingKey(bindings.getFirst().key());
            state.emptyCanvas = false;
            String event = eventId(existing);
            state.positions.put(event, spawnPosition(58));
            state.owners.put(event, existing.key());
            state.selectedKey = event;
            rule = existing;
            screen.setSelectedTriggerKey(existing.key());
            graphTouched = true;
            persistGraph();
            screen.markDirty();
            screen.refreshPage();
            return;
        }
        // If the draft adds no trigger, nothing is added.
        AfnHousekeeperDraft.TriggerRule added = screen.draft().addTrigger(false);
        if (added == null) return;
        added.setName(StewardText.text("ui.default"));
        added.setAction("notify_owner");
        List<AfnHousekeeperDraft.Binding> bindings = receiveBindings();
        if (!bindings.isEmpty()) added.setInputBindingKey(bindings.getFirst().key());
        rules.add(added);
        // The new rule's existing behaviors are placed on the free grid, at slots after the
        // current position count.
        int index = state.positions.size() + 1;
        String event = eventId(added);
        state.positions.put(event, spawnPosition(58));
        state.owners.put(event, added.key());
        for (AfnHousekeeperDraft.Behavior behavior : added.behaviors()) {
            state.positions.put(behavior.key(), freePosition(++index));
            state.owners.put(behavior.key(), added.key());
        }
        state.selectedKey = event;
        screen.setSelectedTriggerKey(added.key());
        graphTouched = true;
        persistGraph();
        screen.markDirty();
        screen.refreshPage();
    }

    /**
     * Adds a rule to own nodes created when there is no rule to use. Its channel event is marked
     * hidden, so only the nodes added to it show, and the canvas stops being empty.
     */
    private AfnHousekeeperDraft.TriggerRule createOwnerRule() {
        if (state == null || !screen.canEdit()) return null;
        AfnHousekeeperDraft.TriggerRule owner = screen.draft().addTrigger(false);
        if (owner == null) return null;
        owner.setName(StewardText.text("ui.default"));
        owner.setAction("notify_owner");
        List<AfnHousekeeperDraft.Binding> bindings = receiveBindings();
        if (!bindings.isEmpty()) owner.setInputBindingKey(bindings.getFirst().key());
        rules.add(owner);
        rule = owner;
        screen.setSelectedTriggerKey(owner.key());
        state.emptyCanvas = false;
        state.hiddenChannels.add(owner.key());
        return owner;
    }

    /**
     * The owner is the rule of the selected node, or the first rule. A new hidden rule is made
     * only when no rules exist.
     */
    private AfnHousekeeperDraft.TriggerRule ownerRuleForNewNode() {
        AfnHousekeeperDraft.TriggerRule owner = selectedOwnerRule();
        return owner != null ? owner : createOwnerRule();
    }

    /**
     * Adds a behavior of the given type to the owner rule, at most 64 per rule, places it at the
     * spawn point and selects it.
     */
    private void addBehavior(AfnHousekeeperDraft.Behavior.Type type) {
        if (!screen.canEdit() || state == null) return;
        pushUndo();
        AfnHousekeeperDraft.TriggerRule owner = ownerRuleForNewNode();
        if (owner == null || owner.behaviors().size() >= 64) return;
        AfnHousekeeperDraft.Behavior behavior = owner.addBehavior(type);
        if (behavior == null) return;
        state.positions.put(behavior.key(), spawnPosition(type == AfnHousekeeperDraft.Behavior.Type.ACTIVATE_CHANNEL ? 74 : 40));
        state.owners.put(behavior.key(), owner.key());
        state.selectedKey = behavior.key();
        graphTouched = true; persistGraph(); screen.markDirty(); screen.refreshPage();
    }

    /**
     * Adds a logic node, at most 64 in total, places it at the spawn point, records the chosen
     * rule as owner and selects it.
     */
    private void addLogic(LogicKind kind) {
        if (!screen.canEdit() || state == null) return;
        pushUndo();
        AfnHousekeeperDraft.TriggerRule owner = ownerRuleForNewNode();
        if (owner == null || state.logic.size() >= 64) return;
        LogicNode node = new LogicNode(kind);
        state.logic.add(node); state.positions.put(node.id, spawnPosition(kind == LogicKind.CASE ? 56 + Math.max(1, node.cases.size()) * 16 : 68));
        state.owners.put(node.id, owner.key());
        state.selectedKey = node.id;
        graphTouched = true; persistGraph(); screen.markDirty(); screen.refreshPage();
    }

    /**
     * Deletes a node, with undo. Deleting a rule's event removes the rule and every node it owns,
     * with their edges; for the only rule, the whole canvas is cleared. Any other node is removed
     * from behaviors, logic and standalone events along with its edges, and the selection moves to
     * the first rule's event.
     */
    private void removeNode(String id) {
        if (!screen.canEdit() || state == null) return;
        pushUndo();
        AfnHousekeeperDraft.TriggerRule eventRule = ruleByEventId(id);
        if (eventRule != null) {
            String owner = eventRule.key();
            Set<String> removed = new HashSet<>();
            // Owned nodes are gathered before the rule is removed. Its behaviors go with the rule
            // itself.
            state.owners.forEach((node, key) -> { if (owner.equals(key)) removed.add(node); });
            removed.add(id);
            // For the last rule every canvas map is cleared, so no node remains.
            if (rules.size() == 1) {
                screen.draft().triggers().remove(eventRule);
                rules.remove(eventRule);
                state.emptyCanvas = false;
                state.logic.clear(); state.eventNodes.clear(); state.eventTypes.clear(); state.positions.clear(); state.owners.clear(); state.edges.clear();
                state.selectedKey = ""; rule = null;
            } else {
                screen.draft().triggers().remove(eventRule);
                rules.remove(eventRule);
                state.logic.removeIf(node -> removed.contains(node.id));
                state.eventNodes.removeIf(node -> removed.contains(node.id));
                state.eventTypes.keySet().removeAll(removed);
                state.positions.keySet().removeAll(removed);
                state.owners.keySet().removeAll(removed);
                state.edges.removeIf(edge -> removed.contains(edge.from()) || removed.contains(edge.to()));
                rule = rules.getFirst();
                state.selectedKey = eventId(rule);
            }
        } else {
            for (AfnHousekeeperDraft.TriggerRule current : rules) current.behaviors().removeIf(value -> value.key().equals(id));
            state.logic.removeIf(value -> value.id.equals(id)); state.eventNodes.removeIf(value -> value.id.equals(id));
            state.eventTypes.remove(id); state.positions.remove(id); state.owners.remove(id);
            state.edges.removeIf(edge -> edge.from().equals(id) || edge.to().equals(id));
            state.selectedKey = rules.isEmpty() ? "" : eventId(rules.getFirst());
        }
        // The empty-canvas flag is dropped once no rules remain, or once an empty canvas shows no
        // nodes.
        if (rules.isEmpty() || (state.emptyCanvas && nodes().isEmpty())) state.emptyCanvas = false;
        graphTouched = true;
        persistGraph();
        screen.markDirty();
        screen.refreshPage();
    }

    /**
     * Drops undo and redo for a screen that has page state.
     */
    static void clearGraphHistory(AfnHousekeeperScreen screen) {
        PageState pageState = STATES.get(screen);
        if (pageState == null) return;
        pageState.undo.clear();
        pageState.redo.clear();
    }

    /**
     * Records a restore point before a graph edit and clears redo. Nothing is recorded before a
     * canvas has loaded.
     */
    private void pushUndo() {
        if (pageState == null || state == null || !state.loaded) return;
        // A graph edit may have started from a pending view pan. Commit that
        // serialized viewport before creating the restore point.
        if (graphTouched) persistGraph();
        pageState.undo.push(snapshotCurrent());
        pageState.redo.clear();
        while (pageState.undo.size() > MAX_HISTORY) pageState.undo.removeLast();
    }

    /**
     * Moves the current rules to the redo stack and restores the latest undo snapshot; redo does
     * the reverse. Both persist pending changes first, so the rules being copied hold what is on
     * screen.
     */
    private void undo() {
        if (pageState == null || pageState.undo.isEmpty()) return;
        if (graphTouched) persistGraph();
        pageState.redo.push(snapshotCurrent());
        applySnapshot(pageState.undo.pop());
    }

    private void redo() {
        if (pageState == null || pageState.redo.isEmpty()) return;
        if (graphTouched) persistGraph();
        pageState.undo.push(snapshotCurrent());
        applySnapshot(pageState.redo.pop());
    }

    /**
     * Copies every draft trigger with copy(), reminder or not, together with the node selection
     * and the selected trigger key.
     */
    private GraphSnapshot snapshotCurrent() {
        List<AfnHousekeeperDraft.TriggerRule> copy = new ArrayList<>();
        for (AfnHousekeeperDraft.TriggerRule value : screen.draft().triggers()) copy.add(value.copy());
        return new GraphSnapshot(copy, state == null ? "" : state.selectedKey, screen.selectedTriggerKey());
    }

    /**
     * Replaces the draft's triggers with copy() results rather than the snapshot objects, then
     * restores the selection and refreshes the page.
     */
    private void applySnapshot(GraphSnapshot snap) {
        List<AfnHousekeeperDraft.TriggerRule> triggers = screen.draft().triggers();
        triggers.clear();
        for (AfnHousekeeperDraft.TriggerRule value : snap.rules()) {
            triggers.add(value.copy());
        }
        if (state != null) state.selectedKey = snap.selectedKey();
        screen.setSelectedTriggerKey(snap.selectedTriggerKey());
        screen.markDirty();
        screen.refreshPage();
    }

    /**
     * Sets the rule's input binding to the next readable binding, wrapping around. A key that is
     * not in the list moves to the first binding. It then updates the event's text field and
     * tooltip.
     */
    private void cycleBinding(AfnHousekeeperDraft.TriggerRule current, String eventId) {
        List<AfnHousekeeperDraft.Binding> values = receiveBindings();
        if (values.isEmpty()) return;
        int next = 0;
        for (int i = 0; i < values.size(); i++) if (values.get(i).key().equals(current.inputBindingKey())) {
            next = (i + 1) % values.size();
            break;
        }
        current.setInputBindingKey(values.get(next).key());
        graphTouched = true;
        CanvasEditors.NodeWidgets w = editors.of(eventId);
        if (w != null && w.dropText != null) {
            setDropText(w, bindingDisplayText(current.inputBindingKey()));
            w.dropText.setTooltip(Tooltip.create(
                    Component.literal(StewardText.text("ui.listening_channel") + bindingLabel(current) + StewardText.text("ui.enter_a_key_or_an_expression"))));
        }
        screen.markDirty();
    }

    String bindingLabel(AfnHousekeeperDraft.TriggerRule current) {
        return StewardText.text("ui.listening") + screen.bindingLabel(current == null ? "" : current.inputBindingKey());
    }

    String bindingDisplayText(String key) {
        return screen.bindingDisplayText(key);
    }

    String resolveBindingText(String text) {
        return screen.resolveBindingText(text);
    }

    /**
     * Shows a known structure's label when raw matches its id, ignoring case, or its exact name.
     * Text containing the ${ marker and unknown text are returned unchanged.
     */
    String structureDisplayText(String raw) {
        if (raw == null || raw.isBlank()) return "";
        if (raw.contains("${")) return raw;
        for (StructureMoveCompat.StructureOption option : availableStructures()) {
            if (raw.equalsIgnoreCase(option.id()) || raw.equals(option.name())) return option.displayLabel();
        }
        return raw;
    }

    /**
     * Turns typed text into a structure id, trying an id match ignoring case, then an exact name,
     * then a name ignoring case. Expressions and unknown text stay as typed, stripped.
     */
    String resolveStructureText(String text) {
        String safe = text == null ? "" : text.strip();
        if (safe.isEmpty() || safe.contains("${")) return safe;
        for (StructureMoveCompat.StructureOption option : availableStructures()) {
            if (safe.equalsIgnoreCase(option.id())) return option.id();
        }
        for (StructureMoveCompat.StructureOption option : availableStructures()) {
            if (!option.name().isBlank() && option.name().equals(safe)) return option.id();
        }
        for (StructureMoveCompat.StructureOption option : availableStructures()) {
            if (!option.name().isBlank() && option.name().equalsIgnoreCase(safe)) return option.id();
        }
        return safe;
    }

    void setDropText(CanvasEditors.NodeWidgets widgets, String display) {
        if (widgets == null || widgets.dropText == null) return;
        widgets.dropText.setValue(display == null ? "" : display);
    }

    private String compactBindingLabel(AfnHousekeeperDraft.TriggerRule current) {
        return compactLabel(screen, bindingLabel(current), 220);
    }

    /**
     * The label is fitted twice, first to 220 pixels and then to 198.
     */
    String monitorBindingButtonLabel(AfnHousekeeperDraft.TriggerRule current) {
        return compactLabel(screen, compactBindingLabel(current), 198);
    }

    String targetBindingLabel(AfnHousekeeperDraft.Behavior behavior) {
        return StewardText.text("ui.sending_configuration_fd101") + screen.bindingLabel(behavior.targetBindingKey());
    }

    String compactTargetBindingLabel(AfnHousekeeperDraft.Behavior behavior) {
        return compactLabel(screen, targetBindingLabel(behavior), 220);
    }

    /**
     * Like compactTitle but without the guard for empty input. Text that fits is returned
     * unchanged.
     */
    static String compactLabel(AfnHousekeeperScreen screen, String value, int maxWidth) {
        if (screen.uiFont().width(value) <= maxWidth) return value;
        String ellipsis = "…";
        int end = value.length();
        while (end > 0 && screen.uiFont().width(value.substring(0, end) + ellipsis) > maxWidth) end--;
        return value.substring(0, end) + ellipsis;
    }

    /**
     * Bindings a behavior can send to: not receive-only, and allowing both write and pulse (clear
     * for the clear-channel behavior whose dropdown is open).
     */
    private List<AfnHousekeeperDraft.Binding> sendBindings() {
        AfnHousekeeperDraft.Behavior open = behaviorByKey(targetMenuBehaviorId);
        boolean clear = open != null && open.type() == AfnHousekeeperDraft.Behavior.Type.CLEAR_CHANNEL;
        return screen.draft().bindings().stream()
                .filter(binding -> binding.mode() != AfnHousekeeperDraft.Mode.RECEIVE && binding.allowWrite() && (clear ? binding.allowClear() : binding.allowPulse()))
                .toList();
    }

    /**
     * Opens the input binding dropdown under the event node. Its width is the node width less 12
     * in screen pixels, at least 100, and it sits 6 units in and 50 down. If it would run past the
     * bottom it moves 18 units above the node, then is clamped into the body. Other dropdowns
     * close.
     */
    void openMonitorBindingMenu(AfnHousekeeperDraft.TriggerRule current, String eventId) {
        screen.setFocused(null);
        if (current == null || state == null) return;
        monitorMenuEventId = eventId == null ? "" : eventId;
        NodeView node = nodeById(monitorMenuEventId);
        monitorMenuWidth = node == null ? Math.min(280, width) : Math.min(width, viewLength(node.width - 12));
        monitorMenuWidth = Math.max(Math.min(100, width), monitorMenuWidth);
        monitorMenuX = node == null ? x : viewX(node.x + 6);
        monitorMenuY = node == null ? y : viewY(node.y + 50);
        monitorMenuX = Math.max(x, Math.min(monitorMenuX, x + width - monitorMenuWidth));

        dropdownScroll = 0;
        int menuHeight = dropdownHeight(receiveBindings().size());
        if (monitorMenuY + menuHeight > y + height) monitorMenuY = Math.max(y, viewY(node == null ? 0 : node.y - 18));
        monitorMenuY = Math.max(y, Math.min(monitorMenuY, y + Math.max(0, height - menuHeight)));
        monitorBindingMenuOpen = true;
        targetBindingMenuOpen = false;
        targetMenuBehaviorId = "";
        workMenuOpen = false;
        workMenuBehaviorId = "";
        structureMenuOpen = false;
        structureMenuBehaviorId = "";
    }

    /**
     * Closes itself when the rule's event is gone. Otherwise it draws "none" and then the visible
     * readable bindings from the scroll start, marking the current one.
     */
    private void drawMonitorBindingMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        AfnHousekeeperDraft.TriggerRule current = ruleByEventId(monitorMenuEventId);
        if (current == null) {
            monitorBindingMenuOpen = false;
            monitorMenuEventId = "";
            return;
        }
        List<AfnHousekeeperDraft.Binding> bindings = receiveBindings();
        int start = dropdownStart(bindings.size(), dropdownScroll);
        // Visible option rows exclude the "none" row. For example, 3 bindings give 3 rows and 20
        // give 7.
        int shown = Math.max(0, dropdownVisibleRows(bindings.size()) - 1);
        int menuHeight = dropdownHeight(bindings.size());
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 240);
        drawFlatMenuBase(graphics, monitorMenuX, monitorMenuY, monitorMenuWidth, menuHeight);
        drawMonitorBindingRow(graphics, mouseX, mouseY, 0, StewardText.text("ui.none_selected"), current.inputBindingKey().isBlank());
        for (int i = 0; i < shown; i++) {
            AfnHousekeeperDraft.Binding binding = bindings.get(start + i);
            String label = binding.alias().isBlank() ? StewardText.text("ui.unnamed") : binding.alias();
            drawMonitorBindingRow(graphics, mouseX, mouseY, i + 1, label, binding.key().equals(current.inputBindingKey()));
        }
        graphics.pose().popPose();
    }

    private void drawMonitorBindingRow(GuiGraphics graphics, int mouseX, int mouseY, int row, String label, boolean selected) {
        int rowY = monitorMenuY + row * MENU_ROW;
        boolean hovered = inside(mouseX, mouseY, monitorMenuX, rowY, monitorMenuWidth, MENU_ROW);
        drawFlatMenuRow(graphics, monitorMenuX, rowY, monitorMenuWidth,
                compactLabel(screen, label, monitorMenuWidth - 12), hovered || selected);
    }

    /**
     * Row 0 clears the binding, and row n picks the option at start + n - 1. Any click, used or
     * not, closes the dropdown.
     */
    private void handleMonitorBindingMenuClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            AfnHousekeeperDraft.TriggerRule current = ruleByEventId(monitorMenuEventId);
            List<AfnHousekeeperDraft.Binding> bindings = receiveBindings();
            int start = dropdownStart(bindings.size(), dropdownScroll);
            int shown = Math.max(0, dropdownVisibleRows(bindings.size()) - 1);
            int row = (int) ((mouseY - monitorMenuY) / MENU_ROW);
            // row <= shown keeps the index inside the visible part of the options list.
            if (current != null && mouseX >= monitorMenuX && mouseX < monitorMenuX + monitorMenuWidth && row >= 0 && row <= shown) {
                current.setInputBindingKey(row == 0 ? "" : bindings.get(start + row - 1).key());
                CanvasEditors.NodeWidgets nodeWidgets = editors.of(monitorMenuEventId);
                if (nodeWidgets != null && nodeWidgets.dropText != null) {
                    setDropText(nodeWidgets, bindingDisplayText(current.inputBindingKey()));
                    nodeWidgets.dropText.setTooltip(Tooltip.create(
                            Component.literal(StewardText.text("ui.listening_channel") + bindingLabel(current) + StewardText.text("ui.enter_a_key_or_an_expression"))));
                }
                graphTouched = true;
                persistGraph();
                screen.markDirty();
            }
        }
        monitorBindingMenuOpen = false;
        monitorMenuEventId = "";
    }

    /**
     * Places the send binding dropdown for a behavior the same way as the monitor dropdown,
     * listing sendBindings.
     */
    void openTargetBindingMenu(AfnHousekeeperDraft.Behavior behavior) {
        screen.setFocused(null);
        if (behavior == null || state == null) return;
        targetMenuBehaviorId = behavior.key();
        NodeView node = nodeById(behavior.key());
        targetMenuWidth = node == null ? Math.min(280, width) : Math.min(width, viewLength(node.width - 12));
        targetMenuWidth = Math.max(Math.min(100, width), targetMenuWidth);
        targetMenuX = node == null ? x : viewX(node.x + 6);
        targetMenuY = node == null ? y : viewY(node.y + 50);
        targetMenuX = Math.max(x, Math.min(targetMenuX, x + width - targetMenuWidth));

        dropdownScroll = 0;
        int menuHeight = dropdownHeight(sendBindings().size());
        if (targetMenuY + menuHeight > y + height) targetMenuY = Math.max(y, viewY(node == null ? 0 : node.y - 18));
        targetMenuY = Math.max(y, Math.min(targetMenuY, y + Math.max(0, height - menuHeight)));
        targetBindingMenuOpen = true;
        structureMenuOpen = false;
        structureMenuBehaviorId = "";
        workMenuOpen = false;
        workMenuBehaviorId = "";
    }

    /**
     * Registered maid tasks that have a uid. If the task registry fails, the list is empty instead
     * of raising an error.
     */
    private static List<IMaidTask> availableWorkTasks() {
        try {
            return TaskManager.getTaskIndex().stream()
                    .filter(task -> task != null && task.getUid() != null)
                    .toList();
        } catch (RuntimeException | LinkageError ignored) {
            return List.of();
        }
    }

    /**
     * Name of the task whose uid matches taskId, or the id itself, fitted to 160 pixels. A blank
     * id gives a prompt.
     */
    String workLabel(String taskId) {
        if (taskId == null || taskId.isBlank()) return StewardText.text("ui.choose_task");
        try {
            ResourceLocation uid = ResourceLocation.tryParse(taskId);
            if (uid != null) {
                for (IMaidTask task : availableWorkTasks()) {
                    if (uid.equals(task.getUid())) return compactLabel(screen, task.getName().getString(), 160);
                }
            }
        } catch (RuntimeException | LinkageError ignored) {}
        return compactLabel(screen, taskId, 160);
    }

    /**
     * Places the task dropdown like the others, but at least 120 pixels wide and only clamped into
     * the body, never moved above the node.
     */
    void openWorkMenu(AfnHousekeeperDraft.Behavior behavior) {
        screen.setFocused(null);
        if (behavior == null) return;
        workMenuBehaviorId = behavior.key();
        dropdownScroll = 0;
        NodeView node = nodeById(behavior.key());
        int preferredWidth = node == null ? Math.min(280, width) : viewLength(node.width - 12);
        int minimumWidth = Math.min(120, width);
        workMenuWidth = Math.max(minimumWidth, Math.min(width, Math.max(1, preferredWidth)));
        workMenuX = node == null ? x : viewX(node.x + 6);
        workMenuY = node == null ? y : viewY(node.y + 50);
        workMenuX = Math.max(x, Math.min(workMenuX, x + width - workMenuWidth));
        int menuHeight = dropdownHeight(availableWorkTasks().size());
        workMenuY = Math.max(y, Math.min(workMenuY, y + Math.max(0, height - menuHeight)));
        workMenuOpen = true;
        targetBindingMenuOpen = false;
        structureMenuOpen = false;
        structureMenuBehaviorId = "";
    }

    /**
     * A task whose name fails to resolve is listed by its uid. The row matching the behavior's
     * content is marked.
     */
    private void drawWorkMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        AfnHousekeeperDraft.Behavior behavior = behaviorByKey(workMenuBehaviorId);
        if (behavior == null) {
            workMenuOpen = false;
            return;
        }
        List<IMaidTask> tasks = availableWorkTasks();
        int start = dropdownStart(tasks.size(), dropdownScroll);
        int shown = Math.max(0, dropdownVisibleRows(tasks.size()) - 1);
        int menuHeight = dropdownHeight(tasks.size());
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 240);
        drawFlatMenuBase(graphics, workMenuX, workMenuY, workMenuWidth, menuHeight);
        drawWorkRow(graphics, mouseX, mouseY, 0, StewardText.text("ui.none_selected"), behavior.content().isBlank());
        for (int i = 0; i < shown; i++) {
            var task = tasks.get(start + i);
            ResourceLocation uid = task.getUid();
            String label;
            try {
                label = task.getName().getString();
            } catch (RuntimeException ignored) {
                label = uid.toString();
            }
            drawWorkRow(graphics, mouseX, mouseY, i + 1, compactLabel(screen, label, workMenuWidth - 12),
                    uid.toString().equals(behavior.content()));
        }
        graphics.pose().popPose();
    }

    private void drawWorkRow(GuiGraphics graphics, int mouseX, int mouseY, int row, String label, boolean selected) {
        int rowY = workMenuY + row * MENU_ROW;
        boolean hovered = inside(mouseX, mouseY, workMenuX, rowY, workMenuWidth, MENU_ROW);
        drawFlatMenuRow(graphics, workMenuX, rowY, workMenuWidth, label, hovered || selected);
    }

    /**
     * Stores the chosen task uid as the behavior's content, or empty for row 0, and updates the
     * node's text field and tooltip.
     */
    private void handleWorkMenuClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            AfnHousekeeperDraft.Behavior behavior = behaviorByKey(workMenuBehaviorId);
            List<IMaidTask> tasks = availableWorkTasks();
            int start = dropdownStart(tasks.size(), dropdownScroll);
            int shown = Math.max(0, dropdownVisibleRows(tasks.size()) - 1);
            int row = (int) ((mouseY - workMenuY) / MENU_ROW);
            if (behavior != null && mouseX >= workMenuX && mouseX < workMenuX + workMenuWidth && row >= 0 && row <= shown) {
                behavior.setContent(row == 0 ? "" : tasks.get(start + row - 1).getUid().toString());
                CanvasEditors.NodeWidgets nodeWidgets = editors.of(behavior.key());
                if (nodeWidgets != null && nodeWidgets.dropText != null) {
                    nodeWidgets.dropText.setValue(behavior.content());
                    nodeWidgets.dropText.setTooltip(Tooltip.create(
                            Component.literal(StewardText.text("ui.maid_task_type") + workLabel(behavior.content()) + StewardText.text("ui.enter_an_id_or_expression"))));
                }
                graphTouched = true;
                persistGraph();
                screen.markDirty();
            }
        }
        workMenuOpen = false;
    }

    /**
     * Structures in the client level, or none when there is no level.
     */
    private static List<StructureMoveCompat.StructureOption> availableStructures() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) return List.of();
        return StructureMoveCompat.listStructures(mc.level);
    }

    /**
     * Label of a known structure. An unknown key is cut to 12 characters plus an ellipsis.
     */
    String structureDisplayLabel(String key) {
        if (key == null || key.isBlank()) return StewardText.text("ui.no_physics_structure_selected");
        for (StructureMoveCompat.StructureOption option : availableStructures()) {
            if (key.equalsIgnoreCase(option.id()) || key.equals(option.name())) return option.displayLabel();
        }
        return key.length() <= 12 ? key : key.substring(0, 12) + "…";
    }

    /**
     * Same placement as the task dropdown, listing structures. It closes every other dropdown.
     */
    void openStructureMenu(AfnHousekeeperDraft.Behavior behavior) {
        screen.setFocused(null);
        if (behavior == null) return;
        structureMenuBehaviorId = behavior.key();
        dropdownScroll = 0;
        NodeView node = nodeById(behavior.key());
        int preferredWidth = node == null ? Math.min(280, width) : viewLength(node.width - 12);
        int minimumWidth = Math.min(120, width);
        structureMenuWidth = Math.max(minimumWidth, Math.min(width, Math.max(1, preferredWidth)));
        structureMenuX = node == null ? x : viewX(node.x + 6);
        structureMenuY = node == null ? y : viewY(node.y + 50);
        structureMenuX = Math.max(x, Math.min(structureMenuX, x + width - structureMenuWidth));
        int menuHeight = dropdownHeight(availableStructures().size());
        structureMenuY = Math.max(y, Math.min(structureMenuY, y + Math.max(0, height - menuHeight)));
        structureMenuOpen = true;
        targetBindingMenuOpen = false;
        targetMenuBehaviorId = "";
        workMenuOpen = false;
        workMenuBehaviorId = "";
        monitorBindingMenuOpen = false;
        monitorMenuEventId = "";
    }

    /**
     * The selected structure is parsed from the behavior's content and matched by id, ignoring
     * case, or by exact name. With no structures, a hint is drawn in row 1.
     */
    private void drawStructureMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        AfnHousekeeperDraft.Behavior behavior = behaviorByKey(structureMenuBehaviorId);
        if (behavior == null) {
            structureMenuOpen = false;
            return;
        }
        List<StructureMoveCompat.StructureOption> options = availableStructures();
        int start = dropdownStart(options.size(), dropdownScroll);
        int shown = Math.max(0, dropdownVisibleRows(options.size()) - 1);
        int menuHeight = dropdownHeight(options.size());
        String selected = TriggerBehavior.parseMoveStructure(behavior.content());
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 240);
        drawFlatMenuBase(graphics, structureMenuX, structureMenuY, structureMenuWidth, menuHeight);
        drawStructureRow(graphics, mouseX, mouseY, 0, StewardText.text("ui.none_selected"),
                selected == null || selected.isBlank());
        for (int i = 0; i < shown; i++) {
            StructureMoveCompat.StructureOption option = options.get(start + i);
            boolean marked = selected != null
                    && (selected.equalsIgnoreCase(option.id()) || selected.equals(option.name()));
            drawStructureRow(graphics, mouseX, mouseY, i + 1,
                    compactLabel(screen, option.displayLabel(), structureMenuWidth - 12), marked);
        }
        if (options.isEmpty()) {
            drawStructureRow(graphics, mouseX, mouseY, 1, StewardText.text("ui.no_physics_structures_available"), false);
        }
        graphics.pose().popPose();
    }

    private void drawStructureRow(GuiGraphics graphics, int mouseX, int mouseY, int row, String label,
            boolean selected) {
        int rowY = structureMenuY + row * MENU_ROW;
        boolean hovered = inside(mouseX, mouseY, structureMenuX, rowY, structureMenuWidth, MENU_ROW);
        drawFlatMenuRow(graphics, structureMenuX, rowY, structureMenuWidth, label, hovered || selected);
    }

    /**
     * Row 0 stores move content with an empty structure id, and other rows store the chosen id
     * after a bounds check. The text field and the target button label are then refreshed.
     */
    private void handleStructureMenuClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            AfnHousekeeperDraft.Behavior behavior = behaviorByKey(structureMenuBehaviorId);
            List<StructureMoveCompat.StructureOption> options = availableStructures();
            int start = dropdownStart(options.size(), dropdownScroll);
            int shown = Math.max(0, dropdownVisibleRows(options.size()) - 1);
            int row = (int) ((mouseY - structureMenuY) / MENU_ROW);
            if (behavior != null && mouseX >= structureMenuX && mouseX < structureMenuX + structureMenuWidth
                    && row >= 0 && row <= shown) {
                if (row == 0) {
                    behavior.setContent(TriggerBehavior.moveStructureContent(""));
                } else {
                    int index = start + row - 1;
                    if (index >= 0 && index < options.size()) {
                        behavior.setContent(TriggerBehavior.moveStructureContent(options.get(index).id()));
                    }
                }
                CanvasEditors.NodeWidgets nodeWidgets = editors.of(behavior.key());
                if (nodeWidgets != null && nodeWidgets.dropText != null) {
                    String key = TriggerBehavior.parseMoveStructure(behavior.content());
                    setDropText(nodeWidgets, key == null ? "" : structureDisplayText(key));
                    nodeWidgets.dropText.setTooltip(Tooltip.create(
                            Component.literal(StewardText.text("ui.aeronautics_structure_name_uuid_rename_using_its"))));
                }
                if (nodeWidgets != null && nodeWidgets.button != null) {
                    nodeWidgets.button.setMessage(Component.literal(
                            StewardText.text("ui.target") + moveLabel(behavior)));
                }
                graphTouched = true;
                persistGraph();
                screen.markDirty();
            }
        }
        structureMenuOpen = false;
        structureMenuBehaviorId = "";
    }

    /**
     * Draws "none" and then the visible send bindings, marking the behavior's current target.
     */
    private void drawTargetBindingMenu(GuiGraphics graphics, int mouseX, int mouseY) {
        AfnHousekeeperDraft.Behavior behavior = behaviorByKey(targetMenuBehaviorId);
        if (behavior == null) {
            targetBindingMenuOpen = false;
            return;
        }
        List<AfnHousekeeperDraft.Binding> bindings = sendBindings();
        int start = dropdownStart(bindings.size(), dropdownScroll);
        int shown = Math.max(0, dropdownVisibleRows(bindings.size()) - 1);
        int menuHeight = dropdownHeight(bindings.size());
        graphics.pose().pushPose();
        graphics.pose().translate(0, 0, 240);
        drawFlatMenuBase(graphics, targetMenuX, targetMenuY, targetMenuWidth, menuHeight);
        drawTargetBindingRow(graphics, mouseX, mouseY, 0, StewardText.text("ui.none_selected"), behavior.targetBindingKey().isBlank());
        for (int i = 0; i < shown; i++) {
            AfnHousekeeperDraft.Binding binding = bindings.get(start + i);
            String label = binding.alias().isBlank() ? StewardText.text("ui.unnamed") : binding.alias();
            drawTargetBindingRow(graphics, mouseX, mouseY, i + 1, label, binding.key().equals(behavior.targetBindingKey()));
        }
        graphics.pose().popPose();
    }

    private void drawTargetBindingRow(GuiGraphics graphics, int mouseX, int mouseY, int row, String label, boolean selected) {
        int rowY = targetMenuY + row * MENU_ROW;
        boolean hovered = inside(mouseX, mouseY, targetMenuX, rowY, targetMenuWidth, MENU_ROW);
        drawFlatMenuRow(graphics, targetMenuX, rowY, targetMenuWidth, label, hovered || selected);
    }

    /**
     * Row 0 clears the target binding, and row n picks the option at start + n - 1. Any click
     * closes the dropdown.
     */
    private void handleTargetBindingMenuClick(double mouseX, double mouseY, int button) {
        if (button == 0) {
            AfnHousekeeperDraft.Behavior behavior = behaviorByKey(targetMenuBehaviorId);
            List<AfnHousekeeperDraft.Binding> bindings = sendBindings();
            int start = dropdownStart(bindings.size(), dropdownScroll);
            int shown = Math.max(0, dropdownVisibleRows(bindings.size()) - 1);
            int row = (int) ((mouseY - targetMenuY) / MENU_ROW);
            if (behavior != null && mouseX >= targetMenuX && mouseX < targetMenuX + targetMenuWidth && row >= 0 && row <= shown) {
                behavior.setTargetBindingKey(row == 0 ? "" : bindings.get(start + row - 1).key());
                CanvasEditors.NodeWidgets nodeWidgets = editors.of(behavior.key());
                if (nodeWidgets != null && nodeWidgets.dropText != null) {
                    setDropText(nodeWidgets, bindingDisplayText(behavior.targetBindingKey()));
                    nodeWidgets.dropText.setTooltip(Tooltip.create(
                            Component.literal(targetBindingLabel(behavior) + StewardText.text("ui.enter_a_key_or_an_expression"))));
                }
                graphTouched = true;
                persistGraph();
                screen.markDirty();
            }
        }
        targetBindingMenuOpen = false;
    }

    /**
     * Persists the graph, then blocks saving when any reminder rule has a value condition that
     * fails against the readable aliases, a behavior lacks a type, a notify or smart reminder has
     * no content, or an activate-channel output fails BehaviorOutputSyntax. With no rule or no
     * canvas, saving is allowed.
     */
    @Override
    boolean canSave() {
        if (rule == null || state == null) return true;
        persistGraph();
        for (AfnHousekeeperDraft.TriggerRule trigger : reminderRules()) {
            if (!TriggerValueCondition.validate(trigger.valueCondition(), readableAliases()).valid()) return false;
            for (AfnHousekeeperDraft.Behavior behavior : trigger.behaviors()) {
                if (behavior == null || behavior.type() == null) return false;
                if ((behavior.type() == AfnHousekeeperDraft.Behavior.Type.NOTIFY
                        || behavior.type() == AfnHousekeeperDraft.Behavior.Type.INTELLIGENT_REMINDER)
                        && behavior.content().isBlank()) return false;
                if (behavior.type() == AfnHousekeeperDraft.Behavior.Type.ACTIVATE_CHANNEL
                        && !BehaviorOutputSyntax.validate(behavior.content()).valid()) return false;
            }
        }
        return true;
    }

    @Override
    Component saveBlockReason() {
        return StewardText.component("ui.check_event_conditions_action_content_and_explicit");
    }

    /**
     * Builds new node views on each call, in this order: each visible rule event with its
     * behaviors, the logic nodes, the standalone events, and then remaining stored event ids as
     * placeholders. This is the render order before renderOrder lifts a dragged node. position
     * creates missing positions as a side effect.
     */
    private List<NodeView> nodes() {
        List<NodeView> out = new ArrayList<>();
        if (state == null) return out;
        for (AfnHousekeeperDraft.TriggerRule current : rules) {
            if (!state.emptyCanvas && !state.hiddenChannels.contains(current.key())) {
                String event = eventId(current);
                // Node widths grow with their multiline editor, and heights follow its wrapped
                // text.
                int eventWidth = nodeWidth(editors.of(event), 270);
                NodeView eventNode = NodeView.event(event, position(event), state.zoom, eventWidth, current,
                        contentHeight(editors.of(event), eventWidth - 12));
                applyNodeState(eventNode);
                out.add(eventNode);
            }
            for (AfnHousekeeperDraft.Behavior behavior : current.behaviors()) {
                if (behavior == null || behavior.key().isBlank()) continue;
                int baseWidth = CanvasNodeType.behavior(behavior.type().name()).baseWidth();
                int nodeWidth = nodeWidth(editors.of(behavior.key()), baseWidth);
                NodeView behaviorNode = NodeView.behavior(behavior.key(), behavior,
                        position(behavior.key()), state.zoom, nodeWidth,
                        contentHeight(editors.of(behavior.key()), nodeWidth - 12));
                applyNodeState(behaviorNode);
                out.add(behaviorNode);
            }
        }
        for (LogicNode n : state.logic) {
            int baseWidth = CanvasNodeType.logic(n.kind.name()).baseWidth();
            int nodeWidth = nodeWidth(editors.of(n.id), baseWidth);
            NodeView logicNode = NodeView.logic(n, position(n.id), state.zoom, nodeWidth,
                    contentHeight(editors.of(n.id), nodeWidth - 12));
            applyNodeState(logicNode);
            out.add(logicNode);
        }
        for (EventNode configured : state.eventNodes) {
            if (findNode(out, configured.id) != null) continue;
            int baseWidth = CanvasNodeType.event(configured.kind.name()).baseWidth();
            int nodeWidth = nodeWidth(editors.of(configured.id), baseWidth);
            int multilineHeight = contentHeight(editors.of(configured.id), nodeWidth - 12);
            NodeView eventNode = NodeView.extraEvent(configured, position(configured.id), state.zoom, nodeWidth, multilineHeight);
            applyNodeState(eventNode);
            out.add(eventNode);
        }
        // Event ids that have a stored type but no rule or EventNode, such as kinds EventNode.from
        // rejected, still get a placeholder view. That keeps them in the saved graph.
        for (var entry : state.eventTypes.entrySet()) {
            String id = entry.getKey();
            if (ruleByEventId(id) == null && findNode(out, id) == null && eventNodeById(id) == null) {
                NodeView eventNode = NodeView.extraEvent(id, entry.getValue(), position(id), state.zoom);
                applyNodeState(eventNode);
                out.add(eventNode);
            }
        }
        return out;
    }

    /**
     * Applies the custom title and the collapse flag; a collapsed node also uses the compact
     * layout.
     */
    private void applyNodeState(NodeView node) {
        String custom = nodeNames.get(node.id);
        if (custom != null && !custom.isBlank()) node.title = custom;
        node.collapsed = collapsedNodes.getOrDefault(node.id, false);
        node.compact = node.collapsed;
    }

    /**
     * Widens the node to fit the multiline editor plus 16, capped at 420 but never below the base
     * width.
     */
    private int nodeWidth(CanvasEditors.NodeWidgets w, int baseWidth) {
        if (w == null) return baseWidth;
        int desired = baseWidth;
        if (w.multi != null) desired = Math.max(desired, w.multi.outerLayoutWidth() + 16);
        return Math.max(baseWidth, Math.min(420, desired));
    }

    /**
     * Pixel width of the widest line. The split keeps trailing empty lines.
     */
    int maxLineWidth(String value) {
        int widest = 0;
        for (String line : value.split("\\n", -1)) widest = Math.max(widest, screen.uiFont().width(line));
        return widest;
    }

    /**
     * Height for the multiline editor. Each source line counts its wrapped lines at the width less
     * 16, the total is clamped to 2..7 lines, and 8 pixels are added. With a line height of 9 and
     * 3 wrapped lines that is 8 + 3 * 11 = 41. No editor gives 38.
     */
    private int contentHeight(CanvasEditors.NodeWidgets widgets, int logicalWidth) {
        if (widgets == null || widgets.multi == null) return 38;
        int lines = 0;
        String value = widgets.multi.getValue();
        for (String line : value.split("\\n", -1)) {
            int textWidth = Math.max(1, logicalWidth - 16);
            lines += Math.max(1, screen.uiFont().split(Component.literal(line), textWidth).size());
        }
        lines = Math.max(2, Math.min(7, lines));
        return 8 + lines * (screen.uiFont().lineHeight + 2);
    }

    /**
     * Builds every view to find one, so each call costs a full nodes() pass.
     */
    private NodeView nodeById(String id) {
        for (NodeView n : nodes()) if (n.id.equals(id)) return n;
        return null;
    }

    /**
     * Topmost node under a screen point, searching from the top of render order and using compact
     * sizes for collapsed nodes.
     */
    private NodeView nodeAt(double mx, double my) {
        if (!inside(mx, my, x, y, width, height)) return null;
        double localX = canvasMouseX(mx), localY = canvasMouseY(my);
        List<NodeView> values = renderOrder(nodes());
        for (int i = values.size() - 1; i >= 0; i--) {
            NodeView n = values.get(i);
            double nodeWidth = n.compact ? compactWorldWidth(n) : n.width;
            double nodeHeight = n.compact ? compactWorldHeight(n) : n.height;
            if (inside(localX, localY, n.x, n.y, (int) Math.ceil(nodeWidth), (int) Math.ceil(nodeHeight))) return n;
        }
        return null;
    }

    /**
     * Nearest visible port within tolerance screen pixels, over all nodes from the top down.
     * output null accepts both kinds, true only outputs, false only inputs. Event nodes have no
     * input, and a port covered by a higher node is skipped.
     */
    private PortHit portAt(double mx, double my, Boolean output, double tolerance) {
        if (!inside(mx, my, x, y, width, height)) return null;
        List<NodeView> values = renderOrder(nodes());
        PortHit nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = values.size() - 1; i >= 0; i--) {
            NodeView n = values.get(i);
            double nodeX = viewX(n.x), nodeY = viewY(n.y);
            // Inputs are tested when output is null or false.
            if (!n.event && (output == null || !output)) {
                double portY = viewY(portWorldY(n, false, "in"));
                double distance = Math.hypot(mx - nodeX, my - portY);
                if (distance <= tolerance && distance < nearestDistance && portVisible(values, i, nodeX, portY)) {
                    nearestDistance = distance;
                    nearest = new PortHit(n, "in", false);
                }
            }
            // When only inputs are wanted, the output ports are skipped.
            if (output != null && !output) continue;
            for (String port : n.outputPorts) {
                double portX = viewX(portWorldX(n, true));
                double portY = viewY(portWorldY(n, true, port));
                double distance = Math.hypot(mx - portX, my - portY);
                if (distance <= tolerance && distance < nearestDistance && portVisible(values, i, portX, portY)) {
                    nearestDistance = distance;
                    nearest = new PortHit(n, port, true);
                }
            }
        }
        return nearest;
    }

    // Rendering and hit testing follow the same invariant: any node over a
    // port occludes that port. Mouse input must not reach underneath it.
    private boolean portVisible(List<NodeView> values, int nodeIndex, double portX, double portY) {
        for (int i = nodeIndex + 1; i < values.size(); i++) {
            NodeView upper = values.get(i);
            if (inside(portX, portY, viewX(upper.x), viewY(upper.y),
                    viewLength(upper.compact ? compactWorldWidth(upper) : upper.width),
                    viewLength(upper.compact ? compactWorldHeight(upper) : upper.height))) return false;
        }
        return true;
    }

    /**
     * Drop target for the pending wire: the opposite port kind, within the larger drop tolerance,
     * on a different node.
     */
    private PortHit connectionTargetAt(double mx, double my) {
        if (!inside(mx, my, x, y, width, height)) return null;
        PortHit port = portAt(mx, my, !connectFromOutput, PORT_DROP_TOLERANCE);
        if (port != null && !port.node.id.equals(connectFrom)) return port;
        return null;
    }

    /**
     * Returns the first edge whose curve passes within 12 screen pixels of the point. The
     * tolerance is divided by the zoom because the test runs in world units.
     */
    private CanvasGraph.Edge edgeAt(double mx, double my) {
        double localX = canvasMouseX(mx), localY = canvasMouseY(my);
        double tolerance = 12.0 / Math.max(CanvasMetrics.MIN_ZOOM, state.zoom);
        for (CanvasGraph.Edge edge : state.edges) {
            NodeView a = nodeById(edge.from()), b = nodeById(edge.to());
            if (a == null || b == null) continue;
            double x1 = portWorldX(a, true);
            double y1 = portWorldY(a, true, edge.fromPort());
            double x2 = portWorldX(b, false);
            double y2 = portWorldY(b, false, "in");
            if (CanvasWires.nearPath(localX, localY, CanvasWires.points(x1, y1, x2, y2, state.zoom), tolerance)) return edge;
        }
        return null;
    }

    /**
     * Returns the stored position, creating one at (24, 24) for an unknown id.
     */
    private Position position(String id) { return state.positions.computeIfAbsent(id, ignored -> new Position(24, 24)); }

    // Screen to world: the inverse of the view transform.
    double canvasMouseX(double screenX) {
        return (screenX - x - state.panX) / state.zoom;
    }

    double canvasMouseY(double screenY) {
        return (screenY - y - state.panY) / state.zoom;
    }

    // World to screen through the current pan and zoom.
    int viewX(double worldX) { return (int) Math.round(x + state.panX + worldX * state.zoom); }
    int viewY(double worldY) { return (int) Math.round(y + state.panY + worldY * state.zoom); }
    /**
     * Screen length of a world length, at least 1 pixel.
     */
    int viewLength(double worldLength) {
        return Math.max(1, (int) Math.round(worldLength * state.zoom));
    }

    /**
     * True when the node with this id is topmost at the point and its widgets contain that point.
     */
    private boolean widgetAt(double mx, double my, String id) {
        NodeView top = nodeAt(mx, my);
        CanvasEditors.NodeWidgets w = editors.of(id);
        return top != null && top.id.equals(id) && w != null && w.contains(mx, my);
    }

    /**
     * Searches only the behaviors of the canvas rules.
     */
    private AfnHousekeeperDraft.Behavior behaviorByKey(String id) {
        for (AfnHousekeeperDraft.TriggerRule current : rules) for (AfnHousekeeperDraft.Behavior b : current.behaviors()) if (b != null && b.key().equals(id)) return b;
        return null;
    }
    private LogicNode logicByKey(String id) { if (state != null) for (LogicNode n : state.logic) if (n.id.equals(id)) return n; return null; }
    private EventNode eventNodeById(String id) { if (state != null) for (EventNode n : state.eventNodes) if (n.id.equals(id)) return n; return null; }
    private EventNode eventNodeByKind(EventKind kind) { if (state != null) for (EventNode n : state.eventNodes) if (n.kind == kind) return n; return null; }
    /**
     * A rule's event node id: the prefix $event: followed by the rule key.
     */
    static String eventId(AfnHousekeeperDraft.TriggerRule current) { return "$event:" + current.key(); }
    /**
     * After a case is removed, drops edges from case ports numbered above the remaining count,
     * limited to 1..16. For example, with 2 cases left an edge from case3 is removed, and default
     * edges stay.
     */
    void onCaseOutletRemoved(LogicNode node) {
        if (state == null || node == null) return;
        int count = Math.max(1, Math.min(16, node.cases.size()));
        state.edges.removeIf(edge -> edge.from().equals(node.id)
                && caseOutletIndex(edge.fromPort()) > count);
    }

    /**
     * The number after "case" in a port name, or 0 for other or unparsable ports, which the
     * removal above therefore keeps.
     */
    private static int caseOutletIndex(String port) {
        if (port == null || !port.startsWith("case")) return 0;
        try { return Integer.parseInt(port.substring(4)); }
        catch (RuntimeException ignored) { return 0; }
    }
    /**
     * Rule whose event id matches. The legacy channel id maps to the current rule.
     */
    private AfnHousekeeperDraft.TriggerRule ruleByEventId(String id) { if (id == null) return null; for (AfnHousekeeperDraft.TriggerRule current : rules) if (eventId(current).equals(id) || ("$event:channel_activated".equals(id) && current == this.rule)) return current; return null; }
    /**
     * Owner for nodes that have none recorded: the first rule's key, or empty.
     */
    private String defaultRuleKey() { return rules.isEmpty() ? "" : rules.getFirst().key(); }
    /**
     * Rule for the selected node: its own rule if it is an event, else its recorded owner, else
     * the first rule.
     */
    private AfnHousekeeperDraft.TriggerRule selectedOwnerRule() {
        AfnHousekeeperDraft.TriggerRule owner = ruleByEventId(state == null ? "" : state.selectedKey);
        if (owner != null) return owner;
        String ownerKey = state == null ? "" : state.owners.get(state.selectedKey);
        for (AfnHousekeeperDraft.TriggerRule current : rules) if (current.key().equals(ownerKey)) return current;
        return rules.isEmpty() ? null : rules.getFirst();
    }

    /**
     * Serializes the whole canvas as version 3 world-v1 JSON and writes the same string into every
     * canvas rule. Nodes from nodes() carry their config and owner, with coordinates bounded by
     * graphCoordinate. Foreign nodes that are not shown come next, then edges, hidden channels if
     * any, the clamped viewport and the empty-canvas flag. Does nothing before the canvas has
     * loaded.
     */
    void persistGraph() {
        if (state == null || !state.loaded) return;
        JsonObject root = new JsonObject();
        root.addProperty("version", 3);
        root.addProperty("coordinateSpace", "world-v1");
        JsonArray nodes = new JsonArray();
        Set<String> rendered = new HashSet<>();
        for (NodeView n : nodes()) {
            rendered.add(n.id);
            JsonObject o = new JsonObject();
            o.addProperty("id", n.id); o.addProperty("kind", n.kind); o.addProperty("type", n.type);
            JsonObject config = nodeConfig(n);
            String owner = state.owners.get(n.id);
            if (owner != null) config.addProperty("ownerRuleKey", owner);
            o.add("config", config);
            Position p = state.positions.get(n.id);
            o.addProperty("x", graphCoordinate(p == null ? 24 : p.x));
            o.addProperty("y", graphCoordinate(p == null ? 24 : p.y));
            nodes.add(o);
        }
        for (Map.Entry<String, JsonObject> foreign : state.foreignNodes.entrySet()) {
            // A foreign node is written back only when no shown node uses its id.
            if (!rendered.contains(foreign.getKey())) nodes.add(foreign.getValue().deepCopy());
        }
        root.add("nodes", nodes);
        JsonArray edges = new JsonArray();
        for (CanvasGraph.Edge e : state.edges) {
            JsonObject o = new JsonObject(); o.addProperty("from", e.from()); o.addProperty("fromPort", e.fromPort()); o.addProperty("to", e.to()); o.addProperty("toPort", e.toPort()); edges.add(o);
        }
        root.add("edges", edges);
        if (!state.hiddenChannels.isEmpty()) {
            JsonArray hidden = new JsonArray();
            for (String channelRule : state.hiddenChannels) hidden.add(channelRule);
            root.add("hiddenChannels", hidden);
        }
        root.addProperty("panX", clampPan(state.panX));
        root.addProperty("panY", clampPan(state.panY));
        root.addProperty("zoom", clampZoom(state.zoom));
        if (state.emptyCanvas) root.addProperty("emptyCanvas", true);
        graphTouched = false;
        // Every rule carries the full graph, which is why loadGraph reads a repeated string only
        // once.
        for (AfnHousekeeperDraft.TriggerRule current : rules) current.setLogicGraph(root.toString());
    }

    /**
     * Builds one node's config. Name and collapse flag are always present. Rule events add
     * binding, cooldown, trigger type and value condition; standalone events add their kind and
     * settings; behaviors add content, duration and strength; logic nodes add the fields their
     * kind uses. The keys match what loadGraph, LogicNode.from and EventNode.from read.
     */
    private JsonObject nodeConfig(NodeView n) {
        JsonObject c = new JsonObject(); c.addProperty("nodeName", nodeNames.getOrDefault(n.id, "")); c.addProperty("collapsed", collapsedNodes.getOrDefault(n.id, false));
        if (n.event) {
            AfnHousekeeperDraft.TriggerRule owner = ruleByEventId(n.id);
            if (owner != null) { c.addProperty("inputBindingKey", owner.inputBindingKey()); c.addProperty("cooldownTicks", owner.cooldownTicks()); c.addProperty("triggerType", ChannelTriggerMode.parse(owner.condition()).map(Enum::name).orElse("")); c.addProperty("valueCondition", owner.valueCondition()); }
            else { c.addProperty("eventType", state.eventTypes.getOrDefault(n.id, n.type)); EventNode event = eventNodeById(n.id); if (event != null) { c.addProperty("eventType", event.kind.name()); c.addProperty("timeMode", event.timeMode.name()); c.addProperty("timeTicks", event.timeTicks); c.addProperty("radius", event.radius); c.addProperty("threshold", event.threshold); c.addProperty("location", event.location); } }
        } else {
            AfnHousekeeperDraft.Behavior b = behaviorByKey(n.id);
            if (b != null) { c.addProperty("content", b.content()); c.addProperty("durationTicks", b.durationTicks()); c.addProperty("signalStrength", b.signalStrength()); return c; }
            LogicNode logic = logicByKey(n.id);
            if (logic != null) switch (logic.kind) {
                case CASE -> { c.addProperty("expression", logic.expression); JsonArray cases = new JsonArray(); logic.cases.forEach(cases::add); c.add("cases", cases); }
                case IF -> c.addProperty("expression", logic.expression);
                case FOR -> c.addProperty("iterations", logic.iterations);
                // WHILE stores its limit as maxIterations and WAIT_UNTIL as timeoutTicks, the keys
                // LogicNode.from checks before iterations.
                case WHILE -> { c.addProperty("expression", logic.expression); c.addProperty("maxIterations", logic.iterations); }
                case WAIT -> c.addProperty("iterations", logic.iterations);
                case WAIT_UNTIL -> {
                    c.addProperty("expression", logic.expression);
                    c.addProperty("timeoutTicks", logic.iterations);
                }
                case MAID_STATE -> {
                    c.addProperty("state", logic.stateField.name());
                    c.addProperty("operator", logic.operator);
                    c.addProperty("operand", logic.operand);
                }
            }
        }
        return c; }

    /**
     * Draft triggers that isReminder accepts. The result is unmodifiable.
     */
    private List<AfnHousekeeperDraft.TriggerRule> reminderRules() { return screen.draft().triggers().stream().filter(v -> v != null && isReminder(v)).toList(); }
    /**
     * Bindings an event can listen to: not send-only, and readable.
     */
    private List<AfnHousekeeperDraft.Binding> receiveBindings() { return screen.draft().bindings().stream().filter(v -> v.mode() != AfnHousekeeperDraft.Mode.SEND && v.allowRead()).toList(); }
    private List<String> readableAliases() { return receiveBindings().stream().map(AfnHousekeeperDraft.Binding::alias).toList(); }
    /**
     * The action is compared after stripping and lower-casing: it must equal notify_owner or start
     * with a fixed prefix.
     */
    private static boolean isReminder(AfnHousekeeperDraft.TriggerRule v) { String action = v.action() == null ? "" : v.action().strip().toLowerCase(Locale.ROOT); return action.equals("notify_owner") || action.startsWith("afn 来信提醒"); }
    /**
     * Label for the move content: a structure target, coordinates for any content other than owner
     * or origin, the original position, or the owner.
     */
    String moveLabel(AfnHousekeeperDraft.Behavior behavior) {
        if (moveShowsStructure(behavior.content())) {
            String key = TriggerBehavior.parseMoveStructure(behavior.content());
            if (key == null || key.isBlank()) return StewardText.text("ui.physics_structure_none");
            return StewardText.text("ui.physics_structure") + structureDisplayLabel(key);
        }
        if (moveShowsCoords(behavior.content())) return StewardText.text("ui.coordinates") + behavior.content();
        return "origin".equals(behavior.content()) ? StewardText.text("ui.original_position") : StewardText.text("ui.owner");
    }
    /**
     * Any content except owner, origin or a structure target counts as coordinates.
     */
    static boolean moveShowsCoords(String content) {
        return !"owner".equals(content) && !"origin".equals(content)
                && !TriggerBehavior.isMoveStructure(content);
    }

    static boolean moveShowsStructure(String content) {
        return TriggerBehavior.isMoveStructure(content);
    }

    static boolean moveStructureAvailable() {
        return StructureMoveCompat.isAvailable();
    }

    /**
     * Cycles owner, origin, coordinates 0,0, a structure when structure moves are available (the
     * first one listed, or none), and then back to owner.
     */
    static void cycleMoveTarget(AfnHousekeeperDraft.Behavior behavior) {
        String content = behavior.content();
        if ("owner".equals(content)) {
            behavior.setContent("origin");
        } else if ("origin".equals(content)) {
            behavior.setContent("0,0");
        } else if (TriggerBehavior.isMoveStructure(content)) {
            behavior.setContent("owner");
        } else if (moveStructureAvailable()) {
            List<StructureMoveCompat.StructureOption> options = availableStructures();
            behavior.setContent(TriggerBehavior.moveStructureContent(options.isEmpty() ? "" : options.get(0).id()));
        } else {
            behavior.setContent("owner");
        }
    }
    /**
     * Any content other than stand, beg or unbeg, including sit, shows the crouch label.
     */
    static String poseLabel(AfnHousekeeperDraft.Behavior behavior) {
        return switch (behavior.content() == null ? "" : behavior.content()) {
            case "stand" -> StewardText.text("ui.stand_up");
            case "beg" -> StewardText.text("ui.beg");
            case "unbeg" -> StewardText.text("ui.stop_begging");
            default -> StewardText.text("ui.crouch");
        };
    }
    /**
     * Cycles sit, stand, beg, unbeg and back to sit. Null counts as sit and becomes stand, and
     * unknown content becomes sit.
     */
    static void cyclePose(AfnHousekeeperDraft.Behavior behavior) {
        String content = behavior.content() == null ? "sit" : behavior.content();
        behavior.setContent(switch (content) {
            case "sit" -> "stand";
            case "stand" -> "beg";
            case "beg" -> "unbeg";
            default -> "sit";
        });
    }
    String timeModeLabel(EventNode event) { return event == null || event.timeMode == null ? TimeMode.CUSTOM.label() : event.timeMode.label(); }
    // Presets overwrite the stored tick. Switching to CUSTOM keeps the current
    // tick when it lies within one day and falls back to noon otherwise.
    static void cycleTimeMode(EventNode event) {
        if (event == null) return;
        // Order is DAY, NOON, NIGHT, CUSTOM, then back to DAY. Null counts as CUSTOM.
        TimeMode next = switch (event.timeMode == null ? TimeMode.CUSTOM : event.timeMode) {
            case DAY -> TimeMode.NOON; case NOON -> TimeMode.NIGHT;
            case NIGHT -> TimeMode.CUSTOM;
            case CUSTOM -> TimeMode.DAY;
        };
        event.timeMode = next;
        if (next != TimeMode.CUSTOM) {
            event.timeTicks = Integer.toString(next.ticks());
        } else {
            Integer current = ChannelExpr.foldInt(event.timeTicks);
            // A value that foldInt cannot reduce to an integer, or one outside 0..24000, is reset
            // to 6000.
            if (current == null || current < 0 || current > 24000) {
                event.timeTicks = Integer.toString(TimeMode.NOON_TICKS);
            }
        }
    }

    // Malformed or out-of-range input returns the fallback instead of throwing.
    static int parseInt(String value, int fallback) { try { return Integer.parseInt(value); } catch (RuntimeException ignored) { return fallback; } }
    /**
     * Reads a double, falling back when the key is missing or its value is not numeric.
     */
    private static double number(JsonObject o, String key, double fallback) { try { return o.has(key) ? o.get(key).getAsDouble() : fallback; } catch (RuntimeException ignored) { return fallback; } }
    /**
     * Half-open rectangle test: the left and top edges are inside, the right and bottom edges are
     * not.
     */
    static boolean inside(double mx, double my, int ax, int ay, int aw, int ah) { return mx >= ax && mx < ax + aw && my >= ay && my < ay + ah; }
    private static double clamp01(double v) { return Math.max(0, Math.min(1, v)); }
    // Non-finite coordinates are saved as 0; finite ones are bounded.
    private static double graphCoordinate(double value) {
        return Double.isFinite(value) ? Math.max(-1_000_000.0, Math.min(1_000_000.0, value)) : 0.0;
    }
    /**
     * For example, a 600 by 400 body allows a pan of plus or minus 4,000,600.
     */
    private double clampPan(double v) {
        // Allow one viewport of panning beyond the fixed limit.
        double limit = 4_000_000.0 + Math.max(width, height);
        return Math.max(-limit, Math.min(limit, v));
    }
    /**
     * Zoom range 0.1..2.5, shared by loading, scrolling, fitting and saving.
     */
    private static double clampZoom(double v) {
        return Math.max(CanvasMetrics.MIN_ZOOM, Math.min(CanvasMetrics.MAX_ZOOM, v));
    }
    /**
     * Logic node kinds with their serialized name, translation key and color. Saved nodes are
     * parsed by valueOf on the upper-cased type.
     */
    enum LogicKind { CASE("case", StewardText.key("ui.switch"), 0xFF8A6D9F), IF("if", StewardText.key("ui.if"), 0xFF6D829A), FOR("for", StewardText.key("ui.repeat"), 0xFF9A795E), WHILE("while", StewardText.key("ui.while"), 0xFF6F8F88), WAIT("wait", StewardText.key("ui.wait"), 0xFF8A6D9F), WAIT_UNTIL("wait_until", StewardText.key("workflow.wait_until"), 0xFF8A6D9F), MAID_STATE("maid_state", StewardText.key("workflow.maid_state"), 0xFF8A6D9F);

        final String name;
        final String labelKey;
        final int color;

        LogicKind(String name, String labelKey, int color) {
            this.name = name;
            this.labelKey = labelKey;
            this.color = color;
        }

        String display() { return Component.translatable(labelKey).getString(); }
    }

    /**
     * Editable logic node. iterations holds a count or expression whose meaning depends on the
     * kind: the repeat count for FOR, the limit for WHILE, ticks for WAIT, and timeout ticks for
     * WAIT_UNTIL. cases always has at least one entry.
     */
    static final class LogicNode {
        /**
         * New nodes get a random id with the $logic: prefix; loaded nodes replace it with the
         * stored id.
         */
        String id = "$logic:" + UUID.randomUUID();
        final LogicKind kind;
        String expression = "";
        MaidStateCondition.Field stateField = MaidStateCondition.Field.HEALTH;
        String operator = "<=";
        String operand = "10";
        String iterations;
        final List<String> cases = new ArrayList<>(List.of(""));

        /**
         * Defaults are 200 for WAIT_UNTIL, 64 for WHILE, 20 for WAIT and 1 for every other kind.
         */
        LogicNode(LogicKind kind) { this.kind = kind; iterations = Integer.toString(kind == LogicKind.WAIT_UNTIL ? 200 : kind == LogicKind.WHILE ? 64 : kind == LogicKind.WAIT ? 20 : 1); }
        /**
         * Builds a node from saved config. An unknown type or bad value returns null, and
         * loadGraph then skips the node. The iteration value comes from timeoutTicks for
         * WAIT_UNTIL, else maxIterations, else iterations.
         */
        static LogicNode from(CanvasGraph.Node n) {
            try {
                LogicNode logic = new LogicNode(LogicKind.valueOf(n.type().toUpperCase(Locale.ROOT)));
                logic.id = n.id();
                JsonObject c = n.config();
                if (c.has("state")) logic.stateField = MaidStateCondition.Field.valueOf(c.get("state").getAsString());
                if (c.has("operator")) logic.operator = c.get("operator").getAsString();
                if (c.has("operand")) logic.operand = c.get("operand").getAsString();
                if (c.has("expression")) logic.expression = c.get("expression").getAsString();
                if (logic.kind == LogicKind.WAIT_UNTIL && c.has("timeoutTicks")) logic.iterations = exprJson(c, "timeoutTicks", logic.iterations);
                else if (c.has("maxIterations")) logic.iterations = exprJson(c, "maxIterations", logic.iterations);
                else if (c.has("iterations")) logic.iterations = exprJson(c, "iterations", logic.iterations);
                // An empty saved cases array is replaced by one blank case.
                if (c.has("cases") && c.get("cases").isJsonArray()) { logic.cases.clear(); for (JsonElement e : c.getAsJsonArray("cases")) logic.cases.add(e.getAsString()); if (logic.cases.isEmpty()) logic.cases.add(""); }
                return logic;
            } catch (RuntimeException ignored) { return null; }
        }
        private static String exprJson(JsonObject c, String key, String fallback) { try { return c.get(key).getAsString(); } catch (RuntimeException ignored) { return fallback; } }
    }

    /**
     * Canvas data beyond the draft rules: positions and owners by node id, event types, standalone
     * events, logic nodes, edges, foreign nodes kept to be written back, and the keys of rules
     * with hidden channels, plus the selection and the view.
     */
    static final class CanvasState {
        final Map<String, Position> positions = new LinkedHashMap<>(); final Map<String, String> owners = new LinkedHashMap<>(); final Map<String, String> eventTypes = new LinkedHashMap<>(); final List<EventNode> eventNodes = new ArrayList<>(); final List<LogicNode> logic = new ArrayList<>(); final List<CanvasGraph.Edge> edges = new ArrayList<>(); final Map<String, JsonObject> foreignNodes = new LinkedHashMap<>(); final Set<String> hiddenChannels = new HashSet<>();
        /**
         * selectedKey starts at the legacy channel id until ensureNodes picks a real node.
         */
        String selectedKey = EVENT_ID; double panX; double panY; double zoom = 1; boolean loaded; boolean legacy; boolean emptyCanvas;
    }
    /**
     * Canvas plus undo and redo stacks for one screen. push and pop work at the head, so the
     * newest snapshot comes first.
     */
    private static final class PageState {
        final CanvasState canvas = new CanvasState();
        final Deque<GraphSnapshot> undo = new ArrayDeque<>();
        final Deque<GraphSnapshot> redo = new ArrayDeque<>();
    }
    /**
     * Restore point: copied rules with the node and trigger selection.
     */
    private record GraphSnapshot(List<AfnHousekeeperDraft.TriggerRule> rules, String selectedKey, String selectedTriggerKey) {}
    /**
     * Mutable world position; node drags update it in place.
     */
    private static final class Position { double x; double y; Position(double x, double y) { this.x = x; this.y = y; } }
    enum EventKind { CHANNEL_ACTIVATED, TIME, LOCATION, OWNER_HURT, OWNER_HUNGER, OWNER_LOW_HEALTH, MAID_NEARBY }

    /**
     * Time event presets in game ticks: 1000, 6000 and 13000. CUSTOM has no preset and returns -1.
     */
    enum TimeMode {
        DAY, NOON, NIGHT, CUSTOM;
        static final int DAY_TICKS = 1_000;
        static final int NOON_TICKS = 6_000;
        static final int NIGHT_TICKS = 13_000;

        int ticks() {
            return switch (this) {
                case DAY -> DAY_TICKS; case NOON -> NOON_TICKS; case NIGHT -> NIGHT_TICKS; case CUSTOM -> -1;
            };
        }

        String label() {
            return switch (this) {
                case DAY -> StewardText.text("ui.day");
                case NOON -> StewardText.text("ui.noon");
                case NIGHT -> StewardText.text("ui.night");
                case CUSTOM -> StewardText.text("ui.custom");
            };
        }

        /**
         * Exact match only; any other tick value is CUSTOM.
         */
        static TimeMode fromTicks(int ticks) {
            if (ticks == DAY_TICKS) return DAY;
            if (ticks == NOON_TICKS) return NOON;
            if (ticks == NIGHT_TICKS) return NIGHT;
            return CUSTOM;
        }

        /**
         * Tick text that cannot be folded to an integer is treated as -1, and therefore as CUSTOM.
         */
        static TimeMode fromTicks(String ticks) {
            Integer parsed = ChannelExpr.foldInt(ticks);
            return fromTicks(parsed == null ? -1 : parsed);
        }
    }
    /**
     * Standalone event node. Values are kept as text because they may hold expressions. Defaults
     * are noon at 6000 ticks, radius 8 and threshold 1, raised to 6 for hunger and 10 for low
     * health.
     */
    static final class EventNode {
        String id;
        EventKind kind;
        String timeTicks = "6000";
        String radius = "8";
        String threshold = "1";
        TimeMode timeMode = TimeMode.NOON;
        String location = "";

        EventNode(EventKind kind) {
            this.id = "$eventnode:" + UUID.randomUUID();
            this.kind = kind;
            if (kind == EventKind.OWNER_HUNGER) this.threshold = "6";
            if (kind == EventKind.OWNER_LOW_HEALTH) this.threshold = "10";
        }

        int defaultHeight() {
            return CanvasNodeType.event(kind.name()).defaultHeight();
        }

        boolean customTime() { return timeMode == TimeMode.CUSTOM; }

        /**
         * Restores a saved event. A channel-activated node is not standalone and returns null, as
         * does any parse failure. A preset time mode rewrites timeTicks to its preset, so only
         * CUSTOM keeps a stored tick.
         */
        static EventNode from(CanvasGraph.Node n) {
            try {
                String rawKind = n.config().has("eventType") ? n.config().get("eventType").getAsString() : n.type();
                EventKind kind = EventKind.valueOf(rawKind.toUpperCase(Locale.ROOT));
                if (kind == EventKind.CHANNEL_ACTIVATED) return null;
                EventNode eventNode = new EventNode(kind);
                eventNode.id = n.id();
                JsonObject c = n.config();
                // A missing timeTicks reads as 0, which fromTicks treats as CUSTOM.
                eventNode.timeTicks = exprJson(c, "timeTicks", "0");
                if (c.has("timeMode")) {
                    eventNode.timeMode = TimeMode.valueOf(c.get("timeMode").getAsString().toUpperCase(Locale.ROOT));
                } else {
                    eventNode.timeMode = TimeMode.fromTicks(eventNode.timeTicks);
                }
                if (eventNode.timeMode != TimeMode.CUSTOM) {
                    eventNode.timeTicks = Integer.toString(eventNode.timeMode.ticks());
                }
                eventNode.radius = exprJson(c, "radius", "8");
                eventNode.threshold = exprJson(c, "threshold", "1");
                eventNode.location = c.has("location") ? c.get("location").getAsString() : "";
                return eventNode;
            } catch (RuntimeException ignored) { return null; }
        }
        private static String exprJson(JsonObject c, String key, String fallback) { try { return c.get(key).getAsString(); } catch (RuntimeException ignored) { return fallback; } }
    }
    /**
     * Text drawn inside a node at a y offset in world units.
     */
    record FieldLabel(String text, int y) {}

    /**
     * Snapshot of one node for one frame: identity, type, layout in world units and output ports.
     * The y fields are offsets of editor rows inside the node, and count is the number of case
     * outputs. applyNodeState sets title, collapsed and compact after construction.
     */
    static final class NodeView {
        final String id; final String kind; final String type; final String kindLabel; final CanvasNodeType nodeType; String title; int x; int y; int width; int height; final int color; final int multiY; final int multiHeight; final int cooldownY; final int bindingY; final int durationY; final int strengthY; final int targetY; final int caseStartY; final int addCaseY; final int count; final double scale; final boolean event; boolean collapsed; boolean compact; final List<String> outputPorts; final List<FieldLabel> fieldLabels;

        private NodeView(String id, String title, CanvasNodeType nodeType, Position position, double scale, int logicalWidth, int logicalHeight, List<String> outputPorts, int multiY, int multiHeight, int cooldownY, int bindingY, int durationY, int strengthY, int targetY, int caseStartY, int addCaseY, int count, List<FieldLabel> fieldLabels) {
            this.id = id; this.title = title; this.nodeType = nodeType; this.kind = nodeType.kind(); this.type = nodeType.type(); this.kindLabel = nodeType.kindLabel(); this.scale = scale;
            // Positions are rounded to whole world units for drawing and hit testing.
            this.x = (int) Math.round(position.x);
            this.y = (int) Math.round(position.y);
            this.width = Math.max(1, logicalWidth);
            this.height = Math.max(1, logicalHeight);
            this.color = nodeType.color();
            this.event = nodeType.event();
            this.outputPorts = outputPorts; this.multiY = multiY; this.multiHeight = multiHeight; this.cooldownY = cooldownY; this.bindingY = bindingY; this.durationY = durationY; this.strengthY = strengthY; this.targetY = targetY; this.caseStartY = caseStartY; this.addCaseY = addCaseY; this.count = count; this.fieldLabels = List.copyOf(fieldLabels);
        }
        /**
         * Input port at mid-height, and at least 8 when compact.
         */
        int inputY() { return compact ? Math.max(8, height / 2) : height / 2; }

        /**
         * Output port offset by port layout. Case ports stack 19 apart from caseStartY with
         * default last, so case2 sits at caseStartY + 28. Two-way nodes put the first port 23 and
         * the second 9 above the bottom, and single outputs sit at mid-height.
         */
        int outputY(String port) {
            if (nodeType.ports() == CanvasNodeType.Ports.CASE) {
                int index; if ("default".equals(port)) index = count;
                else if (port == null || !port.startsWith("case")) return height / 2;
                else { try { index = Math.max(0, Math.min(count - 1, Integer.parseInt(port.substring(4)) - 1)); } catch (RuntimeException ignored) { index = 0; } }
                return caseStartY + index * CanvasMetrics.CASE_ROW_HEIGHT + 9;
            }
            if (nodeType.ports() == CanvasNodeType.Ports.WAIT_CONDITION) return "satisfied".equals(port) ? height - 23 : height - 9;
            if (nodeType.ports() == CanvasNodeType.Ports.IF) return "true".equals(port) ? height - 23 : height - 9;
            if (nodeType.ports() == CanvasNodeType.Ports.LOOP) return "body".equals(port) ? height - 23 : height - 9;
            return height / 2;
        }

        /**
         * Case ports show their number, other ports a translated name, and unknown ports their raw
         * name.
         */
        String outputLabel(String port) {
            if (nodeType.ports() == CanvasNodeType.Ports.CASE) {
                if ("default".equals(port)) return StewardText.text("ui.default");
                if (port != null && port.startsWith("case")) return port.substring(4);
            }
            return switch (port) { case "true" -> StewardText.text("ui.true"); case "false" -> StewardText.text("ui.false"); case "satisfied" -> StewardText.text("workflow.satisfied"); case "timeout" -> StewardText.text("workflow.timeout"); case "body" -> StewardText.text("ui.loop_body"); case "done" -> StewardText.text("ui.done"); default -> port; };
        }

        /**
         * Rule channel event layout: fixed rows for binding, mode, cooldown and condition, then
         * the multiline condition editor at 130. The height is 130 plus the editor height plus 7.
         */
        static NodeView event(String id, Position p, double zoom, int width, AfnHousekeeperDraft.TriggerRule rule, int multilineHeight) { int multiY = 130; return new NodeView(id, StewardText.text("ui.channel_activated"), CanvasNodeType.event("CHANNEL_ACTIVATED"), p, zoom, width, multiY + multilineHeight + 7, List.of("out"), multiY, multilineHeight, 98, 34, 0, 0, 0, 0, 0, 0, List.of(new FieldLabel(StewardText.text("ui.listening_channel_e01ba"), 22), new FieldLabel(StewardText.text("workflow.trigger_mode"), 54), new FieldLabel(StewardText.text("ui.minimum_interval_ticks_f2885"), 86), new FieldLabel(StewardText.text("ui.trigger_condition_may_be_blank"), 116))); }
        /**
         * Layout per event kind. Location puts its coordinate editor at 40 and the radius row
         * below it. Time is 56 high, or 88 with a custom tick row. Other kinds are at least 64
         * high, with the value row at 40.
         */
        static NodeView extraEvent(EventNode event, Position p, double zoom, int width, int multilineHeight) {
            CanvasNodeType nodeType = CanvasNodeType.event(event.kind.name()); String title = nodeType.label(); boolean location = event.kind == EventKind.LOCATION; boolean timeCustom = event.kind == EventKind.TIME && event.customTime(); int multiY = location ? 40 : 0; int valueY = location ? multiY + multilineHeight + 16 : event.kind == EventKind.TIME && timeCustom ? 64 : 40; int nodeHeight = event.kind == EventKind.TIME ? timeCustom ? 88 : 56 : Math.max(64, valueY + 23);
            List<FieldLabel> labels = switch (event.kind) { case CHANNEL_ACTIVATED -> List.of(new FieldLabel(StewardText.text("ui.listening_channel_e01ba"), 22)); case TIME -> timeCustom ? List.of(new FieldLabel(StewardText.text("ui.time_mode"), 22), new FieldLabel(StewardText.text("ui.game_time_ticks"), 52)) : List.of(new FieldLabel(StewardText.text("ui.time_mode"), 22)); case LOCATION -> List.of(new FieldLabel(StewardText.text("ui.center_coordinates_x_y_z"), 22), new FieldLabel(StewardText.text("ui.trigger_radius_blocks"), valueY - 13)); case OWNER_HURT -> List.of(new FieldLabel(StewardText.text("ui.damage_threshold"), 22)); case OWNER_HUNGER -> List.of(new FieldLabel(StewardText.text("ui.hunger"), 22)); case OWNER_LOW_HEALTH -> List.of(new FieldLabel(StewardText.text("ui.health"), 22)); case MAID_NEARBY -> List.of(new FieldLabel(StewardText.text("ui.trigger_radius_blocks"), 22)); }; return new NodeView(event.id, title, nodeType, p, zoom, width, nodeHeight, List.of("out"), multiY, location ? multilineHeight : 0, valueY, 0, 0, 0, 0, 0, 0, 0, labels); }
        /**
         * Placeholder for an event type with no editable node, using the type's default size and a
         * single hint label.
         */
        static NodeView extraEvent(String id, String eventType, Position p, double zoom) { CanvasNodeType nodeType = CanvasNodeType.event(eventType); return new NodeView(id, nodeType.label(), nodeType, p, zoom, nodeType.baseWidth(), nodeType.defaultHeight(), List.of("out"), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, List.of(new FieldLabel(StewardText.text("ui.event_conditions_are_configured_on_the_node"), 22))); }
        /**
         * Behavior layout. Activate-channel puts its editor at 69, with the duration and strength
         * row 24 below it. Notify kinds end 7 below the editor. Move and work are 88 high when
         * they show a second row; the rest are a fixed 56 or 62.
         */
        static NodeView behavior(String id, AfnHousekeeperDraft.Behavior behavior, Position p, double zoom, int width, int multilineHeight) { AfnHousekeeperDraft.Behavior.Type type = behavior.type(); int multiY = type == AfnHousekeeperDraft.Behavior.Type.ACTIVATE_CHANNEL ? 69 : 34; int durationY = multiY + multilineHeight + 24; int baseHeight = switch (type) { case NOTIFY, INTELLIGENT_REMINDER -> multiY + multilineHeight + 7; case ACTIVATE_CHANNEL -> durationY + 25; case CLEAR_CHANNEL -> 62; case WAIT -> 62; case MOVE -> ReminderCanvasPage.moveShowsCoords(behavior.content()) || ReminderCanvasPage.moveShowsStructure(behavior.content()) ? 88 : 56; case WORK -> 88; case POSE -> 56; }; List<FieldLabel> labels = switch (type) { case NOTIFY -> List.of(new FieldLabel(StewardText.text("ui.send_this_notification_to_the_owner"), 22)); case INTELLIGENT_REMINDER -> List.of(new FieldLabel(StewardText.text("ui.let_the_model_interpret_the_incoming_message"), 22)); case ACTIVATE_CHANNEL -> List.of(new FieldLabel(StewardText.text("ui.use_a_sending_configuration_from_the_channels"), 22), new FieldLabel(StewardText.text("ui.message_output_expression"), 60), new FieldLabel(StewardText.text("ui.duration_strength"), durationY - 13)); case CLEAR_CHANNEL -> List.of(new FieldLabel(StewardText.text("workflow.clear_target"), 22)); case WAIT -> List.of(new FieldLabel(StewardText.text("ui.wait_then_continue"), 22)); case MOVE -> ReminderCanvasPage.moveShowsStructure(behavior.content()) ? List.of(new FieldLabel(StewardText.text("ui.move_into_a_physics_structure_aeronautics"), 22), new FieldLabel(StewardText.text("ui.physics_structure_attempt_duration"), 52)) : ReminderCanvasPage.moveShowsCoords(behavior.content()) ? List.of(new FieldLabel(StewardText.text("ui.move_to_coordinates"), 22), new FieldLabel(StewardText.text("ui.x_z_attempt_duration_0_keep_trying"), 52)) : List.of(new FieldLabel(StewardText.text("ui.move_to_owner_original_position_or_coordinates"), 22)); case WORK -> List.of(new FieldLabel(StewardText.text("ui.switch_the_maid_s_task_type"), 22), new FieldLabel(StewardText.text("ui.task_duration_in_ticks_0_unlimited"), 52)); case POSE -> List.of(new FieldLabel(StewardText.text("ui.change_maid_pose"), 22)); }; return new NodeView(id, type.label(), CanvasNodeType.behavior(type.name()), p, zoom, width, baseHeight, List.of("out"), multiY, multilineHeight, 0, 0, durationY, durationY, 33, 0, 0, 0, labels); }
        /**
         * Logic layout with the editor at 34. A case node lists 1..16 case ports plus default, 19
         * apart after the editor, then an add-case row. For example, 2 cases with a 30-unit editor
         * give caseStart 71, addY 71 + 3 * 19 + 3 = 131 and a height of 151.
         */
        static NodeView logic(LogicNode node, Position p, double zoom, int width, int multilineHeight) { int count = Math.max(1, Math.min(16, node.cases.size())); int multiY = 34; int caseStart = multiY + multilineHeight + 7; int caseOutputCount = count + 1; int addY = caseStart + caseOutputCount * CanvasMetrics.CASE_ROW_HEIGHT + CanvasMetrics.CASE_ADD_GAP; int caseHeight = addY + CanvasMetrics.CASE_ADD_HEIGHT + CanvasMetrics.CASE_BOTTOM_PADDING; int baseHeight = switch (node.kind) { case CASE -> caseHeight; case IF -> multiY + multilineHeight + 31; case FOR, WHILE -> node.kind == LogicKind.WHILE ? multilineHeight + 100 : 82; case WAIT -> 62; case WAIT_UNTIL -> multilineHeight + 100; case MAID_STATE -> 118; }; List<String> ports = switch (node.kind) { case CASE -> { List<String> values = new ArrayList<>(); for (int caseIndex = 1; caseIndex <= count; caseIndex++) values.add("case" + caseIndex); values.add("default"); yield List.copyOf(values); } case IF, MAID_STATE -> List.of("true", "false"); case FOR, WHILE -> List.of("body", "done"); case WAIT -> List.of("out"); case WAIT_UNTIL -> List.of("satisfied", "timeout"); }; List<FieldLabel> labels = switch (node.kind) { case CASE -> List.of(new FieldLabel(StewardText.text("ui.select_a_branch_using_a_channel_expression"), 22)); case IF -> List.of(new FieldLabel(StewardText.text("ui.follow_true_if_the_condition_is_true"), 22)); case FOR -> List.of(new FieldLabel(StewardText.text("ui.repeat_count_1_64"), 28)); case WHILE -> List.of(new FieldLabel(StewardText.text("ui.repeat_while_true_up_to_the_iteration"), 22), new FieldLabel(StewardText.text("ui.iteration_limit_1_64"), multiY + multilineHeight + 11)); case WAIT -> List.of(new FieldLabel(StewardText.text("ui.wait_then_continue"), 22)); case WAIT_UNTIL -> List.of(new FieldLabel(StewardText.text("workflow.wait_condition"), 22), new FieldLabel(StewardText.text("workflow.timeout_ticks"), multiY + multilineHeight + 11)); case MAID_STATE -> List.of(new FieldLabel(StewardText.text("workflow.state_field"), 22), new FieldLabel(StewardText.text("workflow.state_comparison"), 52)); }; return new NodeView(node.id, node.kind.display(), CanvasNodeType.logic(node.kind.name()), p, zoom, width, baseHeight, ports, multiY, multilineHeight, 0, 0, 0, 0, 0, caseStart, addY, count, labels); }
        private static int scaled(int value, double scale) { return (int) Math.round(value * scale); }
    }
    /**
     * A port found under the pointer: its node, port name and whether it is an output.
     */
    record PortHit(NodeView node, String port, boolean output) {}

    /**
     * Menu row label and the action run when the row is clicked.
     */
    record MenuEntry(String label, Runnable action) {}
}
