/*
 * Starts a game host on a world in a temporary directory, opens the maid's main screen for the
 * host player, and clicks the steward task's config button. The test then checks that the click
 * opens StewardOverviewScreen and puts an AfnHousekeeperMenu, bound to that maid's entity id, on
 * both the server and the client player. The host is kept in a field so the after-each hook can
 * stop it even when an assertion fails midway.
 */
package com.daltedex.maid.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.daltedex.maid.client.StewardOverviewScreen;
import com.daltedex.maid.menu.AfnHousekeeperMenu;
import com.github.tartaricacid.touhoulittlemaid.client.gui.entity.maid.MaidMainContainerGui;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;

class AfnHousekeeperTaskTest {
    @TempDir
    Path tempDir;
    private Launcher host;

    @AfterEach
    void stop() {
        // host stays null if start threw before the assignment, so there is nothing to stop.
        if (host != null) {
            host.stop();
        }
    }

    @Test
    void taskListOpensTheStewardMenuAsTheTaskConfigScreen() {
        host = Launcher.start(tempDir.resolve("world"));
        Minecraft minecraft = Minecraft.getInstance();
        host.maid().openMaidGui(host.player());
        // The cast relies on openMaidGui having already replaced the client screen by the time it
        // returns.
        MaidMainContainerGui maidScreen = (MaidMainContainerGui) minecraft.screen;

        // The task list names the task from its lang entry, not its raw key.
        assertEquals("Steward", TaskManager.getTaskIndex().stream().filter(task -> task.getUid().equals(AfnHousekeeperTask.ID))
                .findFirst().orElseThrow().getName().getString());
        Button config = maidScreen.taskConfigButtons().get(AfnHousekeeperTask.ID);
        // Clicks two pixels inside the button's top-left corner with mouse button 0, so the click
        // lands within the button's bounds.
        maidScreen.mouseClicked(config.getX() + 2, config.getY() + 2, 0);

        assertInstanceOf(StewardOverviewScreen.class, minecraft.screen);
        AfnHousekeeperMenu serverMenu = assertInstanceOf(AfnHousekeeperMenu.class, host.player().containerMenu);
        AfnHousekeeperMenu clientMenu = assertInstanceOf(AfnHousekeeperMenu.class, minecraft.player.containerMenu);
        // Both menus must carry the maid's entity id, which shows the id reached the client's menu
        // as well as the server's.
        assertEquals(host.maid().getId(), serverMenu.maidEntityId());
        assertEquals(host.maid().getId(), clientMenu.maidEntityId());
    }
}
