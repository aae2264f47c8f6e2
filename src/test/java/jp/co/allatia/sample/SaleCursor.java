/*
 * Read plugin: open builds a fixed two-row list for the given shop, for example ("s1-apple",150)
 * and ("s1-pear",40) for s1. fetch then returns those rows one at a time and null once they run
 * out.
 */
package jp.co.allatia.sample;

import com.google.common.collect.ImmutableMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.allatia.stateengine.annotation.DslName;
import jp.co.allatia.stateengine.annotation.Read;
import jp.co.allatia.stateengine.plugin.Fetch;

/**
 * read プラグインの例: DSL の {@code open(Start.shop)} で開き、店ごとの売上2行を返す。
 */
@Read("sales#Cursor")
public class SaleCursor implements Fetch {

    private Iterator<Map<String, Object>> rows;

    @DslName("open")
    public void open(String shop) {
        List<Map<String, Object>> list = List.of(
                ImmutableMap.of("item", shop + "-apple", "amount", 150),
                ImmutableMap.of("item", shop + "-pear", "amount", 40));
        rows = list.iterator();
    }

    @Override
    public Map<String, Object> fetch() {
        // Requires open() first; until then rows is null.
        return rows.hasNext() ? rows.next() : null;
    }
}
