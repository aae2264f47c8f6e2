/*
 * Parses one Element from an ExpressionReader; implementations report malformed input with
 * FormatException and reading problems with IOException.
 */
package jp.co.allatia.stateengine.util.expression.reader;

import java.io.IOException;

import jp.co.allatia.stateengine.exceptions.FormatException;
import jp.co.allatia.stateengine.util.expression.ExpressionParser.Element;
import jp.co.allatia.stateengine.util.expression.ExpressionParser.ExpressionReader;

/**
 * Element要素をExpressionReaderから読み取るインターフェースです。
 *
 */
public interface ElementReader {
    Element read(ExpressionReader reader) throws FormatException, IOException;
}
