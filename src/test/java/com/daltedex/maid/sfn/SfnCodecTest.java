/*
 * Tests the .sfn codec and the additive merge through their public calls only. Decode is fed
 * broken or over-limit JSON and its error text is compared word for word. An encoded draft is
 * decoded back and checked field by field, and a hand-written file shows the defaults and lenient
 * parsing. Merges of one draft into another are checked for key and alias renaming, reference and
 * graph-id remapping, node shifting, and all-or-nothing refusal past a capacity. Each test builds
 * its own drafts, so the tests share no state and need no order.
 */
package com.daltedex.maid.sfn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.maid.config.CanvasGraph;
import com.daltedex.maid.network.AfnHousekeeperDraft;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Rules of the .sfn document: what decode refuses, what it rebuilds, and how an import merges. */
class SfnCodecTest {
    /**
     * A valid header with format and version 1 left open, so a test appends its own fields and the
     * closing brace; decode refuses a document that lacks either of these two fields.
     */
    private static final String HEAD = "{\"format\":\"sfn-steward-config\",\"version\":1,";

    /**
     * Fails the test if decode succeeds, passing the JSON as the failure message so the accepted
     * document is shown, and otherwise returns the error text.
     */
    private static String refusal(String json) {
        SfnConfigCodec.Result result = SfnConfigCodec.decode(json);
        assertFalse(result.ok(), json);
        return result.error();
    }

    @Test
    void decodeRefusesBadDocumentsWithTheirMessage() {
        // Two spaces count as an empty file, so blank input is caught before any JSON parsing.
        assertEquals("The file is empty", refusal("  "));
        assertEquals("Invalid JSON", refusal("{\"format\":"));
        // The array is valid JSON, so this message comes from the top-level type check and not
        // from parsing.
        assertEquals("Expected a JSON object", refusal("[1,2]"));
        assertEquals("Not an SFN configuration (format: other-thing)",
                refusal("{\"format\":\"other-thing\",\"version\":1}"));
        // A missing version and a version given as a string both give the same message, so only a
        // number counts as a version.
        assertEquals("Missing version", refusal("{\"format\":\"sfn-steward-config\"}"));
        assertEquals("Missing version", refusal("{\"format\":\"sfn-steward-config\",\"version\":\"x\"}"));
        // Version 2 is refused and the message names both the found and the supported version.
        assertEquals("Document version 2 exceeds the supported version 1",
                refusal("{\"format\":\"sfn-steward-config\",\"version\":2}"));
        // Each "é" takes two bytes in UTF-8, so the name is about 600,000 bytes but only about
        // 300,000 characters, which sit on either side of 524,288. The refusal shows the limit
        // counts bytes, and it is applied even though the document is valid JSON.
        assertEquals("The file exceeds the 512 KiB limit",
                refusal(HEAD + "\"name\":\"" + "é".repeat(300_000) + "\"}"));

        // Builds 33 keyed binding rows, one more than the channel limit of 32 that the capacity
        // test below names.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 33; i++) {
            // The first row gets no leading comma, so the rows join into a valid JSON array.
            rows.append(i == 0 ? "" : ",").append("{\"key\":\"b").append(i).append("\"}");
        }
        // An over-limit content list is not refused with its own message: the error carries only
        // the exception's class name after "Invalid content: ".
        assertEquals("Invalid content: IllegalArgumentException", refusal(HEAD + "\"bindings\":[" + rows + "]}"));
        StringBuilder behaviors = new StringBuilder();
        // 65 behaviors inside a single trigger are refused the same way as 33 bindings.
        for (int i = 0; i < 65; i++) {
            behaviors.append(i == 0 ? "" : ",").append("{\"key\":\"x").append(i).append("\"}");
        }
        assertEquals("Invalid content: IllegalArgumentException",
                refusal(HEAD + "\"triggers\":[{\"key\":\"t\",\"behaviors\":[" + behaviors + "]}]}"));
    }

    @Test
    void decodeRebuildsWhatEncodeWroteAndFillsMissingFields() {
        // Every field is set away from the default that the hand-written file below reveals (for
        // example cooldown 7 against 20, agentVisible false against true, SEND against
        // TRANSCEIVE). A field that encode or decode dropped would therefore come back as its
        // default and fail the comparison.
        AfnHousekeeperDraft draft = new AfnHousekeeperDraft();
        AfnHousekeeperDraft.Binding binding = draft.addBinding();
        binding.setAlias("Door");
        binding.setDescription("front door");
        binding.setMode(AfnHousekeeperDraft.Mode.SEND);
        binding.setValueHint(AfnHousekeeperDraft.ValueHint.BOOLEAN);
        binding.setAgentVisible(false);
        binding.setLongSignalEnabled(true);
        binding.setAllowRead(false);
        binding.setConfirmationPolicy(AfnHousekeeperDraft.ConfirmationPolicy.PREAUTHORIZED);
        binding.setCooldownTicks(7);
        AfnHousekeeperDraft.TriggerRule rule = draft.addTrigger(false);
        rule.setInputBindingKey(binding.key());
        rule.setValueCondition("> 3");
        AfnHousekeeperDraft.Behavior wait = rule.addBehavior(AfnHousekeeperDraft.Behavior.Type.WAIT);
        // The duration is given as text and is compared as text after the round trip.
        wait.setDurationTicks("40");
        AfnHousekeeperDraft.LogisticsProfile dispatch = draft.addLogisticsProfile();
        dispatch.setDispatchBindingKey(binding.key());
        dispatch.setMaxCountPerItem(9);
        AfnHousekeeperDraft.StockProfile stock = draft.addStockProfile();
        stock.setResultBindingKey(binding.key());
        stock.setTimeoutTicks(55);

        // The name is passed with surrounding spaces and comes back trimmed as "Base", while the
        // description is kept as given.
        SfnConfigCodec.Result result = SfnConfigCodec.decode(SfnConfigCodec.encode(draft, "  Base  ", "desc"));
        assertTrue(result.ok(), result.error());
        assertEquals("Base", result.document().name());
        assertEquals("desc", result.document().description());
        AfnHousekeeperDraft back = result.document().content();
        AfnHousekeeperDraft.Binding b = back.bindings().getFirst();
        // The values are compared as lists, so one failure shows every field of the row at once.
        assertEquals(List.of(binding.key(), "Door", "front door", "SEND", "BOOLEAN", "PREAUTHORIZED"),
                List.of(b.key(), b.alias(), b.description(), b.mode().name(), b.valueHint().name(),
                        b.confirmationPolicy().name()));
        // allowWrite was never set and comes back true, its default.
        assertEquals(List.of(false, true, false, true, 7),
                List.of(b.agentVisible(), b.longSignalEnabled(), b.allowRead(), b.allowWrite(), b.cooldownTicks()));
        AfnHousekeeperDraft.TriggerRule r = back.triggers().getFirst();
        // The expected values are read from the original rule's own getters, so the rule's
        // defaults must survive the round trip unchanged, whatever they are.
        assertEquals(List.of(rule.key(), rule.name(), binding.key(), rule.valueCondition(), rule.cooldownTicks()),
                List.of(r.key(), r.name(), r.inputBindingKey(), r.valueCondition(), r.cooldownTicks()));
        assertEquals(List.of(wait.key(), "WAIT", "40"), List.of(r.behaviors().getFirst().key(),
                r.behaviors().getFirst().type().name(), r.behaviors().getFirst().durationTicks()));
        assertEquals(List.of(binding.key(), 9), List.of(back.logisticsProfiles().getFirst().dispatchBindingKey(),
                back.logisticsProfiles().getFirst().maxCountPerItem()));
        assertEquals(List.of(binding.key(), 55), List.of(back.stockProfiles().getFirst().resultBindingKey(),
                back.stockProfiles().getFirst().timeoutTicks()));

        // A hand-written file: a key-only row takes the defaults, case-folded enums and a numeric
        // cooldown text are read, rows without a key and non-object rows are dropped.
        SfnConfigCodec.Result hand = SfnConfigCodec.decode(HEAD
                + "\"bindings\":[{\"key\":\"a\"},{\"alias\":\"no key\"},7,{\"key\":\"c\",\"mode\":\" receive \","
                + "\"valueHint\":\"nonsense\",\"cooldownTicks\":\"12\"}],"
                + "\"triggers\":[{\"key\":\"t\",\"cooldownTicks\":30,\"behaviors\":[{\"key\":\"k\",\"type\":\"pose\"}]}]}");
        assertTrue(hand.ok(), hand.error());
        // A document without a name decodes with this fallback name instead of failing.
        assertEquals("Unnamed configuration", hand.document().name());
        List<AfnHousekeeperDraft.Binding> rows = hand.document().content().bindings();
        // Of the four rows, the alias-only object and the bare number 7 are dropped; the remaining
        // two keep their order.
        assertEquals(List.of("a", "c"), rows.stream().map(AfnHousekeeperDraft.Binding::key).toList());
        AfnHousekeeperDraft.Binding plain = rows.get(0);
        // The key-only row shows the defaults for mode, value hint and confirmation policy.
        assertEquals(List.of("TRANSCEIVE", "ANY", "ALWAYS"), List.of(plain.mode().name(), plain.valueHint().name(),
                plain.confirmationPolicy().name()));
        assertEquals(List.of(true, true, true, false, 20), List.of(plain.agentVisible(), plain.allowRead(),
                plain.allowWrite(), plain.longSignalEnabled(), plain.cooldownTicks()));
        // " receive " is read as RECEIVE, so enum text is trimmed and case-folded. The unknown
        // hint "nonsense" falls back to ANY rather than failing, and the string "12" becomes the
        // integer 12.
        assertEquals(List.of("RECEIVE", "ANY", 12), List.of(rows.get(1).mode().name(),
                rows.get(1).valueHint().name(), rows.get(1).cooldownTicks()));
        AfnHousekeeperDraft.TriggerRule handRule = hand.document().content().triggers().getFirst();
        // The trigger stores its cooldown as text, so the number 30 in the file reads back as
        // "30".
        assertEquals("30", handRule.cooldownTicks());
        assertEquals("POSE", handRule.behaviors().getFirst().type().name());
    }

    @Test
    void mergeMakesKeysAndNamesUniqueAndRemapsEveryReference() {
        // The target holds "shared"/"Door" and "mine"/"Lamp". The source collides with it on key
        // "shared" and, by case only, on the alias "DOOR", while "fresh"/"Bell" collides with
        // nothing.
        AfnHousekeeperDraft target = new AfnHousekeeperDraft();
        AfnHousekeeperDraft.Binding existing = new AfnHousekeeperDraft.Binding("shared");
        existing.setAlias("Door");
        target.bindings().add(existing);
        AfnHousekeeperDraft.Binding untouched = new AfnHousekeeperDraft.Binding("mine");
        untouched.setAlias("Lamp");
        target.bindings().add(untouched);

        AfnHousekeeperDraft source = new AfnHousekeeperDraft();
        AfnHousekeeperDraft.Binding colliding = new AfnHousekeeperDraft.Binding("shared");
        colliding.setAlias("DOOR");
        colliding.setDescription("imported door");
        source.bindings().add(colliding);
        AfnHousekeeperDraft.Binding fresh = new AfnHousekeeperDraft.Binding("fresh");
        fresh.setAlias("Bell");
        source.bindings().add(fresh);
        AfnHousekeeperDraft.TriggerRule rule = new AfnHousekeeperDraft.TriggerRule("rule");
        rule.setInputBindingKey("shared");
        AfnHousekeeperDraft.Behavior activate = new AfnHousekeeperDraft.Behavior("act");
        activate.setType(AfnHousekeeperDraft.Behavior.Type.ACTIVATE_CHANNEL);
        activate.setTargetBindingKey("shared");
        rule.behaviors().add(activate);
        AfnHousekeeperDraft.Behavior other = new AfnHousekeeperDraft.Behavior("ring");
        other.setTargetBindingKey("fresh");
        rule.behaviors().add(other);
        source.triggers().add(rule);
        AfnHousekeeperDraft.LogisticsProfile dispatch = new AfnHousekeeperDraft.LogisticsProfile("d");
        dispatch.setName("Send");
        dispatch.setDispatchBindingKey("shared");
        source.logisticsProfiles().add(dispatch);
        AfnHousekeeperDraft.StockProfile stock = new AfnHousekeeperDraft.StockProfile("s");
        stock.setName("");
        stock.setTriggerBindingKey("shared");
        stock.setResultBindingKey("fresh");
        source.stockProfiles().add(stock);

        // An empty string from validate means the merge is acceptable.
        assertEquals("", SfnAdditiveMerge.validate(target, source));
        SfnAdditiveMerge.Summary summary = SfnAdditiveMerge.merge(target, source);
        // Summary(2, 1, 1, 1) matches the source's two bindings and its single trigger, logistics
        // profile and stock profile.
        assertEquals(new SfnAdditiveMerge.Summary(2, 1, 1, 1), summary);

        // The imported rows are appended after the existing ones (2 + 2 = 4), and the existing
        // rows keep their places and keys.
        assertEquals(4, target.bindings().size());
        assertEquals("shared", target.bindings().get(0).key());
        AfnHousekeeperDraft.Binding importedDoor = target.bindings().get(2);
        String newKey = importedDoor.key();
        // The colliding key is replaced by some new non-blank key whose value the test does not
        // pin, so the later checks compare against newKey.
        assertNotEquals("shared", newKey);
        assertFalse(newKey.isBlank());
        // "DOOR" matches "Door" when case is ignored, so " (imported)" is appended to the source's
        // own spelling.
        assertEquals("DOOR (imported)", importedDoor.alias());
        assertEquals("imported door", importedDoor.description());
        // "fresh" collided with nothing, so its key and alias are kept unchanged.
        assertEquals("fresh", target.bindings().get(3).key());
        assertEquals("Bell", target.bindings().get(3).alias());
        Set<String> folded = new HashSet<>();
        // Every alias must be unique after lower-casing: door, lamp, door (imported) and bell.
        target.bindings().forEach(binding -> assertTrue(folded.add(binding.alias().toLowerCase(Locale.ROOT))));

        AfnHousekeeperDraft.TriggerRule merged = target.triggers().getFirst();
        // Each reference to "shared" is rewritten to newKey: the trigger input, the first
        // behavior's target, the dispatch binding and the stock trigger binding. References to
        // "fresh" are left as they are.
        assertEquals(newKey, merged.inputBindingKey());
        assertEquals(newKey, merged.behaviors().get(0).targetBindingKey());
        assertEquals("fresh", merged.behaviors().get(1).targetBindingKey());
        assertEquals(newKey, target.logisticsProfiles().getFirst().dispatchBindingKey());
        // A non-empty profile name is kept, while the empty stock name below is replaced by "Stock
        // query".
        assertEquals("Send", target.logisticsProfiles().getFirst().name());
        assertEquals(newKey, target.stockProfiles().getFirst().triggerBindingKey());
        assertEquals("fresh", target.stockProfiles().getFirst().resultBindingKey());
        assertEquals("Stock query", target.stockProfiles().getFirst().name());
        // The source is only read.
        assertEquals("shared", source.bindings().getFirst().key());
        // rule is the source's own object, and its unchanged input key shows the merge added a
        // copy rather than editing the object.
        assertEquals("shared", rule.inputBindingKey());
    }

    @Test
    void mergeRemapsCollidingGraphIdsAndShiftsGraphsOntoAnExistingCanvas() {
        // Both drafts hold a trigger "rule" with a behavior "beh". The target's graph has the
        // event node and an "if1" node without coordinates, so every imported id except "solo"
        // collides.
        AfnHousekeeperDraft target = new AfnHousekeeperDraft();
        AfnHousekeeperDraft.TriggerRule own = new AfnHousekeeperDraft.TriggerRule("rule");
        AfnHousekeeperDraft.Behavior ownBehavior = new AfnHousekeeperDraft.Behavior("beh");
        own.behaviors().add(ownBehavior);
        own.setLogicGraph("{\"version\":2,\"nodes\":[{\"id\":\"$event:rule\",\"kind\":\"EVENT\",\"type\":\"channel\"},"
                + "{\"id\":\"if1\",\"kind\":\"LOGIC\",\"type\":\"if\"}],\"edges\":[]}");
        target.triggers().add(own);

        AfnHousekeeperDraft source = new AfnHousekeeperDraft();
        AfnHousekeeperDraft.TriggerRule imported = new AfnHousekeeperDraft.TriggerRule("rule");
        AfnHousekeeperDraft.Behavior importedBehavior = new AfnHousekeeperDraft.Behavior("beh");
        imported.behaviors().add(importedBehavior);
        // The imported nodes sit at (10,20), (100,0), (200,0) and (0,0), and their edges run from
        // the event node to if1 and from if1 to beh.
        imported.setLogicGraph("{\"version\":2,\"nodes\":["
                + "{\"id\":\"$event:rule\",\"kind\":\"EVENT\",\"type\":\"channel\",\"x\":10,\"y\":20},"
                + "{\"id\":\"if1\",\"kind\":\"LOGIC\",\"type\":\"if\",\"x\":100,\"y\":0},"
                + "{\"id\":\"beh\",\"kind\":\"BEHAVIOR\",\"type\":\"notify\",\"x\":200,\"y\":0},"
                + "{\"id\":\"solo\",\"kind\":\"LOGIC\",\"type\":\"if\",\"x\":0,\"y\":0}],"
                + "\"edges\":[{\"from\":\"$event:rule\",\"to\":\"if1\"},{\"from\":\"if1\",\"to\":\"beh\"}]}");
        source.triggers().add(imported);

        SfnAdditiveMerge.merge(target, source);
        // The imported trigger is appended after the target's own trigger, with the trigger and
        // behavior given new keys.
        AfnHousekeeperDraft.TriggerRule merged = target.triggers().get(1);
        String ruleKey = merged.key();
        String behaviorKey = merged.behaviors().getFirst().key();
        assertNotEquals("rule", ruleKey);
        assertNotEquals("beh", behaviorKey);

        CanvasGraph graph = CanvasGraph.parse(merged.logicGraph());
        List<String> ids = graph.nodes().stream().map(CanvasGraph.Node::id).toList();
        // The event node id is "$event:" plus the trigger key, so it follows the renamed key.
        assertEquals("$event:" + ruleKey, ids.get(0));
        // The colliding "if1" gets a new id starting with "$logic:", while "solo" collided with
        // nothing and keeps its id.
        assertTrue(ids.get(1).startsWith("$logic:"), ids.get(1));
        // The behavior node's id is the behavior key itself, so it is renamed along with the
        // behavior.
        assertEquals(behaviorKey, ids.get(2));
        assertEquals("solo", ids.get(3));
        // Both edges are rewritten to the new ids and keep their order.
        assertEquals(List.of(ids.get(0) + ">" + ids.get(1), ids.get(1) + ">" + ids.get(2)),
                graph.edges().stream().map(edge -> edge.from() + ">" + edge.to()).toList());
        // Every imported node is shifted by 48 on both axes when the target already has a canvas:
        // x 10 becomes 58, y 20 becomes 68, and x 100 becomes 148.
        assertEquals(58.0D, graph.nodes().get(0).x());
        assertEquals(68.0D, graph.nodes().get(0).y());
        assertEquals(148.0D, graph.nodes().get(1).x());

        // Onto an empty canvas, the graph keeps its place.
        AfnHousekeeperDraft empty = new AfnHousekeeperDraft();
        // The same source can be merged again here because the first merge left it unchanged. With
        // nothing to collide with, both the ids and the positions are kept.
        SfnAdditiveMerge.merge(empty, source);
        CanvasGraph unshifted = CanvasGraph.parse(empty.triggers().getFirst().logicGraph());
        assertEquals(10.0D, unshifted.nodes().get(0).x());
        assertEquals("$event:rule", unshifted.nodes().get(0).id());
    }

    @Test
    void mergePastACapacityIsRefusedAndLeavesTheTargetAsItWas() {
        AfnHousekeeperDraft target = new AfnHousekeeperDraft();
        // 31 existing bindings plus 2 imported would make 33, one past the limit of 32.
        for (int i = 0; i < 31; i++) {
            target.addBinding();
        }
        AfnHousekeeperDraft source = new AfnHousekeeperDraft();
        source.addBinding();
        source.addBinding();
        source.addTrigger();
        assertEquals("Channel count would exceed the limit of 32", SfnAdditiveMerge.validate(target, source));
        // The refusal is all or nothing: the total is 0, the bindings stay at 31, and the source's
        // trigger is not added either, although triggers were within their limit.
        assertEquals(0, SfnAdditiveMerge.merge(target, source).total());
        assertEquals(31, target.bindings().size());
        assertTrue(target.triggers().isEmpty());

        AfnHousekeeperDraft stocks = new AfnHousekeeperDraft();
        // 32 stock profiles reach the limit exactly, so one more is refused.
        for (int i = 0; i < 32; i++) {
            stocks.addStockProfile();
        }
        AfnHousekeeperDraft oneStock = new AfnHousekeeperDraft();
        oneStock.addStockProfile();
        assertEquals("Stock query count would exceed the limit of 32", SfnAdditiveMerge.validate(stocks, oneStock));
        // A null source is reported as a message rather than thrown as an exception.
        assertEquals("Missing configuration content", SfnAdditiveMerge.validate(target, null));
    }
}
