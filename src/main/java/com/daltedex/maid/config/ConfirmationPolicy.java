/*
 * Two confirmation modes a profile can carry: ALWAYS or PREAUTHORIZED.
 */
package com.daltedex.maid.config;

public enum ConfirmationPolicy {
    ALWAYS,
    PREAUTHORIZED
}
