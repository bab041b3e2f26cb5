/*
 * Checks that a MOVE behaviour on a trigger rule carries a maid onto a Sable sub-level and
 * restores her home area there. A sub-level is added to the server and client containers, listed
 * through StructureMoveCompat, and its id put into a rule that fires on a rising edge of a
 * read-only "bell" binding. A SEND endpoint on the bell frequency then transmits 15. The maid's
 * position is checked mid-walk and after arrival, together with her home mode, restrict radius and
 * restrict centre.
 */
package com.daltedex.maid.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.api.channel.AFNChannelApi;
import com.daltedex.api.channel.ChannelEndpoint;
import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;
import com.daltedex.maid.config.TriggerBehavior;
import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.network.AfnHousekeeperSavedDataBackend;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class StructureMoveTest {
    /**
     * Editor session number used for both the load and the save of the draft.
     */
    private static final long SESSION = 16L;

    @TempDir
    Path tempDir;
    private Launcher host;

    @AfterEach
    void stop() {
        // host stays null if start threw, so only a started host is stopped.
        if (host != null) host.stop();
    }

    /** The editor lists a Sable sub-level; a rule moves the maid onto it; her home radius comes back. */
    @Test
    void maidWalksToStructureAndBoardsIt() {
        host = Launcher.start(tempDir.resolve("world"));
        EntityMaid maid = host.maid();
        // Home mode with radius 10 is set first, so the end can show the radius kept and the
        // centre moved onto the deck.
        maid.setHomeModeEnable(true);
        maid.restrictTo(maid.blockPosition(), 10);
        // A 5x3x5 deck whose local origin sits at world (20, 64, 0); Sable shows it to the client too.
        SubLevel airship = new SubLevel(UUID.randomUUID(), "Airship",
                new Pose3d(new Vector3d(20, 64, 0), new Quaterniond(), new Vector3d()),
                new BoundingBox3d(20, 64, 0, 25, 67, 5),
                new LevelPlot(new BoundingBox3i(0, 0, 0, 4, 2, 4), BlockPos.ZERO));
        // The sub-level goes into both the server level's container and the client level's;
        // listStructures reads the client level.
        SubLevelContainer.getContainer(host.level()).add(airship);
        SubLevelContainer.getContainer(Minecraft.getInstance().level).add(airship);

        List<StructureMoveCompat.StructureOption> listed =
                StructureMoveCompat.listStructures(Minecraft.getInstance().level);
        // Exactly the one sub-level is offered, labelled with its name.
        assertEquals(1, listed.size());
        assertEquals("Airship", listed.getFirst().displayLabel());

        AfnHousekeeperDraft draft = AfnHousekeeperSavedDataBackend.INSTANCE
                .load(host.player(), maid, SESSION).draft();
        draft.setEnabled(true);
        AfnHousekeeperDraft.Binding bell = draft.addBinding();
        bell.setAlias("bell");
        // Read-only: the rule only listens to the bell and never writes it.
        bell.setAllowWrite(false);
        bell.firstFrequency().setDisplay(new ItemStack(Items.FREQUENCY_BOARD));
        AfnHousekeeperDraft.TriggerRule rule = draft.addTrigger(false);
        rule.setInputBindingKey(bell.key());
        // "rising" fires when the bell's signal goes up, as the ringer's 15 does below.
        rule.setCondition("rising");
        rule.addBehavior(AfnHousekeeperDraft.Behavior.Type.MOVE)
                .setContent(TriggerBehavior.moveStructureContent(listed.getFirst().id()));
        assertEquals("saved", AfnHousekeeperSavedDataBackend.INSTANCE
                .save(host.player(), maid, SESSION, draft.revision(), draft).status());
        // A few ticks pass after saving, before the ringer attaches.
        host.tick(5);

        // The ringer sits at the origin and sends on the frequency board the bell binding
        // displays.
        ChannelEndpoint ringer = AFNChannelApi.createEndpoint(host.level(), BlockPos.ZERO,
                ChannelFrequencyPair.of(new ItemStack(Items.FREQUENCY_BOARD), ItemStack.EMPTY),
                ChannelMode.SEND, new ChannelIdentity(UUID.randomUUID(), UUID.randomUUID()));
        ringer.attach();
        // Strength 15 with a null value.
        ringer.setTransmission(15, null);
        host.tick(60);
        // After 60 ticks she is between her start and the deck's x of 20, so she walks there
        // rather than jumping.
        assertTrue(maid.getX() > 5 && maid.getX() < 20, "walking toward the deck: " + maid.position());
        host.tick(100);
        // After another 100 ticks x and z are 2 past the deck's origin (20, 0), the middle column
        // of the 0..4 plot.
        assertEquals(22.0, maid.getX(), 0.01);
        assertEquals(65.5, maid.getY(), 0.01);
        assertEquals(2.0, maid.getZ(), 0.01);
        // Home mode survives the move: the radius stays 10 and the centre is now the block she
        // stands on.
        assertTrue(maid.isHomeModeEnable());
        assertEquals(10.0F, maid.getRestrictRadius());
        assertEquals(new BlockPos(22, 65, 2), maid.getRestrictCenter());
    }
}
