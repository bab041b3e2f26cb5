// Replacement for the channel network mod's API com.daltedex.api.channel.ChannelValue:
// the typed value a channel carries (a real vector, a text or a boolean).
package com.daltedex.api.channel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public sealed interface ChannelValue permits ChannelValue.Real, ChannelValue.Text, ChannelValue.Bool {
    /** Most components a real value may carry. */
    int MAX_COMPONENTS = 128;
    /** Most UTF-16 chars a text value may carry. */
    int MAX_TEXT_LENGTH = 4096;

    enum Kind {
        REAL,
        TEXT,
        BOOLEAN
    }

    Kind kind();

    static ChannelValue.Real real(double... components) {
        Objects.requireNonNull(components, "components");
        List<Double> list = new ArrayList<>(components.length);
        for (double component : components) list.add(component);
        return new Real(list);
    }

    /** Throws IllegalArgumentException for text the channel refuses (too long, broken surrogates, NUL). */
    static ChannelValue.Text text(String value) {
        return new Text(value);
    }

    static ChannelValue.Bool bool(boolean value) {
        return new Bool(value);
    }

    static ChannelValue.Real location(double x, double y, double z) {
        return real(x, y, z);
    }

    /** Renders a value as text; throws IllegalArgumentException for a real with a non-finite component. */
    static String asText(ChannelValue value) {
        Objects.requireNonNull(value, "value");
        return switch (value) {
            case Text text -> text.value();
            case Bool bool -> Boolean.toString(bool.value());
            case Real real -> {
                StringBuilder out = new StringBuilder();
                for (double component : real.components()) {
                    if (!Double.isFinite(component)) {
                        throw new IllegalArgumentException("real value has a non-finite component");
                    }
                    if (!out.isEmpty()) out.append(", ");
                    if (component == Math.rint(component) && Math.abs(component) < 1.0e15) {
                        out.append((long) component);
                    } else {
                        out.append(component);
                    }
                }
                yield out.toString();
            }
        };
    }

    record Real(List<Double> components) implements ChannelValue {
        public Real {
            components = List.copyOf(Objects.requireNonNull(components, "components"));
            if (components.isEmpty() || components.size() > MAX_COMPONENTS) {
                throw new IllegalArgumentException(
                        "real value needs 1 to " + MAX_COMPONENTS + " components");
            }
        }

        @Override
        public Kind kind() {
            return Kind.REAL;
        }
    }

    record Text(String value) implements ChannelValue {
        public Text {
            Objects.requireNonNull(value, "value");
            if (value.length() > MAX_TEXT_LENGTH) {
                throw new IllegalArgumentException(
                        "text value is longer than " + MAX_TEXT_LENGTH + " chars");
            }
            for (int index = 0; index < value.length(); index++) {
                char c = value.charAt(index);
                if (c == '\0') throw new IllegalArgumentException("text value contains NUL");
                if (Character.isHighSurrogate(c)) {
                    if (index + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(index + 1))) {
                        throw new IllegalArgumentException("text value has a broken surrogate pair");
                    }
                    index++;
                } else if (Character.isLowSurrogate(c)) {
                    throw new IllegalArgumentException("text value has a broken surrogate pair");
                }
            }
        }

        @Override
        public Kind kind() {
            return Kind.TEXT;
        }
    }

    record Bool(boolean value) implements ChannelValue {
        @Override
        public Kind kind() {
            return Kind.BOOLEAN;
        }
    }
}
