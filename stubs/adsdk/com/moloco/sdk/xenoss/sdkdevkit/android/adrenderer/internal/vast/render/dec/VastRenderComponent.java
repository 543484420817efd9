// Stand-in for the ad SDK's VastRenderComponent, which this project does not hold: the type that
// VastRenderDecoder extends, with no members.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

public interface VastRenderComponent {
}
