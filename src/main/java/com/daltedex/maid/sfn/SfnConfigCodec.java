/*
 * Converts a Steward configuration draft to and from JSON text that carries a fixed format tag and
 * version number. encode walks the draft's bindings, its triggers with their nested behaviors, its
 * logistics profiles and its stock profiles, and writes one JSON object per entry under a matching
 * array key. decode reverses this: it checks size, JSON shape, format and version, then rebuilds a
 * fresh draft. Both directions must agree on property names, and decode fills any missing or
 * mistyped property with a per-field default through the small readers at the end. decode never
 * throws; every failure comes back as a Result carrying a localized message.
 */
package com.daltedex.maid.sfn;

import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.text.StewardText;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes Steward configuration as a self-describing {@code .sfn} document
 * ({@value #FORMAT}, version {@value #VERSION}). Every field maps back into an {@link AfnHousekeeperDraft}.
 */
public final class SfnConfigCodec {
    public static final String FORMAT = "sfn-steward-config";
    public static final int VERSION = 1;
    public static final String EXTENSION = ".sfn";
    /**
     * The limit is in UTF-8 bytes, not characters: 512 * 1024 = 524288, so a text of 300000
     * two-byte characters (600000 bytes) is rejected even though it is under the limit in
     * characters.
     */
    public static final int MAX_BYTES = 512 * 1024;
    private static final String GENERATOR = "touhou_little_maid_afn";
    /**
     * Shared by encode and Document, so a name or description passes the same bound on both the
     * write path and the read path.
     */
    private static final int MAX_NAME = 96;
    private static final int MAX_DESCRIPTION = 256;

    /**
     * Only static members exist; no instance is ever created.
     */
    private SfnConfigCodec() {
    }

    /** Metadata plus validated Steward content. */
    public record Document(
            String name,
            String description,
            String generator,
            int version,
            AfnHousekeeperDraft content
    ) {
        /**
         * Runs on every construction, so even a Document built directly by a caller has its text
         * fields passed through bounded and never holds null content; the generator uses a literal
         * 96 rather than MAX_NAME.
         */
        public Document {
            name = AfnHousekeeperDraft.bounded(name, MAX_NAME);
            description = AfnHousekeeperDraft.bounded(description, MAX_DESCRIPTION);
            generator = AfnHousekeeperDraft.bounded(generator, 96);
            content = content == null ? new AfnHousekeeperDraft() : content;
        }
    }

    /**
     * Holds exactly one outcome: a document with an empty error on success, or a null document
     * with the message given to failure.
     */
    public record Result(Document document, String error) {
        public Result {
            // Normalising null to an empty string lets callers show error without a null check.
            error = error == null ? "" : error;
        }

        /**
         * Success is decided by the document alone, not by whether error is empty.
         */
        public boolean ok() {
            return document != null;
        }

        static Result failure(String message) {
            return new Result(null, message);
        }
    }

    /** Encodes only the editable Steward configuration. Runtime state is never included. */
    public static String encode(AfnHousekeeperDraft draft, String name, String description) {
        // A null draft encodes as an empty configuration, so all four arrays are still written,
        // just empty.
        AfnHousekeeperDraft value = draft == null ? new AfnHousekeeperDraft() : draft;
        JsonObject root = new JsonObject();
        root.addProperty("format", FORMAT);
        root.addProperty("version", VERSION);
        // Name and description are stripped before bounding, so surrounding whitespace never
        // reaches the file.
        root.addProperty("name", AfnHousekeeperDraft.bounded(name == null ? "" : name.strip(), MAX_NAME));
        root.addProperty("description", AfnHousekeeperDraft.bounded(description == null ? "" : description.strip(), MAX_DESCRIPTION));
        // Always the fixed constant; the generator read back in decode comes from the file and is
        // not compared with this.
        root.addProperty("generator", GENERATOR);

        JsonArray bindingRows = new JsonArray();
        for (AfnHousekeeperDraft.Binding binding : value.bindings()) {
            JsonObject row = new JsonObject();
            row.addProperty("key", binding.key());
            row.addProperty("alias", binding.alias());
            row.addProperty("description", binding.description());
            // Enums are stored by their constant name; decode upper-cases before lookup, so
            // hand-edited lower-case values still resolve.
            row.addProperty("mode", binding.mode().name());
            row.addProperty("valueHint", binding.valueHint().name());
            row.addProperty("agentVisible", binding.agentVisible());
            row.addProperty("allowValueDisclosure", binding.allowValueDisclosure());
            row.addProperty("longSignalEnabled", binding.longSignalEnabled());
            row.addProperty("allowRead", binding.allowRead());
            row.addProperty("allowWrite", binding.allowWrite());
            row.addProperty("confirmationPolicy", binding.confirmationPolicy().name());
            row.addProperty("cooldownTicks", binding.cooldownTicks());
            bindingRows.add(row);
        }
        root.add("bindings", bindingRows);

        JsonArray triggerRows = new JsonArray();
        for (AfnHousekeeperDraft.TriggerRule trigger : value.triggers()) {
            JsonObject row = new JsonObject();
            row.addProperty("key", trigger.key());
            row.addProperty("name", trigger.name());
            row.addProperty("enabled", trigger.enabled());
            row.addProperty("inputBindingKey", trigger.inputBindingKey());
            row.addProperty("condition", trigger.condition());
            row.addProperty("action", trigger.action());
            row.addProperty("cooldownTicks", trigger.cooldownTicks());
            row.addProperty("valueCondition", trigger.valueCondition());
            row.addProperty("logicGraph", trigger.logicGraph());
            // Behaviors are nested inside their trigger's row rather than in a top-level array,
            // and decode reads them only from there, with a limit of 64 per trigger.
            JsonArray behaviorRows = new JsonArray();
            for (AfnHousekeeperDraft.Behavior behavior : trigger.behaviors()) {
                JsonObject item = new JsonObject();
                item.addProperty("key", behavior.key());
                item.addProperty("type", behavior.type().name());
                item.addProperty("content", behavior.content());
                item.addProperty("targetBindingKey", behavior.targetBindingKey());
                item.addProperty("durationTicks", behavior.durationTicks());
                item.addProperty("signalStrength", behavior.signalStrength());
                behaviorRows.add(item);
            }
            row.add("behaviors", behaviorRows);
            triggerRows.add(row);
        }
        root.add("triggers", triggerRows);

        JsonArray logisticsRows = new JsonArray();
        for (AfnHousekeeperDraft.LogisticsProfile profile : value.logisticsProfiles()) {
            JsonObject row = new JsonObject();
            row.addProperty("key", profile.key());
            row.addProperty("name", profile.name());
            row.addProperty("dispatchBindingKey", profile.dispatchBindingKey());
            row.addProperty("allowedConfigs", profile.allowedConfigs());
            row.addProperty("agentVisible", profile.agentVisible());
            row.addProperty("allowRawItemSyntax", profile.allowRawItemSyntax());
            row.addProperty("allowCountOverride", profile.allowCountOverride());
            row.addProperty("allowAddressOverride", profile.allowAddressOverride());
            row.addProperty("maxCountPerItem", profile.maxCountPerItem());
            row.addProperty("cooldownTicks", profile.cooldownTicks());
            row.addProperty("confirmationPolicy", profile.confirmationPolicy().name());
            logisticsRows.add(row);
        }
        root.add("logistics", logisticsRows);

        JsonArray stockRows = new JsonArray();
        for (AfnHousekeeperDraft.StockProfile profile : value.stockProfiles()) {
            JsonObject row = new JsonObject();
            row.addProperty("key", profile.key());
            row.addProperty("name", profile.name());
            row.addProperty("triggerBindingKey", profile.triggerBindingKey());
            row.addProperty("resultBindingKey", profile.resultBindingKey());
            row.addProperty("expectedFormat", profile.expectedFormat());
            row.addProperty("componentLabels", profile.componentLabels());
            row.addProperty("agentVisible", profile.agentVisible());
            row.addProperty("allowValueDisclosure", profile.allowValueDisclosure());
            row.addProperty("settleTicks", profile.settleTicks());
            row.addProperty("timeoutTicks", profile.timeoutTicks());
            row.addProperty("confirmationPolicy", profile.confirmationPolicy().name());
            stockRows.add(row);
        }
        root.add("stocks", stockRows);
        // encode applies no size check itself; encodedBytes gives the figure that decode compares
        // with MAX_BYTES.
        return root.toString();
    }

    public static int encodedBytes(String json) {
        // Counts UTF-8 bytes, so non-ASCII characters weigh more than one; null counts as 0.
        return json == null ? 0 : json.getBytes(StandardCharsets.UTF_8).length;
    }

    /** Parses and reconstructs the content known by this format version. */
    public static Result decode(String json) {
        // Checks run cheapest first: blank text, byte size, JSON syntax, then format tag and
        // version. An oversized file is therefore rejected before any parsing.
        if (json == null || json.isBlank()) {
            return Result.failure(StewardText.text("document.file_is_empty"));
        }
        if (encodedBytes(json) > MAX_BYTES) {
            return Result.failure(StewardText.text("document.file_exceeds") + (MAX_BYTES / 1024) + StewardText.text("document.kib_limit"));
        }
        JsonObject root;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            if (!parsed.isJsonObject()) {
                return Result.failure(StewardText.text("document.expected_a_json_object"));
            }
            root = parsed.getAsJsonObject();
        } catch (RuntimeException malformed) {
            return Result.failure(StewardText.text("document.invalid_json"));
        }

        // A missing or non-string format reads as the empty string, which fails the comparison;
        // the received value is echoed in the message.
        String format = string(root, "format", "");
        if (!FORMAT.equals(format)) {
            return Result.failure(StewardText.text("document.not_an_sfn_configuration_format") + format + StewardText.text("document."));
        }
        // integer also accepts a numeric string, so "1" passes. A missing, non-numeric or zero
        // version reads as 0 and is reported as missing, while 2 or more is rejected as newer than
        // this reader.
        int version = integer(root, "version", 0);
        if (version <= 0) {
            return Result.failure(StewardText.text("document.missing_version"));
        }
        if (version > VERSION) {
            return Result.failure(StewardText.text("document.document_version") + version + StewardText.text("document.exceeds_the_supported_version") + VERSION);
        }

        try {
            // All four arrays are fetched and size-checked before any entry is built, so one
            // oversized array fails the whole document. The IllegalArgumentException thrown by
            // rows lands in the catch below, and its simple class name is appended to the message.
            List<JsonObject> bindingRows = rows(root, "bindings", AfnHousekeeperDraft.MAX_BINDINGS);
            List<JsonObject> triggerRows = rows(root, "triggers", AfnHousekeeperDraft.MAX_TRIGGERS);
            List<JsonObject> logisticsRows = rows(root, "logistics", AfnHousekeeperDraft.MAX_PROFILES);
            List<JsonObject> stockRows = rows(root, "stocks", AfnHousekeeperDraft.MAX_PROFILES);

            AfnHousekeeperDraft draft = new AfnHousekeeperDraft();
            for (JsonObject row : bindingRows) {
                // The key is bounded before the blank check, and a row with no usable key is
                // dropped entirely rather than failing the document.
                String key = AfnHousekeeperDraft.bounded(string(row, "key", ""), AfnHousekeeperDraft.MAX_SHORT_TEXT);
                if (key.isBlank()) continue;
                AfnHousekeeperDraft.Binding binding = new AfnHousekeeperDraft.Binding(key);
                binding.setAlias(string(row, "alias", ""));
                binding.setDescription(string(row, "description", ""));
                // Each missing or unreadable property falls back to the default given here. For
                // example, a binding with only a key becomes TRANSCEIVE and ANY, visible, readable
                // and writable, with ALWAYS confirmation and a cooldown of 20.
                binding.setMode(enumValue(AfnHousekeeperDraft.Mode.class, string(row, "mode", ""), AfnHousekeeperDraft.Mode.TRANSCEIVE));
                binding.setValueHint(enumValue(AfnHousekeeperDraft.ValueHint.class, string(row, "valueHint", ""), AfnHousekeeperDraft.ValueHint.ANY));
                binding.setAgentVisible(bool(row, "agentVisible", true));
                binding.setAllowValueDisclosure(bool(row, "allowValueDisclosure", true));
                binding.setLongSignalEnabled(bool(row, "longSignalEnabled", false));
                binding.setAllowRead(bool(row, "allowRead", true));
                binding.setAllowWrite(bool(row, "allowWrite", true));
                binding.setConfirmationPolicy(enumValue(AfnHousekeeperDraft.ConfirmationPolicy.class, string(row, "confirmationPolicy", ""), AfnHousekeeperDraft.ConfirmationPolicy.ALWAYS));
                binding.setCooldownTicks(integer(row, "cooldownTicks", 20));
                draft.bindings().add(binding);
            }

            for (JsonObject row : triggerRows) {
                String key = AfnHousekeeperDraft.bounded(string(row, "key", ""), AfnHousekeeperDraft.MAX_SHORT_TEXT);
                if (key.isBlank()) continue;
                AfnHousekeeperDraft.TriggerRule trigger = new AfnHousekeeperDraft.TriggerRule(key);
                trigger.setName(string(row, "name", ""));
                trigger.setEnabled(bool(row, "enabled", true));
                trigger.setInputBindingKey(string(row, "inputBindingKey", ""));
                trigger.setCondition(string(row, "condition", "rising"));
                trigger.setAction(string(row, "action", ""));
                // Unlike the binding cooldown, this value and the behavior duration and strength
                // are read with exprString, so any primitive is kept as text: a JSON number 20
                // becomes "20".
                trigger.setCooldownTicks(exprString(row, "cooldownTicks", "20"));
                trigger.setValueCondition(string(row, "valueCondition", ""));
                trigger.setLogicGraph(string(row, "logicGraph", ""));
                // An oversized behavior array throws here, inside the same try, and fails the
                // whole decode just like the top-level limits.
                for (JsonObject item : rows(row, "behaviors", AfnHousekeeperDraft.MAX_BEHAVIORS)) {
                    String behaviorKey = AfnHousekeeperDraft.bounded(string(item, "key", ""), AfnHousekeeperDraft.MAX_SHORT_TEXT);
                    if (behaviorKey.isBlank()) continue;
                    AfnHousekeeperDraft.Behavior behavior = new AfnHousekeeperDraft.Behavior(behaviorKey);
                    behavior.setType(enumValue(AfnHousekeeperDraft.Behavior.Type.class, string(item, "type", ""), AfnHousekeeperDraft.Behavior.Type.NOTIFY));
                    behavior.setContent(string(item, "content", ""));
                    behavior.setTargetBindingKey(string(item, "targetBindingKey", ""));
                    behavior.setDurationTicks(exprString(item, "durationTicks", Integer.toString(20)));
                    behavior.setSignalStrength(exprString(item, "signalStrength", "15"));
                    trigger.behaviors().add(behavior);
                }
                draft.triggers().add(trigger);
            }

            for (JsonObject row : logisticsRows) {
                String key = AfnHousekeeperDraft.bounded(string(row, "key", ""), AfnHousekeeperDraft.MAX_SHORT_TEXT);
                if (key.isBlank()) continue;
                AfnHousekeeperDraft.LogisticsProfile profile = new AfnHousekeeperDraft.LogisticsProfile(key);
                profile.setName(string(row, "name", ""));
                profile.setDispatchBindingKey(string(row, "dispatchBindingKey", ""));
                profile.setAllowedConfigs(string(row, "allowedConfigs", ""));
                // Logistics and stock profiles default to hidden with every override off, the
                // opposite of bindings, which default to visible.
                profile.setAgentVisible(bool(row, "agentVisible", false));
                profile.setAllowRawItemSyntax(bool(row, "allowRawItemSyntax", false));
                profile.setAllowCountOverride(bool(row, "allowCountOverride", false));
                profile.setAllowAddressOverride(bool(row, "allowAddressOverride", false));
                profile.setMaxCountPerItem(integer(row, "maxCountPerItem", 64));
                profile.setCooldownTicks(integer(row, "cooldownTicks", 20));
                profile.setConfirmationPolicy(enumValue(AfnHousekeeperDraft.ConfirmationPolicy.class, string(row, "confirmationPolicy", ""), AfnHousekeeperDraft.ConfirmationPolicy.ALWAYS));
                draft.logisticsProfiles().add(profile);
            }

            for (JsonObject row : stockRows) {
                String key = AfnHousekeeperDraft.bounded(string(row, "key", ""), AfnHousekeeperDraft.MAX_SHORT_TEXT);
                if (key.isBlank()) continue;
                AfnHousekeeperDraft.StockProfile profile = new AfnHousekeeperDraft.StockProfile(key);
                profile.setName(string(row, "name", ""));
                profile.setTriggerBindingKey(string(row, "triggerBindingKey", ""));
                profile.setResultBindingKey(string(row, "resultBindingKey", ""));
                profile.setExpectedFormat(string(row, "expectedFormat", "map"));
                profile.setComponentLabels(string(row, "componentLabels", ""));
                profile.setAgentVisible(bool(row, "agentVisible", false));
                profile.setAllowValueDisclosure(bool(row, "allowValueDisclosure", false));
                profile.setSettleTicks(integer(row, "settleTicks", 8));
                profile.setTimeoutTicks(integer(row, "timeoutTicks", 100));
                profile.setConfirmationPolicy(enumValue(AfnHousekeeperDraft.ConfirmationPolicy.class, string(row, "confirmationPolicy", ""), AfnHousekeeperDraft.ConfirmationPolicy.ALWAYS));
                draft.stockProfiles().add(profile);
            }

            // A blank or missing name is replaced by a localized placeholder; description and
            // generator keep whatever the file holds, after Document bounds them.
            String name = string(root, "name", "");
            if (name.isBlank()) name = StewardText.text("document.unnamed_configuration");
            return new Result(new Document(
                    name,
                    string(root, "description", ""),
                    string(root, "generator", ""),
                    version,
                    draft), "");
        } catch (RuntimeException | LinkageError invalid) {
            return Result.failure(StewardText.text("document.invalid_content") + invalid.getClass().getSimpleName());
        }
    }

    /** Derives the editable name from a filename. */
    public static String nameFromFileName(String fileName) {
        // Example: "  Base.SFN " strips to "Base.SFN", the extension check on the lower-cased copy
        // matches, and "Base" is returned; no other characters are removed.
        String value = fileName == null ? "" : fileName.strip();
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.endsWith(EXTENSION)) value = value.substring(0, value.length() - EXTENSION.length());
        return AfnHousekeeperDraft.bounded(value, MAX_NAME);
    }

    public static String sanitizeFileName(String raw) {
        String value = raw == null ? "" : raw.strip();
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.endsWith(EXTENSION)) value = value.substring(0, value.length() - EXTENSION.length());
        StringBuilder out = new StringBuilder();
        // Stops once 48 characters have been kept, counting only allowed ones; the strip
        // afterwards may shorten the result further.
        for (int i = 0; i < value.length() && out.length() < 48; ++i) {
            char c = value.charAt(i);
            // isLetterOrDigit is Unicode-aware, so accented letters survive while slashes, dots
            // and colons are dropped: "My/Base:v2.sfn" becomes "MyBasev2.sfn".
            if (Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == ' ') {
                out.append(c);
            }
        }
        String cleaned = out.toString().strip();
        // An input with no allowed characters yields an empty string rather than a bare extension,
        // so callers can tell that no usable name remained.
        return cleaned.isEmpty() ? "" : cleaned + EXTENSION;
    }

    private static List<JsonObject> rows(JsonObject root, String key, int maximum) {
        JsonElement element = root.get(key);
        // A missing, null or non-array value reads as no rows instead of an error.
        if (element == null || !element.isJsonArray()) return List.of();
        JsonArray array = element.getAsJsonArray();
        // The limit counts every element, including ones skipped below because they are not
        // objects.
        if (array.size() > maximum) throw new IllegalArgumentException(key + StewardText.text("document.exceeds_limit") + maximum);
        List<JsonObject> out = new ArrayList<>(array.size());
        for (JsonElement item : array) {
            // Non-object elements such as numbers or nulls are skipped without any message.
            if (item != null && item.isJsonObject()) out.add(item.getAsJsonObject());
        }
        return out;
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        // Only JSON strings count here; a number or boolean under a text key falls back, unlike
        // exprString.
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                ? element.getAsString() : fallback;
    }

    private static String exprString(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        // Any primitive is accepted and rendered as text; arrays, objects and JSON null use the
        // fallback.
        if (element == null || !element.isJsonPrimitive()) return fallback;
        try {
            return element.getAsString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    private static boolean bool(JsonObject object, String key, boolean fallback) {
        JsonElement element = object.get(key);
        try {
            // Gson's getAsBoolean parses a string primitive, so "true" in any case reads as true
            // and any other string reads as false rather than falling back.
            return element == null || !element.isJsonPrimitive() ? fallback : element.getAsBoolean();
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }

    private static int integer(JsonObject object, String key, int fallback) {
        JsonElement element = object.get(key);
        try {
            // A numeric string is parsed and a fractional number is converted to an int; text such
            // as "abc" throws NumberFormatException and gives the fallback.
            return element == null || !element.isJsonPrimitive() ? fallback : element.getAsInt();
        } catch (RuntimeException invalid) {
            return fallback;
        }
    }

    private static <E extends Enum<E>> E enumValue(Class<E> type, String name, E fallback) {
        if (name == null || name.isBlank()) return fallback;
        try {
            // The lookup is effectively case-insensitive: " notify " strips and upper-cases to
            // NOTIFY. An unknown name makes valueOf throw, and the fallback is returned.
            return Enum.valueOf(type, name.strip().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }
}
