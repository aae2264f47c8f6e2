/*
 * Names the ways several events can be related; no behaviour is attached to them here.
 */
package jp.co.allatia.stateengine.engine.config;

/**
 * 複数イベントの紐づけ定義。
 */
public enum EventRelationKind {

	AND, OR, COMMON

}
