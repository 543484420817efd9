/*
 * Combines the VAST render and ad-renderer component contracts, and adds a Flow of render events
 * and a release call.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec;

import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.AdRendererComponent;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;

public interface VastRenderDecoder extends VastRenderComponent, AdRendererComponent {
	@NotNull
	Flow<RenderEvent> getRenderEvents();
	
	void release();
}
