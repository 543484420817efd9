/*
 * Checks that two calls to getDefaultConfig return the very same object, not merely equal copies.
 */
package com.moloco.sdk.internal.configs;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DefaultConfigTest {
    @Test
    public void everyCallGetsTheOneSharedConfig() {
        assertSame(DefaultConfig.getDefaultConfig(), DefaultConfig.getDefaultConfig());
    }
}
