/*
 * A Downloader for videos that only sets the extension to .mp4, so bundle com.example.farm is
 * saved as com.example.farm.mp4.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.os.Handler;

public class VideoDownloader extends Downloader {

    public VideoDownloader(Context _context, Handler _resultHandler, String _url, String _filename, String _subFolder) {
        super(_context, _resultHandler, _url, _filename, _subFolder);

        extension = ".mp4";
    }
}
