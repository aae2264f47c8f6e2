/*
 * Serializable definition of a data writer: a name, a list of WriteMySQLInfo entries and an event
 * relation name. Equals and hashCode compare these three fields by value with null-safe checks,
 * and the instanceof check limits equality to this class and its subclasses.
 */
package jp.co.allatia.stateengine.model.Definition;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class WriteMySQLDef implements Serializable {

	/**	serialVersionUID */
	private static final long serialVersionUID = -4416216163763276643L;

	/** データライター名 */
	private String name;

	/** mysql情報リスト */
	private List<WriteMySQLInfo> mySQLInfoList = Lists.newArrayList();

	/** イベント定義名称 */
	private String eventRealation;

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this,ToStringStyle.MULTI_LINE_STYLE);
	}

    public String getName() { return this.name;}
    /**
     * Returns the live list, so appended infos become part of this definition's equality and hash.
     */
    public List<WriteMySQLInfo> getMySQLInfoList() { return this.mySQLInfoList;}
    public String getEventRealation() { return this.eventRealation;}
    public void setName(String name) { this.name = name;}
    /**
     * Replaces the default empty list; null is allowed.
     */
    public void setMySQLInfoList(List<WriteMySQLInfo> mySQLInfoList) { this.mySQLInfoList = mySQLInfoList;}
    public void setEventRealation(String eventRealation) { this.eventRealation = eventRealation;}
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof WriteMySQLDef)) return false;
        final WriteMySQLDef other = (WriteMySQLDef) o;
        // Calling the other side's canEqual lets a subclass that overrides it decline equality,
        // keeping equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$mySQLInfoList = this.getMySQLInfoList();
        final Object other$mySQLInfoList = other.getMySQLInfoList();
        // List comparison is element-wise and ordered, relying on WriteMySQLInfo equality.
        if (this$mySQLInfoList == null ? other$mySQLInfoList != null : !this$mySQLInfoList.equals(other$mySQLInfoList))
            return false;
        final Object this$eventRealation = this.getEventRealation();
        final Object other$eventRealation = other.getEventRealation();
        if (this$eventRealation == null ? other$eventRealation != null : !this$eventRealation.equals(other$eventRealation))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof WriteMySQLDef;
    }

    @Override
    public int hashCode() {
        // Fields fold in as result*59 plus their hash, 43 for null; a new instance (null name,
        // empty list hashing to 1, null relation) yields 102, 6019, then 355164.
        final int PRIME = 59;
        int result = 1;
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $mySQLInfoList = this.getMySQLInfoList();
        result = result * PRIME + ($mySQLInfoList == null ? 43 : $mySQLInfoList.hashCode());
        final Object $eventRealation = this.getEventRealation();
        result = result * PRIME + ($eventRealation == null ? 43 : $eventRealation.hashCode());
        return result;
    }

}
