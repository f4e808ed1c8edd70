/*
 * Abstract base type with no members, so subclasses inherit nothing from it.
 */
package com.ttlock.bl.sdk.base;

public abstract class BaseSDKApi {
}
