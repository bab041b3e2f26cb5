/*
 * Immutable audit entry that renders itself as one tab-separated log line, with each free-text
 * field passed through clean first and the timestamp printed through Instant's own text form.
 */
package com.daltedex.maid.audit;

import java.time.Instant;

public record AfnAuditRecord(
        Instant timestamp,
        String maidKey,
        String ownerKey,
        String operation,
        String target,
        String outcome,
        String invocationId
) {
    String toLine() {
        return "%s\tmaid=%s\towner=%s\top=%s\ttarget=%s\toutcome=%s\tcall=%s%n".formatted(
                timestamp,
                clean(maidKey),
                clean(ownerKey),
                clean(operation),
                clean(target),
                clean(outcome),
                clean(invocationId));
    }

    /**
     * Null becomes "-"; otherwise at most 160 code points are kept and tabs, line breaks and other
     * ISO control characters become spaces, so "a\tb\nc" yields "a b c" and cannot split the line
     * or shift its fields.
     */
    private static String clean(String value) {
        if (value == null) {
            return "-";
        }
        StringBuilder result = new StringBuilder(Math.min(value.length(), 160));
        value.codePoints().limit(160L).forEach(codePoint ->
                result.appendCodePoint(codePoint == '\n' || codePoint == '\r' || codePoint == '\t'
                        || Character.isISOControl(codePoint) ? ' ' : codePoint));
        return result.toString();
    }
}
