/*
 * These are the event kinds, sent in NativeData.eventType by constant name and read back with
 * valueOf.
 */
package com.veldanix.promotion.Unity3d;

public enum EventType {
    ImpressionSquare,
    ClickSquare,
    ImpressionInterstitial,
    ClickInterstitial
}
