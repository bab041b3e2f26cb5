/*
 * Records an owner transfer in progress: transfer id, target owner, expected current maid owner, a
 * base revision of at least 1 and a quota-reserved flag. The compact constructor throws unless
 * that flag is true, so no instance exists without a reservation.
 */
package com.daltedex.maid.data;

import com.daltedex.maid.config.ChannelBinding;

import java.util.UUID;

public record PendingOwnerTransfer(UUID transferId, UUID targetOwner, UUID expectedMaidOwner,
                                   long baseRevision, boolean quotaReserved) {
    public PendingOwnerTransfer {
        ChannelBinding.requireUuid(transferId, "transferId");
        ChannelBinding.requireUuid(targetOwner, "targetOwner");
        ChannelBinding.requireUuid(expectedMaidOwner, "expectedMaidOwner");
        if (baseRevision < 1L) throw new IllegalArgumentException("baseRevision must be positive");
        if (!quotaReserved) {
            throw new IllegalArgumentException("A persisted owner transfer must hold its quota reservation");
        }
    }
}
