package jp.co.allatia.stateengine.engine.config;

import java.io.Serializable;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

/**
 * The events a definition watches and how they combine: AND (all of them), OR (any of them) or
 * COMMON (any of them, under a common name). Used as a HashMap key, so equality and hash cover
 * all three fields; do not change one while the object is a key.
 */
public class MulityEventRelation implements Serializable {

	private static final long serialVersionUID = -6529604915707040411L;

	/** 紐づけ種類 */
	private EventRelationKind eventRelationKind;

	/** イベント名一覧（namespace#name） */
	private Set<String> events;

	/** COMMON の場合の共通名 */
	private String commonName;

	/**
	 * The kind takes part in equals and hashCode; a null kind makes isAND, isOR and isCommon all
	 * false.
	 */
	public void setEventRelationKind(EventRelationKind eventRelationKind) {
		this.eventRelationKind = eventRelationKind;
	}

	/**
	 * This returns the set itself; changing it while this object is a map key changes its hash and
	 * breaks lookups.
	 */
	public Set<String> getEvents() {
		return events;
	}

	public void setEvents(Set<String> events) {
		this.events = events;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public boolean isAND() {
		return eventRelationKind == EventRelationKind.AND;
	}

	public boolean isOR() {
		return eventRelationKind == EventRelationKind.OR;
	}

	public boolean isCommon() {
		return eventRelationKind == EventRelationKind.COMMON;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) return true;
		if (!(o instanceof MulityEventRelation)) return false;
		final MulityEventRelation other = (MulityEventRelation) o;
		// Enum kinds are compared by identity, which is enough because each constant has a single
		// instance.
		if (this.eventRelationKind != other.eventRelationKind) return false;
		if (this.events == null ? other.events != null : !this.events.equals(other.events)) return false;
		if (this.commonName == null ? other.commonName != null : !this.commonName.equals(other.commonName))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// The kind is hashed by name so the hash does not depend on the enum's identity hash.
		final int PRIME = 59;
		// With all three fields null the hash is ((1 * 59 + 43) * 59 + 43) * 59 + 43 = 357642.
		int result = 1;
		result = result * PRIME + (eventRelationKind == null ? 43 : eventRelationKind.name().hashCode());
		result = result * PRIME + (events == null ? 43 : events.hashCode());
		result = result * PRIME + (commonName == null ? 43 : commonName.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
	}
}
