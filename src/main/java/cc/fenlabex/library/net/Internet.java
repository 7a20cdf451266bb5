/*
 * Runs asynchronous HTTP GETs, empty-body POSTs and file downloads through OkHttp. Each in-flight
 * call is tracked in a map keyed by its URL, and each callback path removes that entry again
 * through removeDownloadTask. The post and download methods refuse a URL already in the map, and
 * the downloads also refuse new work once three entries exist. The resumable download appends to a
 * temp file using a Range header and renames the file only when the stream ends. Results arrive
 * through InternetCallback or DownloadCallback on OkHttp's callback threads, not the caller's
 * thread.
 */
package cc.fenlabex.library.net;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Internet {
    private static final String TAG = "Internet";
    private static final int DOWNLOAD_MAX = 3;
    /**
     * In-flight calls keyed by URL, shared by every request method and guarded by the synchronized
     * methods; the capacity argument is only an initial size, and the real limit is the size check
     * in download.
     */
    private HashMap<String, Call> calls = new HashMap<>(DOWNLOAD_MAX);

    /**
     * Unlike post and download, this does no duplicate or limit check, so a second get for a URL
     * already in the map replaces that map entry.
     */
    public synchronized void get(String url, InternetCallback callback) {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(url).get().build();

        Call call = client.newCall(request);
        // The call is registered before enqueue, so the entry already exists when a callback runs
        // and calls removeDownloadTask.
        calls.put(url, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                removeDownloadTask(url);
                callback.fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // closes the body and goes to fail.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String result = response.body().string();
                    callback.success(response.code(), result);
                } else {
                    response.close();
                    callback.fail(new Exception(String.format("response code %d", response.code())));
                }
                // Dropping the entry frees the URL for a new request and frees a slot in the
                // download limit.
                removeDownloadTask(url);
            }
        });
    }

    public synchronized void post(String url, InternetCallback callback) {
        // A duplicate URL is only logged; the callback is never invoked, so the caller gets no
        // result for it.
        if (calls.get(url) != null) {
            Log.e(TAG, "重复下载 - " + url);
            return;
        }

        // With redirects off, a 3xx response reaches onResponse, is not 200 and so is reported
        // through fail.
        OkHttpClient client = new OkHttpClient().newBuilder().followRedirects(false).build();
        // OkHttp requires a body for POST, so an empty text/plain body is sent.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), "");
        Request request = new Request.Builder().url(url).method("POST", body).build();

        Call call = client.newCall(request);
        calls.put(url, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                removeDownloadTask(url);
                callback.fail(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    String message = response.body().string();
                    Log.i(TAG, "message - " + message);
                    callback.success(response.code(), message);
                } else {
                    response.close();
                    callback.fail(new Exception(String.format("response code %d", response.code())));
                }
                removeDownloadTask(url);
            }
        });
    }

    public synchronized void download(final String url, final String destFileDir, final DownloadCallback listener) {
        Log.e(TAG, "url - " + url);
        if (calls.get(url) != null) {
            Log.e(TAG, "该任务正在下载中...");
            return;
        }
        // The limit counts every entry in the shared map, so pending get and post calls also take
        // up download slots.
        if (calls.size() >= DOWNLOAD_MAX) {
            Log.e(TAG, "下载任务达到最大值");
            listener.onMaximumDownloadsExceeded(DOWNLOAD_MAX);
            return;
        }

        Request request = new Request.Builder().url(url).build();

        // Long 120-second connect and read timeouts, so slow large transfers are not cut off
        // early.
        OkHttpClient client = new OkHttpClient.
                Builder().connectTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).build();
        Call call = client.newCall(request);
        calls.put(url, call);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                removeDownloadTask(url);
                listener.onFail(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    removeDownloadTask(url);
                    listener.onFail(new Exception(String.format("response code %d", response.code())));
                    return;
                }
                //总长度
                listener.onStart(response.body().contentLength());

                InputStream is = null;
                byte[] buf = new byte[4096];
                int len = 0;
                FileOutputStream fos = null;
                // destFileDir is used as the full path of the target file; only its immediate
                // parent directory is created, since mkdir makes one level.
                File file = new File(destFileDir);
                File parent = new File(file.getParent());
                if (!parent.exists()) {
                    parent.mkdir();
                }
                if (!file.exists()) {
                    file.createNewFile();
                }
                try {
                    is = response.body().byteStream();
                    long total = response.body().contentLength();
                    // Opening the stream without append mode truncates any existing file, so this
                    // download always starts from zero.
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Percent of the advertised length, e.g. 2048 of 4096 bytes gives 50; if
                        // OkHttp reports the length as -1 (unknown), the value is negative.
                        int progress = (int) ((float) sum / total * 100);
                        //下载中更新进度
                        listener.onDownloading(progress);
                    }
                    fos.flush();
                    //下载完成
                    listener.onComplete();
                } catch (Exception e) {
                    listener.onFail(e);
                } finally {
                    // Runs on success and on failure, so the URL is always released once the body
                    // has been handled.
                    removeDownloadTask(url);
                    try {
                        if (is != null)
                            is.close();
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * An empty suffix makes the final file name exactly name.
     */
    public synchronized void download(final String url, String dirName, String name, DownloadCallback callback) {
        download(url, dirName, name, "", callback);
    }

    /**
     * Resumable download: bytes collect in fileName_temp_file inside dirName and are renamed to
     * fileName + suffix only after the stream ends.
     */
    public synchronized void download(final String url, final String dirName, final String fileName, final String suffix, final DownloadCallback listener) {
        // Catches IOException from creating or opening the temp file before any request is sent,
        // and reports it through onFail.
        try {
            Log.e(TAG, "url - " + url);
            if (calls.get(url) != null) {
                Log.e(TAG, "该任务正在下载中...");
                return;
            }
            if (calls.size() >= DOWNLOAD_MAX) {
                Log.e(TAG, "下载任务达到最大值");
                listener.onMaximumDownloadsExceeded(DOWNLOAD_MAX);
                return;
            }

            File dirFile = new File(dirName);
            if (!dirFile.exists())
                dirFile.mkdir();
            // Partial bytes survive between calls under this fixed name, which is what lets a
            // later call resume.
            File tempFile = new File(dirFile, fileName + "_temp_file");
            if (!tempFile.exists())
                tempFile.createNewFile();
            final RandomAccessFile randomAccessFile = new RandomAccessFile(tempFile.getAbsolutePath(), "rw");
            // Bytes already stored; e.g. 1000 stored bytes produce the header bytes=1000-, and an
            // empty file asks for the whole resource.
            long localLength = randomAccessFile.length();

            // resume from the bytes already stored in the temp file
            Request request = new Request.Builder()
                    .url(url)
                    .header("RANGE", "bytes=" + localLength + "-")
                    .build();

            // Default client with default timeouts, unlike the 120-second client in the other
            // download.
            OkHttpClient client = new OkHttpClient();
            Call call = client.newCall(request);
            calls.put(url, call);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    removeDownloadTask(url);
                    try {
                        // The file is closed but left on disk, so the next attempt resumes from
                        // its length.
                        randomAccessFile.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    if (listener != null) {
                        listener.onFail(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // 200 means the server ignored the range and sends the whole file, so the
                        // stored bytes are dropped; any code but 200 and 206 is a failure.
                        if (response.code() == HttpURLConnection.HTTP_OK) {
                            randomAccessFile.setLength(0);
                        } else if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                            throw new IOException(String.format("response code %d", response.code()));
                        }
                        InputStream is = response.body().byteStream();//获取下载输入流
                        // For 206 the body holds only the remaining bytes, so adding the stored
                        // length gives the full size, e.g. 1000 + 3000 = 4000; for 200 the file
                        // was just set to zero length, so the total is the body length alone.
                        long contentLength = response.body().contentLength() + randomAccessFile.length();
                        if (randomAccessFile.length() > 0) {
                            // Moves the write position to the end so new bytes append after the
                            // stored ones.
                            randomAccessFile.seek(randomAccessFile.length());
                        }
                        byte[] buffer = new byte[1024];
                        // Counting from the stored bytes keeps progress continuous, e.g. after the
                        // first 1024-byte read it is 2024 of 4000, giving 50.
                        long sum = randomAccessFile.length();//sum已经下载的字节数
                        int len;//每次读取的字节数
                        if (listener != null) {
                            // Passes 100 rather than a byte count, unlike the other download,
                            // which passes the content length.
                            listener.onStart(100);
                        }
                        int progress;//下载进度
                        while ((len = is.read(buffer)) != -1) {//将数据读取到buffer中
                            randomAccessFile.write(buffer, 0, len);//将数据buffer写入randomAccessFile进行随机读写
                            sum += len;
                            progress = (int) ((float) sum / contentLength * 100);//计算当前下载进度
                            if (listener != null) {
                                listener.onDownloading(progress);//回调进度
                            }
                        }

                        // Both streams are closed and the task is removed before the rename, so
                        // onComplete fires only after the file is final.
                        is.close();
                        randomAccessFile.close();
                        removeDownloadTask(url);

                        File file = new File(dirName, fileName + suffix);
                        tempFile.renameTo(file);

                        if (listener != null) {
                            listener.onComplete();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Also reached for the thrown bad-status IOException; the temp file keeps
                        // whatever was written, so a retry can resume.
                        response.close();
                        try {
                            randomAccessFile.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        removeDownloadTask(url);
                        listener.onFail(e);
                    }
                }
            });
        } catch (IOException e) {
            // The URL was never put in the map on this path, so the removal finds nothing to
            // cancel.
            removeDownloadTask(url);
            listener.onFail(e);
        }
    }

    /**
     * Description:   移除下载任务，最后一步
     */
    public synchronized void removeDownloadTask(String url) {
        System.out.println("移除任务");
        Log.e(TAG, "移除任务 url - " + url);
        // An unknown URL leaves the map unchanged.
        if (calls.size() > 0) {
            Call call = calls.get(url);
            if (call != null) {
                // Cancelling from outside aborts a running request, which then ends in that
                // request's failure path.
                if (!call.isCanceled()) {
                    call.cancel();
                }
                calls.remove(url);
            }
        }
    }

    /**
     * Description:   清除所有下载任务
     */
    public synchronized void removeAllTask() {
        if (calls.size() > 0) {
            // Removing through the iterator avoids ConcurrentModificationException while the map
            // is emptied.
            Iterator<Call> iterator = calls.values().iterator();
            while (iterator.hasNext()) {
                Call call = iterator.next();
                call.cancel();
                iterator.remove();
                Log.e(TAG, "download size - " + calls.size());
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see the current tasks and can change
     * them outside the lock.
     */
    public HashMap<String, Call> getTasks() {
        return calls;
    }

    /**
     * Receives the body text only for a 200 response; other codes and network errors go to fail.
     */
    public interface InternetCallback {
        void success(int code, String message);

        void fail(Exception e);
    }

    /**
     * onMaximumDownloadsExceeded receives the limit (3) when a download is refused because the map
     * is full.
     */
    public interface DownloadCallback {
        void onMaximumDownloadsExceeded(int size);

        void onStart(long size);

        void onDownloading(int percent);

        void onComplete();

        void onFail(Exception e);
    }
}
