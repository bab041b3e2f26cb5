/*
 * Picks how an audit ticket is obtained from the configured audit mode. With auditing off every
 * caller gets the shared no-op ticket; in best-effort mode a refused reservation falls back to the
 * no-op ticket; in required mode a refusal reaches the caller as an empty Optional.
 */
package com.daltedex.maid.audit;

import com.daltedex.maid.server.SfnServerConfig;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public final class AfnAuditGate {
    private AfnAuditGate() {
    }

    public static Optional<AfnAuditTicket> reserve(MinecraftServer server, UUID maidId, UUID ownerId,
            String operation, String target, String invocationId) {
        return switch (SfnServerConfig.auditMode()) {
            case OFF -> Optional.of(AfnAuditTicket.noop());
            case BEST_EFFORT -> Optional.of(AfnAuditService.get(server)
                    .reserve(maidId, ownerId, operation, target, invocationId)
                    .orElseGet(AfnAuditTicket::noop));
            case REQUIRED -> AfnAuditService.get(server)
                    .reserve(maidId, ownerId, operation, target, invocationId);
        };
    }
}
