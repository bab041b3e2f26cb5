/*
 * Tests trigger rules bound to a channel: which edges fire them, the order their behaviours run
 * in, and what holds them back. Each test saves bindings and rules through the backend, ticks ten
 * times, then drives the door binding's channel from a separately attached endpoint. run records
 * each observable step once, covering chat bubbles, a queued AI prompt, what an endpoint on the
 * lamp pair receives, the maid's position, task and sitting pose, so the list shows order; the
 * first test also records the tick offset of each step. notices counts host messages holding a
 * marker text, one per notify run in these tests.
 */
package com.daltedex.maid.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.network.AfnHousekeeperDraft.Behavior.Type;
import com.daltedex.maid.network.AfnHousekeeperSavedDataBackend;
import com.daltedex.maid.server.SfnServerConfig;
import com.daltedex.maid.task.AfnHousekeeperTask;
import com.github.tartaricacid.touhoulittlemaid.ai.manager.entity.MaidAIChatManager;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.IChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class TriggerRuleTest {
    private static final long SESSION = 10L;
    /**
     * Bindings take copies of this stack, while the endpoint pairs use it as is.
     */
    private static final ItemStack BOARD = new ItemStack(Items.FREQUENCY_BOARD);

    @TempDir
    Path tempDir;
    private Launcher host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /**
     * A rising rule with a value condition runs notify, intelligent reminder, activate, wait, clear,
     * move, work and pose in order; a falling rule fires on the falling edge; a rising edge whose value fails
     * the condition fires nothing.
     */
    @Test
    void channelRulesRunTheirBehavioursInOrder() {
        host = Launcher.start(tempDir.resolve("world"));
        EntityMaid maid = host.maid();
        AfnHousekeeperSavedDataBackend backend = AfnHousekeeperSavedDataBackend.INSTANCE;
        AfnHousekeeperDraft draft = backend.load(host.player(), maid, SESSION).draft();
        draft.setEnabled(true);
        AfnHousekeeperDraft.Binding door = draft.addBinding();
        door.setAlias("door");
        door.firstFrequency().setDisplay(BOARD.copy());
        AfnHousekeeperDraft.Binding lamp = draft.addBinding();
        lamp.setAlias("lamp");
        lamp.firstFrequency().setDisplay(BOARD.copy());
        // The lamp has the board in both slots, unlike the door, so it sits on a different pair,
        // the one lampWatch is built with.
        lamp.secondFrequency().setDisplay(BOARD.copy());

        AfnHousekeeperDraft.TriggerRule opened = draft.addTrigger(false);
        opened.setInputBindingKey(door.key());
        opened.setCondition("rising");
        // The value condition requires the door content to equal open, so a rising edge carrying
        // closed does not fire this rule.
        opened.setValueCondition("${door} = \"open\"");
        opened.addBehavior(Type.NOTIFY).setContent("门开了：${信道内容}");
        opened.addBehavior(Type.INTELLIGENT_REMINDER).setContent("去门口看看是谁");
        AfnHousekeeperDraft.Behavior activate = opened.addBehavior(Type.ACTIVATE_CHANNEL);
        activate.setTargetBindingKey(lamp.key());
        activate.setContent("${信道内容}");
        // The activation lasts 400 ticks, but the 30-tick wait and then the clear follow, so the
        // lamp is cleared well before the activation would end.
        activate.setDurationTicks(400);
        opened.addBehavior(Type.WAIT).setDurationTicks(30);
        opened.addBehavior(Type.CLEAR_CHANNEL).setTargetBindingKey(lamp.key());
        // Move target 10, 0; run counts the maid as moved once it is within 1.75 blocks of x 10.5,
        // z 0.5.
        opened.addBehavior(Type.MOVE).setContent("10, 0");
        opened.addBehavior(Type.WORK).setContent(AfnHousekeeperTask.ID.toString());
        opened.addBehavior(Type.POSE).setContent("sit");

        AfnHousekeeperDraft.TriggerRule closed = draft.addTrigger(false);
        closed.setInputBindingKey(door.key());
        closed.setCondition("falling");
        closed.addBehavior(Type.NOTIFY).setContent("门关了");
        assertEquals("saved", backend.save(host.player(), maid, SESSION, draft.revision(), draft).status());
        host.tick(10);

        ChannelEndpoint doorSwitch = endpoint(ChannelFrequencyPair.of(BOARD, ItemStack.EMPTY));
        ChannelEndpoint lampWatch = endpoint(ChannelFrequencyPair.of(BOARD, BOARD));
        List<String> seen = new ArrayList<>();
        // Strength 9 with closed is a rising edge that fails the value condition, and the drop to
        // 0 is a falling edge, so only the falling rule's bubble appears.
        doorSwitch.setTransmission(9, ChannelValue.text("closed"));
        run(30, seen, lampWatch);
        doorSwitch.setTransmission(0, ChannelValue.text("closed"));
        run(30, seen, lampWatch);
        assertEquals(List.of("bubble:门关了"), seen, "only the falling rule fired so far");
        doorSwitch.setTransmission(9, ChannelValue.text("open"));
        long start = host.level().getGameTime();
        List<Long> at = new ArrayList<>();
        // Ticks one at a time for at most 900 ticks until sit appears, giving each newly seen step
        // the offset of its tick from start; steps seen on the same tick share an offset.
        for (int i = 0; i < 900 && !seen.contains("sit"); i++) {
            int before = seen.size();
            run(1, seen, lampWatch);
            for (int k = before; k < seen.size(); k++) at.add(host.level().getGameTime() - start);
        }

        assertEquals(List.of("bubble:门关了", "bubble:门开了：open", "prompt", "lamp:open", "lamp:off", "moved",
                "work", "sit"), seen);
        // at is one behind seen because the closed bubble came before the loop, so at index 2 is
        // lamp:open and index 3 is lamp:off.
        assertTrue(at.get(3) - at.get(2) >= 30 && at.get(3) - at.get(2) < 400, "the wait separates activate and clear");
        MaidAIChatManager.Prompt prompt = maid.getAiChatManager().getPrompts().getFirst();
        // The first queued prompt must hold the reminder text and have the player as sender.
        assertTrue(prompt.message().contains("去门口看看是谁") && prompt.sender() == host.player(), prompt.message());
        // Two notices, one for each notify that fired: the closed bubble and then the open bubble.
        assertEquals(2, notices());
    }

    /** An edge inside the cooldown waits for its end; an edge past the per-maid action budget waits for room. */
    @Test
    void cooldownAndActionBudgetHoldARuleBack() {
        host = Launcher.start(tempDir.resolve("world"));
        AfnHousekeeperSavedDataBackend backend = AfnHousekeeperSavedDataBackend.INSTANCE;
        AfnHousekeeperDraft draft = backend.load(host.player(), host.maid(), SESSION).draft();
        draft.setEnabled(true);
        AfnHousekeeperDraft.Binding door = draft.addBinding();
        door.setAlias("door");
        door.firstFrequency().setDisplay(BOARD.copy());
        AfnHousekeeperDraft.TriggerRule rule = draft.addTrigger(false);
        rule.setInputBindingKey(door.key());
        // With a 200-tick cooldown: the first fire comes within 20 ticks, reopen raises a second
        // edge about 25 ticks in, which is still held 150 ticks later and fires 100 ticks after
        // that, past 200.
        rule.setCooldownTicks(200);
        rule.addBehavior(Type.NOTIFY).setContent("门开了");
        assertEquals("saved", backend.save(host.player(), host.maid(), SESSION, draft.revision(), draft).status());
        host.tick(10);
        ChannelEndpoint doorSwitch = endpoint(ChannelFrequencyPair.of(BOARD, ItemStack.EMPTY));

        doorSwitch.setTransmission(9, ChannelValue.text("open"));
        host.tick(20);
        assertEquals(1, notices());
        reopen(doorSwitch);
        host.tick(150);
        assertEquals(1, notices(), "the cooldown holds the second edge");
        host.tick(100);
        assertEquals(2, notices(), "the held edge fires when the cooldown ends");

        // The budget is read from the server config by its path; the finally block calls set(null)
        // on it even when an assertion fails.
        ModConfigSpec.IntValue budget = (ModConfigSpec.IntValue) SfnServerConfig.SPEC.getValues()
                .get("runtime.max_trigger_actions_per_maid_per_minute");
        try {
            // With a budget of 1, the test expects the earlier notice to have used it, so the
            // third edge stays held 400 ticks, well past its cooldown, and fires within 60 ticks
            // after set(null).
            budget.set(1);
            reopen(doorSwitch);
            host.tick(400);
            assertEquals(2, notices(), "the spent per-maid budget holds the third edge past its cooldown");
            budget.set(null);
            host.tick(60);
            assertEquals(3, notices());
        } finally {
            budget.set(null);
        }
    }

    /**
     * Drops strength to 0 for 5 ticks, then raises it again with the same value, giving the rule a
     * fresh rising edge.
     */
    private void reopen(ChannelEndpoint doorSwitch) {
        doorSwitch.setTransmission(0, ChannelValue.text("open"));
        host.tick(5);
        doorSwitch.setTransmission(9, ChannelValue.text("open"));
    }

    private long notices() {
        return host.messages().stream().filter(line -> line.contains("有来信！")).count();
    }

    private ChannelEndpoint endpoint(ChannelFrequencyPair pair) {
        // Each endpoint gets a new random identity at the same spot, so it joins the pair's
        // channel as a participant separate from the maid's bindings.
        ChannelEndpoint endpoint = AFNChannelApi.createEndpoint(host.level(), new BlockPos(4, 64, 4), pair,
                ChannelMode.TRANSCEIVE, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        endpoint.attach();
        return endpoint;
    }

    /** Ticks n times and appends each observable step the first time it shows. */
    private void run(int n, List<String> seen, ChannelEndpoint lampWatch) {
        EntityMaid maid = host.maid();
        for (int i = 0; i < n; i++) {
            host.tick(1);
            for (IChatBubbleData bubble : maid.getChatBubbleManager().getChatBubbleDataCollection()) {
                if (bubble instanceof TextChatBubbleData text) note(seen, "bubble:" + text.getText().getString());
            }
            if (!maid.getAiChatManager().getPrompts().isEmpty()) note(seen, "prompt");
            // Lamp values are noted as text; lamp:off is noted only after lamp:open has been seen
            // and strength has fallen to 0.
            lampWatch.reception().value().ifPresent(value ->
                    note(seen, "lamp:" + ChannelValue.asText(value.value())));
            if (seen.contains("lamp:open") && lampWatch.reception().strength() == 0) note(seen, "lamp:off");
            // Only horizontal distance counts; within 1.75 blocks of 10.5, 0.5 is taken as
            // arrived.
            if (Math.hypot(maid.getX() - 10.5D, maid.getZ() - 0.5D) < 1.75D) note(seen, "moved");
            if (maid.getTask().getUid().equals(AfnHousekeeperTask.ID)) note(seen, "work");
            if (maid.isMaidInSittingPose()) note(seen, "sit");
        }
    }

    /**
     * Adds a step only on first sight, keeping first-seen order.
     */
    private static void note(List<String> seen, String step) {
        if (!seen.contains(step)) seen.add(step);
    }
}
