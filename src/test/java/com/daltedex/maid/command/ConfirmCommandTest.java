/*
 * Drives the /tlm_afn confirm and reject commands end to end on a started Launcher host. It saves
 * a lamp binding with auto-execution off and attaches a transceiving endpoint on the same
 * frequency. It then makes two proposals through the send-channel tool and runs them through the
 * command dispatcher from the console, a second player, an unknown id and the owning player. Each
 * attempt is checked by its return code, the last chat line and the lamp's reception. The refused
 * attempts come first so the reception still reads zero, and a proposal that has been finished
 * once then reports as missing.
 */
package com.daltedex.maid.command;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.api.channel.ChannelValue;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.network.AfnHousekeeperSavedDataBackend;
import com.github.tartaricacid.touhoulittlemaid.ai.agent.tool.ToolRegister;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class ConfirmCommandTest {
    /**
     * Editor session number passed to both the load and the save of the draft.
     */
    private static final long SESSION = 13L;
    /**
     * A frequency board first and an empty second item: the same first item the saved binding
     * displays, which the reception checks rely on.
     */
    private static final ChannelFrequencyPair LAMP =
            ChannelFrequencyPair.of(new ItemStack(Items.FREQUENCY_BOARD), ItemStack.EMPTY);

    @TempDir
    Path tempDir;
    private Launcher host;

    @AfterEach
    void stop() {
        // host stays null if start threw, so only a started host is stopped.
        if (host != null) host.stop();
    }

    /** Confirm runs the proposal and reject drops it; unknown ids, strangers and the console are refused. */
    @Test
    void confirmAndRejectFinishOnlyTheOwnersProposals() throws Exception {
        host = Launcher.start(tempDir.resolve("world"));
        // The binding must be saved before propose runs, or the tool has no "lamp" alias to
        // resolve.
        saveLampNeedingConfirmation();
        ChannelEndpoint lamp = AFNChannelApi.createEndpoint(host.level(), new BlockPos(8, 64, 8), LAMP,
                ChannelMode.TRANSCEIVE, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        // The endpoint is attached and ten ticks are run before any proposal exists, so the lamp
        // is in place when a confirmed proposal pulses.
        lamp.attach();
        host.tick(10);
        // Strength 12 with a text value; the successful confirm later finds both on the lamp's
        // reception.
        UUID first = propose("{\"binding\":\"lamp\",\"strength\":12,\"value_type\":\"text\",\"value\":\"hello\"}");
        // Strength 4 only; this one is rejected, so the lamp must keep the 12 from the first.
        UUID second = propose("{\"binding\":\"lamp\",\"strength\":4}");

        // A source with a null entity is the console, which returns 0 with a player-required
        // message.
        CommandSourceStack console = new CommandSourceStack(host.server(), null);
        assertEquals(0, host.server().getCommands().performPrefixedCommand(console, "/tlm_afn confirm " + first));
        assertEquals("This command requires a player", console.getConsoleMessages().getLast().getString());
        // A freshly placed player who did not make the proposal is refused even though the id is
        // valid.
        ServerPlayer stranger = new ServerPlayer(host.level(), UUID.randomUUID(), "Stranger");
        host.server().getPlayerList().placeNewPlayer(stranger);
        assertEquals(0, host.server().getCommands().performPrefixedCommand(
                new CommandSourceStack(host.server(), stranger), "/tlm_afn confirm " + first));
        assertEquals("AFN: not_proposal_owner", stranger.getMessages().getLast().getString());
        // A random UUID matches no proposal.
        assertEquals(0, host.runCommand("/tlm_afn confirm " + UUID.randomUUID()));
        assertEquals("AFN: proposal_missing_or_expired", lastMessage());
        // None of the refused attempts reached the lamp.
        assertEquals(0, lamp.reception().strength());

        // The owner's confirm returns 1 and delivers strength 12 with the text value.
        assertEquals(1, host.runCommand("/tlm_afn confirm " + first));
        assertEquals("AFN: pulsed", lastMessage());
        assertEquals(12, lamp.reception().strength());
        assertEquals(ChannelValue.text("hello"), lamp.reception().value().orElseThrow().value());
        // A confirmed proposal is used up, so a second confirm finds nothing.
        assertEquals(0, host.runCommand("/tlm_afn confirm " + first));
        assertEquals("AFN: proposal_missing_or_expired", lastMessage());

        // Reject returns 1 and removes the proposal, so the confirm after it reports it missing.
        assertEquals(1, host.runCommand("/tlm_afn reject " + second));
        assertEquals("AFN: proposal_rejected", lastMessage());
        assertEquals(0, host.runCommand("/tlm_afn confirm " + second));
        assertEquals("AFN: proposal_missing_or_expired", lastMessage());
        // Rejection sent nothing; the strength is still the 12 from the first proposal.
        assertEquals(12, lamp.reception().strength());
    }

    /** The maid's model asks to send on lamp; the steward's ALWAYS policy turns the call into a proposal. */
    private UUID propose(String arguments) throws Exception {
        // Calls the tool as the maid, waits on the returned future and takes the last tool result,
        // whose content is JSON holding a proposal_id.
        String result = ToolRegister.call("tlm_afn_send_channel", host.maid(), "call",
                JsonParser.parseString(arguments).getAsJsonObject()).get().getToolResults().getLast().content();
        return UUID.fromString(JsonParser.parseString(result).getAsJsonObject().get("proposal_id").getAsString());
    }

    /**
     * Last chat line seen by the host's player, where runCommand's replies arrive.
     */
    private String lastMessage() {
        return host.player().getMessages().getLast().getString();
    }

    /** Saves, as the editor does, one read/write binding "lamp" with auto-execution off. */
    private void saveLampNeedingConfirmation() {
        AfnHousekeeperSavedDataBackend backend = AfnHousekeeperSavedDataBackend.INSTANCE;
        // The loaded draft carries the current revision; save takes that revision back and must
        // answer "saved".
        AfnHousekeeperDraft draft = backend.load(host.player(), host.maid(), SESSION).draft();
        draft.setEnabled(true);
        draft.setAutoExecuteEnabled(false);
        // No read or write flags are set here, so the binding keeps addBinding's defaults.
        AfnHousekeeperDraft.Binding binding = draft.addBinding();
        binding.setAlias("lamp");
        binding.firstFrequency().setDisplay(new ItemStack(Items.FREQUENCY_BOARD));
        assertEquals("saved", backend.save(host.player(), host.maid(), SESSION, draft.revision(), draft).status());
    }
}
