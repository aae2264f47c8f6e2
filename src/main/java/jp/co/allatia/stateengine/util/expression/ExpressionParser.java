/*
 * Splits an expression string into text tokens in a single pass over a StringReader.
 * ExpressionReader skips whitespace and un-reads the first character of the next token, then
 * selectReader picks one of four lambda readers by that character. Each reader consumes its token
 * with read, using peek where it must stop before a character. mark and reset drive both the
 * look-ahead and the whitespace skip, so the reader must be positioned at the token start when a
 * lambda is called.
 */
package jp.co.allatia.stateengine.util.expression;

import java.io.IOException;
import java.io.StringReader;

import jp.co.allatia.stateengine.exceptions.FormatException;
import jp.co.allatia.stateengine.util.expression.reader.ElementReader;

/**
 * 式の字句解析.
 * <p>
 * {@link ExpressionReader}で式を要素（トークン）に分ける。空白は区切りとして読み飛ばす。要素は次のとおり。
 * <ul>
 * <li>文字列：'…' または "…"（囲みの引用符を含む。\ の次の文字はそのまま取り込む）</li>
 * <li>演算子：== != &lt;= &gt;= &amp;&amp; || &lt; &gt; = ! + - * / %（長い方を優先）</li>
 * <li>区切り：( ) [ ] ,</li>
 * <li>語：上記以外の文字の並び（数値、DSL名、ns#名前、関数名 等）</li>
 * </ul>
 * 例：{@code 金額 >= (単価 * 1.5) && 区分 != "A B"} は
 * 「金額」「>=」「(」「単価」「*」「1.5」「)」「&&」「区分」「!=」「"A B"」となる。
 */
public final class ExpressionParser {

    /** 区切り文字 */
    private static final String SPLITTER_CHARS = "()[],";
    /** 演算子に使われる文字 */
    private static final String OPERATOR_CHARS = "=!<>&|+-*/%";
    /** 二文字の演算子 */
    private static final String[] TWO_CHAR_OPERATORS = { "==", "!=", "<=", ">=", "&&", "||" };
    /** 一文字だけで演算子となる文字 */
    private static final String ONE_CHAR_OPERATORS = "=!<>+-*/%";

    private ExpressionParser() {
    }

    /**
     * 式の要素.
     */
    public static class Element {

        private final String text;

        public Element(String text) {
            this.text = text;
        }

        /**
         * @return 式に書かれたままの要素の文字列
         */
        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * 式を先頭から要素ごとに読むリーダー.
     */
    public static class ExpressionReader extends StringReader {

        public ExpressionReader(String expression) {
            super(expression);
        }

        /**
         * 次の要素を読む。
         *
         * @return 要素、式の終わりではnull
         * @throws FormatException 閉じていない文字列、単独の「&」「|」の場合
         * @throws IOException     リーダーを閉じた後に読んだ場合
         */
        public Element readToken() throws FormatException, IOException {
            int c;
            do {
                // A StringReader ignores the read-ahead limit, so mark(0) still lets reset return
                // to the character about to be read.
                mark(0);
                c = read();
            } while (c != -1 && Character.isWhitespace(c));
            if (c == -1) {
                return null;
            }
            // Un-reads the first non-space character so the chosen reader sees the token from its
            // start, including an opening quote or operator.
            reset();
            // c is known not to be -1 here, so the cast gives the real character.
            return selectReader((char) c).read(this);
        }

        /**
         * 次の文字を読まずに返す。式の終わりでは-1。
         */
        int peek() throws IOException {
            // Used by OPERATOR and WORD to decide whether to consume the next character.
            mark(0);
            int c = read();
            reset();
            return c;
        }
    }

    /**
     * 先頭の文字で要素の読み方を選ぶ。
     */
    private static ElementReader selectReader(char c) {
        // The character sets do not overlap, so each first character maps to exactly one reader; a
        // character in none of them starts a word.
        if (c == '\'' || c == '"') {
            return QUOTED;
        }
        if (SPLITTER_CHARS.indexOf(c) >= 0) {
            return SPLITTER;
        }
        if (OPERATOR_CHARS.indexOf(c) >= 0) {
            return OPERATOR;
        }
        return WORD;
    }

    /** 文字列：開始と同じ引用符までを読む */
    private static final ElementReader QUOTED = reader -> {
        // Consumes the opening quote; the returned text keeps both quotes.
        char quote = (char) reader.read();
        StringBuilder sb = new StringBuilder().append(quote);
        int c;
        while ((c = reader.read()) != -1) {
            sb.append((char) c);
            // A backslash and the character after it are kept as written, so an escaped quote does
            // not close the string; escapes are not decoded.
            if (c == '\\') {
                int next = reader.read();
                if (next == -1) {
                    // A backslash as the last character leaves the string unclosed and falls
                    // through to the error.
                    break;
                }
                sb.append((char) next);
            } else if (c == quote) {
                return new Element(sb.toString());
            }
        }
        // Example: 'abc with no closing quote reads to the end and fails with 'abc in the message.
        throw new FormatException("文字列が閉じられていません。「" + sb + "」");
    };

    /** 区切り：一文字 */
    private static final ElementReader SPLITTER = reader -> new Element(String.valueOf((char) reader.read()));

    /** 演算子：二文字の演算子を優先して読む */
    private static final ElementReader OPERATOR = reader -> {
        char first = (char) reader.read();
        // peek leaves the second character unread unless it completes a two-character operator.
        int second = reader.peek();
        if (second != -1) {
            String two = new String(new char[] { first, (char) second });
            for (String op : TWO_CHAR_OPERATORS) {
                if (op.equals(two)) {
                    // Consumes the second character only after a match: for >= both are taken, for
                    // >5 the 5 is left for the next token.
                    reader.read();
                    return new Element(two);
                }
            }
        }
        // & and | are operator characters but not one-character operators, so a lone & or |, as in
        // a & b, fails here.
        if (ONE_CHAR_OPERATORS.indexOf(first) < 0) {
            throw new FormatException("不正な演算子です。「" + first + "」");
        }
        return new Element(String.valueOf(first));
    };

    /** 語：空白・引用符・区切り・演算子の文字の手前まで読む */
    private static final ElementReader WORD = reader -> {
        // Stops before a quote, splitter or operator character without consuming it, so a+b yields
        // a, +, b; - is an operator character, so -3 reads as - and 3, while a dot is not a stop
        // character, so 1.5 and ns#name stay one word.
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = reader.peek()) != -1 && !Character.isWhitespace(c) && c != '\'' && c != '"'
                && SPLITTER_CHARS.indexOf(c) < 0 && OPERATOR_CHARS.indexOf(c) < 0) {
            sb.append((char) reader.read());
        }
        // Never empty when reached from readToken, since the first character is not whitespace and
        // belongs to no other set.
        return new Element(sb.toString());
    };
}
