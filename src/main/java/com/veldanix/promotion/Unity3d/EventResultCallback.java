/*
 * Sets how events reach the game: OnResult gets the JSON of a NativeData, and EventResultData
 * rebuilds its values under attribution names.
 */
package com.veldanix.promotion.Unity3d;

/**
 * Implemented by the game; receives each promotion event as the JSON of a NativeData.
 */
public interface EventResultCallback {
    void OnResult(String json);

    /**
     * One event as it is sent to the game; the field names are the JSON keys.
     */
    class NativeData {
        public String eventType;
        public String gameId;
        public String appId;
        public String bundle;
        public String videoUrl;
        public String date;
        public String actionUrl;
        public String adType;
        public String waterfall;

        /**
         * The parameters are in field order. PromotionActivity passes the bundle twice, once as
         * bundle and once as actionUrl.
         */
        public NativeData(String eventType, String gameId, String appId, String bundle, String videoUrl,
                          String date, String actionUrl, String adType, String waterfall) {
            this.eventType = eventType;
            this.gameId = gameId;
            this.appId = appId;
            this.bundle = bundle;
            this.videoUrl = videoUrl;
            this.date = date;
            this.actionUrl = actionUrl;
            this.adType = adType;
            this.waterfall = waterfall;
        }
    }

    /**
     * The values of an event that the game hands on to its attribution SDK.
     */
    class EventResultData {
        private String afId;
        private String sourceValue;
        private String adIdValue;
        private String dateValue;
        private String destinationValue;
        private String imageValue;
        private String destinationStoreId;
        private EventType eventType;

        /**
         * This constructor leaves every field null, including eventType.
         */
        public EventResultData() {
        }

        /**
         * Fields are mapped to new names, not copied by name: waterfall becomes afId, appId
         * becomes the source, gameId the ad id, bundle the destination, videoUrl the image and
         * actionUrl the store id.
         */
        public EventResultData(NativeData data) {
            afId = data.waterfall;
            sourceValue = data.appId;
            adIdValue = data.gameId;
            dateValue = data.date;
            destinationValue = data.bundle;
            imageValue = data.videoUrl;
            destinationStoreId = data.actionUrl;
            // valueOf throws IllegalArgumentException for a name outside EventType and
            // NullPointerException for null. eventType must therefore be a constant name exactly
            // as toString writes it.
            eventType = EventType.valueOf(data.eventType);
        }

        public String GetAfId() { return afId; }
        public String GetSourceValue() { return sourceValue; }
        public String GetAdIdValue() { return adIdValue; }
        public String GetDateValue() { return dateValue; }
        public String GetDestinationValue() { return destinationValue; }
        public String GetImageValue() { return imageValue; }
        public String GetDestinationStoreId() { return destinationStoreId; }
        public EventType GetEventType() { return eventType; }
    }
}
