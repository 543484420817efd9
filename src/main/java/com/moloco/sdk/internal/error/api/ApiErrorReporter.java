/*
 * Accepts an error either as a throwable or as a tag paired with a message.
 */
package com.moloco.sdk.internal.error.api;

import org.jetbrains.annotations.NotNull;

/**
 * Reports SDK API errors.
 */
public interface ApiErrorReporter {
	void report(@NotNull Throwable throwable);
	
	void report(@NotNull String tag, @NotNull String message);
}
