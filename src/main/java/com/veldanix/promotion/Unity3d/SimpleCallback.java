package com.veldanix.promotion.Unity3d;

/**
 * Implemented by the game (Unity builds a proxy for it).
 */
public interface SimpleCallback {
    void OnCallback();
}
