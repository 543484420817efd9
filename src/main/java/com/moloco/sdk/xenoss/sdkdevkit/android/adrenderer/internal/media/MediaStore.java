/*
 * Stores a source file under a given path as a Kotlin suspending call, and the continuation
 * receives the resulting MediaStoreResult.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.media;

import java.io.File;

import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface MediaStore {
	@Nullable
	Object store(
		@NotNull String path,
		@NotNull File sourceFile,
		@NotNull Continuation<? super MediaCache.MediaStoreResult> co
	);
}
