// Replacement for the channel network mod's API com.daltedex.api.channel.AFNChannelApi: version
// check, channel access, frequency board recognition and endpoint creation on the in-memory
// network of a server.
package com.daltedex.api.channel;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AFNChannelApi {
    public static final int API_MAJOR = 1;
    public static final int API_MINOR = 1;
    /** Registry id of the network's frequency board item. */
    public static final ResourceLocation FREQUENCY_BOARD_ID =
            ResourceLocation.fromNamespaceAndPath("create_afn", "frequency_board");

    private AFNChannelApi() {
    }

    /** True for any version this API can serve: major 1, minor 0 to 1. */
    public static boolean supports(int major, int minor) {
        return major == API_MAJOR && minor >= 0 && minor <= API_MINOR;
    }

    /**
     * Channels here are open: any player, online or not, may read and write a pair, provided the
     * pair and the player are given.
     */
    public static ChannelAccess accessFor(ChannelFrequencyPair pair, UUID player) {
        Objects.requireNonNull(pair, "pair");
        Objects.requireNonNull(player, "player");
        return new ChannelAccess(true, true);
    }

    public static boolean isFrequencyBoard(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item board = BuiltInRegistries.ITEM.get(FREQUENCY_BOARD_ID);
        return board != null && stack.getItem() == board;
    }

    /** Returns a detached endpoint on the network of the level's server. */
    public static ChannelEndpoint createEndpoint(ServerLevel level, BlockPos position,
                                                 ChannelFrequencyPair pair, ChannelMode mode,
                                                 ChannelIdentity identity) {
        return new ChannelEndpoint(level, position, pair, mode, identity);
    }
}
