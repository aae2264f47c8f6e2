/*
 * Holds the string constants of the engine, grouped by area in nested classes: property keys,
 * keywords of the DSL's common, persist, state, rule, type, context, datom, event, language,
 * effector, variant and enum sections, two symbols and one store key. Every member is a public
 * static final String, so callers read a value such as Constant.STATE_DSL.STATE without creating
 * any instance.
 */
package jp.co.allatia.stateengine.constant;

/**
 * Each value is a compile-time constant, so Java copies it into the code that uses it, and
 * changing one here needs those callers to be recompiled.
 */
public class Constant {

	/**
	 * Each key's value equals its field name, so the text that is looked up and the constant's
	 * name always match.
	 */
	public class PROP_KEY {
		public static final String DATOM_SERVICE_PACKAGE = "DATOM_SERVICE_PACKAGE"; 
		public static final String VARIANT_PACKAGE = "VARIANT_PACKAGE";
		public static final String FUNCTION_PACKAGE = "FUNCTION_PACKAGE";
		public static final String EFFECOTR_PACKAGE = "EFFECOTR_PACKAGE";
	}

	public class COMMON_DSL {
		public final static String LIFETIME = "lifetime";
		public final static String ELSE = "else";
		/**
		 * The value includes the opening parenthesis, so it matches the text "watch(" and not the
		 * bare word.
		 */
		public final static String WATCH = "watch(";
		public final static String TYPE_LIST = "list";
		public final static String TYPE_MAP = "map";

		public final static String EXPORT = "export";
		public final static String IMPORT = "import";
		public final static String SHARP_SYMBO = "#";
		
		public final static String CONST_STR_PREFX = "fluxengineabcde_"; 
	}

	public class PERSIST_DSL {
		public final static String PERSISTER = "persister";
		public final static String PERSIST = "persist";
	}

	public class STATE_DSL {
		public final static String CURRENT_STATE = "currentState";
		public final static String PREV_STATE = "preState";

		public final static String STATE = "state";
		public final static String STATE_START = "start";
		public final static String STATE_END = "end";
		public final static String CONNECTED = "connected";
		public final static String GUARD = "guard";
		public final static String COMPOSITE = "composite";
		public final static String AUTO = "auto";
		public final static String INIT = "init";
		public final static String ALL = "all";

		/**
		 * These two repeat the values of COMMON_DSL.LIFETIME and PERSIST_DSL.PERSIST as separate
		 * copies, so changing one copy leaves the other unchanged.
		 */
		public final static String LIFETIME = "lifetime";
		public final static String PERSIST = "persist";
	}

	public class RULE_DSL {
		public final static String RULE = "rule";
		public final static String DEFAULT_STR = "default";
	}

	public class SYMBO {
		public final static String SPACE = " ";
		public final static String COlON = ":";
	}

	public class TYPE_DSL {
		public final static String TYPE = "type";
	}

	public class CONTEXT_DSL {
		public final static String CONTEXT = "contexts";
	}
	public class DATOM_DSL {
		public final static String DATOM = "datom";
		public final static String ID  = "id";
	}
	public class EVENT_DSL {
		public final static String EVENT = "event";
	}
	public class LANGUAGE_DSL {
		public final static String LANGUAGE = "language";
		public final static String NAME = "name";
		public final static String ATTRIBUTE = "attribute";
		public final static String METHOD = "method";
		/**
		 * Same value as TYPE_DSL.TYPE, but held separately.
		 */
		public final static String TYPE = "type";
	}

	public class EFFECTOR_DSL {
		public final static String EFFECTOR = "effector";
		public final static String EFFECT = "effect";
	}

	public class VARIANT_DSL {
		public final static String STRUCT = "struct";
	}

	public class ENUM_DSL {
		public final static String ENUM = "enum";
	}

	public class STORE_KEY {
		/**
		 * The value starts and ends with '#', the same character as COMMON_DSL.SHARP_SYMBO.
		 */
		public final static String NAMESPACE_KEY = "#NAMESPACE_KEY#"; 
	}

}
