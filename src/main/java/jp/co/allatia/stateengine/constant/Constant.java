/*
 * Collects the string literals the engine compares against: property keys, DSL keywords grouped by
 * construct, a fact-store key, persister record field names and type names. It also holds regular
 * expressions that split DSL text on dots, spaces, commas and operators while leaving quoted and
 * parenthesized parts whole. The nested classes hold only static final strings, so values are read
 * as Constant.GROUP.NAME without creating any instance. Several groups repeat a literal, such as
 * lifetime, persist, params and sql, so changing one copy does not change the others.
 */
package jp.co.allatia.stateengine.constant;

public class Constant {


	/**
	 * Each value here is identical to its field name.
	 */
	public class PROP_KEY {

		public static final String DATOM_SERVICE_PACKAGE = "DATOM_SERVICE_PACKAGE";
		public static final String VARIANT_PACKAGE = "VARIANT_PACKAGE";
		public static final String FUNCTION_PACKAGE = "FUNCTION_PACKAGE";
		public static final String EFFECOTR_PACKAGE = "EFFECOTR_PACKAGE";
		public static final String READ_PACKAGE = "READ_PACKAGE";
	}

	public class COMMON_DSL {

		public static final String LIFETIME = "lifetime";
		public static final String ELSE = "else";
		/**
		 * Unlike the other keywords, this value includes the opening parenthesis.
		 */
		public static final String WATCH = "watch(";
		public static final String TYPE_LIST = "list";
		public static final String TYPE_MAP = "map";
		public static final String EXPORT = "export";
		public static final String IMPORT = "import";

		public static final String SHARP_SYMBO = "#";

		public static final String CONST_STR_DOUBLE_QUOTE_PREFX = "fluxengineabcde_";
		public static final String CONST_STR_SINGLE_QUOTE_PREFX = "abcdefluxengine_";
		public static final String CONST_STR_ENGINE_DATE = "allatia12345_";

	}

	public class PERSIST_DSL {

		public static final String PERSISTER = "persister";
		public static final String PERSIST = "persist";

	}

	public class STATE_DSL {

		public static final String CURRENT_STATE = "currentState";
		public static final String PREV_STATE = "preState";
		public static final String STATE = "state";
		public static final String STATE_START = "start";
		public static final String STATE_END = "end";

		public static final String CONNECTED = "connected";
		public static final String GUARD = "guard";
		public static final String COMPOSITE = "composite";
		public static final String AUTO = "auto";
		public static final String INIT = "init";
		public static final String ALL = "all";
		/**
		 * Same literals as COMMON_DSL.LIFETIME and PERSIST_DSL.PERSIST.
		 */
		public static final String LIFETIME = "lifetime";
		public static final String PERSIST = "persist";

	}

	public class RULE_DSL {

		public static final String RULE = "rule";

		public static final String DEFAULT_STR = "default";

	}

	public class SYMBO {

		public static final String SPACE = " ";
		public static final String COlON = ":";

	}


	public class TYPE_DSL {

		public static final String TYPE = "type";

	}

	public class CONTEXT_DSL {

		public static final String CONTEXT = "contexts";

	}

	public class DATOM_DSL {

		public static final String DATOM = "datom";
		public static final String ID = "id";
	}

	public class EVENT_DSL {

		public static final String EVENT = "event";

	}

	public class LANGUAGE_DSL {

		public static final String LANGUAGE = "language";
		public static final String NAME = "name";
		public static final String ATTRIBUTE = "attribute";
		public static final String METHOD = "method";
		public static final String TYPE = "type";

	}

	public class EFFECTOR_DSL {

		public static final String EFFECTOR = "effector";
		public static final String EFFECT = "effect";

	}

	public class VARIANT_DSL {

		public static final String STRUCT = "struct";
		public static final String PARAMS = "params";
		public static final String SQL = "sql";
		public static final String CACHE_OFF = "off";

	}

	public class ENUM_DSL {

		public static final String ENUM = "enum";

	}

	public class READ_DSL {

		public static final String READ = "read";

	}

	public class READ_BIGQUERY_DSL {

		public static final String READ_BIGQUERY = "readBigQuery";
		public static final String READ_BIGQUERY_LEGACY = "readBigQueryLegacy";
		/**
		 * Same literals as VARIANT_DSL.PARAMS and VARIANT_DSL.SQL.
		 */
		public static final String PARAMS = "params";
		public static final String SQL = "sql";
		public static final String SELECT = "select";

	}


	public class WRITE_MYSQL_DSL {

		public static final String WRITE_MYSQL = "effectMySQL";

	}

	public class COLLECT_DSL {

		public static final String COLLECT = "collect";
		public static final String KEY = "key";
		public static final String VALUE = "value";

	}

	public class STORE_KEY {

		// FactStoreにおけるNameSpace用のキー
		public static final String NAMESPACE_KEY = "#NAMESPACE_KEY#";

	}

	public class SCHEMA {

		/**
		 * Values match EVENT_DSL.EVENT, EFFECTOR_DSL.EFFECTOR and PERSIST_DSL.PERSISTER.
		 */
		public static final String EVENT = "event";
		public static final String EFFECTOR = "effector";
		public static final String PERSISTER = "persister";

	}

	public class REGEX {

		/**
		 * The lazy group captures the shortest quoted text, so "a" + "b" yields a and b rather
		 * than one match spanning both.
		 */
		public static final String DOUBLE_QUOTE_REGEX = "\"(.*?)\"";
		public static final String SINGLE_QUOTE_REGEX = "'(.*?)'";
		/**
		 * Matches runs of plain spaces only, not tabs.
		 */
		public static final String MULTI_SPACE = " +";
		/**
		 * Splits on dots followed by even counts of double and single quotes, and by a '(' or the
		 * end before any ')'. So a.b("x.y").c gives a, b("x.y") and c, and f(a.b) is not split.
		 */
		public static final String DOT_SPLIT_REGEX = "[.]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))";
		/**
		 * Matches one punctuation character, ASCII or full-width. Letters, digits, space,
		 * underscore and the ASCII double quote are outside the class.
		 */
		public static final String SPECIAL_STRING = "[`~!@#$%^&*()+=|{}':;',\\[\\]》.<>/?~！@#￥%……&*（）——\\-+|{}【】‘；：”“’。，、？]";
		/**
		 * Matches text that begins with a name and ends with a parenthesized part, such as
		 * count(x).
		 */
		public static final String FUNC_FORMAT = "^[a-zA-z]+[A-Za-z0-9]+\\(.*?\\)$";
		/**
		 * Splits on whitespace runs outside quotes, so a b 'c d' gives a, b and 'c d'.
		 */
		public static final String SPACE_SPLIT = "\\s{1,}(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)";
		/**
		 * Uses the same quote and parenthesis lookaheads as DOT_SPLIT_REGEX, so f(a,b),c gives
		 * f(a,b) and c.
		 */
		public static final String CANMA_SPLIT = "[,]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))";
		/**
		 * Splits on runs of ?, !, / or comma, except where a '>' comes before any '<'. So
		 * Map<a,b>,c gives Map<a,b> and c.
		 */
		public static final String CANMA_SPLIT_2 = "[\\?!/\\,]+(?=[^\\>]*(\\<|$))";
		/**
		 * The class holds ?, !, /, +, comma, - and *. Splitting happens only outside quotes and
		 * parentheses, so a+b*'x-y' gives a, b and 'x-y'.
		 */
		public static final String OPERATOR_SPLIT = "[\\?!/\\+,\\-,*,/]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))";

	}

	/**
	 * ERROR_KIND is the one field whose value, errorType, differs from its name.
	 */
	public class PERSISTER_MANAGER {

		public static final String DATATYPE = "dataType";
		public static final String VALUE = "value";
		public static final String EFFECTOR_NAME = "effectorName";
		public static final String ARGS = "args";
		public static final String ERROR_KIND = "errorType";
		public static final String ERROR_INFO = "errorInfo";
		public static final String READ_NAME = "readName";

	}

	/**
	 * 型定義
	 */
	public class TYPE_DEF {

		public static final String STRING = "string";

		public static final String DATE = "date";
		public static final String DATE_TIME = "datetime";

		public static final String BOOL = "bool";

		public static final String NUMBER = "number";

		public static final String MAP = "map";
		public static final String LIST = "list";

		public static final String STRUCT = "struct";
	}

}
