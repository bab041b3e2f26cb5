/*
 * Assigns a display colour to each character of a condition expression for syntax highlighting.
 * `colorize` scans left to right, and each branch hands the scan to a helper that colours a token
 * and returns the index after it. The helpers cover `${...}` references, quoted strings,
 * operators, punctuation and words. Characters no branch claims keep the base text colour, and the
 * returned array always has the same length as the input.
 */
package com.daltedex.maid.client;

import java.util.Arrays;

final class ConditionSyntaxHighlighter {

    /**
     * Opaque ARGB colours; every value has alpha 0xFF.
     */
    static final int TEXT = 0xFF4A3220;
    static final int REFERENCE = 0xFF1F6B3A;
    static final int FIELD = 0xFF1F5F8A;
    static final int OPERATOR = 0xFFA14420;
    static final int NUMBER = 0xFF6B4E12;
    static final int LITERAL = 0xFF5C3D6E;
    static final int SYMBOL = 0xFF8A5A28;
    static final int FUNCTION = 0xFF0F6A6A;

    private ConditionSyntaxHighlighter() {
    }

    static int[] colorize(String value) {
        // A null input yields an empty array.
        String text = value == null ? "" : value;
        int[] colors = new int[text.length()];
        Arrays.fill(colors, TEXT);

        int index = 0;
        while (index < text.length()) {
            // Checked before the single-character symbol test, so a `$` that opens a reference is
            // not coloured as a lone symbol.
            if (text.startsWith("${", index)) {
                index = colorReference(text, index, colors);
                continue;
            }

            char current = text.charAt(index);
            // Quoted text is consumed as a whole, so operators or braces inside it are not
            // re-coloured.
            if (current == '\'' || current == '"') {
                index = colorQuoted(text, index, colors);
                continue;
            }

            if (isOperator(current)) {
                // A hyphen between identifier characters is part of a name, not a minus.
                if (current == '-'
                        && index > 0
                        && isIdentifierPart(text.charAt(index - 1))
                        && index + 1 < text.length()
                        && isIdentifierPart(text.charAt(index + 1))) {
                    colors[index] = TEXT;
                    index++;
                } else {
                    colors[index] = OPERATOR;
                    index++;
                }
                continue;
            }
            if (isSymbol(current)) {
                colors[index] = SYMBOL;
                index++;
                continue;
            }
            // A word may start with a letter, an underscore or a digit, so bare numbers go through
            // the same word path.
            if (isIdentifierStart(current) || Character.isDigit(current)) {
                index = colorWord(text, index, colors);
                continue;
            }
            // Whitespace and any other unclaimed character stay TEXT.
            index++;
        }
        return colors;
    }

    /**
     * Consumes identifier characters plus any hyphen followed by one, so "foo-bar" is a single
     * word; a '.' ends the word, so "1.5" becomes a number, a symbol and another number.
     */
    private static int colorWord(String text, int start, int[] colors) {
        int end = start + 1;
        while (end < text.length()
                && (isIdentifierPart(text.charAt(end))
                || text.charAt(end) == '-' && end + 1 < text.length() && isIdentifierPart(text.charAt(end + 1)))) {
            end++;
        }
        String word = text.substring(start, end);
        // Whitespace is skipped only to look ahead; "add (" still counts as a call, and the spaces
        // keep their TEXT colour.
        int lookahead = end;
        while (lookahead < text.length() && Character.isWhitespace(text.charAt(lookahead))) {
            lookahead++;
        }
        int color = TEXT;
        if (lookahead < text.length() && text.charAt(lookahead) == '(' && isFunction(word)) {
            color = FUNCTION;
        } else if (isKeyword(word)) {
            color = NUMBER;
        } else if (isNumericLiteral(word)) {
            color = NUMBER;
        }
        fill(colors, start, end, color);
        return end;
    }

    /**
     * Accepts an optional sign, digits, at most one '.' before any exponent, and one e/E after a
     * digit with an optional sign; "12" and "1e5" pass, "2x" fails, and at least one digit is
     * required.
     */
    private static boolean isNumericLiteral(String word) {
        if (word.isEmpty()) {
            return false;
        }
        int index = word.charAt(0) == '+' || word.charAt(0) == '-' ? 1 : 0;
        if (index >= word.length()) {
            return false;
        }
        boolean digit = false;
        boolean decimal = false;
        boolean exponent = false;
        while (index < word.length()) {
            char value = word.charAt(index);
            if (Character.isDigit(value)) {
                digit = true;
                index++;
            } else if (value == '.' && !decimal && !exponent) {
                decimal = true;
                index++;
            } else if ((value == 'e' || value == 'E') && digit && !exponent) {
                exponent = true;
                index++;
                if (index < word.length() && (word.charAt(index) == '+' || word.charAt(index) == '-')) {
                    index++;
                }
            } else {
                return false;
            }
        }
        return digit;
    }

    /**
     * Colours `${` and the closing `}` as symbols and returns the index after the `}`; an unclosed
     * reference runs to the end of the text.
     */
    private static int colorReference(String text, int start, int[] colors) {
        fill(colors, start, Math.min(text.length(), start + 2), SYMBOL);
        int index = start + 2;
        boolean field = false;
        while (index < text.length()) {
            char current = text.charAt(index);
            if (current == '}') {
                colors[index] = SYMBOL;
                return index + 1;
            }
            // After the first '.', '[' or ']', the rest is a field path; in "${maid.health}",
            // "maid" gets REFERENCE and "health" gets FIELD.
            if (current == '.' || current == '[' || current == ']') {
                colors[index] = SYMBOL;
                field = true;
                index++;
                continue;
            }
            // A quoted key such as ['x'] is coloured as a literal, and the whole string is
            // consumed, so a '}' inside the quotes does not close the reference.
            if (current == '\'' || current == '"') {
                index = colorQuoted(text, index, colors);
                field = true;
                continue;
            }
            if (Character.isWhitespace(current)) {
                colors[index] = TEXT;
                index++;
                continue;
            }
            colors[index] = field ? FIELD : REFERENCE;
            index++;
        }
        return index;
    }

    /**
     * Marks both quote characters as SYMBOL and everything between them as LITERAL; an
     * unterminated string colours the rest of the text as literal.
     */
    private static int colorQuoted(String text, int start, int[] colors) {
        char quote = text.charAt(start);
        int index = start;
        colors[index++] = SYMBOL;
        while (index < text.length()) {
            char current = text.charAt(index);
            colors[index++] = LITERAL;
            // A backslash also consumes the next character, so an escaped quote does not end the
            // string.
            if (current == '\\' && index < text.length()) {
                colors[index++] = LITERAL;
                continue;
            }
            if (current == quote) {
                colors[index - 1] = SYMBOL;
                break;
            }
        }
        return index;
    }

    private static int colorNumber(String text, int start, int[] colors) {
        int index = start;
        boolean exponent = false;
        while (index < text.length()) {
            char current = text.charAt(index);
            if (Character.isDigit(current) || current == '.') {
                colors[index++] = NUMBER;
            } else if (!exponent && (current == 'e' || current == 'E')) {
                exponent = true;
                colors[index++] = NUMBER;
                if (index < text.length() && (text.charAt(index) == '+' || text.charAt(index) == '-')) {
                    colors[index++] = NUMBER;
                }
            } else {
                break;
            }
        }
        return index;
    }

    /**
     * The bounds are clamped to the array, so a fill near the end of the text cannot go out of
     * range.
     */
    private static void fill(int[] colors, int start, int end, int color) {
        Arrays.fill(colors, Math.max(0, start), Math.min(colors.length, end), color);
    }

    private static boolean isOperator(char value) {
        return value == '=' || value == '!' || value == '>' || value == '<'
                || value == '+' || value == '-' || value == '*' || value == '/'
                || value == '&' || value == '|';
    }

    private static boolean isSymbol(char value) {
        return value == '$' || value == '{' || value == '}' || value == '[' || value == ']'
                || value == '(' || value == ')' || value == '.' || value == ',';
    }

    private static boolean isIdentifierStart(char value) {
        return Character.isLetter(value) || value == '_';
    }

    private static boolean isIdentifierPart(char value) {
        return Character.isLetterOrDigit(value) || value == '_';
    }

    private static boolean isFunction(String word) {
        return word.equalsIgnoreCase("add")
                || word.equalsIgnoreCase("sub")
                || word.equalsIgnoreCase("mul")
                || word.equalsIgnoreCase("div");
    }

    private static boolean isKeyword(String word) {
        return word.equalsIgnoreCase("true")
                || word.equalsIgnoreCase("false")
                || word.equalsIgnoreCase("null");
    }
}
