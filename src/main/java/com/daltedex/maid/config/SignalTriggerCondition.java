/*
 * Decides whether one trigger condition holds, given the previous and current channel receptions,
 * an input serial and a changed flag. Each instance keeps its own state, so each condition being
 * tracked needs its own instance. Edge conditions remember the edge found at the serial that
 * reported a change and keep reporting it only while that same serial is passed in. Strength and
 * real comparisons share one latch with hysteresis, so a value must leave a wider band before the
 * result turns false again. Value, boolean and text checks look only at the reception's value of
 * the matching type.
 */
package com.daltedex.maid.config;

import com.daltedex.api.channel.ChannelReceivedValue;
import com.daltedex.api.channel.ChannelReception;
import com.daltedex.api.channel.ChannelValue;

import java.util.Objects;
import java.util.Optional;

/** Evaluates trigger conditions against signal receptions, keeping edge and hysteresis state. */
public final class SignalTriggerCondition {
    /**
     * Single latch shared by every strength and real comparison evaluated on this instance.
     */
    private boolean numericLatched;
    private boolean edgeActive;
    /**
     * The serial at which edgeActive was last computed.
     */
    private long edgeSerial = -1L;

    public boolean matches(TriggerRule.Condition condition, ChannelReception previous,
            ChannelReception current, long inputSerial, boolean changed) {
        return switch (condition.type()) {
            case RISING -> {
                // The edge is recomputed only when changed is set. For example, a switch from
                // unpowered to powered reported at serial 5 stays true for calls at serial 5 and
                // is false at serial 6.
                if (changed) { edgeActive = !previous.powered() && current.powered(); edgeSerial = inputSerial; }
                yield edgeActive && edgeSerial == inputSerial;
            }
            case FALLING -> {
                if (changed) { edgeActive = previous.powered() && !current.powered(); edgeSerial = inputSerial; }
                yield edgeActive && edgeSerial == inputSerial;
            }
            case POWERED -> current.powered();
            case UNPOWERED -> !current.powered();
            case STRENGTH_AT_LEAST -> strengthAtLeast(current.strength(), condition);
            case STRENGTH_AT_MOST -> strengthAtMost(current.strength(), condition);
            // Fires only on a reported change, when either the revision (-1 when there is no
            // value) or the value itself differs.
            case VALUE_REVISION_CHANGED -> changed && (valueRevision(previous) != valueRevision(current)
                    || !previous.value().map(ChannelReceivedValue::value)
                    .equals(current.value().map(ChannelReceivedValue::value)));
            case REAL_EQUALS -> realCompare(current, condition, Compare.EQUALS);
            case REAL_GREATER_THAN -> realCompare(current, condition, Compare.GREATER);
            case REAL_LESS_THAN -> realCompare(current, condition, Compare.LESS);
            // Both receptions must carry Bool values; a value of any other type never counts as a
            // change.
            case BOOLEAN_CHANGED -> changed && boolValue(previous).isPresent()
                    && boolValue(current).isPresent()
                    && !Objects.equals(boolValue(previous).orElseThrow(), boolValue(current).orElseThrow());
            // A missing or non-text value never matches.
            case TEXT_EQUALS -> textValue(current).map(value -> value.equals(condition.textOperand())).orElse(false);
            case TEXT_PREFIX -> textValue(current).map(value -> value.startsWith(condition.textOperand())).orElse(false);
        };
    }

    /**
     * Latches on at the threshold and holds until strength falls below threshold minus hysteresis;
     * with threshold 8 and hysteresis 2 it turns on at 8, stays on at 6 and turns off at 5.
     */
    private boolean strengthAtLeast(int strength, TriggerRule.Condition condition) {
        double threshold = condition.numericOperand();
        if (numericLatched) { if (strength < threshold - condition.hysteresis()) numericLatched = false; }
        else if (strength >= threshold) numericLatched = true;
        return numericLatched;
    }

    /**
     * Mirror of strengthAtLeast: latches on at or below the threshold and releases only above
     * threshold plus hysteresis.
     */
    private boolean strengthAtMost(int strength, TriggerRule.Condition condition) {
        double threshold = condition.numericOperand();
        if (numericLatched) { if (strength > threshold + condition.hysteresis()) numericLatched = false; }
        else if (strength <= threshold) numericLatched = true;
        return numericLatched;
    }

    private enum Compare { EQUALS, GREATER, LESS }

    private boolean realCompare(ChannelReception reception,
            TriggerRule.Condition condition, Compare compare) {
        Optional<Double> value = realValue(reception);
        // A missing or non-real value resets the latch.
        if (value.isEmpty()) { numericLatched = false; return false; }
        double actual = value.orElseThrow(), operand = condition.numericOperand(),
                hysteresis = condition.hysteresis();
        if (numericLatched) {
            boolean remains = switch (compare) {
                // EQUALS uses the same band to enter and to stay, so here hysteresis only sets the
                // width of that band.
                case EQUALS -> Math.abs(actual - operand) <= hysteresis;
                // With operand 10 and hysteresis 1, GREATER latches above 10 and stays latched
                // while the value is above 9.
                case GREATER -> actual > operand - hysteresis;
                case LESS -> actual < operand + hysteresis;
            };
            if (!remains) numericLatched = false;
        } else {
            boolean enters = switch (compare) {
                case EQUALS -> Math.abs(actual - operand) <= hysteresis;
                case GREATER -> actual > operand;
                case LESS -> actual < operand;
            };
            if (enters) numericLatched = true;
        }
        return numericLatched;
    }

    /**
     * Only the first component of a Real value is compared.
     */
    private static Optional<Double> realValue(ChannelReception reception) {
        return reception.value().map(ChannelReceivedValue::value)
                .filter(ChannelValue.Real.class::isInstance)
                .map(value -> ((ChannelValue.Real) value).components().getFirst());
    }

    private static Optional<Boolean> boolValue(ChannelReception reception) {
        return reception.value().map(ChannelReceivedValue::value)
                .filter(ChannelValue.Bool.class::isInstance)
                .map(value -> ((ChannelValue.Bool) value).value());
    }

    private static Optional<String> textValue(ChannelReception reception) {
        return reception.value().map(ChannelReceivedValue::value)
                .filter(ChannelValue.Text.class::isInstance)
                .map(value -> ((ChannelValue.Text) value).value());
    }

    /**
     * Gives -1 when the reception carries no value.
     */
    private static long valueRevision(ChannelReception reception) {
        return reception.value().map(ChannelReceivedValue::revision).orElse(-1L);
    }
}
