/*
 * Holds the state engine's string constants, grouped into nested classes by topic: property keys,
 * keywords of each DSL section, regular expressions for splitting DSL text, keys of persister
 * entries and type names. Each nested class holds only static final String fields, so values are
 * read as Constant.GROUP.NAME without creating any instance.
 */
package jp.co.allatia.stateengine.constant;

public class Constant {

	/**
	 * Each key's text equals its field name.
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
		 * Includes the opening parenthesis, so it matches the start of a watch( call rather than
		 * the bare word.
		 */
		public static final String WATCH = "watch(";
		public static final String TYPE_LIST = "list";
		public static final String TYPE_MAP = "map";
		public static final String EXPORT = "export";
		public static final String IMPORT = "import";
		public static final String SHARP_SYMBO = "#";
		public static final String CONST_STR_DOUBLE_QUOTE_PREFX = "fluxengineabcde" + "_";
		public static final String CONST_STR_SINGLE_QUOTE_PREFX = "abcde" + "allatia" + "_";
		public static final String CONST_STR_ENGINE_DATE = "allatia" + "12345" + "_";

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
		 * Same text as COMMON_DSL.LIFETIME, but a separate constant, so changing one leaves the
		 * other as it is.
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
		public static final String NAMESPACE_KEY = "#NAMESPACE_KEY#";
	}

	/**
	 * Same texts as EVENT_DSL.EVENT, EFFECTOR_DSL.EFFECTOR and PERSIST_DSL.PERSISTER, kept as
	 * separate constants.
	 */
	public class SCHEMA {
		public static final String EVENT = "event";
		public static final String EFFECTOR = "effector";
		public static final String PERSISTER = "persister";
	}

	public class REGEX {
		/**
		 * Non-greedy, so each quoted literal is captured on its own: in "a" + "b", group 1 yields
		 * a, then b.
		 */
		public static final String DOUBLE_QUOTE_REGEX = "\"(.*?)\"";
		public static final String SINGLE_QUOTE_REGEX = "'(.*?)'";
		public static final String MULTI_SPACE = " +";
		/**
		 * Splits on runs of dots outside double quotes, single quotes and parentheses. Each quote
		 * lookahead needs an even count of that quote after the dot, and the last needs no ')'
		 * before the next '(' or the end. Example: a.b("x.y").c gives a, b("x.y") and c.
		 */
		public static final String DOT_SPLIT_REGEX = "[.]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))";
		public static final String SPECIAL_STRING = "[`~!@#$%^&*()+=|{}':;',\\[\\]》.<>/?~！@#￥%……&*（）——\\-+|{}【】‘；：”“’。，、？]";
		/**
		 * Matches a whole text made of a name directly followed by a parenthesised part that ends
		 * the text, such as sum(a,b). The name needs at least two characters.
		 */
		public static final String FUNC_FORMAT = "^[a-zA-z]+[A-Za-z0-9]+\\(.*?\\)$";

		/**
		 * Runs of whitespace outside double and single quotes, so quoted text containing spaces
		 * stays one token.
		 */
		public static final String SPACE_SPLIT = "\\s{1,}(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)";
		/**
		 * Runs of commas outside quotes and parentheses: f(a,b),c splits into f(a,b) and c.
		 */
		public static final String CANMA_SPLIT = "[,]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))";

		/**
		 * Runs of ?, !, / or commas that are not inside angle brackets, so map<string,number>,x
		 * splits into map<string,number> and x. Quotes are not considered.
		 */
		public static final String CANMA_SPLIT_2 = "[\\?!/\\,]+(?=[^\\>]*(\\<|$))";

		/**
		 * Runs of ?, !, /, +, -, * or commas outside quotes and parentheses: a+f(b-c) splits into
		 * a and f(b-c).
		 */
		public static final String OPERATOR_SPLIT = "[\\?!/\\+,\\-,*,/]+(?=([^\"]*\"[^\"]*\")*[^\"]*$)(?=([^']*'[^']*')*[^']*$)(?=[^\\)]*(\\(|$))";

	}

	/**
	 * ERROR_KIND's text is errorType, which differs from its field name.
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
