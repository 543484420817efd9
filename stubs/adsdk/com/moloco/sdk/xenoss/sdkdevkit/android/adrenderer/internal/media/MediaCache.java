// Stand-in for the ad SDK's MediaCache, which this project does not hold: only the result type
// that MediaStore names.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media;

public interface MediaCache {
	interface MediaStoreResult {
	}
}
