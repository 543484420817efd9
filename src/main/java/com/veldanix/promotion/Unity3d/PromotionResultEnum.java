/*
 * Result codes for the game; GetValue gives 0 when the promotion is loaded and 1 for an undefined
 * failure.
 */
package com.veldanix.promotion.Unity3d;

public enum PromotionResultEnum {
    PROMOTION_LOADED(0),
    PROMOTION_FAILED_UNDEFINED_ERROR(1);

    private final int value;

    PromotionResultEnum(int value) {
        this.value = value;
    }

    public int GetValue() {
        return value;
    }
}
