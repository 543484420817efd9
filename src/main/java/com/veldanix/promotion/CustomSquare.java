package com.veldanix.promotion;

import java.io.File;

/**
 * A square video file and the waterfall entry it was downloaded for.
 */
public class CustomSquare {
    public File file;
    /**
     * The entry whose video this file holds.
     */
    public Waterfall.AdData adData;
}
