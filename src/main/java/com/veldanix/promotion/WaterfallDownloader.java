/*
 * Fetches a waterfall JSON file over HTTPS into the app cache and parses it into a Waterfall. If
 * there is no network, the request fails, or it takes over five seconds, it falls back to the copy
 * already in the cache. makeWaterfallRequest runs the synchronous method on a background thread
 * and hands its Result to notifyResult with the result handler. The synchronous method submits a
 * Task and waits on its Future. Task sends a conditional GET carrying the stored ETag, reuses the
 * cached file on a 304, and otherwise streams the body to a temporary file, parses it and renames
 * it over the cached file.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

public class WaterfallDownloader extends Downloader{

    private static String etagHeaderKey = "ETag";
    /**
     * Task appends "-" and its preference key to this prefix, so preference key "main" gives the
     * entry "LastServerEtag-main".
     */
    private static String etagPreferenceKey = "LastServerEtag";

    /**
     * Holds the last parsed waterfall; both the cache fallbacks and Task.call overwrite it.
     */
    Waterfall waterfall;

    /**
     * When true, Task copies the X-AppOpen-Enabled response header into preferences and removes
     * the stored value when the header is absent.
     */
    private boolean saveAppOpen;

    public WaterfallDownloader(Context _context, Handler _resultHandler, String _url, String _filename, Waterfall _waterfall, String _subFolder, boolean _saveAppOpen) {
        super(_context,_resultHandler,_url,_filename,_subFolder);

        // Every path built here appends this to filename, so the cached file is "<filename>.json".
        extension = ".json";
        waterfall = _waterfall;
        saveAppOpen = _saveAppOpen;
    }

    /**
     * Runs on a fresh single-thread executor; calling shutdown right after execute lets the queued
     * job finish and then frees the thread. Exceptions escaping the synchronous call still reach
     * the callback as Result.Error.
     */
    public void makeWaterfallRequest(final DownloadCallback<Waterfall> callback) {

        executor_download = Executors.newSingleThreadScheduledExecutor();

        executor_download.execute(()-> {
            try {
                Result<Waterfall> result = makeSynchronousDownloadWaterfallRequest(context.getCacheDir().toString() + subFolder, filename );
                notifyResult(result,callback, resultHandler);

            } catch (Exception e) {
                notifyResult(new Result.Error<>(e), callback, resultHandler);
            }
        });
        executor_download.shutdown();

    }

    /**
     * With no network, the TimeoutException thrown below is not a SocketTimeoutException, so it
     * lands in the generic catch. There the cached file, if present, is returned as Success.
     */
    public Result<Waterfall> makeSynchronousDownloadWaterfallRequest( String path,String filename) throws InterruptedException {

        try {
            if (!isNetworkAvailable()){
                throw new TimeoutException();
            }
            Log("Download warterfall file url: "+url);
            File outputFile = new File(path, filename + extension);

            // Creates the cache subfolder so Task can write its temp file and rename it there when
            // path is the cache subfolder, as makeWaterfallRequest passes.
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }

            ExecutorService executor_download = Executors.newSingleThreadScheduledExecutor();

            // filename doubles as Task's preference key, so each cached file keeps its own ETag
            // entry; Task builds its own folder from the cache dir and subFolder.
            final Future<Waterfall> future = executor_download.submit(new WaterfallDownloader.Task(url,context.getCacheDir().toString()+subFolder,context,filename));

            try {
                System.out.println("Started..");
                // Caps connect, response and body download at five seconds in total; Task's own
                // timeouts apply inside this limit.
                Waterfall result = future.get(5, TimeUnit.SECONDS);
                System.out.println("Finished!");

                return new Result.Success<>(result);
            } catch (TimeoutException e) {
                // cancel(true) interrupts the task thread, as does shutdownNow in the finally. The
                // SocketTimeoutException then routes to the cache fallback below.
                future.cancel(true);
                System.out.println("Terminated!");

                throw new SocketTimeoutException();

            } finally {
                executor_download.shutdownNow();
            }

        } catch (SocketTimeoutException e) {
            File outputFile = new File(path, filename + extension);
            if (outputFile.exists()) {
                Log("File was already in cache"+filename + extension);
                Waterfall _waterfall = ContentToWaterfall(outputFile);
                this.waterfall = _waterfall;
                return new Result.Success<>(_waterfall);
            } else {
                Log("timeout reached : "+e.toString());
                return new Result.TimeOut<>(e);
            }
        } catch (Exception e) {
            Log("download fail :"+e.toString());
            File outputFile = new File(path, filename + extension);
            if (!outputFile.exists()) {
                return new Result.Error<>(e);
            } else {
                Log("File was already in cache"+filename + extension);

                Waterfall _waterfall = ContentToWaterfall(outputFile);
                this.waterfall = _waterfall;
                return new Result.Success<>(_waterfall);
            }
        }
    }

    /**
     * Rejoins the lines with '\n'. On a read error the partial or empty text still goes to the
     * parser, so the parser decides what an unreadable file yields.
     */
    private Waterfall ContentToWaterfall(File _file) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(_file.getPath()))) {
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return new WaterfallParser(text.toString()).parseJson();
    }

    /**
     * Runs on the executor from makeSynchronousDownloadWaterfallRequest and uses the outer
     * instance's waterfall, filename, extension, subFolder and timeouts.
     */
    class Task implements Callable<Waterfall> {

        String _url = "";
        String _path ="";
        String _etagKey = "";

        Context _context;
        DeviceInformation _deviceInfos;

        public Task(String url,String path, Context context, String preferenceKey) {
            _url = url;
            _path = path;
            _context = context;
            _deviceInfos = new DeviceInformation(context);
            _etagKey = String.format("%s-%s",etagPreferenceKey, preferenceKey);
        }

        /**
         * Stores WaterfallInterIndex as 0 in a separate "WaterfallPreferences" file; commit writes
         * synchronously before the download result is returned.
         */
        private void resetWaterfallIndex() {
            SharedPreferences prefs = context.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putInt("WaterfallInterIndex", 0);
            prefEditor.commit();
        }

        @Override
        public Waterfall call() throws Exception {

            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(_url).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(connectTimeout);

            // Adds every DeviceInformation header to each request.
            for ( Map.Entry<String, String> entry : _deviceInfos.getHeaders().entrySet()){
                 urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            SharedPreferences etag_pref = context.getSharedPreferences(context.getPackageName() + ".promotion", Context.MODE_PRIVATE);
            String etag = etag_pref.getString(_etagKey, null);

            File outputFile = new File(_path, filename + extension);

            // The ETag is sent only while the cached file exists, since a 304 for a deleted file
            // would leave nothing to reuse.
            if (etag != null && outputFile.exists()) {
                urlConnection.setRequestProperty("If-None-Match", etag);
            } else {
                urlConnection.setRequestProperty("If-None-Match", null);
            }

            long before = System.currentTimeMillis();
            Log("call time before "+_url+" | Etag : "+(etag != null ? etag : "null"));
            urlConnection.connect();
            long after = System.currentTimeMillis();
            // Blocks until the status line arrives; the logged time covers only connect.
            int respCode = urlConnection.getResponseCode();
            Log("call time after "+_url+" "+Long.toString(after-before));

            String responseEtag = urlConnection.getHeaderField(etagHeaderKey);
            String responseAppOpen = urlConnection.getHeaderField("X-AppOpen-Enabled");
            Log(String.format("HTTP Resp code = %d | %s = %s | %s : %s",respCode, "X-AppOpen-Enabled", responseAppOpen, etagHeaderKey, responseEtag));

            SharedPreferences.Editor prefEditor = etag_pref.edit();
            if (saveAppOpen) {
                if (responseAppOpen != null) {
                    prefEditor.putString("X-AppOpen-Enabled", responseAppOpen);
                } else {
                    prefEditor.remove("X-AppOpen-Enabled");
                }
            }
            prefEditor.commit();
            // The stored ETag is replaced or removed by every response, but saved only on a 304 or
            // once the body is in the cache, so a read failure keeps the ETag of the cached file.
            if (responseEtag != null) {
                prefEditor.putString(_etagKey, responseEtag);
            } else {
                prefEditor.remove(_etagKey);
            }

            File waterfallTempFile = new File(_context.getCacheDir() + subFolder, "waterfall.tmp");

            // On a 304 with no cached file, the SocketTimeoutException reaches the caller wrapped
            // in ExecutionException and, with no file, becomes Result.Error.
            if (respCode == HttpsURLConnection.HTTP_NOT_MODIFIED) {
                Log("Reponse 304 we will try to re-use the file in cache");
                outputFile = new File(_path, filename + extension);

                if (!outputFile.exists()) {
                    Log("Warterfall wasn't in cache throw an exception");
                    throw new SocketTimeoutException();
                } else {
                    Log("warterfall already in cache");
                    // This commit also saves the response ETag staged above.
                    prefEditor.commit();

                    waterfall = ContentToWaterfall(outputFile);
                    return waterfall;
                }
            }else {

                // The body goes to waterfall.tmp first, so an interrupted download never
                // overwrites the cached file and the fallback in the loop below still reads the
                // previous copy.
                FileOutputStream fileOutput = new FileOutputStream(waterfallTempFile);
                long ts = System.currentTimeMillis();

                InputStream inputStream = urlConnection.getInputStream();

                long ts1 = System.currentTimeMillis();

                urlConnection.setReadTimeout(chunkTimeout);
                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                ts = System.currentTimeMillis();

                try {
                    // The loop ends when read returns -1 at end of stream, or 0.
                    while ((bufferLength = inputStream.read(buffer)) > 0) {
                        fileOutput.write(buffer, 0, bufferLength);

                        // elapsed time since the read started, measured up to the previous chunk
                        if ((ts1 - ts) > downloadTimeout) {

                            Log("Timeout during the read of the buffer");
                            File _outputFile = new File(_path, filename + extension);
                            if (!_outputFile.exists()) {
                                throw new SocketTimeoutException();
                            } else {
                                Log("Re'use the waterfall in cache");
                                waterfall = ContentToWaterfall(_outputFile);
                                return waterfall;
                            }
                        }
                        ts1 = System.currentTimeMillis();
                    }
                } finally {
                    fileOutput.close();
                    inputStream.close();
                    urlConnection.disconnect();
                }
                // Resets the index only when both the stored and the new ETag are known and
                // differ. For example, stored "a" and a 200 carrying "b" resets it, while a first
                // download with no stored ETag does not.
                if (respCode == HttpsURLConnection.HTTP_OK && responseEtag != null && etag != null && !responseEtag.equals(etag)) {
                    Log("Waterfall is updated");
                    resetWaterfallIndex();
                }

                // Parses the temp file before renaming it to the cache name, so later 304s and
                // fallbacks read this body. The commit then saves the new ETag alongside it.
                waterfall = ContentToWaterfall(waterfallTempFile);
                waterfallTempFile.renameTo(new File(_path, filename + extension));
                prefEditor.commit();
                return waterfall;
            }

        }
    }

    /**
     * Logs at debug level with a fixed tag and a class prefix on every message.
     */
    private void Log(String logStr) {
        String LOG_TAG = "[AcmeGames][NativeSDK]";
        Log.d(LOG_TAG, "[WaterfallDownloader] " + logStr);
    }



}
