/*
 * Gives callers one shared entry point for cross-promotion: a singleton that, once Initialize has
 * run, keeps a PromotionManager for interstitial videos and a SquareManager for square placements
 * in static fields and forwards calls to them. Initialize must come first, because the other
 * forwarding methods check the matching static field and just log and return, or return false,
 * while it is null. Pause and resume events, and the plain onStop and onStart methods, pause and
 * restart the square manager. ParseAFResult and GetAFUserParams convert event data between a JSON
 * string, EventResultData and a flat string map.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.GsonBuilder;
import com.veldanix.promotion.Unity3d.EventResultCallback;
import com.veldanix.promotion.Unity3d.IntResultCallback;
import com.veldanix.promotion.Unity3d.PromotionResultEnum;
import com.veldanix.promotion.Unity3d.SimpleCallback;

import java.util.HashMap;
import java.util.Map;

 /**
  * Implementing DefaultLifecycleObserver lets onPause and onResume run automatically once the
  * instance is added as an observer to a lifecycle.
  */
 public  class CrossPromoManager implements DefaultLifecycleObserver {
    private static final String TAG = "[Veldanix][NativeSDK]";

    /**
     * Private, so the only instance is the one getInstance hands out.
     */
    private CrossPromoManager() {

    }

    private boolean isInterInitialised = false;
    private boolean isInitialising = false;
    /**
     * These are static, so every caller shares them and each Initialize call that gets past the
     * re-entry guard replaces them; the null checks below rely on them to detect that Initialize
     * has not run.
     */
    static PromotionManager pm;
    private static CrossPromoManager instance;
    static Activity _activity;
    static SquareManager sm;

    private static GsonBuilder gsonBuilder;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static CrossPromoManager getInstance() {
        if(instance == null) {
            instance = new CrossPromoManager();
        }

        return instance;
    }


    @Override
    public void onPause(LifecycleOwner owner) {
        if (sm != null)
            sm.pause();
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        if (sm != null)
            sm.start();
    }


    public void Initialize(Activity activity, SimpleCallback onInitialized)
    {
        // While an earlier call still waits for its interstitial fetch, a second call returns at
        // once, so it neither replaces the managers nor ever receives its own onInitialized
        // callback.
        if(isInitialising)return;
        isInitialising = true;

        _activity = activity;
        isInterInitialised = false;
        pm = new PromotionManager(activity);
        sm = new SquareManager(_activity);



        // Only the interstitial fetch ends initialisation: whichever of Success, Error or TimeOut
        // arrives clears isInitialising and calls onInitialized, so the caller is notified even
        // when the fetch fails.
        pm.FetchInterstitialAds(result -> {
            if(result instanceof Result.Success) {
                isInitialising = false;
                if (onInitialized != null)
                    onInitialized.OnCallback();
                Log.d(TAG, "waterfall downloaded for interstitials");
            }
            if(result instanceof Result.Error) {
                isInitialising = false;
                if (onInitialized != null)
                    onInitialized.OnCallback();
                Log.d(TAG, "waterfall download failed for interstitials");
            }
            if(result instanceof Result.TimeOut) {
                isInitialising = false;
                if (onInitialized != null)
                    onInitialized.OnCallback();
                Log.d(TAG, "waterfall download timed out for interstitials");
            }
        });

        // The square fetch runs alongside and only logs its outcome; onInitialized does not wait
        // for it.
        sm.FetchSquareAds(result -> {
            if(result instanceof Result.Success) {
                Log.d(TAG, "waterfall downloaded for squares");
            }
            if(result instanceof Result.Error) {
                Log.d(TAG, "waterfall download failed for squares");
            }
            if(result instanceof Result.TimeOut) {
                Log.d(TAG, "waterfall download timed out for squares");
            }
        });

        // Created once and kept across calls; ParseAFResult needs it, so parsing before Initialize
        // has no builder to use.
        if(gsonBuilder == null)
        gsonBuilder = new GsonBuilder();
    }

    /**
     * Copies each field of nd under a fixed key; nd and its event type must be non-null, since
     * EventType is stored through toString().
     */
    public Map<String,String> GetAFUserParams(EventResultCallback.EventResultData nd)
    {
        Map<String, String> eventValue = new HashMap<String, String>();
        eventValue.put("af_ad",  nd.GetAfId());
        eventValue.put("SourceValue",  nd.GetSourceValue());
        eventValue.put("AdidValue",  nd.GetAdIdValue());
        eventValue.put("Date", nd.GetDateValue());
        eventValue.put("DestinationValue", nd.GetDestinationValue());
        eventValue.put("ImageValue", nd.GetImageValue());
        eventValue.put("DestinationStoreId", nd.GetDestinationStoreId());
        eventValue.put("EventType", nd.GetEventType().toString());

        return eventValue;
    }

    public EventResultCallback.EventResultData ParseAFResult(String str)
    {
        // A null string yields an empty EventResultData without touching Gson.
        if(str == null) return  new EventResultCallback.EventResultData();
        EventResultCallback.NativeData nativeData = gsonBuilder.create().fromJson(str, EventResultCallback.NativeData.class);
        return new EventResultCallback.EventResultData(nativeData);
    }

     public void ShowInterstitial(IntResultCallback callback,SimpleCallback promoClosedCallback, EventResultCallback EventCallback) {
       if(pm == null)
       {
           Log.d(TAG, "CrossPromoManager not initialized, please Initialize the module before requesting showing CP");
           return;
       }

         Log.d(TAG, "Trying to show promotion");
         // Registered on the CallbackHandler singleton before the video is requested, replacing
         // any closed callback stored by an earlier call.
         CallbackHandler.getInstance().onPromoClosed = () -> promoClosedCallback.OnCallback();
         Log.d("CP Inter", "Promo closed callback");
         // On Success only the result code is reported; on Error or TimeOut promoClosedCallback is
         // also called directly, because no video was displayed. A null callback only suppresses
         // the result code, not the close notification.
         pm.DownloadIfNecessaryAndDisplayVideo(EventCallback                 , result -> {
                 if (callback != null) {
                     if (result instanceof Result.Success) {
                         callback.OnResult(PromotionResultEnum.PROMOTION_LOADED.GetValue());
                         Log.d(TAG, "Video displayed successfully");
                     }
                     if (result instanceof Result.Error) {
                         callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                         Log.d(TAG, "Video not displayed : error");
                         promoClosedCallback.OnCallback();
                     }
                     if (result instanceof Result.TimeOut) {
                         callback.OnResult(PromotionResultEnum.PROMOTION_FAILED_UNDEFINED_ERROR.GetValue());
                         Log.d(TAG, "Video not displayed : timeout");
                         promoClosedCallback.OnCallback();
                     }
                 } else {
                     if (result instanceof Result.Success)
                         Log.d(TAG, "Video displayed successfully but callback parameter is null");
                     if (result instanceof Result.Error) {
                         Log.d(TAG, "Video not displayed, callback parameter is null: error");
                         promoClosedCallback.OnCallback();
                     }
                     if (result instanceof Result.TimeOut) {
                         Log.d(TAG, "Video not displayed, callback parameter is null: timeout");
                         promoClosedCallback.OnCallback();
                     }
                 }
             }
         );
    }




    /**
     * Ordinary methods, not lifecycle overrides, that let the host pause and restart squares the
     * same way onPause and onResume do.
     */
    public void onStop() {
        if(sm != null)
        sm.pause();
    }
    public void onStart() {
        if(sm != null)
        sm.start();
    }

    public void RequestSquare(SimpleCallback onLoadCallback) {
        if(sm == null)
        {
            Log.e(TAG, "CrossPromoManager not initialized, please Initialize the module before requesting square");
            return;
        }

        // onLoadCallback is passed through unchanged; when it fires is decided by SquareManager.
        sm.RequestSquare( onLoadCallback);

    }

    public void ShowSquare(float x,float y, float width, float height, float rotation, EventResultCallback eventCallback) {
        if(sm == null)
        {
            Log.e(TAG, "CrossPromoManager not initialized, please Initialize the module before showing square");
            return;
        }

            // Position, size and rotation are forwarded exactly as given, with no validation here.
            sm.ShowSquare(x,y, width, height, rotation, eventCallback) ;
    }

    public void ShowSquare(EventResultCallback eventCallback) {
        if(sm == null)
        {
            Log.e(TAG, "CrossPromoManager not initialized, please Initialize the module before requesting square");
            return;
        }

        sm.ShowSquare(eventCallback);

    }
    public void HideSquare() {
        if(sm == null)
        {
            Log.e(TAG, "CrossPromoManager not initialized, please Initialize the module before hiding square");
            return;
        }


            sm.HideSquare();
    }

    /**
     * Same flow as ShowInterstitial, but the caller's DownloadCallback receives the raw Result and
     * onPromoClosed is stored as is, with no extra call on failure.
     */
    public void DownloadIfNecessaryAndDisplayVideo(SimpleCallback onPromoClosed,EventResultCallback eventResultCallback,DownloadCallback callback) {
        if(pm == null)
        {
            Log.e(TAG, "CrossPromoManager not initialized, please Initialize the module before trying to download video");
            return;
        }

        CallbackHandler.getInstance().onPromoClosed = onPromoClosed;
        pm.DownloadIfNecessaryAndDisplayVideo( eventResultCallback, callback);

    }
    /**
     * Before Initialize this reports false instead of asking the promotion manager.
     */
    public boolean HasAppOpenAdvertisement() {
        if(pm == null)
        {
            Log.e(TAG, "CrossPromoManager not initialized, please Initialize the module before trying to download video");
            return false;
        }

        return pm.HasAppOpenAdvertisement();
    }
}
