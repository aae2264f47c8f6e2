/*
 * Effector whose post step always throws an IllegalStateException carrying the injected user
 * value.
 */
package jp.co.allatia.sample;

import jp.co.allatia.stateengine.annotation.DslName;
import jp.co.allatia.stateengine.annotation.Effector;
import jp.co.allatia.stateengine.annotation.Post;

/**
 * effector プラグインの例: 送信先が無く、必ず失敗する。
 */
@Effector("notice#Broken")
public class BrokenEffector {

    @DslName("user")
    private String user;

    @Post
    public void send() {
        throw new IllegalStateException("送信先がありません。user:" + user);
    }
}
