/*
 * Records a restore claim: claim id, the final maid UUID that IdentityLease checks against its
 * canonical maid, a dimension and a review deadline tick, where 0 is accepted but negatives throw.
 */
package com.daltedex.maid.data;

import com.daltedex.maid.config.ChannelBinding;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

public record RestoreClaim(
    UUID claimId,
    UUID finalMaidUuid,
    ResourceLocation dimension,
    long reviewDeadlineTick
) {
    public RestoreClaim {
        ChannelBinding.requireUuid(claimId, "claimId");
        ChannelBinding.requireUuid(finalMaidUuid, "finalMaidUuid");
        Objects.requireNonNull(dimension, "dimension");
        if (reviewDeadlineTick < 0L) {
            throw new IllegalArgumentException("reviewDeadlineTick must not be negative");
        }
    }
}
