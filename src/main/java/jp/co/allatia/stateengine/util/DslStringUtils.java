/*
 * Protects quoted DSL text while it passes through YAML handling, and restores it afterwards.
 * Reading a file places a marker string just inside every single- or double-quoted span. The
 * getOrignal methods strip these markers from a whole text, while getOrignalYamlDateString and
 * getLogConditionStr strip them from the two ends of one value. The remaining methods report
 * characters that are not allowed in DSL names, and split expressions on delimiters that lie
 * outside quotes and parentheses.
 */
package jp.co.allatia.stateengine.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DslStringUtils {

    // 文字列中で''と""囲うＤＳＬ内容、特殊文字は置き換える
    private static String getEngineStr(String text) {
        // Scans one character at a time. The stack never holds more than one quote, because a
        // quote is pushed only when the stack is empty. A quote of the other kind inside an open
        // span is copied as plain text. For example, in a 'b "c' d the single quotes receive
        // markers and the double quote is kept as is. The stack is local to each call, so an
        // unclosed quote stays open only until the end of that line.
        StringBuilder sb = new StringBuilder();
        Stack<String> stack = new Stack<String>();
        for (int i = 0; i < text.length(); i++) {
            String subStr = text.substring(i, i + 1);
            if (subStr.equals("'") && stack.isEmpty()) {
                stack.push(subStr);
                sb.append("'abcdefluxengine_");
            } else if (subStr.equals("'") && stack.contains("'")) {
                stack.pop();
                sb.append("abcdefluxengine_'");
            } else if (subStr.equals("\"") && stack.isEmpty()) {
                stack.push(subStr);
                sb.append("\"" + "fluxengineabcde_");
            } else if (subStr.equals("\"") && stack.contains("\"")) {
                stack.pop();
                sb.append("fluxengineabcde_" + "\"");
            } else {
                sb.append(subStr);
            }
        }
        return sb.toString();
    }

    // ファイルを読み込み、各行で''と""囲うＤＳＬ内容、特殊文字は置き換える
    /**
     * @param file
     * @return String
     */
    public static String letterReplace(File file) {
        BufferedReader br;
        try {
            // Each line is processed on its own, so a quoted span never crosses a line break. The
            // platform line separator is appended after every line, including the last one. Any
            // failure, such as a missing file, is rethrown as a RuntimeException that names the
            // file.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append((getEngineStr(line)) + System.getProperty("line.separator"));
            }
            br.close();
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("ファイル操作リード失敗。"
                    + " ファイル名:「" + file.getName() + "」", e);
        }
    }

    public static String getOrignalYamlStr(String text) {
        // Null or empty text is returned unchanged. Double-quote markers are removed first, then
        // single-quote markers. In each group the quote character is kept and only the marker text
        // is dropped, so a marked "abc" goes back to "abc". Each loop repeats until indexOf finds
        // no marker left.
        if (StringUtils.isNotEmpty(text)) {
            while (text.indexOf("\"fluxengineabcde_") != -1) {
                text = text.replace("\"fluxengineabcde_", "\"");
            }
            while (text.indexOf("fluxengineabcde_\"") != -1) {
                text = text.replace("fluxengineabcde_\"", "\"");
            }
            while (text.indexOf("fluxengineabcde_") != -1) {
                text = text.replace("fluxengineabcde_", "");
            }
            while (text.indexOf("'abcdefluxengine_") != -1) {
                text = text.replace("'abcdefluxengine_", "'");
            }
            while (text.indexOf("abcdefluxengine_'") != -1) {
                text = text.replace("abcdefluxengine_'", "'");
            }
            while (text.indexOf("abcdefluxengine_") != -1) {
                text = text.replace("abcdefluxengine_", "");
            }
        }
        return text;
    }

    public static String getOrignalYamlDateStr(String text) {
        if (StringUtils.isNotEmpty(text)) {
            // Works like getOrignalYamlStr, but for the date marker, which getEngineStr never
            // inserts.
            while (text.indexOf("\"allatia12345_") != -1) {
                text = text.replace("\"allatia12345_", "\"");
            }
            while (text.indexOf("allatia12345_\"") != -1) {
                text = text.replace("allatia12345_\"", "\"");
            }
            while (text.indexOf("allatia12345_") != -1) {
                text = text.replace("allatia12345_", "");
            }
        }
        return text;
    }

    public static String getOrignalYaml(String text) {
        // Applies both restorations to the same text, quote markers first. Null or empty text
        // passes through unchanged.
        text = getOrignalYamlStr(text);
        text = getOrignalYamlDateStr(text);
        return text;
    }

    // ＤＳＬコンパイル時日付のゴレを解く
    public static String getOrignalYamlDateString(String text) {
        if (StringUtils.isNotEmpty(text)) {
            // Strips the date marker only when it appears at both ends. The +1 and -1 also skip
            // the enclosing double quotes, so those are dropped as well. For example, a quote,
            // marker, abc, marker, quote becomes abc. Text with a marker at only one end is
            // returned unchanged.
            if (text.startsWith("\"allatia12345_") && text.endsWith("allatia12345_\"")) {
                text = text.substring(
                        "allatia12345_".length() + 1,
                        text.length() - "allatia12345_".length() - 1);
            } else if (text.startsWith("allatia12345_") && text.endsWith("allatia12345_")) {
                text = text.substring(
                        "allatia12345_".length(),
                        text.length() - "allatia12345_".length());
            }

        }
        return text;
    }

    // ＤＳＬコンパイル時状態遷移ログの条件式のゴレを解く
    public static String getLogConditionStr(String text) {
        // Expects non-null text, because startsWith is called directly. The double-quote layer is
        // removed first, then the single-quote layer. A value marked with both is therefore fully
        // unwrapped, and the quote characters beside each marker are dropped along with it.
        if (text.startsWith("\"fluxengineabcde_") && text.endsWith("fluxengineabcde_\"")) {
            text = text.substring(
                    "fluxengineabcde_".length() + 1,
                    text.length() - "fluxengineabcde_".length() - 1);
        } else if (text.startsWith("fluxengineabcde_") && text.endsWith("fluxengineabcde_")) {
            text = text.substring(
                    "fluxengineabcde_".length(),
                    text.length() - "fluxengineabcde_".length());
        }
        if (text.startsWith("'abcdefluxengine_") && text.endsWith("abcdefluxengine_'")) {
            text = text.substring(
                    "abcdefluxengine_".length() + 1,
                    text.length() - "abcdefluxengine_".length() - 1);
        } else if (text.startsWith("abcdefluxengine_") && text.endsWith("abcdefluxengine_")) {
            text = text.substring(
                    "abcdefluxengine_".length(),
                    text.length() - "abcdefluxengine_".length());
        }
        return text;
    }

    // 文字列中に連続するＣｈａｒａｃｔｅｒ' 'を１スペースに変更
    public static String replaceMultiSpaceToOne(String text) {
        // Collapses only the space character; tabs and other whitespace are left alone. For
        // example, "a   b" becomes "a b".
        return text.replaceAll(" +", " ");
    }

    // 各種非法な記号は取れる
    public static String getIlleaglCharacter(String inputStr)  {
        // Returns null, not an empty string, for null or empty input. Pattern matches are
        // collected first. After that, every character following the first one that is not an
        // identifier part is added, in order. The first character is left to
        // getFirstIlleaglCharacter.
        if (StringUtils.isEmpty(inputStr)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Pattern pattern = Pattern.compile(
                "[`~!@#$%^&*()+=|{}':;',\\[\\]》.<>/?~！@#￥%……&*（）——\\-+|{}【】‘；：”“’。，、？]Γ");
        Matcher matcher = pattern.matcher(inputStr);
        while (matcher.find()) {
            sb.append(matcher.group());
        }
        String tail = inputStr.substring(1);
        for (int i = 0; i < tail.length(); i++) {
            if (!Character.isJavaIdentifierPart(tail.charAt(i)) && !Character.isDigit(tail.charAt(i))) {
                sb.append(tail.substring(i,i+1));
            }
        }
        return sb.toString();
    }

    // 非法な記号は取れる
    public static String getFirstIlleaglCharacter(String inputStr) {
        if (StringUtils.isEmpty(inputStr)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Returns an empty string when the first character is acceptable. The $ and fullwidth ＄
        // checks are needed because Java treats both as identifier starts, so the first test never
        // reports them. For the same reason they can never be appended twice.
        if (!Character.isJavaIdentifierStart(inputStr.charAt(0))) {
            sb.append(inputStr.substring(0, 1));
        }
        String sl = "$";
        if (inputStr.substring(0, 1).equals(sl)) {
            sb.append(inputStr.substring(0, 1));
        }
        String dl = "＄";
        if (inputStr.substring(0, 1).equals(dl)) {
            sb.append(inputStr.substring(0, 1));
        }
        return sb.toString();
    }

    // ＤＳＬ変数名、エイリアス名、状態名...等の名前として有効ならtrueを返す
    public static boolean isValidJavaIdentifier(String inputStr) {
        // Empty input gives false, and null input makes length() throw NullPointerException. A
        // leading digit fails isJavaIdentifierStart, so "1state" is false while "state1" is true.
        if (inputStr.length() == 0) {
            return false;
        }
        if (!Character.isJavaIdentifierStart(inputStr.charAt(0))) {
            return false;
        }
        String tail = inputStr.substring(1);
        for (int i = 0; i < tail.length(); i++) {
            if (!Character.isJavaIdentifierPart(tail.charAt(i)) && !Character.isDigit(tail.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static String[] splitDot(String text) {
        // Each of these methods hands a fixed delimiter set to split. Delimiters inside quotes or
        // parentheses stay in their part, so splitDot of a.b("x.y") gives a and b("x.y").
        return split(Sets.newHashSet('.'), text);
    }

    public static String[] splitCanma(String text) {
        return split(Sets.newHashSet(','), text);
    }

    public static String[] splitOperator(String text) {
        // The minus sign is a delimiter here, so a leading negative sign as in -1 produces an
        // empty first part followed by 1.
        return split(Sets.newHashSet('+', '-', '*', '/'), text);
    }

    // 引用符と括弧の外にある区切り文字で分割する
    public static String[] split(Set<Character> splitStr, String text) {
        // The stack records open quotes and parentheses, and a delimiter splits only when the
        // stack is empty. Delimiters that split are dropped from the parts. index counts open
        // parentheses outside quotes; when a closing one brings it to zero, the whole stack is
        // cleared. Empty text gives an empty array. For example, splitting f(a,b),c on commas
        // gives f(a,b) and c.
        char[] chars = text.toCharArray();
        int index = 0;
        Stack<Character> stack = new Stack<Character>();
        List<String> list = Lists.newArrayList();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '"') {
                if (stack.isEmpty()) {
                    stack.push('"');
                } else if (stack.peek() != '"') {
                    stack.push('"');
                } else if (stack.peek() == '"') {
                    stack.pop();
                }
                sb.append(String.valueOf(chars[i]));

            } else if (chars[i] == '\'') {

                if (stack.isEmpty()) {
                    stack.push('\'');
                } else if (stack.peek() != '\'') {
                    stack.push('\'');
                } else if (stack.peek() == '\'') {
                    stack.pop();
                }
                sb.append(String.valueOf(chars[i]));

            } else if (chars[i] == '(') {

                // A parenthesis inside a quoted span is neither pushed nor counted, so it cannot
                // change the nesting; it is still copied into the part.
                if (stack.isEmpty()) {
                    stack.push('(');
                    index += 1;
                } else if (stack.peek() != '\'' && stack.peek() != '"') {
                    stack.push('(');
                    index += 1;
                }
                sb.append(String.valueOf(chars[i]));

            } else if (chars[i] == ')') {

                // Expects a non-empty stack: a closing parenthesis met with an empty stack makes
                // peek throw EmptyStackException. A closing parenthesis inside quotes leaves the
                // depth unchanged.
                if (stack.peek() != '"' && stack.peek() != '\'') {
                    index -= 1;
                    if (index == 0) {
                        stack.clear();
                    }
                }
                sb.append(String.valueOf(chars[i]));

            } else if (splitStr.contains(chars[i])) {
                if (stack.isEmpty()) {
                    list.add(sb.toString());
                    sb.setLength(0);
                } else {
                    sb.append(String.valueOf(chars[i]));
                }
            } else {
                sb.append(String.valueOf(chars[i]));
            }
            // The last part is added after the final character, whatever that character is. A
            // trailing delimiter therefore produces a trailing empty part, so a, gives a and an
            // empty string.
            if (i == chars.length - 1) {
                list.add(sb.toString());
            }
        }

        return list.toArray(new String[list.size()]);
    }

}
