package com.veldanix.promotion;

import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.SimpleCallback;

/**
 * Carries the caller's callbacks to PromotionActivity, which the system starts and so cannot be
 * handed them directly.
 */
public class CallbackHandler {
    private static CallbackHandler instance;

    public SimpleCallback onPromoClosed;
    public EventResultCallback eventCallback;

    /**
     * Created on first call. Both fields stay set until a later caller overwrites them, so the
     * callbacks outlive the promotion they were set for.
     */
    public static CallbackHandler getInstance() {
        if (instance == null) {
            instance = new CallbackHandler();
        }
        return instance;
    }
}
