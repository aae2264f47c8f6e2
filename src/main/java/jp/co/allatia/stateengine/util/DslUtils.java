/*
 * Splits names written as namespace#name, builds version key strings, and fetches the DSL model
 * for a version after recording that version on the current thread.
 */
package jp.co.allatia.stateengine.util;

import com.google.common.collect.Lists;

import java.util.List;

import jp.co.allatia.stateengine.context.ThreadLocalDslModel;
import jp.co.allatia.stateengine.dsl.DslProvider;
import jp.co.allatia.stateengine.model.parserResult.DslModel;

public class DslUtils {

	// 名前からネームスペースを取得する
	public static String getNamespaceFromName(String name) {
		// Requires a # in the name. Without one, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		return name.substring(0, name.indexOf("#"));
	}

	// 名前からネームスペースを除いた部分を取り出す
	public static String getWithoutNamespaceName(String name) {
		// Without a #, the whole name is returned, because -1 plus 1 is 0.
		return name.substring(name.indexOf("#") + 1);
	}

	public static String getDslWithVerKey(String version, String effectiveStartDate) {
		List<String> verKey = Lists.newArrayList("dsl_ver=" + version, "effectiveStartDate=" + effectiveStartDate);
		// The key is the list's toString, so version 3 gives [dsl_ver=3, effectiveStartDate=X],
		// where X is the given start.
		return verKey.toString();
	}

	public static String getVerKey(String version) {
		List<String> verKey = Lists.newArrayList("dsl_ver=" + version);
		return verKey.toString();
	}

	/**
	 * DslProviderの現行バージョンのＤＳＬを取得
	 *
	 * @return DslModel
	 */
	public static DslModel getDsl() {
		String dslVer = DslProvider.getInstance().getDslVerion();
		// The version is stored in the thread-local model before the DSL is fetched.
		ThreadLocalDslModel.getThreadInstance().setDslVersion(dslVer);
		return DslProvider.getInstance().getDsl(dslVer);
	}

	/**
	 * 指定バージョンのＤＳＬを取得
	 *
	 * @param dslVer
	 *            バージョン
	 * @return DslModel
	 */
	public static DslModel getDslWithVersion(String dslVer) {
		ThreadLocalDslModel.getThreadInstance().setDslVersion(dslVer);
		return DslProvider.getInstance().getDsl(dslVer);
	}

}
