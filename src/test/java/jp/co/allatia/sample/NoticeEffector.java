/*
 * Effector that appends each post call's injected user and doubled values to a static
 * copy-on-write list, so tests can read what the DSL passed.
 */
package jp.co.allatia.sample;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.allatia.stateengine.annotation.DslName;
import jp.co.allatia.stateengine.annotation.Effector;
import jp.co.allatia.stateengine.annotation.Post;

/**
 * effector プラグインの例: DSL が計算した値を受け取り、呼ばれた引数を記録する。
 */
@Effector("notice#Notice")
public class NoticeEffector {

    /** 呼ばれた引数（user, doubled） */
    public static final List<List<Object>> CALLS = new CopyOnWriteArrayList<>();

    @DslName("user")
    private String user;

    @DslName("doubled")
    private BigDecimal doubled;

    @Post
    public void send() {
        CALLS.add(List.of(user, doubled));
    }
}
