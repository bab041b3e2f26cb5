/*
 * Pins down three parsers in the config package: TriggerValueCondition for a rule's boolean value
 * condition, BehaviorOutputSyntax for the ${...} blocks that build a behaviour's output, and
 * ChannelExpr for integer folding and resolved values. Channel values come from a lookup built on
 * a map, so any name absent from the map reads as missing. Error cases compare only the start of
 * each message. The rule tests show how TriggerRule keeps a half-typed condition and clamps its
 * cooldown.
 */
package com.daltedex.maid.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltedex.api.channel.ChannelValue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/** Rules of the trigger value-condition language, the output-expression syntax and ChannelExpr. */
class ExpressionRulesTest {
    /**
     * No event value.
     */
    private static final Optional<ChannelValue> NONE = Optional.empty();

    /**
     * Lookup over a fixed map; a name not in the map gives empty.
     */
    private static Function<String, Optional<ChannelValue>> channels(Map<String, ChannelValue> values) {
        return name -> Optional.ofNullable(values.get(name));
    }

    /**
     * Compiles, fails the test with the compile detail if invalid, then evaluates against the map.
     */
    private static boolean holds(String condition, Map<String, ChannelValue> values) {
        TriggerValueCondition.Compiled compiled = TriggerValueCondition.compile(condition);
        assertTrue(compiled.valid(), condition + ": " + compiled.detail());
        return compiled.matches(channels(values));
    }

    /**
     * Asserts the condition does not compile and returns why.
     */
    private static String conditionError(String condition) {
        TriggerValueCondition.Compiled compiled = TriggerValueCondition.compile(condition);
        assertFalse(compiled.valid(), condition);
        return compiled.detail();
    }

    @Test
    void valueConditionRefusesMalformedTextWithItsMessage() {
        assertTrue(conditionError("${a}").startsWith("条件必须包含比较运算"));
        assertTrue(conditionError("1 < ${a} < 3").startsWith("不允许连续比较"));
        assertTrue(conditionError("${a} > 1 && ${b}").startsWith("逻辑运算两侧必须是比较式"));
        assertTrue(conditionError("(${a} > 1) + 2 > 0").startsWith("四则运算只能用于数值"));
        assertTrue(conditionError("pow(${a}, 2) > 1").startsWith("不支持的函数：pow"));
        assertTrue(conditionError("${a} > 1 )").startsWith("无法识别的内容"));
        assertTrue(conditionError("${a[-1]} > 0").startsWith("数组下标不能为负数"));
        // Half-typed text is a soft failure: refused by compile, accepted by validate and by a rule.
        assertEquals("incomplete", conditionError("${a} = \"op"));
        // A trailing operator is also soft, and validate with the known names accepts it.
        assertTrue(TriggerValueCondition.isSoftFailure(conditionError("${a} >")));
        assertTrue(TriggerValueCondition.validate("${a} >", List.of("a")).valid());
        // An unknown channel name is a hard failure from validate, and the detail names the
        // channel.
        TriggerValueCondition.Validation unknown = TriggerValueCondition.validate("${b} > 1", List.of("a"));
        assertFalse(unknown.valid());
        assertEquals("未知信道：b", unknown.detail());
    }

    @Test
    void valueConditionComparesNumbersTextAndBooleansByKind() {
        Map<String, ChannelValue> values = Map.of(
                "temp", ChannelValue.real(30.0),
                "mode", ChannelValue.text("auto"),
                "count", ChannelValue.text("42"),
                "door", ChannelValue.bool(true),
                "pos", ChannelValue.real(1, 2, 3),
                "sensor", ChannelValue.text("{\"temp\":[10,25]}"),
                "note", ChannelValue.text(""));
        // 30 equals 30.0; real values compare numerically.
        assertTrue(holds("${temp} = 30 && ${temp} >= 30.0 && ${temp} != 29", values));
        assertFalse(holds("${temp} > 30", values));
        assertTrue(holds("${mode} = 'auto' || ${temp} < 0", values));
        assertFalse(holds("${mode} > 'a'", values), "text supports equality only");
        assertTrue(holds("${count} = 42", values), "numeric text compares as a number");
        assertFalse(holds("'5' = 5", values), "a quoted literal stays text");
        assertTrue(holds("${door} = true", values));
        assertFalse(holds("${door} = 'true'", values));
        assertTrue(holds("${note} = ''", values), "empty text equals the empty literal");
        // pos[1] is 2 in (1, 2, 3), counting from zero; sensor.temp[1] reads 25 from the JSON
        // text.
        assertTrue(holds("${pos[1]} = 2 && ${sensor.temp[1]} > 20", values));
        // 2 + 3 * 4 = 14 shows precedence, 10 - 3 - 2 = 5 shows left-to-right subtraction, and
        // unary minus applies to a channel.
        assertTrue(holds("2 + 3 * 4 = 14 && 10 - 3 - 2 = 5 && -${temp} < 0", values));
        // div(30, 4) = 7.5, so division keeps the fraction.
        assertTrue(holds("add(${temp}, 1) = 31 && div(${temp}, 4) = 7.5", values));
        // A missing side makes every comparison false, != included; so does division by zero.
        assertFalse(holds("${absent} != 1", values));
        assertFalse(holds("${temp} / 0 != 1", values));
        // Index 5 of a three-element vector is missing, so the comparison is false.
        assertFalse(holds("${pos[5]} = 1", values));
        // Full-width punctuation is read as its ASCII form.
        assertTrue(holds("${temp}＞29 ＆＆ ${mode}＝“auto”", values));
    }

    @Test
    void ruleRefusesAHardValueConditionAndClampsItsCooldown() {
        // A hard condition failure makes the TriggerRule constructor throw, with the compile
        // message after a fixed prefix.
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> notifyRule("${a} > 1 && ${b}", "60"));
        assertTrue(refused.getMessage().startsWith("Invalid trigger value condition: 逻辑运算两侧必须是比较式"),
                refused.getMessage());
        // The soft, half-typed condition is accepted and stored with the full-width sign turned
        // into ">".
        assertEquals("${a} >", notifyRule("${a} ＞", "60").valueCondition());
        // A cooldown that ChannelExpr cannot parse is refused.
        assertEquals("Invalid cooldownTicks expression",
                assertThrows(IllegalArgumentException.class, () -> notifyRule("", "soon")).getMessage());
        // A notify rule's cooldown has a floor of 60 and a ceiling of 1728000: 10 becomes 60 and
        // 2000000 becomes 1728000.
        assertEquals("60", notifyRule("", "10").cooldownTicks());
        assertEquals("1728000", notifyRule("", "2000000").cooldownTicks());
        // A clear rule's floor is 0: 10 is kept and -5 becomes 0.
        assertEquals("10", clearRule("10").cooldownTicks());
        assertEquals("0", clearRule("-5").cooldownTicks());

        // delay 10 gives 200; delay 1 gives 20, raised to 60; delay 1000000 gives 20000000, capped
        // at 1728000.
        TriggerRule reminder = notifyRule("", "${delay} * 20");
        assertEquals(200, reminder.resolvedCooldown(NONE, channels(Map.of("delay", ChannelValue.real(10)))));
        assertEquals(60, reminder.resolvedCooldown(NONE, channels(Map.of("delay", ChannelValue.real(1)))));
        assertEquals(1_728_000, reminder.resolvedCooldown(NONE,
                channels(Map.of("delay", ChannelValue.real(1_000_000)))));
        assertEquals(60, reminder.resolvedCooldown(NONE, channels(Map.of())), "unresolved falls back to the floor");
        assertEquals(0, clearRule("${delay}").resolvedCooldown(NONE, channels(Map.of("delay", ChannelValue.real(-9)))));
        assertEquals(5, clearRule("${delay}").resolvedCooldown(Optional.of(ChannelValue.real(9)),
                channels(Map.of("delay", ChannelValue.real(5)))), "a named channel wins over the event value");
    }

    @Test
    void outputSyntaxRefusesMalformedBlocksWithItsMessage() {
        assertTrue(BehaviorOutputSyntax.validate("${a}").valid());
        assertTrue(BehaviorOutputSyntax.validate("前缀 ${a").valid(), "an unclosed block is still being typed");
        assertOutputError("${}", "语法块不能为空");
        assertOutputError("${foo($.a)}", "不支持的函数：foo");
        // Arithmetic functions given only literals are refused.
        assertOutputError("${add(1, 2)}", "算术函数至少需要一个路径或函数参数");
        assertOutputError("${round($.x, $.d)}", "函数的配置参数必须是 JSON 字面量");
        assertOutputError("${default(\"x\", 1)}", "函数的第一个参数必须是路径或另一个函数");
        assertOutputError("${text(json($.a))}", "json() 只能作为最外层函数");
        assertOutputError("${clamp($.a, 1)}", "clamp 参数数量错误");
        assertOutputError("${a} ${b[-1]}", "数组下标不能为负数");
        // Two paths in one block with no operator are refused.
        assertOutputError("${a b}", "无法识别的内容");
    }

    /**
     * A malformed source also evaluates to empty, even with an event value present.
     */
    private static void assertOutputError(String source, String message) {
        BehaviorOutputSyntax.Validation validation = BehaviorOutputSyntax.validate(source);
        assertFalse(validation.valid(), source);
        assertTrue(validation.detail().startsWith(message), source + " -> " + validation.detail());
        assertEquals(Optional.empty(), BehaviorOutputSyntax.evaluate(source, Optional.of(ChannelValue.real(1))));
    }

    @Test
    void outputSyntaxKeepsKindsInABlockAndRendersTextAround() {
        Function<String, Optional<ChannelValue>> lookup = channels(Map.of(
                "hp", ChannelValue.real(7.25),
                "on", ChannelValue.bool(true),
                "list", ChannelValue.text("3, yes, true"),
                "input", ChannelValue.text("shadowed")));
        // Event JSON whose "input" field is shadowed by the channel of that name and whose xs is
        // [4, 5, 6].
        Optional<ChannelValue> event = Optional.of(ChannelValue.text("{\"input\":\"event\",\"xs\":[4,5,6]}"));
        assertEquals(Optional.of(ChannelValue.real(7.25)), BehaviorOutputSyntax.evaluate("${hp}", event, lookup));
        assertEquals(Optional.of(ChannelValue.bool(true)), BehaviorOutputSyntax.evaluate("${on}", event, lookup));
        // xs from the event JSON becomes a real vector.
        assertEquals(Optional.of(ChannelValue.real(4, 5, 6)), BehaviorOutputSyntax.evaluate("${xs}", event, lookup));
        // Text around the blocks makes the result text, with each block rendered in place.
        assertEquals(Optional.of(ChannelValue.text("hp=7.25 on=true")),
                BehaviorOutputSyntax.evaluate("hp=${hp} on=${on}", event, lookup));
        assertEquals(Optional.of(ChannelValue.text("shadowed")), BehaviorOutputSyntax.evaluate("${input}", event, lookup),
                "a channel shadows an event field of the same name");
        // The text "3, yes, true" is split on commas; index 1 is "yes".
        assertEquals(Optional.of(ChannelValue.text("yes")), BehaviorOutputSyntax.evaluate("${list[1]}", event, lookup));
        assertEquals(Optional.empty(), BehaviorOutputSyntax.evaluate("x=${missing}", event, lookup),
                "a missing block drops the whole text");
        // 7.25 rounded to one decimal is 7.3.
        assertEquals(Optional.of(ChannelValue.real(7.3)), BehaviorOutputSyntax.evaluate("${round($hp, 1)}", event, lookup));
        assertEquals(Optional.of(ChannelValue.real(-3)), BehaviorOutputSyntax.evaluate("${round($.v, 0)}",
                Optional.of(ChannelValue.text("{\"v\":-2.5}")), lookup), "round is half-up away from zero");
        // xs[2] is 6, clamped to the maximum 5.
        assertEquals(Optional.of(ChannelValue.real(5)), BehaviorOutputSyntax.evaluate("${clamp($.xs[2], 0, 5)}", event, lookup));
        // A minimum above the maximum gives empty.
        assertEquals(Optional.empty(), BehaviorOutputSyntax.evaluate("${clamp($hp, 5, 0)}", event, lookup));
        assertEquals(Optional.empty(), BehaviorOutputSyntax.evaluate("${div($hp, 0)}", event, lookup));
        // 4 + 5 + 6 = 15.
        assertEquals(Optional.of(ChannelValue.real(15)), BehaviorOutputSyntax.evaluate("${sum($.xs)}", event, lookup));
        assertEquals(Optional.of(ChannelValue.text("4-5-6")), BehaviorOutputSyntax.evaluate("${join($.xs, \"-\")}", event, lookup));
        assertEquals(Optional.of(ChannelValue.text("fallback")),
                BehaviorOutputSyntax.evaluate("${default($.none, \"fallback\")}", event, lookup));
        // number() takes the numeric part of "HP: 20".
        assertEquals(Optional.of(ChannelValue.real(20)), BehaviorOutputSyntax.evaluate("${number($.t)}",
                Optional.of(ChannelValue.text("{\"t\":\"HP: 20\"}")), lookup));
        // "7:00 am" converts to 1000; "7:5" is not accepted.
        assertEquals(Optional.of(ChannelValue.real(1000)), BehaviorOutputSyntax.evaluate("${game_time($.t)}",
                Optional.of(ChannelValue.text("{\"t\":\"7:00 am\"}")), lookup));
        assertEquals(Optional.empty(), BehaviorOutputSyntax.evaluate("${game_time($.t)}",
                Optional.of(ChannelValue.text("{\"t\":\"7:5\"}")), lookup));
        assertEquals(Optional.empty(), BehaviorOutputSyntax.evaluate("x".repeat(1030) + "${hp}", event, lookup),
                "text output is capped at 1024 code points");
        assertEquals(Optional.empty(), BehaviorOutputSyntax.evaluate("${hp}" + "x".repeat(1030), event, lookup),
                "a literal after the last block counts toward the cap");
    }

    @Test
    void channelExprFoldsArithmeticAndClampsResolvedValuesOnly() {
        // 7 / 2 is 3.5, which folds to 4.
        assertEquals(4, ChannelExpr.foldInt("7/2"));
        assertEquals(9, ChannelExpr.foldInt("(1 + 2) * 3"));
        // Double negation gives 3; 8 - 2 - 1 = 5 shows left association.
        assertEquals(3, ChannelExpr.foldInt("--3"));
        assertEquals(5, ChannelExpr.foldInt("8-2-1"));
        // Null for division by zero, exponent notation, two numbers with no operator, an unclosed
        // bracket and a value past int range.
        assertNull(ChannelExpr.foldInt("1/0"));
        assertNull(ChannelExpr.foldInt("1e3"));
        assertNull(ChannelExpr.foldInt("2 3"));
        assertNull(ChannelExpr.foldInt("(1 + 2"));
        assertNull(ChannelExpr.foldInt("99999999999"));
        // Empty text, a half-typed block and full-width brackets and minus all count as parsable.
        assertTrue(ChannelExpr.isParsable("") && ChannelExpr.isParsable("${a") && ChannelExpr.isParsable("（20 － 5） * 3"));
        assertFalse(ChannelExpr.isParsable("soon"));
        assertFalse(ChannelExpr.isParsable("${foo($.a)}"));

        Function<String, Optional<ChannelValue>> lookup = channels(Map.of(
                "half", ChannelValue.real(2.5), "flag", ChannelValue.bool(true), "sum", ChannelValue.text("3*2"),
                "vec", ChannelValue.real(1, 2)));
        // 2.5 resolves to 3, true to 1, and the text "3*2" is evaluated to 6.
        assertEquals(3, ChannelExpr.resolveInt("${half}", NONE, lookup));
        assertEquals(1, ChannelExpr.resolveInt("${flag}", NONE, lookup));
        assertEquals(6, ChannelExpr.resolveInt("${sum}", NONE, lookup));
        assertEquals(6.0, ChannelExpr.resolveDouble("${sum}", NONE, lookup));
        assertNull(ChannelExpr.resolveDouble("${vec}", NONE, lookup), "a vector is not a number");
        assertNull(ChannelExpr.resolveInt("${missing}", NONE, lookup));
        // With fallback 5 and range 0..255, 300 clamps to 255 and -4 to 0.
        assertEquals(255, ChannelExpr.resolveInt("300", NONE, lookup, 5, 0, 255));
        assertEquals(0, ChannelExpr.resolveInt("-4", NONE, lookup, 5, 0, 255));
        assertEquals(-1, ChannelExpr.resolveInt("${missing}", NONE, lookup, -1, 0, 255), "the fallback is not clamped");
        // Text resolution renders the block inside the text, or returns the fallback when a block
        // is missing.
        assertEquals("half=2.5", ChannelExpr.resolveText("half=${half}", NONE, lookup, ""));
        assertEquals("fallback", ChannelExpr.resolveText("${missing}", NONE, lookup, "fallback"));

        // Splits on top-level commas, keeps bracketed groups whole, strips the outer brackets and
        // needs exactly the given count, here 3.
        assertEquals(List.of("1", "(2, 3)", "4"), ChannelExpr.components("[1, (2, 3), 4]", 3));
        // A comma inside quotes does not split.
        assertEquals(List.of("\"a,b\"", "2", "3"), ChannelExpr.components("\"a,b\", 2, 3", 3));
        // Two components when three are asked for gives an empty list.
        assertEquals(List.of(), ChannelExpr.components("[1, 2]", 3));
        // An empty component or unbalanced brackets also gives an empty list.
        assertEquals(List.of(), ChannelExpr.components("1, , 3", 3));
        assertEquals(List.of(), ChannelExpr.components("1), (2, 3", 3));
    }

    /**
     * A NOTIFY behaviour with no target; such a rule has the 60-tick cooldown floor seen above.
     */
    private static TriggerRule notifyRule(String valueCondition, String cooldown) {
        TriggerBehavior notify = new TriggerBehavior(UUID.randomUUID(), TriggerBehavior.Type.NOTIFY, "hi",
                Optional.empty(), "", "");
        return new TriggerRule(UUID.randomUUID(), "rule", UUID.randomUUID(), true, rising(),
                new TriggerRule.Action(TriggerRule.ActionType.NOTIFY_OWNER, Optional.empty(), Optional.empty(),
                        Optional.empty(), 0, "note"),
                List.of(notify), valueCondition, 0, 0, cooldown);
    }

    /**
     * A CLEAR action and no behaviours; such a rule has a cooldown floor of 0.
     */
    private static TriggerRule clearRule(String cooldown) {
        return new TriggerRule(UUID.randomUUID(), "rule", UUID.randomUUID(), true, rising(),
                new TriggerRule.Action(TriggerRule.ActionType.CLEAR, Optional.of(UUID.randomUUID()), Optional.empty(),
                        Optional.empty(), 0, ""),
                List.of(), "", 0, 0, cooldown);
    }

    /**
     * A RISING condition with zero thresholds and no text.
     */
    private static TriggerRule.Condition rising() {
        return new TriggerRule.Condition(TriggerRule.ConditionType.RISING, 0.0D, 0.0D, "");
    }
}
