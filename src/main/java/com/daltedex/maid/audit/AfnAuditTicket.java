/*
 * Carries one reserved audit entry from reservation to a single submission. complete submits only
 * on its first call, and close records "abandoned" when nothing was completed, so a real ticket
 * used in try-with-resources is always settled. The shared no-op ticket has no service and ignores
 * every call.
 */
package com.daltedex.maid.audit;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AfnAuditTicket implements AutoCloseable {
    private final AfnAuditService service;
    private final UUID maidUuid;
    private final UUID ownerUuid;
    private final String operation;
    private final String detail;
    private final String callId;
    private final AtomicBoolean completed = new AtomicBoolean();
    private static final AfnAuditTicket NOOP = new AfnAuditTicket();

    /**
     * Used only for NOOP; the null service is what makes complete do nothing.
     */
    private AfnAuditTicket() {
        this.service = null;
        this.maidUuid = null;
        this.ownerUuid = null;
        this.operation = "";
        this.detail = "";
        this.callId = "";
    }

    AfnAuditTicket(
            AfnAuditService service,
            UUID maidUuid,
            UUID ownerUuid,
            String operation,
            String detail,
            String callId) {
        this.service = service;
        this.maidUuid = maidUuid;
        this.ownerUuid = ownerUuid;
        this.operation = operation;
        this.detail = detail;
        this.callId = callId;
    }

    public static AfnAuditTicket noop() {
        return NOOP;
    }

    public void complete(String outcome) {
        // The compare-and-set lets only one of complete or close submit, even across threads, so
        // the reserved permit is spent exactly once.
        if (service != null && completed.compareAndSet(false, true)) {
            service.submitReserved(Instant.now(), maidUuid, ownerUuid, operation, detail, outcome, callId);
        }
    }

    @Override
    public void close() {
        complete("abandoned");
    }
}
