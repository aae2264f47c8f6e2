package jp.co.allatia.stateengine.util;

import java.security.GeneralSecurityException;

/**
 * ライセンスキーの復号（DES）.
 * <p>
 * スタンドイン: 製品の復号鍵はこのソースにないため、どのキーも復号できず常に例外を投げる。
 * よって DslProvider のライセンス確認は常に拒否する。
 */
public final class DESUtils {

    private DESUtils() {
    }

    /**
     * ライセンスキーを復号する.
     *
     * @param data 暗号化されたライセンスキー
     * @return 復号結果（返ることはない）
     * @throws Exception 復号鍵がないため常に
     */
    public static String decrypt(String data) throws Exception {
        // Throws before looking at data, so every input, null included, ends here. No caller ever
        // receives a decrypted value.
        throw new GeneralSecurityException("ライセンスキーの復号鍵がありません。");
    }
}
