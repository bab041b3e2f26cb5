/*
 * Immutable set of capability flags whose compact constructor rejects null confirmation policies
 * and conflicting flag combinations, so any instance that exists already meets the binding rules.
 */
package com.daltedex.maid.config;

import java.util.Objects;

/**
 * Capabilities for one root-bound endpoint. Persistent output requires write permission, and a
 * logistics dispatch binding may not also allow write, pulse, clear or persistent output.
 */
public record BindingPolicy(
        boolean allowRead,
        boolean allowWrite,
        boolean allowPulse,
        boolean allowClear,
        boolean allowPersistentOutput,
        boolean allowLogisticsDispatch,
        ConfirmationPolicy writeConfirmation,
        ConfirmationPolicy pulseConfirmation,
        ConfirmationPolicy clearConfirmation) {

    /**
     * Passes both checks because every flag is false; the confirmation policies still need
     * non-null values, since the constructor rejects nulls.
     */
    public static final BindingPolicy DENY_ALL = new BindingPolicy(
            false, false, false, false, false, false,
            ConfirmationPolicy.ALWAYS, ConfirmationPolicy.ALWAYS, ConfirmationPolicy.ALWAYS);

    public BindingPolicy {
        Objects.requireNonNull(writeConfirmation, "writeConfirmation");
        Objects.requireNonNull(pulseConfirmation, "pulseConfirmation");
        Objects.requireNonNull(clearConfirmation, "clearConfirmation");
        if (allowPersistentOutput && !allowWrite) {
            throw new IllegalArgumentException("Persistent output requires write permission");
        }
        // Read is not in this list, so dispatch true with read true is accepted, while dispatch
        // with pulse true throws.
        if (allowLogisticsDispatch && (allowWrite || allowPulse || allowClear || allowPersistentOutput)) {
            throw new IllegalArgumentException("A logistics binding must be dedicated to dispatch");
        }
    }
}
