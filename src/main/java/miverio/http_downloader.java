package miverio;

import bq.miverio_log;
import bq.utils.param;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class http_downloader {
    private static LinkedBlockingQueue<Runnable> thread_queue_ = new LinkedBlockingQueue<>(2);
    /**
     * With core size 0, tasks first fill the 2-slot queue, and extra threads up to 4 start only
     * once it is full. Idle threads exit after 10 seconds. When 4 threads are busy and the queue
     * is full, CallerRunsPolicy runs the download on the caller's thread, so download() blocks
     * until it ends.
     */
    private static ThreadPoolExecutor executor_ =
            new ThreadPoolExecutor(0, 4, 10, TimeUnit.SECONDS, thread_queue_,
                    new ThreadPoolExecutor.CallerRunsPolicy());

    public static void download(int handle, String url, String save_path) {
        executor_.submit(new download_thread(url, save_path, handle));
    }

    private static native void api_http_callback(boolean is_success, int handle, int response_code);

    private static class download_thread implements Runnable {
        private String url_;
        private String save_path_;
        private int handle_;

        download_thread(String url, String save_path, int handle) {
            url_ = url;
            save_path_ = save_path;
            handle_ = handle;
        }

        @Override
        public void run() {
            miverio_log.log_i(miverio_log.service, "begin download handle:{}, {} => {}",
                    param.no_boxing(handle_), url_, save_path_);
            int response_code = 0;
            boolean bSuccess = false;
            HttpURLConnection httpConn = null;
            BufferedInputStream bis = null;
            FileOutputStream fileOutputStream = null;

            try {
                httpConn = (HttpURLConnection) new URL(url_).openConnection();
                response_code = httpConn.getResponseCode();
                // always check HTTP response code first
                if (response_code == HttpURLConnection.HTTP_OK) {
                    // opens input stream from the HTTP connection
                    bis = new BufferedInputStream(httpConn.getInputStream());
                    // opens an output stream to save into file
                    fileOutputStream = new FileOutputStream(save_path_, false);

                    int len;
                    byte[] buffer = new byte[4096];
                    while ((len = bis.read(buffer)) != -1) {
                        // Only the len bytes actually read are written, so a short last chunk adds
                        // no stale data.
                        fileOutputStream.write(buffer, 0, len);
                    }
                    bSuccess = true;
                }
            } catch (Exception e) {
                miverio_log.log_e(miverio_log.service,
                        "http download exception {}, msg:{}, url:{}, save_path:{}, handle:{}",
                        e.getClass().getName(), e.getMessage(), url_, save_path_,
                        param.no_boxing(handle_));
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                } catch (IOException e) {
                    miverio_log.log_e(miverio_log.service, "http download close failed, msg:{}, handle:{}",
                            e.getMessage(), param.no_boxing(handle_));
                }
                // closes the connection.
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }

            // The callback fires once per download, including after an exception. response_code
            // stays 0 if no response was read. Success is reported only for HTTP 200 with the
            // whole body copied.
            http_downloader.api_http_callback(bSuccess, handle_, response_code);
        }
    }
}
