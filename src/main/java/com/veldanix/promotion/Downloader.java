/*
 * Downloads one remote file into a subfolder of the app cache, or reuses the copy already there,
 * and reports a Result of Success, TimeOut or Error on the thread of the given Handler.
 * makeDownloadRequest runs DownloadIfNecessary on a background executor; that method first removes
 * leftover .tmp files and possibly the oldest cached entry, then returns the existing file or
 * calls Download. Download runs a Task on a second executor under a time limit, and the Task
 * streams the response into a .tmp file before renaming it. TryToRetrieveFileInCache skips the
 * network and returns a file already in the folder.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class Downloader {

    private static final String TAG = "[Veldanix][NativeSDK]";

    protected ExecutorService executor_download;
    protected ExecutorService executor_retrieve;
    /**
     * Both values are in milliseconds: connectTimeout bounds opening the connection and
     * chunkTimeout bounds each read of the response.
     */
    protected int connectTimeout=400;
    protected int chunkTimeout = 1000;
    protected long downloadTimeout = 5000;
    protected String extension;
    protected String url = "";
    protected String filename = "";
    /**
     * Joined to the cache directory by plain string concatenation, so a subFolder of "/videos"
     * gives <cache>/videos while "videos" would give a sibling folder named cachevideos.
     */
    protected String subFolder = "";
    protected final Context context;

    protected final Handler resultHandler;


    public Downloader(final Context _context,final Handler _resultHandler,String _url,String _filename,String _subFolder)
    {
        context = _context;
        resultHandler = _resultHandler;
        url = _url;
        filename= _filename;
        subFolder = _subFolder;
    }


    /**
     * Each call creates a new single-thread executor, shut down once its one task has run. The
     * result is posted to resultHandler, so the callback runs on that handler's thread.
     */
    public void makeDownloadRequest(final DownloadCallback<File> callback) {
        executor_download = Executors.newSingleThreadScheduledExecutor();
        executor_download.execute(() ->
        {
            try {
               final Result<File> result = DownloadIfNecessary(context.getCacheDir().toString()+ subFolder, filename);
                notifyResult(result, callback, resultHandler);
            } catch (Exception e) {
                notifyResult(new Result.Error(e), callback, resultHandler);
            }
        });
        executor_download.shutdown();
    }

    public void notifyResult(final Result result, final DownloadCallback callback, final Handler resultHandler)
    {
        // Posting rather than calling directly puts every completion, success or failure, on the
        // handler's thread.
        resultHandler.post(() -> callback.onComplete(result));
    }

    public Result<File> DownloadIfNecessary(String _path, String _filename)  throws InterruptedException  {
        try{
            // Cleanup runs before the existence check, so if the wanted file is the oldest of more
            // than two entries it is deleted here and downloaded again.
            DeleteTmpFiles(_path);
            DeleteOldFiles(_path);


            File file = new File(_path , _filename + extension);

            if(!file.getParentFile().exists())
                file.getParentFile().mkdirs();

            // A cache hit returns straight away without checking the network.
            if(file.exists())
            {
                Log.d(TAG,"File already exists in cache, won't download it");
                return new Result.Success<File>(file);
            }

            File createdFile = Download(_path);
            return new Result.Success<File>(createdFile);
        } catch (SocketTimeoutException e)
        {
            Log.d(TAG,"Download timeout : "+e.toString());
            return new Result.TimeOut(e);
        }
        catch (Exception e) {
            Log.d(TAG,"Download failed : "+e.toString());
            return new Result.Error(e);
        }

    }


    protected boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network and it reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    private File Download(String _path) throws IOException {
        File file;
        try {
            // With no network this TimeoutException falls into the general catch below and becomes
            // an IOException, so the caller reports Error, not TimeOut.
            if(!isNetworkAvailable()) throw new TimeoutException();
            ExecutorService executor = Executors.newSingleThreadScheduledExecutor();

            Future<File> future = executor.submit(new Task(url,_path));

            try {
                System.out.println("Started..");
                // Waits at most 5 seconds for the whole transfer; on expiry the task is
                // interrupted and a SocketTimeoutException is raised, which the caller reports as
                // TimeOut.
                file = future.get(5, TimeUnit.SECONDS);
                System.out.println("Finished!");
            } catch (TimeoutException e) {

                future.cancel(true);
                System.out.println("Terminated!");
                throw new SocketTimeoutException();
            } finally {
                // shutdownNow in finally ends the helper thread whether the task finished, failed
                // or timed out.
                executor.shutdownNow();
            }
        } catch (final SocketTimeoutException e) {
            Log.d(TAG,"VIDEO TIMED OUT");
            throw new SocketTimeoutException();

        } catch (Exception e) {
            Log.d(TAG,"VIDEO failed");
            // A connect or read timeout inside the task arrives wrapped, and is still a timeout.
            if (e instanceof ExecutionException && e.getCause() instanceof SocketTimeoutException)
                throw new SocketTimeoutException();
            throw new IOException();

        }
        return file;
    }

    /**
     * Inner class, so it reads the outer connectTimeout, chunkTimeout, filename and extension at
     * the time it runs.
     */
    class Task implements Callable<File> {
        String _url = "";
        String _path = "";

        public Task(String url,String path) {
            this._url = url;
            this._path = path;
        }

        public File call() throws Exception {
            HttpURLConnection connection;
            InputStream is;
            int count;

            byte[] data = new byte[2048];
            URL url = new URL(_url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(connectTimeout);


            Log.d(TAG,"before "+_url);



            connection.connect();
            Log.d(TAG,"after "+_url);


            // Bytes go to a .tmp name first, so the final name only appears after the stream has
            // been read to its end; an interrupted transfer leaves a .tmp that DeleteTmpFiles
            // removes later.
            File tmpFile = new File(_path, filename+ ".tmp");

            FileOutputStream fo = new FileOutputStream(tmpFile);

            is = connection.getInputStream();

            // Set after getInputStream, so this limit applies to the reads in the loop below.
            connection.setReadTimeout(chunkTimeout);



            try {
                while ((count = is.read(data)) > 0) {

                    fo.write(data, 0, count);

                }
            } finally {
                // Runs even when a read throws, so the file handle and connection are released on
                // failure too.
                fo.close();
                is.close();
                connection.disconnect();
            }

            File file = new File(_path, filename+ extension);

            tmpFile.renameTo(file);

            return file;
        }


    }

    private void DeleteTmpFiles(String _path) {
        Log.d(TAG,"Path: " + _path);
        File folder = new File(_path);
        File[] files = folder.listFiles();
        if(files != null) {
            Log.d(TAG,"Size: " + files.length);
            for (int i = 0; i < files.length; i++) {
                String ext = "";
                // The extension is the text after the last dot, so "promo.mp4.tmp" yields "tmp"
                // and is deleted, while ".tmp" has its dot at index 0, gets no extension and is
                // kept.
                int j = files[i].getName().lastIndexOf('.');
                if (j > 0) {
                    ext = files[i].getName().substring(j + 1);
                }

                if (ext.equals("tmp")) {
                    files[i].delete();

                }


            }
        }
    }
    /**
     * Acts only when there are more than two entries, and then deletes just the last index of
     * the entries sorted newest first, the oldest. With 4 files, only the oldest is removed.
     */
    private void DeleteOldFiles(String _path)
    {

        File folder = new File(_path);
        File[] files = folder.listFiles();
        if(files != null && files.length>2) {
            // Newest first, so the last index holds the least recently modified entry.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (int i = 0; i < files.length; i++) {


                if(i > files.length - 2)
                    files[i].delete();


            }
        }
    }


    public void TryToRetrieveFileInCache(DownloadCallback<File> downloadCallback) {
        // Same pattern as makeDownloadRequest: a fresh single-thread executor per call, shut down
        // after its one task, with the result posted to resultHandler.
        executor_retrieve = Executors.newSingleThreadScheduledExecutor();
        executor_retrieve.execute(() ->
        {
            try {
                notifyResult(RetrieveFileInCache(),downloadCallback,resultHandler);
            } catch (final Exception e) {
                notifyResult(new Result.Error(e),downloadCallback,resultHandler);
            }
        });
        executor_retrieve.shutdown();
    }


    /**
     * Returns the first entry listFiles() yields, in no guaranteed order. If the folder is
     * missing, listFiles() returns null and files.length throws; TryToRetrieveFileInCache turns
     * that into an Error.
     */
    private Result<File> RetrieveFileInCache() {




        // Leftover .tmp files are removed before listing so a partial download is not handed back
        // as the cached file.
        DeleteTmpFiles(context.getCacheDir().toString() + subFolder);
        File folder = new File(context.getCacheDir().toString() + subFolder);
        File[] files = folder.listFiles();
        if(files.length > 0)
            return  new Result.Success(files[0]);
        else return  new Result.Error(new Exception());
    }











}
