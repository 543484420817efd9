// Stand-in for the ad SDK's AdRendererComponent, which this project does not hold: the type that
// VastRenderDecoder extends, with no members.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer;

public interface AdRendererComponent {
}
