/*
 * Appends every binding, trigger rule, logistics profile and stock profile of a source draft onto
 * a target draft, leaving the target's existing entries in place. merge first validates capacity,
 * then builds tables that map source keys colliding with target keys to fresh UUIDs, extends one
 * combined table with colliding logic-graph node IDs, and finally copies each source entry with
 * its key, its cross-references and its graph strings rewritten through those tables. Display
 * names are made unique case-insensitively with an imported suffix, and imported graphs are
 * shifted when the target already had triggers. The target lists are mutated in place while the
 * source is only read.
 */
package com.daltedex.maid.sfn;

import com.daltedex.maid.config.CanvasGraph;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.text.StewardText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Additive merge: appends another draft's content onto the existing draft without
 * removing anything already present. Colliding identities are remapped to fresh
 * UUIDs (including the {@code $logic:} / {@code $event:} ID space that trigger logic
 * graphs reference), and imported graphs are offset when the target already has triggers.
 */
public final class SfnAdditiveMerge {
    /**
     * Added to each imported node's x and y when the target already has triggers.
     */
    private static final int IMPORT_OFFSET = 48;
    /**
     * Number of suffixed attempts uniqueLabel makes before appending a random UUID instead.
     */
    private static final int MAX_NAME_SUFFIX = 512;

    private SfnAdditiveMerge() {
    }

    /**
     * Counts of entries appended per category; all zeros means nothing was merged.
     */
    public record Summary(int bindings, int triggers, int logistics, int stocks) {
        public int total() {
            return bindings + triggers + logistics + stocks;
        }
    }

    /** A non-blank message when input is missing or merging would exceed a capacity limit. */
    public static String validate(AfnHousekeeperDraft target, AfnHousekeeperDraft source) {
        // Each category is checked on its combined size, e.g. 20 target bindings plus 13 source
        // bindings is 33 > 32 and fails; checks run in order, only the first failure is reported,
        // and the limit is appended to its message.
        if (target == null || source == null) return StewardText.text("document.missing_configuration_content");
        if (target.bindings().size() + source.bindings().size() > AfnHousekeeperDraft.MAX_BINDINGS) {
            return StewardText.text("document.channel_count_would_exceed_limit") + AfnHousekeeperDraft.MAX_BINDINGS;
        }
        if (target.triggers().size() + source.triggers().size() > AfnHousekeeperDraft.MAX_TRIGGERS) {
            return StewardText.text("document.workflow_count_would_exceed_limit") + AfnHousekeeperDraft.MAX_TRIGGERS;
        }
        if (target.logisticsProfiles().size() + source.logisticsProfiles().size()
                > AfnHousekeeperDraft.MAX_PROFILES) {
            return StewardText.text("document.dispatch_count_would_exceed_limit") + AfnHousekeeperDraft.MAX_PROFILES;
        }
        if (target.stockProfiles().size() + source.stockProfiles().size()
                > AfnHousekeeperDraft.MAX_PROFILES) {
            return StewardText.text("document.stock_query_count_would_exceed_limit") + AfnHousekeeperDraft.MAX_PROFILES;
        }
        // merge proceeds only when this result is empty.
        return "";
    }

    /**
     * Additively appends {@code source} onto {@code target}. Returns an all-zero summary
     * (including for null input) when nothing was appended.
     */
    public static Summary merge(AfnHousekeeperDraft target, AfnHousekeeperDraft source) {
        // Validation happens before any mutation, so a rejected merge leaves target exactly as it
        // was.
        if (target == null || source == null || !validate(target, source).isEmpty()) {
            return new Summary(0, 0, 0, 0);
        }

        // Only source keys the target already uses get a fresh key; all others are copied as they
        // are.
        Map<String, String> bindingKeys = remapTable(target.bindings(), source.bindings(),
                AfnHousekeeperDraft.Binding::key);
        Map<String, String> triggerKeys = remapTable(target.triggers(), source.triggers(),
                AfnHousekeeperDraft.TriggerRule::key);
        Map<String, String> logisticsKeys = remapTable(target.logisticsProfiles(), source.logisticsProfiles(),
                AfnHousekeeperDraft.LogisticsProfile::key);
        Map<String, String> stockKeys = remapTable(target.stockProfiles(), source.stockProfiles(),
                AfnHousekeeperDraft.StockProfile::key);
        Map<String, String> behaviorKeys = behaviorRemap(target, source);
        // Graphs may reference any of these keys, so all of them rewrite node data in one pass.
        Map<String, String> allKeys = new HashMap<>();
        // Later putAll calls overwrite earlier ones, so if one old key occurs in several tables,
        // the last table's replacement is the one graphs and behavior content see.
        allKeys.putAll(bindingKeys);
        allKeys.putAll(triggerKeys);
        allKeys.putAll(logisticsKeys);
        allKeys.putAll(stockKeys);
        allKeys.putAll(behaviorKeys);
        // Adds graph node-ID replacements into allKeys itself, so it must run before any
        // remapGraph call and before source triggers are appended to target.
        remapCanvasIds(target, source, allKeys);

        // Read before the trigger loop appends, so imported graphs move only when the target had
        // triggers of its own.
        boolean offsetImported = !target.triggers().isEmpty();
        int dx = offsetImported ? IMPORT_OFFSET : 0;
        int dy = offsetImported ? IMPORT_OFFSET : 0;

        // Names are folded to lower case so uniqueness ignores case; the sets start from the
        // target and grow as each imported name is claimed, so two source entries with the same
        // name also end up distinct.
        Set<String> aliases = new HashSet<>();
        for (AfnHousekeeperDraft.Binding binding : target.bindings()) aliases.add(fold(binding.alias()));
        Set<String> logisticsNames = new HashSet<>();
        for (AfnHousekeeperDraft.LogisticsProfile profile : target.logisticsProfiles()) {
            logisticsNames.add(fold(profile.name()));
        }
        Set<String> stockNames = new HashSet<>();
        for (AfnHousekeeperDraft.StockProfile profile : target.stockProfiles()) stockNames.add(fold(profile.name()));

        int addedBindings = 0;
        for (AfnHousekeeperDraft.Binding binding : source.bindings()) {
            // Falls back to the source key when it did not collide with the target.
            String key = bindingKeys.getOrDefault(binding.key(), binding.key());
            String alias = uniqueLabel(binding.alias(), aliases, AfnHousekeeperDraft.MAX_SHORT_TEXT,
                    StewardText.text("document.channel"));
            target.bindings().add(copyBinding(binding, key, alias));
            addedBindings++;
        }

        int addedTriggers = 0;
        for (AfnHousekeeperDraft.TriggerRule rule : source.triggers()) {
            String key = triggerKeys.getOrDefault(rule.key(), rule.key());
            AfnHousekeeperDraft.TriggerRule merged = new AfnHousekeeperDraft.TriggerRule(key);
            // Trigger names are only bounded to 96 characters, not made unique.
            merged.setName(AfnHousekeeperDraft.bounded(rule.name(), AfnHousekeeperDraft.MAX_SHORT_TEXT));
            merged.setEnabled(rule.enabled());
            // Binding references use only the binding table, while behavior content and the logic
            // graph use the combined table including node IDs.
            merged.setInputBindingKey(remap(rule.inputBindingKey(), bindingKeys));
            merged.setCondition(rule.condition());
            merged.setAction(rule.action());
            merged.setCooldownTicks(rule.cooldownTicks());
            merged.setValueCondition(rule.valueCondition());
            // The graph text gets both the ID rewrite and the position offset; graphs that fail to
            // parse are kept verbatim.
            merged.setLogicGraph(remapGraph(rule.logicGraph(), allKeys, dx, dy));
            for (AfnHousekeeperDraft.Behavior behavior : rule.behaviors()) {
                // Behaviors are rebuilt per trigger, keeping each key unless it collided with a
                // behavior already in the target.
                AfnHousekeeperDraft.Behavior copy = new AfnHousekeeperDraft.Behavior(
                        behaviorKeys.getOrDefault(behavior.key(), behavior.key()));
                copy.setType(behavior.type());
                copy.setContent(remap(behavior.content(), allKeys));
                copy.setTargetBindingKey(remap(behavior.targetBindingKey(), bindingKeys));
                copy.setDurationTicks(behavior.durationTicks());
                copy.setSignalStrength(behavior.signalStrength());
                merged.behaviors().add(copy);
            }
            target.triggers().add(merged);
            addedTriggers++;
        }

        int addedLogistics = 0;
        for (AfnHousekeeperDraft.LogisticsProfile profile : source.logisticsProfiles()) {
            String key = logisticsKeys.getOrDefault(profile.key(), profile.key());
            AfnHousekeeperDraft.LogisticsProfile copy = new AfnHousekeeperDraft.LogisticsProfile(key);
            copy.setName(uniqueLabel(profile.name(), logisticsNames, AfnHousekeeperDraft.MAX_SHORT_TEXT,
                    StewardText.text("document.dispatch")));
            // Binding references are rewritten so they point at the imported copies when those
            // were rekeyed.
            copy.setDispatchBindingKey(remap(profile.dispatchBindingKey(), bindingKeys));
            copy.setAllowedConfigs(profile.allowedConfigs());
            copy.setAgentVisible(profile.agentVisible());
            copy.setAllowRawItemSyntax(profile.allowRawItemSyntax());
            copy.setAllowCountOverride(profile.allowCountOverride());
            copy.setAllowAddressOverride(profile.allowAddressOverride());
            copy.setMaxCountPerItem(profile.maxCountPerItem());
            copy.setCooldownTicks(profile.cooldownTicks());
            copy.setConfirmationPolicy(profile.confirmationPolicy());
            target.logisticsProfiles().add(copy);
            addedLogistics++;
        }

        int addedStocks = 0;
        for (AfnHousekeeperDraft.StockProfile profile : source.stockProfiles()) {
            String key = stockKeys.getOrDefault(profile.key(), profile.key());
            AfnHousekeeperDraft.StockProfile copy = new AfnHousekeeperDraft.StockProfile(key);
            copy.setName(uniqueLabel(profile.name(), stockNames, AfnHousekeeperDraft.MAX_SHORT_TEXT,
                    StewardText.text("document.stock")));
            copy.setTriggerBindingKey(remap(profile.triggerBindingKey(), bindingKeys));
            copy.setResultBindingKey(remap(profile.resultBindingKey(), bindingKeys));
            copy.setExpectedFormat(profile.expectedFormat());
            copy.setComponentLabels(profile.componentLabels());
            copy.setAgentVisible(profile.agentVisible());
            copy.setAllowValueDisclosure(profile.allowValueDisclosure());
            copy.setSettleTicks(profile.settleTicks());
            copy.setTimeoutTicks(profile.timeoutTicks());
            copy.setConfirmationPolicy(profile.confirmationPolicy());
            target.stockProfiles().add(copy);
            addedStocks++;
        }

        return new Summary(addedBindings, addedTriggers, addedLogistics, addedStocks);
    }

    private static <T> Map<String, String> remapTable(List<T> existing, List<T> incoming,
                                                      Function<T, String> keyOf) {
        // Seeded with the target's keys; each fresh UUID is added too, so replacements never
        // collide with each other.
        Set<String> taken = new HashSet<>();
        for (T value : existing) taken.add(keyOf.apply(value));
        Map<String, String> remap = new LinkedHashMap<>();
        for (T value : incoming) {
            String old = keyOf.apply(value);
            // Null and blank keys are never remapped, and a key is replaced only when the target
            // already uses it.
            if (old != null && !old.isBlank() && taken.contains(old)) {
                String fresh;
                // Retries until the generated UUID is absent from taken; add both tests and
                // reserves it.
                do {
                    fresh = UUID.randomUUID().toString();
                } while (!taken.add(fresh));
                remap.put(old, fresh);
            }
        }
        return remap;
    }

    /**
     * Same collision rule as remapTable, applied to the behavior keys nested inside every trigger
     * rule of both drafts.
     */
    private static Map<String, String> behaviorRemap(AfnHousekeeperDraft target, AfnHousekeeperDraft source) {
        Set<String> taken = new HashSet<>();
        for (AfnHousekeeperDraft.TriggerRule rule : target.triggers()) {
            for (AfnHousekeeperDraft.Behavior behavior : rule.behaviors()) taken.add(behavior.key());
        }
        Map<String, String> remap = new LinkedHashMap<>();
        for (AfnHousekeeperDraft.TriggerRule rule : source.triggers()) {
            for (AfnHousekeeperDraft.Behavior behavior : rule.behaviors()) {
                String old = behavior.key();
                if (old != null && !old.isBlank() && taken.contains(old)) {
                    String fresh;
                    do {
                        fresh = UUID.randomUUID().toString();
                    } while (!taken.add(fresh));
                    remap.put(old, fresh);
                }
            }
        }
        return remap;
    }

    private static AfnHousekeeperDraft.Binding copyBinding(AfnHousekeeperDraft.Binding source, String key,
                                                           String alias) {
        AfnHousekeeperDraft.Binding copy = new AfnHousekeeperDraft.Binding(key);
        copy.setAlias(alias);
        copy.setDescription(source.description());
        copy.setMode(source.mode());
        copy.setValueHint(source.valueHint());
        copy.setAgentVisible(source.agentVisible());
        copy.setAllowValueDisclosure(source.allowValueDisclosure());
        copy.setLongSignalEnabled(source.longSignalEnabled());
        copy.setAllowRead(source.allowRead());
        copy.setAllowWrite(source.allowWrite());
        copy.setConfirmationPolicy(source.confirmationPolicy());
        copy.setCooldownTicks(source.cooldownTicks());
        return copy;
    }

    /** Remaps the keyed ID space of trigger logic graphs so imported nodes cannot collide. */
    private static void remapCanvasIds(AfnHousekeeperDraft target, AfnHousekeeperDraft source,
                                       Map<String, String> remap) {
        Set<String> taken = new HashSet<>();
        for (AfnHousekeeperDraft.TriggerRule rule : target.triggers()) {
            // Collects every node ID already present in the target's graphs.
            CanvasGraph.parse(rule.logicGraph()).nodes().forEach(node -> taken.add(node.id()));
        }
        Set<String> incoming = new HashSet<>();
        for (AfnHousekeeperDraft.TriggerRule rule : source.triggers()) {
            for (CanvasGraph.Node node : CanvasGraph.parse(rule.logicGraph()).nodes()) {
                String id = node.id();
                // Skips IDs seen earlier in the source so the first occurrence decides, IDs
                // already remapped as entity keys, and $event: anchors, which rewriteStrings
                // derives from their owner's remap.
                if (!incoming.add(id) || remap.containsKey(id) || id.startsWith("$event:")) continue;
                if (taken.contains(id)) {
                    String replacement;
                    do {
                        // EVENT nodes get the $eventnode: prefix and all others $logic:, followed
                        // by a UUID, retried until unused.
                        replacement = (node.kind() == CanvasGraph.Kind.EVENT
                                ? "$eventnode:" : "$logic:") + UUID.randomUUID();
                    } while (!taken.add(replacement));
                    remap.put(id, replacement);
                } else {
                    // Non-colliding IDs are reserved so a generated replacement can never take
                    // them.
                    taken.add(id);
                }
            }
        }
    }

    private static String remap(String value, Map<String, String> remap) {
        // Null becomes an empty string; blank or unmapped values come back unchanged, e.g. with
        // a→b, remap("a") is "b" and remap("c") is "c".
        if (value == null || value.isBlank() || remap.isEmpty()) return value == null ? "" : value;
        String mapped = remap.get(value);
        return mapped == null ? value : mapped;
    }

    private static String remapGraph(String json, Map<String, String> remap, int dx, int dy) {
        if (json == null || json.isBlank()) return json == null ? "" : json;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            // Only an object root is rewritten; other roots, and any parse or rewrite failure
            // below, return the original text, which also skips the offset.
            if (!parsed.isJsonObject()) return json;
            JsonObject root = parsed.getAsJsonObject();
            rewriteStrings(root, remap);
            if (dx != 0 || dy != 0) offsetNodes(root, dx, dy);
            // Re-serialized by Gson, so formatting can differ from the input even when no ID
            // changed.
            return root.toString();
        } catch (RuntimeException broken) {
            return json;
        }
    }

    /** Applies the ID remap to every string value in the graph, such as node references. */
    private static void rewriteStrings(JsonElement element, Map<String, String> remap) {
        if (remap.isEmpty()) return;
        if (element instanceof JsonObject object) {
            // Property names are copied first so values are replaced without iterating the
            // object's live key set while writing to it.
            List<String> names = new ArrayList<>();
            object.keySet().forEach(names::add);
            for (String name : names) {
                JsonElement value = object.get(name);
                if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    String text = value.getAsString();
                    // Only whole-string matches are replaced; a value that merely contains an old
                    // key is left as is.
                    String replaced = remap.get(text);
                    // An event anchor ($event:<key>) follows its remapped owner.
                    if (replaced == null && text.startsWith("$event:")) {
                        // With k→n in the table, "$event:k" becomes "$event:n"; a direct entry for
                        // the full anchor string takes precedence.
                        String owner = remap.get(text.substring("$event:".length()));
                        if (owner != null) replaced = "$event:" + owner;
                    }
                    if (replaced != null) object.addProperty(name, replaced);
                } else if (value != null) {
                    // Nested objects and arrays are walked recursively.
                    rewriteStrings(value, remap);
                }
            }
        } else if (element instanceof JsonArray array) {
            for (JsonElement value : array) rewriteStrings(value, remap);
        }
    }

    /** Shifts every node coordinate of the graph by the given offset; a no-op when it has none. */
    private static void offsetNodes(JsonObject root, int dx, int dy) {
        JsonElement nodes = root.get("nodes");
        // Graphs without a nodes array are left unshifted.
        if (nodes == null || !nodes.isJsonArray()) return;
        for (JsonElement node : nodes.getAsJsonArray()) {
            if (!node.isJsonObject()) continue;
            JsonObject object = node.getAsJsonObject();
            // A missing or non-numeric coordinate counts as 0, so it becomes dx; x 10 becomes 58.0
            // with the import offset, since coordinates are written back as doubles.
            object.addProperty("x", number(object, "x") + dx);
            object.addProperty("y", number(object, "y") + dy);
        }
    }

    private static double number(JsonObject object, String key) {
        try {
            JsonElement value = object.get(key);
            return value == null ? 0.0D : value.getAsDouble();
        } catch (RuntimeException invalid) {
            return 0.0D;
        }
    }

    /** Suffixes the name until it is free; kept bounded by reserving room for the suffix. */
    private static String uniqueLabel(String value, Set<String> taken, int limit, String fallback) {
        // Blank names fall back to the category label before bounding.
        String base = value == null ? "" : value.strip();
        if (base.isEmpty()) base = fallback;
        String candidate = AfnHousekeeperDraft.bounded(base, limit);
        // taken.add both tests and claims the folded candidate; the loop ends on the first free
        // one.
        for (int n = 1; !taken.add(fold(candidate)); n++) {
            // Once n reaches 512, i.e. after 511 suffixed attempts, a random UUID is appended
            // instead and the loop ends with that candidate.
            if (n >= MAX_NAME_SUFFIX) {
                candidate = AfnHousekeeperDraft.bounded(base + " " + UUID.randomUUID(), limit);
                taken.add(fold(candidate));
                break;
            }
            String suffix = n == 1 ? StewardText.text("document.imported")
                    : StewardText.text("document.imported") + n + ")";
            // The base is cut to limit minus the suffix length, at least 1, leaving room for the
            // suffix; attempt 1 uses the plain imported label and later attempts add n and a
            // closing parenthesis.
            candidate = AfnHousekeeperDraft.bounded(base, Math.max(1, limit - suffix.length())) + suffix;
        }
        return candidate;
    }

    private static String fold(String value) {
        // Locale.ROOT keeps case folding independent of the default locale.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
