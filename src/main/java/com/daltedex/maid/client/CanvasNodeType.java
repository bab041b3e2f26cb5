/*
 * Keeps one descriptor per kind/type pair for nodes on the canvas, each with translation keys, a
 * colour, art offsets, size, an event flag and a port layout. The static initializer fills an
 * insertion-ordered map exactly once. Lookups normalise case, and an unregistered type falls back
 * to a per-kind placeholder, so `of` and its three shortcuts never return null. `known()`
 * separates registered descriptors from those placeholders, and `label()`/`kindLabel()` turn the
 * stored keys into translated text when called.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.text.StewardText;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * `label` and `kindLabel` hold translation keys, not display text. `baseWidth` and `defaultHeight`
 * are per-type sizes, and `event` is true only for EVENT-kind nodes.
 */
record CanvasNodeType(String kind, String type, String label, String kindLabel, int color, int headerArtX,
        int compactArtX, int baseWidth, boolean event, Ports ports, int defaultHeight) {
    /**
     * One colour per kind, shared by every node of that kind, including the placeholder.
     */
    static final int EVENT_COLOR = -11174550;
    static final int BEHAVIOR_COLOR = -4950181;
    static final int LOGIC_COLOR = -7705185;

    /**
     * Kind names are stored upper-case; `of` and `key` match them regardless of the caller's case.
     */
    private static final String KIND_EVENT = "EVENT";
    private static final String KIND_BEHAVIOR = "BEHAVIOR";
    private static final String KIND_LOGIC = "LOGIC";

    /**
     * Every node of a kind gets the same header/compact pair from these constants.
     */
    private static final int EVENT_HEADER_ART = 173;
    private static final int EVENT_COMPACT_ART = 77;
    private static final int BEHAVIOR_HEADER_ART = 265;
    private static final int BEHAVIOR_COMPACT_ART = 162;
    private static final int LOGIC_HEADER_ART = 356;
    private static final int LOGIC_COMPACT_ART = 250;

    /**
     * Overrides the record accessor: the stored key is resolved through `Component.translatable`
     * on every call, so the text follows the current language. Inside the record, the field
     * `label` still holds the raw key.
     */
    public String label() {
        return Component.translatable(label).getString();
    }

    public String kindLabel() {
        return Component.translatable(kindLabel).getString();
    }

    /**
     * Port layout per type: SINGLE for events and behaviours, IF for IF and MAID_STATE,
     * WAIT_CONDITION for WAIT_UNTIL, LOOP for FOR and WHILE, and CASE for CASE.
     */
    enum Ports {
        SINGLE,
        IF,
        WAIT_CONDITION,
        LOOP,
        CASE
    }

    /**
     * Keys look like "EVENT/TIME". The map is written only by `register` during static init, and
     * LinkedHashMap keeps registration order.
     */
    private static final Map<String, CanvasNodeType> TYPES = new LinkedHashMap<>();
    /**
     * The three placeholders are never registered, so `known()` is false for them.
     */
    private static final CanvasNodeType UNKNOWN_EVENT;
    private static final CanvasNodeType UNKNOWN_BEHAVIOR;
    private static final CanvasNodeType UNKNOWN_LOGIC;

    static {
        // All event nodes share the event colour, SINGLE ports and `event = true`. LOCATION is the
        // only wider and taller one (230 by 109).
        register(new CanvasNodeType(KIND_EVENT, "CHANNEL_ACTIVATED",
                StewardText.key("ui.channel_activated"), StewardText.key("ui.event"), EVENT_COLOR,
                EVENT_HEADER_ART, EVENT_COMPACT_ART, 220, true, Ports.SINGLE,
                72));
        register(new CanvasNodeType(KIND_EVENT, "TIME",
                StewardText.key("ui.time_reached"), StewardText.key("ui.event"), EVENT_COLOR,
                EVENT_HEADER_ART, EVENT_COMPACT_ART, 220, true, Ports.SINGLE,
                72));
        register(new CanvasNodeType(KIND_EVENT, "LOCATION",
                StewardText.key("ui.location_reached"), StewardText.key("ui.event"), EVENT_COLOR,
                EVENT_HEADER_ART, EVENT_COMPACT_ART, 230, true, Ports.SINGLE,
                109));
        register(new CanvasNodeType(KIND_EVENT, "OWNER_HURT",
                StewardText.key("ui.owner_damaged"), StewardText.key("ui.event"), EVENT_COLOR,
                EVENT_HEADER_ART, EVENT_COMPACT_ART, 220, true, Ports.SINGLE,
                72));
        register(new CanvasNodeType(KIND_EVENT, "OWNER_HUNGER",
                StewardText.key("ui.owner_hungry"), StewardText.key("ui.event"), EVENT_COLOR,
                EVENT_HEADER_ART, EVENT_COMPACT_ART, 220, true, Ports.SINGLE,
                72));
        register(new CanvasNodeType(KIND_EVENT, "OWNER_LOW_HEALTH",
                StewardText.key("ui.owner_low_health"), StewardText.key("ui.event"), EVENT_COLOR,
                EVENT_HEADER_ART, EVENT_COMPACT_ART, 220, true, Ports.SINGLE,
                72));
        register(new CanvasNodeType(KIND_EVENT, "MAID_NEARBY",
                StewardText.key("ui.maid_nearby"), StewardText.key("ui.event"), EVENT_COLOR,
                EVENT_HEADER_ART, EVENT_COMPACT_ART, 220, true, Ports.SINGLE,
                72));

        // Behaviour nodes share one kind label key and differ only in label, width and height.
        register(new CanvasNodeType(KIND_BEHAVIOR, "NOTIFY",
                StewardText.key("ui.notify"), StewardText.key("ui.action_c0939"), BEHAVIOR_COLOR,
                BEHAVIOR_HEADER_ART, BEHAVIOR_COMPACT_ART, 258, false, Ports.SINGLE,
                72));
        register(new CanvasNodeType(KIND_BEHAVIOR, "INTELLIGENT_REMINDER",
                StewardText.key("ui.smart_reminder"), StewardText.key("ui.action_c0939"), BEHAVIOR_COLOR,
                BEHAVIOR_HEADER_ART, BEHAVIOR_COMPACT_ART, 300, false, Ports.SINGLE,
                72));
        register(new CanvasNodeType(KIND_BEHAVIOR, "ACTIVATE_CHANNEL",
                StewardText.key("ui.activate_channel"), StewardText.key("ui.action_c0939"), BEHAVIOR_COLOR,
                BEHAVIOR_HEADER_ART, BEHAVIOR_COMPACT_ART, 286, false, Ports.SINGLE,
                96));
        // WAIT is registered under both BEHAVIOR and LOGIC. The keys "BEHAVIOR/WAIT" and
        // "LOGIC/WAIT" differ, so both entries coexist.
        register(new CanvasNodeType(KIND_BEHAVIOR, "WAIT",
                StewardText.key("ui.wait"), StewardText.key("ui.action_c0939"), BEHAVIOR_COLOR,
                BEHAVIOR_HEADER_ART, BEHAVIOR_COMPACT_ART, 196, false, Ports.SINGLE,
                62));
        register(new CanvasNodeType(KIND_BEHAVIOR, "MOVE",
                StewardText.key("ui.move"), StewardText.key("ui.action_c0939"), BEHAVIOR_COLOR,
                BEHAVIOR_HEADER_ART, BEHAVIOR_COMPACT_ART, 168, false, Ports.SINGLE,
                56));
        register(new CanvasNodeType(KIND_BEHAVIOR, "WORK",
                StewardText.key("ui.task"), StewardText.key("ui.action_c0939"), BEHAVIOR_COLOR,
                BEHAVIOR_HEADER_ART, BEHAVIOR_COMPACT_ART, 220, false, Ports.SINGLE,
                78));
        register(new CanvasNodeType(KIND_BEHAVIOR, "POSE",
                StewardText.key("ui.pose_a9605"), StewardText.key("ui.action_c0939"), BEHAVIOR_COLOR,
                BEHAVIOR_HEADER_ART, BEHAVIOR_COMPACT_ART, 180, false, Ports.SINGLE,
                56));
        register(new CanvasNodeType(KIND_BEHAVIOR, "CLEAR_CHANNEL",
                StewardText.key("workflow.clear_channel"), StewardText.key("ui.action_c0939"), BEHAVIOR_COLOR,
                BEHAVIOR_HEADER_ART, BEHAVIOR_COMPACT_ART, 230, false, Ports.SINGLE,
                62));

        register(new CanvasNodeType(KIND_LOGIC, "WAIT",
                StewardText.key("ui.wait"), StewardText.key("ui.logic"), LOGIC_COLOR,
                LOGIC_HEADER_ART, LOGIC_COMPACT_ART, 196, false, Ports.SINGLE,
                62));
        register(new CanvasNodeType(KIND_LOGIC, "WAIT_UNTIL",
                StewardText.key("workflow.wait_until"), StewardText.key("ui.logic"), LOGIC_COLOR,
                LOGIC_HEADER_ART, LOGIC_COMPACT_ART, 290, false, Ports.WAIT_CONDITION,
                132));
        register(new CanvasNodeType(KIND_LOGIC, "MAID_STATE",
                StewardText.key("workflow.maid_state"), StewardText.key("ui.logic"), LOGIC_COLOR,
                LOGIC_HEADER_ART, LOGIC_COMPACT_ART, 280, false, Ports.IF,
                118));
        register(new CanvasNodeType(KIND_LOGIC, "CASE",
                StewardText.key("ui.switch"), StewardText.key("ui.logic"), LOGIC_COLOR,
                LOGIC_HEADER_ART, LOGIC_COMPACT_ART, 290, false, Ports.CASE,
                96));
        register(new CanvasNodeType(KIND_LOGIC, "IF",
                StewardText.key("ui.if"), StewardText.key("ui.logic"), LOGIC_COLOR,
                LOGIC_HEADER_ART, LOGIC_COMPACT_ART, 290, false, Ports.IF,
                82));
        register(new CanvasNodeType(KIND_LOGIC, "FOR",
                StewardText.key("ui.repeat"), StewardText.key("ui.logic"), LOGIC_COLOR,
                LOGIC_HEADER_ART, LOGIC_COMPACT_ART, 220, false, Ports.LOOP,
                82));
        register(new CanvasNodeType(KIND_LOGIC, "WHILE",
                StewardText.key("ui.while"), StewardText.key("ui.logic"), LOGIC_COLOR,
                LOGIC_HEADER_ART, LOGIC_COMPACT_ART, 220, false, Ports.LOOP,
                82));

        // The placeholders have an empty type and use the kind's own key as their label.
        UNKNOWN_EVENT = new CanvasNodeType(KIND_EVENT, "", StewardText.key("ui.event"),
                StewardText.key("ui.event"), EVENT_COLOR, EVENT_HEADER_ART, EVENT_COMPACT_ART,
                270, true, Ports.SINGLE, 80);
        UNKNOWN_BEHAVIOR = new CanvasNodeType(KIND_BEHAVIOR, "", StewardText.key("ui.action_c0939"),
                StewardText.key("ui.action_c0939"), BEHAVIOR_COLOR, BEHAVIOR_HEADER_ART, BEHAVIOR_COMPACT_ART,
                258, false, Ports.SINGLE, 72);
        UNKNOWN_LOGIC = new CanvasNodeType(KIND_LOGIC, "", StewardText.key("ui.logic"),
                StewardText.key("ui.logic"), LOGIC_COLOR, LOGIC_HEADER_ART, LOGIC_COMPACT_ART,
                270, false, Ports.SINGLE, 82);
    }

    /**
     * Uses a plain put, so registering the same kind/type again replaces the earlier descriptor.
     */
    private static CanvasNodeType register(CanvasNodeType type) {
        TYPES.put(key(type.kind, type.type), type);
        return type;
    }

    /**
     * Null parts become empty strings, and upper-casing uses Locale.ROOT so the result does not
     * depend on the JVM locale. For example, key("event", "time") gives "EVENT/TIME" and key(null,
     * null) gives "/".
     */
    private static String key(String kind, String type) {
        return (kind == null ? "" : kind.toUpperCase(Locale.ROOT))
                + "/"
                + (type == null ? "" : type.toUpperCase(Locale.ROOT));
    }

    /**
     * An exact match wins. Otherwise EVENT and BEHAVIOR (any case) get their own placeholder, and
     * everything else, including a null or unrecognised kind, gets UNKNOWN_LOGIC. For example,
     * of("foo", "IF") returns UNKNOWN_LOGIC even though "LOGIC/IF" is registered.
     */
    static CanvasNodeType of(String kind, String type) {
        CanvasNodeType found = TYPES.get(key(kind, type));
        if (found != null) {
            return found;
        }
        if (kind != null && KIND_EVENT.equalsIgnoreCase(kind)) {
            return UNKNOWN_EVENT;
        }
        if (kind != null && KIND_BEHAVIOR.equalsIgnoreCase(kind)) {
            return UNKNOWN_BEHAVIOR;
        }
        return UNKNOWN_LOGIC;
    }

    /**
     * Shortcut that fixes the kind; unknown names still yield the EVENT placeholder.
     */
    static CanvasNodeType event(String type) {
        return of(KIND_EVENT, type);
    }

    static CanvasNodeType behavior(String typeName) {
        return of(KIND_BEHAVIOR, typeName);
    }

    static CanvasNodeType logic(String typeName) {
        return of(KIND_LOGIC, typeName);
    }

    /**
     * Recomputes the key from this record's kind and type, so a descriptor built elsewhere with a
     * registered pair counts as known even if its other fields differ.
     */
    boolean known() {
        return TYPES.containsKey(key(kind, type));
    }
}
