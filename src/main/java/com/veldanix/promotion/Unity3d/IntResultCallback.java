package com.veldanix.promotion.Unity3d;

/**
 * Implemented by the game; receives a PromotionResultEnum value.
 */
public interface IntResultCallback {
    void OnResult(int result);
}
