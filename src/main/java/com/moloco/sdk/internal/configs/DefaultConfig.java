/*
 * Supplies one shared fallback ConfigData instance, exposed through a public static field and its
 * static getter.
 */
package com.moloco.sdk.internal.configs;

public final class DefaultConfig {
	public DefaultConfig() {
	}
	
	public static final ConfigData getDefaultConfig() {
		return defaultConfig;
	}
	
	public static final ConfigData defaultConfig = new ConfigData(false, "");
}
