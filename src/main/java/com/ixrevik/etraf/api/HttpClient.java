/*
 * Sends every API call as an HTTP POST on the shared AsyncTask thread pool and passes the reply,
 * parsed as one JSON object, to a ResponseListener. The request methods wrap parameters and files
 * in a RequestBody, pair it with a path in a RequestConfig and queue an HttpTask. The task opens
 * the connection, sets headers and timeouts, and writes the body as JSON when there are no files
 * or as multipart form data otherwise, then reads the reply. Any failure, including one thrown
 * inside onSuccess, reaches onError, and both callbacks run on the pool thread.
 */
package com.ixrevik.etraf.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.ArrayMap;

import com.ixrevik.etraf.billing.UserSession;
import com.ixrevik.etraf.util.BitmapUtils;
import com.ixrevik.etraf.util.ServerConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class HttpClient {
    public static void request(String apiName, ResponseListener listener) {
        requestWithFiles(apiName, null, null, listener);
    }

    public static void requestWithParams(String apiName, Map<String, String> params, ResponseListener listener) {
        requestWithFiles(apiName, params, null, listener);
    }

    /**
     * If params and fileParams are both null, a POST with no body is sent. Any non-null fileParams
     * switches the body to multipart, even when the map is empty.
     */
    public static void requestWithFiles(String apiName, Map<String, String> params, Map<String, File> fileParams, ResponseListener listener) {
        RequestBody requestBody = new RequestBody();
        requestBody.setData(params, fileParams);
        execute(new RequestConfig(apiName, requestBody), listener);
    }

    private enum BodyType {
        TEXT, MULTIPART,
    }

    private static void execute(RequestConfig reqConfig, ResponseListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new HttpTask(reqConfig, listener));
    }

    private static void writeFile(OutputStream outputStream, File file) throws IOException {
        BitmapFactory.Options imgOpts = new BitmapFactory.Options();
        imgOpts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), imgOpts);
        // Only the bounds were decoded above, and both limits must hold. A 3 MB photo 4000 pixels
        // tall is resampled through BitmapUtils and re-encoded as JPEG at quality 100. A 1 MB
        // photo, or a file whose bounds cannot be read, is copied byte for byte.
        if (imgOpts.outHeight >= 512 && file.length() >= 2 * 1048576) {
            Bitmap scaledBitmap = BitmapUtils.decodeSampledBitmap(file, 1024);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            baos.writeTo(outputStream);
        } else {
            try (DataInputStream is = new DataInputStream(new FileInputStream(file))) {
                int length;
                byte[] buffer = new byte[8192];
                while ((length = is.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            }
        }
    }

    private static void writeMultipart(OutputStream outputStream, Map<String, String> params, Map<String, File> fileParams) throws IOException {
        // Files are written before plain fields. Each part starts with the boundary from the
        // Content-Type header prefixed by two dashes, which is why this literal has six leading
        // dashes against four in the header.
        for (Map.Entry<String, File> entry : fileParams.entrySet()) {
            File f = entry.getValue();
            if (f == null) {  // 跳过空文件
                continue;
            }
            String key = entry.getKey();
            String fileName = f.getName();
            // Every file part is labelled image/jpg whatever the file holds; the part name is the
            // map key and filename is the file's own name.
            StringBuilder sb = new StringBuilder()
                    .append("------WebKitFormBoundaryDwvXSRMl0TBsL6kW\r\n")
                    .append("Content-Disposition: form-data;name=\"").append(key).append("\";").append("filename=\"").append(fileName).append("\"\r\n")
                    .append("Content-Type: image/jpg\r\n\r\n");
            writeString(sb.toString(), outputStream);
            writeFile(outputStream, f);
            writeString("\r\n", outputStream);
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
            StringBuilder sb = new StringBuilder();
            sb.append("------WebKitFormBoundaryDwvXSRMl0TBsL6kW\r\n")
                    .append("Content-Disposition: form-data; name=\"")
                    .append(entry.getKey())
                    .append("\"\r\n\r\n")
                    .append(entry.getValue())
                    .append("\r\n");
            writeString(sb.toString(), outputStream);
        }
        // The closing boundary ends with two extra dashes, and the stream is then flushed and
        // closed, so nothing more can be written to the request.
        writeString("------WebKitFormBoundaryDwvXSRMl0TBsL6kW--\r\n", outputStream);
        outputStream.flush();
        outputStream.close();
    }

    private static void writeString(String content, OutputStream outputStream) throws IOException {
        outputStream.write(content.getBytes("utf-8"));
    }

    private static class RequestConfig {
        /**
         * Read once, when RequestConfig is first initialised; every relative path after that is
         * joined to this same value.
         */
        private final static String baseUrl = ServerConfig.getInstance().getApiBaseUrl();

        private String url;
        private int connectTimeout, readTimeout;
        private Map<String, String> headers;
        private RequestBody body;

        public RequestConfig(String url, RequestBody body) {
            this.url = url;
            this.body = body;
            this.headers = new ArrayMap<>(0);
            this.connectTimeout = 20 * 1000;
            this.readTimeout = 20 * 1000;
        }

        private String buildUrl() {
            String result;
            // Absolute URLs pass through untouched, and a relative path gets a slash only when it
            // lacks one. Both "/api/v1/user/login" and "api/v1/user/login" become the base URL
            // followed by "/api/v1/user/login".
            if (this.url.startsWith("http://") || this.url.startsWith("https://")) {
                return url;
            }

            result = baseUrl;
            if (!this.url.startsWith("/")) {
                result = result + "/";
            }

            result = result + this.url;
            return result;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public int getReadTimeout() {
            return this.readTimeout;
        }

        public Map<String, String> getHeaders() {
            return this.headers;
        }

        public URL getUrl() throws MalformedURLException {
            return new URL(buildUrl());
        }

        public RequestBody getBody() {
            return body;
        }

        public BodyType getBodyType() {
            return body.getBodyType();
        }
    }

    private static class HttpTask implements Runnable {
        private RequestConfig config;
        private ResponseListener listener;

        public HttpTask(RequestConfig config, ResponseListener listener) {
            this.listener = listener;
            this.config = config;
        }

        private static String buildSign() {
            // The result joins three parts with commas: the current Unix time in seconds, the
            // fixed app id text, and the MD5 hex of the fixed key text followed by that time. With
            // ts "100" it starts "100," and ends with the hash of the key plus "100".
            String ts = String.valueOf(new Date().getTime() / 1000);
            String salt = Md5Util.md5("YOUR_APP_KEY" + ts);
            return (ts + ",YOUR_APP_ID," + salt);
        }

        private void readResponse(HttpURLConnection connection) throws IOException, JSONException {
            // The reply is decoded with the platform default charset and must be a single JSON
            // object. An HTTP error status makes getInputStream throw, so that case also ends in
            // onError.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                StringBuilder stringBuilder = new StringBuilder();

                int len = 0;
                char[] buffer = new char[1024];
                while ((len = reader.read(buffer)) != -1) {
                    stringBuilder.append(new String(buffer, 0, len));
                }

                listener.onSuccess(new JSONObject(new String(stringBuilder)));
            }
        }

        private void applyHeaders(HttpURLConnection connection, Map<String, String> extraHeaders, final BodyType bodyType) {
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            connection.setRequestProperty("Content-Type",
                    bodyType == BodyType.TEXT ? "application/json" : "multipart/form-data; boundary=----WebKitFormBoundaryDwvXSRMl0TBsL6kW");

            connection.setRequestProperty("Sign", buildSign());
            String token = UserSession.snapshot().getToken();
            if (token != null && token.length() > 10) {
                // 只有令牌长度大于10时才设置Token
                connection.setRequestProperty("Token", token);
            }
        }

        private HttpURLConnection openConnection() throws IOException {
            HttpURLConnection conn = (HttpURLConnection) config.getUrl().openConnection();
            conn.setRequestMethod("POST");
            return conn;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            try {
                connection = openConnection();
                final BodyType bodyType = config.getBodyType();
                // Headers, timeouts and output mode must all be set before getOutputStream,
                // because that call starts the connection.
                applyHeaders(connection, config.getHeaders(), bodyType);
                connection.setConnectTimeout(config.getConnectTimeout());
                connection.setReadTimeout(config.getReadTimeout());
                connection.setDoOutput(true);

                OutputStream os = connection.getOutputStream();
                config.getBody().writeTo(os);

                readResponse(connection);
            } catch (Throwable err) {
                err.printStackTrace();
                listener.onError(err);
            } finally {
                if (connection != null) {
                    // Runs on success and failure alike. connection stays null only when
                    // openConnection itself failed.
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * 表示HTTP请求的Body
     */
    private static class RequestBody {
        private Map<String, String> params;
        private Map<String, File> files;

        public RequestBody() {
        }

        public BodyType getBodyType() {
            // Any non-null files map, even an empty one, makes the body multipart. This choice
            // drives both the Content-Type header and writeTo.
            return null == files ? BodyType.TEXT : BodyType.MULTIPART;
        }

        public void writeTo(OutputStream outputStream) throws IOException {
            // With neither map set nothing is written, so the POST goes out with an empty body.
            // When files are present, a null params is replaced by an empty map so that only file
            // parts are sent.
            if (params != null || files != null) {
                if (files == null) {
                    writeString(new JSONObject(params).toString(), outputStream);
                } else {
                    writeMultipart(outputStream, params != null ? params : new ArrayMap<>(0), files);
                }

            }
        }

        public void setData(Map<String, String> params, Map<String, File> files) {
            this.params = params;
            this.files = files;
        }
    }

    /**
     * Called on the pool thread that ran the request; if onSuccess throws, onError follows for the
     * same request.
     */
    public interface ResponseListener {
        void onError(Throwable err);

        void onSuccess(JSONObject json);
    }
}
