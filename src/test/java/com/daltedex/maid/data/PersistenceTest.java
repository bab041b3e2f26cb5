/*
 * Checks that a housekeeper config saved through the saved-data backend outlives a server restart.
 * The test loads a draft for the launched maid, fills in one binding and one trigger, and saves it
 * at the draft's revision. It then stops the host, which must write the saved-data file under the
 * world's data folder. A new host on the same world folder must give back a record whose encoded
 * NBT is equal, the same maid reference, a sync tag that holds the revision but no config id, and
 * a draft matching every field that was set.
 */
package com.daltedex.maid.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.maid.network.AfnHousekeeperDraft;
import com.daltedex.maid.network.AfnHousekeeperPackets;
import com.daltedex.maid.network.AfnHousekeeperSavedDataBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class PersistenceTest {
    private static final long SESSION = 11L;

    @TempDir
    Path tempDir;
    private Launcher host;

    @AfterEach
    void stop() {
        // Null when a test fails before starting a host; the test reassigns host after its
        // restart, so only the latest instance is stopped here.
        if (host != null) host.stop();
    }

    /** The saved config, its revision and the maid's reference data come back after a restart. */
    @Test
    void configAndMaidReferenceSurviveRestart() {
        Path world = tempDir.resolve("world");
        host = Launcher.start(world);
        UUID maidId = host.maid().getUUID();
        // The loaded draft carries the current revision, which is handed back to save as the
        // expected revision.
        AfnHousekeeperDraft draft = AfnHousekeeperSavedDataBackend.INSTANCE
                .load(host.player(), host.maid(), SESSION).draft();
        draft.setEnabled(true);
        AfnHousekeeperDraft.Binding binding = draft.addBinding();
        binding.setAlias("door");
        binding.setDescription("front door sensor");
        binding.setAllowWrite(false);
        binding.firstFrequency().setDisplay(new ItemStack(Items.FREQUENCY_BOARD));
        draft.addTrigger().setName("door opened");
        AfnHousekeeperPackets.Result saved = AfnHousekeeperSavedDataBackend.INSTANCE
                .save(host.player(), host.maid(), SESSION, draft.revision(), draft);
        assertEquals("saved", saved.status());
        AfnMaidConfigRecord before = AfnMaidConfigSavedData.get(host.server()).getByMaid(maidId).orElseThrow();
        MaidAfnReference reference = host.maid().getData(MaidAfnReferenceKey.INSTANCE);
        // The whole reference is compared against one built from the record's config id and
        // revision plus the fixed values the test expects.
        assertEquals(MaidAfnReference.configured(before.configId(), 1L, 1, before.revision()), reference);
        // Stopping the host comes first because the file checked next is asserted to exist only
        // after the stop.
        host.stop();
        assertTrue(Files.exists(world.resolve("data")
                .resolve(AfnMaidConfigSavedData.DATA_NAME + ".dat")));

        host = Launcher.start(world);
        AfnMaidConfigRecord after = AfnMaidConfigSavedData.get(host.server()).getByMaid(maidId).orElseThrow();
        assertEquals(before.revision(), after.revision());
        // Comparing encoded tags checks every encoded field of the record at once, not only the
        // revision; both sides use RegistryAccess.EMPTY so they encode alike.
        assertEquals(encode(before), encode(after));
        assertEquals(reference, host.maid().getData(MaidAfnReferenceKey.INSTANCE));
        CompoundTag sync = host.maid().getSyncTag(MaidAfnReferenceKey.INSTANCE);
        // The client sync tag must leave out the config id while still carrying the revision under
        // config_revision.
        assertFalse(sync.contains("config_id"));
        assertEquals(after.revision(), sync.getLong("config_revision"));

        // A fresh load after the restart has only the stored record to build from, so each field
        // set before saving is checked again here.
        AfnHousekeeperDraft reloaded = AfnHousekeeperSavedDataBackend.INSTANCE
                .load(host.player(), host.maid(), SESSION).draft();
        assertEquals(after.revision(), reloaded.revision());
        assertTrue(reloaded.enabled());
        AfnHousekeeperDraft.Binding door = reloaded.bindings().getFirst();
        assertEquals("door", door.alias());
        assertEquals("front door sensor", door.description());
        assertFalse(door.allowWrite());
        assertTrue(door.firstFrequency().display().is(Items.FREQUENCY_BOARD));
        assertEquals("door opened", reloaded.triggers().getFirst().name());
    }

    private static CompoundTag encode(AfnMaidConfigRecord record) {
        return AfnMaidConfigRecordNbt.encode(record, RegistryAccess.EMPTY);
    }
}
