/*
 * Splits a template string into highlighted spans for display. `spans` normalizes the text, finds
 * each `${` … `}` hole, and emits TEXT for literal runs and DELIM for the opener and closer. It
 * hands each hole body to `tokenizeBody`, which appends STRING, PATH, NUMBER, KEYWORD, FUNCTION,
 * PUNCT, ERROR or TEXT spans using the scan helpers. The spans are appended in order and cover the
 * normalized text without gaps. `lineSpans` clips that list to one range, and `color` turns each
 * kind into an int color for one of two skins.
 */
package com.daltedex.maid.client;

import com.daltedex.maid.config.BehaviorOutputSyntax;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All-static holder; the private constructor keeps it from being instantiated.
 */
final class OutputSyntaxHighlighter {
    /**
     * Token categories assigned by the scanner; the switch in `color` must have a case for each
     * one.
     */
    enum Kind {
        TEXT,
        DELIM,
        FUNCTION,
        PATH,
        STRING,
        NUMBER,
        KEYWORD,
        PUNCT,
        ERROR
    }

    /**
     * Half-open range [start, end) into the normalized text; a zero-length span is allowed, but a
     * negative length throws.
     */
    record Span(int start, int end, Kind kind) {
        Span {
            if (end < start) {
                throw new IllegalArgumentException("end < start");
            }
        }

        int length() {
            return end - start;
        }
    }

    private OutputSyntaxHighlighter() {
    }

    // A malformed template (unterminated `${`, stray `}`) still yields spans; anything the
    // scanner cannot classify degrades to TEXT.
    static List<Span> spans(String source) {
        // Null input is treated as the empty string.
        String text = source == null ? "" : source;
        // Every offset produced below indexes into this normalized string.
        String norm = BehaviorOutputSyntax.normalize(text);
        ArrayList<Span> spans = new ArrayList<>();
        int cursor = 0;
        while (cursor < norm.length()) {
            int open = indexOfOpen(norm, cursor);
            if (open < 0) {
                spans.add(new Span(cursor, norm.length(), Kind.TEXT));
                break;
            }
            if (open > cursor) {
                spans.add(new Span(cursor, open, Kind.TEXT));
            }
            spans.add(new Span(open, open + 2, Kind.DELIM));
            // Example: "a${x}b" gives TEXT[0,1), DELIM[1,3), PATH[3,4) for x, DELIM[4,5),
            // TEXT[5,6).
            int close = findClosing(norm, open + 2);
            int bodyEnd = close < 0 ? norm.length() : close;
            tokenizeBody(norm, open + 2, bodyEnd, spans);
            if (close < 0) {
                // Unterminated hole: the rest of the text is highlighted as its body.
                break;
            }
            spans.add(new Span(close, close + 1, Kind.DELIM));
            cursor = close + 1;
        }
        // Empty input yields a single zero-length TEXT span, so callers always receive at least
        // one element.
        if (spans.isEmpty()) {
            spans.add(new Span(0, 0, Kind.TEXT));
        }
        return spans;
    }

    private static int indexOfOpen(String text, int from) {
        // The Math.max keeps a negative start from reaching indexOf.
        return text.indexOf("${", Math.max(0, from));
    }

    static List<Span> lineSpans(String source, int lineBegin, int lineEnd) {
        String text = source == null ? "" : source;
        // The range is clamped into [0, length] and `to` is kept at or above `from`, so an
        // inverted range yields an empty list.
        int from = Math.max(0, Math.min(lineBegin, text.length()));
        int to = Math.max(from, Math.min(lineEnd, text.length()));
        ArrayList<Span> result = new ArrayList<>();
        // Rescans the whole text on every call, so each line's cost grows with the full text
        // length.
        for (Span span : spans(text)) {
            int start = Math.max(span.start(), from);
            int end = Math.min(span.end(), to);
            // Spans outside the range are dropped, and partly overlapping ones are trimmed while
            // keeping their kind.
            if (start < end) {
                result.add(new Span(start, end, span.kind()));
            }
        }
        return result;
    }

    // Skips quoted text and nested parentheses/brackets, so a `}` inside an argument does not
    // close the hole.
    private static int findClosing(String source, int start) {
        // A `}` closes the hole only when both counters are zero; an unmatched `)` or `]` leaves a
        // counter negative, so no later `}` matches and the hole is treated as unterminated.
        int depth = 0;
        int bracket = 0;
        boolean quoted = false;
        boolean escaped = false;
        for (int index = start; index < source.length(); index++) {
            char value = source.charAt(index);
            // Inside quotes, a backslash escapes the next character, so `\"` does not end the
            // string.
            if (quoted) {
                if (escaped) {
                    escaped = false;
                } else if (value == '\\') {
                    escaped = true;
                } else if (value == '"') {
                    quoted = false;
                }
            } else if (value == '"') {
                quoted = true;
            } else if (value == '(') {
                depth++;
            } else if (value == ')') {
                depth--;
            } else if (value == '[') {
                bracket++;
            } else if (value == ']') {
                bracket--;
            } else if (value == '}' && depth == 0 && bracket == 0) {
                return index;
            }
        }
        return -1;
    }

    private static void tokenizeBody(String text, int start, int end, List<Span> spans) {
        int cursor = start;
        while (cursor < end) {
            char value = text.charAt(cursor);
            // A whole whitespace run becomes one TEXT span.
            if (Character.isWhitespace(value)) {
                int stop = skipRun(text, cursor, end, true);
                spans.add(new Span(cursor, stop, Kind.TEXT));
                cursor = stop;
            } else if (value == '"') {
                int close = scanQuoted(text, cursor, end);
                // A string with no closing quote runs to the body end and is marked ERROR.
                Kind kind = close < 0 ? Kind.ERROR : Kind.STRING;
                spans.add(new Span(cursor, close < 0 ? end : close + 1, kind));
                cursor = close < 0 ? end : close + 1;
            } else if (value == '$' || value == '.' || value == '[') {
                int stop = scanPath(text, cursor, end);
                spans.add(new Span(cursor, stop, Kind.PATH));
                cursor = stop;
            } else if (Character.isLetter(value) || value == '_' || Character.isDigit(value)
                    || ((value == '-' || value == '+') && cursor + 1 < end && Character.isDigit(text.charAt(cursor + 1)))) {
                // One word scan serves both the classification and the function-call check.
                int stop = scanWord(text, cursor, end);
                // Example: "1.5e3" — scanWord stops at the dot (stop = 1), scanNumber reaches 5,
                // and the word "1.5e3" classifies as NUMBER.
                if (Character.isDigit(value) || value == '-' || value == '+') {
                    // A number may continue past the word scan with a fraction or exponent.
                    stop = Math.max(stop, scanNumber(text, cursor, end));
                }
                String word = text.substring(cursor, stop);
                // classifyWord also looks past `stop` to detect a following parenthesis.
                spans.add(new Span(cursor, stop, classifyWord(word, text, stop, end)));
                cursor = stop;
            } else if (value == '(' || value == ')' || value == ',' || value == '{' || value == '}') {
                // Only braces nested inside parentheses or brackets reach here, because
                // findClosing ends the body at the first top-level `}`.
                spans.add(new Span(cursor, cursor + 1, Kind.PUNCT));
                cursor++;
            } else {
                spans.add(new Span(cursor, cursor + 1, Kind.TEXT));
                cursor++;
            }
        }
        if (start == end) {
            return;
        }
    }

    private static boolean isKeyword(String word) {
        // Matching is case-insensitive, so "TRUE" and "Null" are keywords too.
        String lower = word.toLowerCase(java.util.Locale.ROOT);
        return lower.equals("true") || lower.equals("false") || lower.equals("null");
    }

    /**
     * The first character is taken as already part of the word. A hyphen is kept only when a
     * letter or digit follows, so "foo-bar" is one word but "foo-" stops before the hyphen.
     */
    private static int scanWord(String text, int cursor, int end) {
        int index = cursor + 1;
        while (index < end) {
            char value = text.charAt(index);
            if (Character.isLetterOrDigit(value) || value == '_') {
                index++;
            } else if (value == '-' && index + 1 < end && Character.isLetterOrDigit(text.charAt(index + 1))) {
                index++;
            } else {
                break;
            }
        }
        return index;
    }

    private static Kind classifyWord(String word, String text, int stop, int end) {
        int after = stop;
        // Skips whitespace so "upper (x)" still counts as a call.
        while (after < end && Character.isWhitespace(text.charAt(after))) {
            after++;
        }
        // FUNCTION requires both a listed name (compared lowercased) and a following `(`; an
        // unlisted name before `(` falls through to the later checks.
        if (after < end && text.charAt(after) == '('
                && BehaviorOutputSyntax.FUNCTION_NAMES.contains(word.toLowerCase(java.util.Locale.ROOT))) {
            return Kind.FUNCTION;
        }
        if (isKeyword(word)) {
            return Kind.KEYWORD;
        }
        if (isNumericLiteral(word)) {
            return Kind.NUMBER;
        }
        // Anything else, such as a bare identifier, is highlighted as a path.
        return Kind.PATH;
    }

    /**
     * Accepts an optionally signed decimal with an optional fraction and an optional exponent.
     */
    private static boolean isNumericLiteral(String token) {
        if (token.isEmpty()) {
            return false;
        }
        // A lone sign with no digits after it is rejected.
        int index = (token.charAt(0) == '+' || token.charAt(0) == '-') ? 1 : 0;
        if (index >= token.length()) {
            return false;
        }
        boolean digits = false;
        boolean dot = false;
        boolean exp = false;
        for (; index < token.length(); index++) {
            char value = token.charAt(index);
            if (Character.isDigit(value)) {
                digits = true;
            } else if (value == '.' && !dot && !exp) {
                dot = true;
            } else if ((value == 'e' || value == 'E') && digits && !exp) {
                exp = true;
                if (index + 1 < token.length() && (token.charAt(index + 1) == '+' || token.charAt(index + 1) == '-')) {
                    index++;
                }
            } else {
                return false;
            }
        }
        return digits;
    }

    private static int skipRun(String text, int cursor, int end, boolean whitespace) {
        // Advances while each character's whitespace status equals the flag.
        while (cursor < end && Character.isWhitespace(text.charAt(cursor)) == whitespace) {
            cursor++;
        }
        return cursor;
    }

    private static int skipIdentifier(String text, int cursor, int end) {
        while (cursor < end) {
            char value = text.charAt(cursor);
            // Unlike scanWord, a hyphen is accepted here with no lookahead.
            if (Character.isLetterOrDigit(value) || value == '_' || value == '-') {
                cursor++;
            } else {
                break;
            }
        }
        return cursor;
    }

    private static int scanQuoted(String text, int cursor, int end) {
        boolean escaped = false;
        // Starts just after the opening quote at `cursor` and returns the index of the closing
        // quote.
        for (int index = cursor + 1; index < end; index++) {
            char value = text.charAt(index);
            if (escaped) {
                escaped = false;
            } else if (value == '\\') {
                escaped = true;
            } else if (value == '"') {
                return index;
            }
        }
        // Unterminated: the caller marks the rest of the body as an error.
        return -1;
    }

    private static int scanPath(String text, int cursor, int end) {
        int index = cursor;
        // Example: `$.a["b"]` — the dollar sign, then `.a` through skipIdentifier, then the quoted
        // index through scanQuoted and the closing bracket, all become one PATH token.
        if (index < end && text.charAt(index) == '$') {
            index++;
        }
        while (index < end) {
            char value = text.charAt(index);
            if (value == '.') {
                index++;
                index = skipIdentifier(text, index, end);
            } else if (value == '[') {
                index++;
                if (index < end && text.charAt(index) == '"') {
                    int close = scanQuoted(text, index, end);
                    index = close < 0 ? end : close + 1;
                } else {
                    // An unquoted index runs to the next `]` or to the body end.
                    while (index < end && text.charAt(index) != ']') {
                        index++;
                    }
                }
                if (index < end && text.charAt(index) == ']') {
                    index++;
                }
            } else if (Character.isLetterOrDigit(value) || value == '_' || value == '-') {
                // A bare identifier segment is consumed whole.
                index = skipIdentifier(text, index, end);
            } else {
                break;
            }
        }
        // Guarantees progress of at least one character, e.g. for a lone `$` followed by a space.
        return Math.max(cursor + 1, index);
    }

    private static int scanNumber(String text, int cursor, int end) {
        int index = cursor;
        if (index < end && (text.charAt(index) == '-' || text.charAt(index) == '+')) {
            index++;
        }
        while (index < end && Character.isDigit(text.charAt(index))) {
            index++;
        }
        // An optional fraction follows the integer digits.
        if (index < end && text.charAt(index) == '.') {
            index++;
            while (index < end && Character.isDigit(text.charAt(index))) {
                index++;
            }
        }
        if (index < end && (text.charAt(index) == 'e' || text.charAt(index) == 'E')) {
            int save = index;
            index++;
            if (index < end && (text.charAt(index) == '+' || text.charAt(index) == '-')) {
                index++;
            }
            int digits = index;
            while (index < end && Character.isDigit(text.charAt(index))) {
                index++;
            }
            // An `e` with no digits after it is given back. For "2ex", scanNumber returns 1, but
            // scanWord's stop of 3 wins, and "2ex" then classifies as PATH.
            if (digits == index) {
                index = save;
            }
        }
        // At least one character is always consumed, even for a lone sign.
        return Math.max(cursor + 1, index);
    }

    /**
     * Each kind has a fixed pair of int colors: the first is used when housekeeperSkin is true,
     * the second otherwise. The switch is exhaustive over Kind, so adding a kind requires a new
     * case.
     */
    static int color(Kind kind, boolean housekeeperSkin) {
        return switch (kind) {
            case TEXT -> housekeeperSkin ? -11914720 : -9418706;
            case DELIM -> housekeeperSkin ? -6208480 : -4694984;
            case FUNCTION -> housekeeperSkin ? -15766934 : -12751985;
            case PATH -> housekeeperSkin ? -13669574 : -12620982;
            case STRING -> housekeeperSkin ? -7718308 : -7714198;
            case NUMBER -> housekeeperSkin ? -8758768 : -7706080;
            case KEYWORD -> housekeeperSkin ? -10732178 : -9811318;
            case PUNCT -> housekeeperSkin ? -9745870 : -7705776;
            case ERROR -> housekeeperSkin ? -5230544 : -4177856;
        };
    }
}
