/*
 * Declares a single-method contract for logging an error message string.
 */
package com.moloco.sdk.internal.error;

import org.jetbrains.annotations.NotNull;

public interface ErrorLogger {
	void log(@NotNull String msg);
}
