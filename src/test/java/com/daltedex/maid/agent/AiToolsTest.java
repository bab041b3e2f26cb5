/*
 * Calls the six maid tools through ToolRegister.call with JSON arguments, as the maid's model
 * would, against real channel endpoints in a started world. A config is first saved through the
 * same backend the editor uses; it defines the bindings and the logistics and stock profiles the
 * tools act on. Each result is parsed from the last ToolResult of the already-completed future.
 * The first test checks each tool's effect on channel reception, the per-maid call budget and the
 * asynchronous audit log. The second checks that, without auto-execute, calls become proposals
 * whose chat prompt carries confirm and reject commands.
 */
package com.daltedex.maid.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.network.AfnHousekeeperSavedDataBackend;
import com.daltedex.maid.server.SfnServerConfig;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ToolRegister;
import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.LLMCallback;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class AiToolsTest {
    /**
     * One session id for every draft load and save, so each save matches the session its draft was
     * loaded in.
     */
    private static final long SESSION = 12L;

    @TempDir
    Path tempDir;
    private Launcher host;

    @AfterEach
    void stop() {
        // Undoes the budget override from the first test; the config value is shared by every test
        // that reads it.
        maidToolBudget().set(null);
        if (host != null) host.stop();
    }

    /** The six tools, called with JSON arguments as the maid's model would, act on the channels. */
    @Test
    void toolsActOnChannelsAndAreAuditedAndRateLimited() throws Exception {
        // A budget of 6 is exact: the six tool calls below fit, and the seventh call, a read, is
        // refused as rate_limited.
        maidToolBudget().set(6);
        host = Launcher.start(tempDir.resolve("world"));
        // With auto-execute on, the calls act at once rather than waiting for the owner's
        // confirmation.
        saveStewardConfig(true);
        // Each endpoint carries a board named after one binding alias, so it shares a channel only
        // with the binding that holds the same board.
        ChannelEndpoint lamp = device("lamp");
        ChannelEndpoint depot = device("depot");
        ChannelEndpoint orders = device("orders");
        ChannelEndpoint ask = device("ask");
        ChannelEndpoint reply = device("reply");
        // Lamp transmits strength 7 with text "on". The ten ticks let the signal propagate and let
        // the maid take up the saved config before the offered tools are checked.
        lamp.setTransmission(7, ChannelValue.text("on"));
        host.tick(10);
        // assertEquals on a list, so both the set of offered tools and their order are fixed.
        assertEquals(List.of("tlm_afn_read_channels", "tlm_afn_send_channel", "tlm_afn_clear_channel",
                "tlm_afn_dispatch_logistics_channel", "tlm_afn_dispatch_logistics", "tlm_afn_query_stock"),
                ToolRegister.offeredTools(host.maid()));

        JsonObject read = call("tlm_afn_read_channels", "{\"bindings\":[\"lamp\"]}");
        assertEquals("ok", read.get("status").getAsString());
        JsonObject channel = read.getAsJsonArray("channels").get(0).getAsJsonObject();
        assertEquals(7, channel.get("strength").getAsInt());
        assertEquals("on", channel.get("value").getAsString());

        // A send pulses the lamp channel: the endpoint's reception becomes strength 12 with the
        // text value "hello".
        JsonObject sent = call("tlm_afn_send_channel",
                "{\"binding\":\"lamp\",\"strength\":12,\"value_type\":\"text\",\"value\":\"hello\"}");
        assertEquals("pulsed", sent.get("status").getAsString());
        assertEquals(12, lamp.reception().strength());
        assertEquals(ChannelValue.text("hello"), lamp.reception().value().orElseThrow().value());

        assertEquals("cleared", call("tlm_afn_clear_channel", "{\"binding\":\"lamp\"}").get("status").getAsString());
        assertEquals(0, lamp.reception().strength());

        // A logistics send on the depot binding publishes the selector and count as JSON text at
        // strength 15. Its status says the dispatch was published, not that it was carried out.
        JsonObject direct = call("tlm_afn_dispatch_logistics_channel",
                "{\"binding\":\"depot\",\"selector_type\":\"item\",\"selector\":\"apple\",\"count\":2}");
        assertEquals("published_unconfirmed", direct.get("status").getAsString());
        assertEquals(15, depot.reception().strength());
        assertEquals(ChannelValue.text("{\"item\":\"apple\",\"count\":2}"),
                depot.reception().value().orElseThrow().value());

        // The restock profile publishes the raw statement unchanged on its dispatch binding,
        // orders, because raw item syntax and count override are allowed.
        JsonObject dispatched = call("tlm_afn_dispatch_logistics",
                "{\"profile\":\"restock\",\"statement\":\"item=bread,count=3\"}");
        assertEquals("published_unconfirmed", dispatched.get("status").getAsString());
        assertEquals(ChannelValue.text("item=bread,count=3"), orders.reception().value().orElseThrow().value());

        // The stock query cannot finish within the call. It pulses ask at strength 15, then waits
        // for a reading on reply (settle 2 ticks, timeout 200). So the future is kept and read
        // only after reply transmits and 20 ticks pass. With the expected format "array", the real
        // value (5, 3) comes back as "[5.0, 3.0]".
        CompletableFuture<LLMCallback> stock = ToolRegister.call("tlm_afn_query_stock", host.maid(), "call-stock",
                JsonParser.parseString("{\"profile\":\"pantry\"}").getAsJsonObject());
        assertEquals(15, ask.reception().strength());
        host.tick(1);
        reply.setTransmission(3, ChannelValue.real(5, 3));
        host.tick(20);
        JsonObject stocked = result(stock);
        assertEquals("observed_after_trigger", stocked.get("status").getAsString());
        assertEquals("[5.0, 3.0]", stocked.get("value").getAsString());

        // The seventh call in the same window is refused by the budget of 6, whatever its
        // arguments.
        assertEquals("rate_limited", call("tlm_afn_read_channels", "{}").get("status").getAsString());

        // Six lines, one per accepted call, so the refused read is not written here. The tab after
        // dispatch_logistics stops it from also matching dispatch_logistics_channel.
        List<String> audit = auditLines(6);
        assertEquals(6, audit.size(), audit.toString());
        for (String line : List.of("op=read_channels", "op=pulse_channel", "op=clear_channel",
                "op=dispatch_logistics_channel", "op=dispatch_logistics\t", "op=query_stock")) {
            assertTrue(audit.stream().anyMatch(entry -> entry.contains(line)), line + " in " + audit);
        }
        // The stock query's line records its final outcome, not only that the call started.
        assertTrue(audit.stream().anyMatch(entry -> entry.contains("outcome=observed_after_trigger")), audit.toString());
    }

    /** With the steward not auto-executing, a binding's ALWAYS policy turns a send into a proposal. */
    @Test
    void confirmationPolicyMakesAProposalPrompt() throws Exception {
        host = Launcher.start(tempDir.resolve("world"));
        // Auto-execute off, so the ALWAYS policy applies and calls are held as proposals.
        saveStewardConfig(false);
        ChannelEndpoint lamp = device("lamp");
        host.tick(10);

        // The send is held: ok is false, a proposal id is returned, and the lamp reception stays
        // at strength 0.
        JsonObject sent = call("tlm_afn_send_channel", "{\"binding\":\"lamp\",\"strength\":12}");
        assertFalse(sent.get("ok").getAsBoolean());
        assertEquals("confirmation_required", sent.get("status").getAsString());
        UUID proposal = UUID.fromString(sent.get("proposal_id").getAsString());
        assertEquals(0, lamp.reception().strength());
        // The prompt is the newest chat message; its click commands are gathered from every nested
        // sibling.
        Component prompt = host.player().getMessages().getLast();
        assertTrue(clickCommands(prompt).contains("/tlm_afn confirm " + proposal), prompt.toString());
        assertTrue(clickCommands(prompt).contains("/tlm_afn reject " + proposal), prompt.toString());

        // Approving a stock query after the config changed starts nothing, and the owner is told so.
        String detail = call("tlm_afn_query_stock", "{\"profile\":\"pantry\"}").get("detail").getAsString();
        UUID query = UUID.fromString(detail.substring("confirmation_required:".length()));
        AfnHousekeeperSavedDataBackend backend = AfnHousekeeperSavedDataBackend.INSTANCE;
        AfnHousekeeperDraft draft = backend.load(host.player(), host.maid(), SESSION).draft();
        // Saving the loaded draft again counts as a config change. Confirming the earlier stock
        // query then starts nothing: the command returns 0 and the owner is sent "AFN:
        // query_failed".
        assertEquals("saved", backend.save(host.player(), host.maid(), SESSION, draft.revision(), draft).status());
        assertEquals(0, host.runCommand("/tlm_afn confirm " + query));
        assertEquals("AFN: query_failed", host.player().getMessages().getLast().getString());
    }

    /**
     * Looks up the per-maid budget by its path in the server config spec; the cast fails if that
     * entry is not an int value.
     */
    private static ModConfigSpec.IntValue maidToolBudget() {
        return (ModConfigSpec.IntValue) SfnServerConfig.SPEC.getValues()
                .get("agent.max_tool_calls_per_maid_per_minute");
    }

    /** A frequency board named after the channel, so each binding has its own channel. */
    private static ItemStack board(String name) {
        ItemStack stack = new ItemStack(Items.FREQUENCY_BOARD);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    /**
     * Every endpoint sits at the same position in transceive mode with a fresh random identity;
     * attach joins it to its channel so it can send and receive.
     */
    private ChannelEndpoint device(String name) {
        ChannelEndpoint endpoint = AFNChannelApi.createEndpoint(host.level(), new BlockPos(8, 64, 8),
                ChannelFrequencyPair.of(board(name), ItemStack.EMPTY), ChannelMode.TRANSCEIVE,
                new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        endpoint.attach();
        return endpoint;
    }

    /**
     * Saves, as the editor does, bindings lamp (read/write), depot (logistics hint), orders (dispatched by the
     * logistics profile "restock"), ask and reply (the stock profile "pantry").
     */
    private void saveStewardConfig(boolean autoExecute) {
        AfnHousekeeperSavedDataBackend backend = AfnHousekeeperSavedDataBackend.INSTANCE;
        AfnHousekeeperDraft draft = backend.load(host.player(), host.maid(), SESSION).draft();
        draft.setEnabled(true);
        draft.setAutoExecuteEnabled(autoExecute);
        binding(draft, "lamp", true, true, AfnHousekeeperDraft.ValueHint.ANY);
        binding(draft, "depot", false, true, AfnHousekeeperDraft.ValueHint.LOGISTICS);
        AfnHousekeeperDraft.Binding orders = binding(draft, "orders", false, true, AfnHousekeeperDraft.ValueHint.TEXT);
        AfnHousekeeperDraft.Binding ask = binding(draft, "ask", false, true, AfnHousekeeperDraft.ValueHint.ANY);
        AfnHousekeeperDraft.Binding reply = binding(draft, "reply", true, false, AfnHousekeeperDraft.ValueHint.STOCK);
        AfnHousekeeperDraft.LogisticsProfile restock = draft.addLogisticsProfile();
        restock.setName("restock");
        restock.setDispatchBindingKey(orders.key());
        restock.setAgentVisible(true);
        restock.setAllowRawItemSyntax(true);
        restock.setAllowCountOverride(true);
        restock.setConfirmationPolicy(AfnHousekeeperDraft.ConfirmationPolicy.PREAUTHORIZED);
        AfnHousekeeperDraft.StockProfile pantry = draft.addStockProfile();
        pantry.setName("pantry");
        pantry.setTriggerBindingKey(ask.key());
        pantry.setResultBindingKey(reply.key());
        pantry.setAgentVisible(true);
        pantry.setAllowValueDisclosure(true);
        pantry.setExpectedFormat("array");
        pantry.setSettleTicks(2);
        pantry.setTimeoutTicks(200);
        pantry.setConfirmationPolicy(AfnHousekeeperDraft.ConfirmationPolicy.ALWAYS);
        assertEquals("saved", backend.save(host.player(), host.maid(), SESSION, draft.revision(), draft).status());
    }

    /**
     * The read flag sets both read access and value disclosure. Every binding is visible to the
     * agent and gets a board named after its alias as its first frequency, matching the endpoint
     * from device.
     */
    private static AfnHousekeeperDraft.Binding binding(AfnHousekeeperDraft draft, String alias, boolean read,
                                                       boolean write, AfnHousekeeperDraft.ValueHint hint) {
        AfnHousekeeperDraft.Binding binding = draft.addBinding();
        binding.setAlias(alias);
        binding.setAllowRead(read);
        binding.setAllowValueDisclosure(read);
        binding.setAllowWrite(write);
        binding.setValueHint(hint);
        binding.setAgentVisible(true);
        binding.firstFrequency().setDisplay(board(alias));
        return binding;
    }

    /**
     * Parses the argument string, which must be a JSON object, and uses "call-" plus the tool name
     * as the call id.
     */
    private JsonObject call(String tool, String arguments) throws Exception {
        return result(ToolRegister.call(tool, host.maid(), "call-" + tool,
                JsonParser.parseString(arguments).getAsJsonObject()));
    }

    /**
     * Precondition: the future is already done, so a tool that has not finished fails the test
     * instead of blocking. The last tool result holds the JSON reply.
     */
    private static JsonObject result(CompletableFuture<LLMCallback> call) throws Exception {
        assertTrue(call.isDone(), "the tool call has not finished");
        List<LLMCallback.ToolResult> results = call.get().getToolResults();
        return JsonParser.parseString(results.getLast().content()).getAsJsonObject();
    }

    /**
     * Depth-first through the component and its siblings, collecting each click event's value in
     * order.
     */
    private static List<String> clickCommands(Component component) {
        List<String> commands = new ArrayList<>();
        ClickEvent click = component.getStyle().getClickEvent();
        if (click != null) commands.add(click.getValue());
        for (Component sibling : component.getSiblings()) commands.addAll(clickCommands(sibling));
        return commands;
    }

    /** The audit writer is asynchronous: waits up to five seconds for the expected number of lines. */
    private List<String> auditLines(int expected) throws IOException, InterruptedException {
        Path file = host.worldDir().resolve("touhou_little_maid_afn").resolve("audit.log");
        List<String> lines = List.of();
        for (int attempt = 0; attempt < 50 && lines.size() < expected; attempt++) {
            Thread.sleep(100);
            if (Files.exists(file)) lines = Files.readAllLines(file);
        }
        return lines;
    }
}
