/*
 * Contract for one validation rule: it returns its error messages, and an empty list means no
 * error.
 */
package jp.co.allatia.stateengine.builders.check;

import java.util.List;

public interface Checker {

    /** エラーメッセージのリストを返すチェックメソッド */
    List<String> check();
}
