/*
 * Parsed title of a DSL definition, holding a template name, a definition kind and a name, with
 * one predicate per recognized kind. Each predicate compares the kind text with its own fixed
 * literal, so at most one of them is true for a node. All are false while the kind is null or
 * unrecognized.
 */
package jp.co.allatia.stateengine.dslreader.parser.title.node;

public class TitleNode
{
	/**
	 * テンプレート名
	 */
	private String templateName;
	/**
	 * DSL定義種類
	 */
	private String datomKind;
	/**
	 * DSL定義名
	 */
	private String name;

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getDatomKind()
	{
		return datomKind;
	}

	public void setDatomKind(String datomKind)
	{
		this.datomKind = datomKind;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * enum定義かどうかを判断する
	 * 
	 * @return enum定義であるかどうかフラグ
	 */
	public boolean isEnum()
	{	
		// The literal is the receiver of equals, so a null datomKind gives false instead of
		// throwing. Matching is case-sensitive, so a kind of "Enum" is not an enum.
		return "enum".equals(datomKind);
	}
	
	/**
	 * type定義かどうかを判断する
	 * 
	 * @return type定義であるかどうかフラグ
	 */
	public boolean isType()
	{	
		return "type".equals(datomKind);
	}

	/**
	 * rule定義かどうかを判断する
	 * 
	 * @return rule定義であるかどうかフラグ
	 */
	public boolean isRule()
	{	
		return "rule".equals(datomKind);
	}
	
	/**
	 * struct定義かどうかを判断する
	 * 
	 * @return struct定義であるかどうかフラグ
	 */
	public boolean isStructVariant()
	{	
		// Matches the kind text "struct"; no separate variant kind is tested.
		return "struct".equals(datomKind);
	}
	
	/**
	 * state定義かどうかを判断する
	 * 
	 * @return state定義であるかどうかフラグ
	 */
	public boolean isState()
	{	
		return "state".equals(datomKind);
	}
	
	/**
	 * datom定義かどうかを判断する
	 * 
	 * @return datom定義であるかどうかフラグ
	 */
	public boolean isDatom()
	{	
		return "datom".equals(datomKind);
	}
	
	/**
	 * event定義かどうかを判断する
	 * 
	 * @return event定義であるかどうかフラグ
	 */
	public boolean isEvent()
	{	
		return "event".equals(datomKind);
	}
	
	/**
	 * effector定義かどうかを判断する
	 * 
	 * @return effector定義であるかどうかフラグ
	 */
	public boolean isEffector()
	{	
		return "effector".equals(datomKind);
	}
	
	/**
	 * effect定義かどうかを判断する
	 * 
	 * @return effect定義であるかどうかフラグ
	 */
	public boolean isEffect()
	{	
		return "effect".equals(datomKind);
	}
	
	/**
	 * persister定義かどうかを判断する
	 * 
	 * @return persister定義であるかどうかフラグ
	 */
	public boolean isPersister()
	{	
		return "persister".equals(datomKind);
	}
	
	/**
	 * persist定義かどうかを判断する
	 * 
	 * @return persist定義であるかどうかフラグ
	 */
	public boolean isPersist()
	{	
		return "persist".equals(datomKind);
	}
	
	/**
	 * read定義かどうかを判断する
	 * 
	 * @return read定義であるかどうかフラグ
	 */
	public boolean isRead()
	{	
		return "read".equals(datomKind);
	}
	
	/**
	 * collect定義かどうかを判断する
	 * 
	 * @return collect定義であるかどうかフラグ
	 */
	public boolean isCollect()
	{	
		return "collect".equals(datomKind);
	}
	
	/**
	 * readBigQuery定義かどうかを判断する
	 * 
	 * @return readBigQuery定義であるかどうかフラグ
	 */
	public boolean isReadBigQuery()
	{	
		return "readBigQuery".equals(datomKind);
	}
	
	/**
	 * readBigQueryLegacyの定義かどうかを判断する
	 * 
	 * @return readBigQueryLegacyの定義であるかどうかフラグ
	 */
	public boolean isReadBigQueryLegacy()
	{	
		return "readBigQueryLegacy".equals(datomKind);
	}
	
	/**
	 * writeMysqlの定義かどうかを判断する
	 * 
	 * @return writeMysqlの定義であるかどうかフラグ
	 */
	public boolean isWriteMysql()
	{	
		// Matches the kind text "effectMySQL", not "writeMysql". It is separate from isEffect,
		// which needs exactly "effect".
		return "effectMySQL".equals(datomKind);
	}

    public boolean isLanaguage()
    {
        // Does not look at datomKind; every node answers false.
        return false;
    }
}
