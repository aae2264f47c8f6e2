/*
 * Declares an empty LicenseCheck class with no fields or methods.
 */
package jp.co.allatia.stateengine.dsl.utils;

public class LicenseCheck {

}
