// Stand-in for the ad SDK's ConfigData, which this project does not hold: only the constructor
// that DefaultConfig calls.
package com.moloco.sdk.internal.configs;

public final class ConfigData {
	private final boolean enabled;
	private final String value;

	public ConfigData(boolean enabled, String value) {
		this.enabled = enabled;
		this.value = value;
	}
}
