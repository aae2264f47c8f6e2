/*
 * Serializable reader definition with the same four fields as ReadBigQueryDef: name, select item
 * map, ReadBigQueryInfo list and event relation name. Value-based equals and hashCode cover every
 * field, but the instanceof check ties equality to this class, so an instance never equals a
 * ReadBigQueryDef holding identical values.
 */
package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class ReadBigQueryLegacyDef implements Serializable {

	/**	serialVersionUID */
	private static final long serialVersionUID = -8755228322687764539L;

	/** データリーダー名 */
	private String name;

	/** 項目一覧 */
	private Map<String, String> selectItem;

	/** select情報リスト */
	private List<ReadBigQueryInfo> readBigQueryInfoList = Lists.newArrayList();

	/** イベント定義名称 */
	private String eventRealation;

	@Override
	public String toString() {
		// Multi-line reflective dump of all fields, including the nested list contents.
		return ToStringBuilder.reflectionToString(this,ToStringStyle.MULTI_LINE_STYLE);
	}

    public String getName() { return this.name;}
    public Map<String, String> getSelectItem() { return this.selectItem;}
    /**
     * Hands out the live list; mutating it changes the equals and hashCode results for this
     * object.
     */
    public List<ReadBigQueryInfo> getReadBigQueryInfoList() { return this.readBigQueryInfoList;}
    public String getEventRealation() { return this.eventRealation;}
    public void setName(String name) { this.name = name;}
    public void setSelectItem(Map<String,String> selectItem) { this.selectItem = selectItem;}
    /**
     * Overwrites the initial empty list; a null argument is tolerated by the null-safe comparisons
     * below.
     */
    public void setReadBigQueryInfoList(List<ReadBigQueryInfo> readBigQueryInfoList) { this.readBigQueryInfoList = readBigQueryInfoList;}
    public void setEventRealation(String eventRealation) { this.eventRealation = eventRealation;}
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ReadBigQueryLegacyDef)) return false;
        final ReadBigQueryLegacyDef other = (ReadBigQueryLegacyDef) o;
        // Asking the other object's canEqual keeps equals symmetric when a subclass narrows what
        // it accepts.
        if (!other.canEqual((Object) this)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$selectItem = this.getSelectItem();
        final Object other$selectItem = other.getSelectItem();
        // Map equality ignores entry order but needs identical keys and values.
        if (this$selectItem == null ? other$selectItem != null : !this$selectItem.equals(other$selectItem))
            return false;
        final Object this$readBigQueryInfoList = this.getReadBigQueryInfoList();
        final Object other$readBigQueryInfoList = other.getReadBigQueryInfoList();
        // Compares infos position by position, so reordering the list breaks equality.
        if (this$readBigQueryInfoList == null ? other$readBigQueryInfoList != null : !this$readBigQueryInfoList.equals(other$readBigQueryInfoList))
            return false;
        final Object this$eventRealation = this.getEventRealation();
        final Object other$eventRealation = other.getEventRealation();
        if (this$eventRealation == null ? other$eventRealation != null : !this$eventRealation.equals(other$eventRealation))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ReadBigQueryLegacyDef;
    }

    @Override
    public int hashCode() {
        // Starting from 1, each field multiplies the running value by 59 and adds its hash, or 43
        // for null; with all four fields null the steps are 102, 6061, 357642, then 21100921.
        final int PRIME = 59;
        int result = 1;
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $selectItem = this.getSelectItem();
        result = result * PRIME + ($selectItem == null ? 43 : $selectItem.hashCode());
        final Object $readBigQueryInfoList = this.getReadBigQueryInfoList();
        result = result * PRIME + ($readBigQueryInfoList == null ? 43 : $readBigQueryInfoList.hashCode());
        final Object $eventRealation = this.getEventRealation();
        result = result * PRIME + ($eventRealation == null ? 43 : $eventRealation.hashCode());
        return result;
    }

}
