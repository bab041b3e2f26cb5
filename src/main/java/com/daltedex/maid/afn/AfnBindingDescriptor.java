/*
 * Immutable record describing an AFN channel endpoint as an alias, a frequency pair, an identity
 * and a mode. The compact constructor validates every component, so each instance holds a
 * stripped, checked alias and non-null parts, including those made by named, withPair and
 * withMode. The with-methods copy the record and change one field, keeping alias and identity.
 */
package com.daltedex.maid.afn;

import com.daltedex.api.channel.ChannelFrequencyPair;
import com.daltedex.api.channel.ChannelIdentity;
import com.daltedex.api.channel.ChannelMode;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable endpoint description supplied to AFN Channel 1.1.
 */
public record AfnBindingDescriptor(
        String alias,
        ChannelFrequencyPair pair,
        ChannelIdentity identity,
        ChannelMode mode
) {
    /**
     * The limit counts Unicode code points, not chars, so a supplementary character counts once.
     */
    public static final int MAX_ALIAS_CODE_POINTS = 64;

    public AfnBindingDescriptor {
        // Reassigning the parameter in the compact constructor stores the normalized alias in the
        // record field.
        alias = normalizeAlias(alias);
        pair = Objects.requireNonNull(pair, "pair");
        identity = Objects.requireNonNull(identity, "identity");
        mode = Objects.requireNonNull(mode, "mode");
    }

    public static AfnBindingDescriptor named(
            String alias,
            ChannelFrequencyPair pair,
            UUID maidId,
            String stableBindingName,
            ChannelMode mode) {
        // The identity is derived from the maid id and binding name rather than passed in
        // directly.
        return new AfnBindingDescriptor(
                alias,
                pair,
                ChannelIdentity.named(maidId, stableBindingName),
                mode
        );
    }

    public AfnBindingDescriptor withPair(ChannelFrequencyPair nextPair) {
        return new AfnBindingDescriptor(this.alias, nextPair, this.identity, this.mode);
    }

    public AfnBindingDescriptor withMode(ChannelMode nextMode) {
        return new AfnBindingDescriptor(this.alias, this.pair, this.identity, nextMode);
    }

    /**
     * Strips leading and trailing whitespace first, so "  Kitchen " becomes "Kitchen", and a
     * whitespace-only alias fails the length check with zero code points.
     */
    private static String normalizeAlias(String value) {
        final String normalized = Objects.requireNonNull(value, "alias").strip();
        final int codePoints = normalized.codePointCount(0, normalized.length());
        if (codePoints < 1 || codePoints > MAX_ALIAS_CODE_POINTS) {
            throw new IllegalArgumentException("AFN binding alias must contain 1 to 64 characters");
        }
        // Walks by code point and advances by charCount, so a valid surrogate pair is examined as
        // one character. A lone surrogate reports type SURROGATE and is rejected, as are control
        // and format characters such as zero-width joiners.
        for (int index = 0; index < normalized.length(); ) {
            final int codePoint = normalized.codePointAt(index);
            final int type = Character.getType(codePoint);
            if (Character.isISOControl(codePoint)
                    || type == Character.FORMAT
                    || type == Character.SURROGATE) {
                throw new IllegalArgumentException("AFN binding alias contains an unsafe character");
            }
            index += Character.charCount(codePoint);
        }
        return normalized;
    }
}
