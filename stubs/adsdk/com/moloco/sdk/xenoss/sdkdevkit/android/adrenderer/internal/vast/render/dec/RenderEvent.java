// Stand-in for the ad SDK's RenderEvent, which this project does not hold: the element type of
// VastRenderDecoder.getRenderEvents(), with no members.
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

public interface RenderEvent {
}
