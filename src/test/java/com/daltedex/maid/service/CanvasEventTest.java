/*
 * Checks that event nodes in a trigger rule's logic graph run their notify behaviours with no
 * input binding at all. The test builds one rule whose graph holds six event nodes, each wired
 * from its out port to a notify behaviour's in port, saves it, and confirms the stored rule has
 * TriggerRule.NO_INPUT_BINDING. It then changes the world one condition at a time, damaging the
 * owner, lowering food, lowering health, placing a second maid nearby and moving the maid onto a
 * spot, ticking between changes while run collects each distinct bubble text. The collected order
 * shows each event fired after its own change, and the time event is checked last after ticking
 * past its day time.
 */
package com.daltedex.maid.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltedex.maid.config.TriggerRule;
import com.daltedex.maid.data.AfnMaidConfigSavedData;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.network.AfnHousekeeperSavedDataBackend;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.IChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class CanvasEventTest {
    private static final long SESSION = 11L;

    @TempDir
    Path tempDir;
    private Launcher host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /** Owner hurt, hunger, low health, maid nearby, location and time events each run their workflow. */
    @Test
    void canvasEventsFireWithoutAChannel() {
        host = Launcher.start(tempDir.resolve("world"));
        EntityMaid maid = host.maid();
        AfnHousekeeperSavedDataBackend backend = AfnHousekeeperSavedDataBackend.INSTANCE;
        AfnHousekeeperDraft draft = backend.load(host.player(), maid, SESSION).draft();
        draft.setEnabled(true);
        // No input binding key is set on this rule, so the saved rule must come back with the
        // no-input marker.
        AfnHousekeeperDraft.TriggerRule rule = draft.addTrigger(false);
        JsonArray nodes = new JsonArray();
        JsonArray edges = new JsonArray();
        // Threshold 1 against the 3.0 damage dealt below; the damage fills the value placeholder,
        // so the first bubble ends in 3.
        event(rule, nodes, edges, "OWNER_HURT", "主人受伤 ${value}", "threshold", "1");
        // Threshold 6 against the food level of 4 set below.
        event(rule, nodes, edges, "OWNER_HUNGER", "主人饿了", "threshold", "6");
        // Threshold 10 against the health of 8.0 set below.
        event(rule, nodes, edges, "OWNER_LOW_HEALTH", "主人血量低", "threshold", "10");
        // Radius 6 against the second maid placed 3 blocks away on x.
        event(rule, nodes, edges, "MAID_NEARBY", "附近有女仆", "radius", "6");
        // Location 20, 64, 0 against the maid moved to 20.5, 64.0, 0.5.
        event(rule, nodes, edges, "LOCATION", "到达地点", "location", "[20, 64, 0]");
        event(rule, nodes, edges, "TIME", "时间到", "timeTicks", "1500");
        JsonObject graph = new JsonObject();
        // The graph is stored on the rule as a JSON string with version 3, the node array and the
        // edge array.
        graph.addProperty("version", 3);
        graph.add("nodes", nodes);
        graph.add("edges", edges);
        rule.setLogicGraph(graph.toString());
        assertEquals("saved", backend.save(host.player(), maid, SESSION, draft.revision(), draft).status());
        TriggerRule saved = AfnMaidConfigSavedData.get(host.server()).getByMaid(maid.getUUID()).orElseThrow()
                .config().triggerRules().getFirst();
        assertEquals(TriggerRule.NO_INPUT_BINDING, saved.inputBindingId());

        List<String> seen = new ArrayList<>();
        // Forty ticks pass before any change; a bubble here would break the expected order, and
        // each later run of 150 ticks waits for one event.
        run(40, seen);
        host.player().hurt(3.0F);
        run(150, seen);
        host.player().getFoodData().setFoodLevel(4);
        run(150, seen);
        host.player().setHealth(8.0F);
        run(150, seen);
        EntityMaid other = new EntityMaid(host.level());
        other.setPos(maid.getX() + 3.0D, maid.getY(), maid.getZ());
        host.level().addFreshEntity(other);
        run(150, seen);
        other.discard();
        maid.setPos(20.5D, 64.0D, 0.5D);
        run(150, seen);
        assertEquals(List.of("主人受伤 3", "主人饿了", "主人血量低", "附近有女仆", "到达地点"), seen);
        // Ticks until day time reaches 1500 plus 150 more; for example at day time 800 this runs
        // 850 ticks, after which the time text must be the last one seen.
        run(1500 - (int) host.level().getDayTime() + 150, seen);
        assertEquals("时间到", seen.getLast());
    }

    /** Adds an owned event node of the given type wired to a new notify behaviour with the given text. */
    private static void event(AfnHousekeeperDraft.TriggerRule rule, JsonArray nodes, JsonArray edges, String type,
            String text, String key, String value) {
        // Each call adds one behaviour to the rule and two nodes and one edge to the arrays; the
        // behaviour node reuses behavior.key() as its id so the graph points at the draft's
        // behaviour.
        AfnHousekeeperDraft.Behavior behavior = rule.addBehavior(AfnHousekeeperDraft.Behavior.Type.NOTIFY);
        behavior.setContent(text);
        // The id comes from the type, e.g. OWNER_HURT gives event_owner_hurt, so the six calls
        // never share an id.
        String eventId = "event_" + type.toLowerCase(Locale.ROOT);
        JsonObject config = new JsonObject();
        config.addProperty("eventType", type);
        config.addProperty(key, value);
        // ownerRuleKey ties the event node to the rule whose graph holds it.
        config.addProperty("ownerRuleKey", rule.key());
        JsonObject eventNode = new JsonObject();
        eventNode.addProperty("id", eventId);
        eventNode.addProperty("kind", "EVENT");
        eventNode.addProperty("type", type);
        eventNode.add("config", config);
        nodes.add(eventNode);
        JsonObject behaviorConfig = new JsonObject();
        behaviorConfig.addProperty("content", text);
        JsonObject behaviorNode = new JsonObject();
        behaviorNode.addProperty("id", behavior.key());
        behaviorNode.addProperty("kind", "BEHAVIOR");
        behaviorNode.addProperty("type", "NOTIFY");
        behaviorNode.add("config", behaviorConfig);
        nodes.add(behaviorNode);
        JsonObject edge = new JsonObject();
        edge.addProperty("from", eventId);
        edge.addProperty("fromPort", "out");
        edge.addProperty("to", behavior.key());
        edge.addProperty("toPort", "in");
        edges.add(edge);
    }

    /** Ticks n times, noting each maid bubble text the first time it shows. */
    private void run(int n, List<String> seen) {
        for (int i = 0; i < n; i++) {
            host.tick(1);
            for (IChatBubbleData bubble : host.maid().getChatBubbleManager().getChatBubbleDataCollection()) {
                // A bubble may stay for several ticks; a text is added only when it is not already
                // listed, so the list keeps first-seen order.
                if (bubble instanceof TextChatBubbleData text && !seen.contains(text.getText().getString())) {
                    seen.add(text.getText().getString());
                }
            }
        }
    }
}
