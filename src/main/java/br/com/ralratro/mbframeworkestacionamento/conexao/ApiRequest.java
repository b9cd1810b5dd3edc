/*
 * Runs one HTTP exchange per instance. A subclass supplies the URL parts, method, headers, body
 * and response parser, and execute() hands the work to an executor thread. RequestTask calls
 * processRequest, which calls sendRequest to connect, write the body, read the status and the
 * text, then passes that text to parseResponse. Any exception becomes an ErroConexao stored in
 * error, and the method returns -1. ResponseDispatcher then delivers the request object itself to
 * the callback on the main thread, so callers read statusCode, responseBody, result and error from
 * it. The cancelled flag is checked between network steps.
 */
package br.com.ralratro.mbframeworkestacionamento.conexao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;

import br.com.ralratro.mbframeworkestacionamento.modelo.EstacionamentoPreferences;
import br.com.ralratro.mbframeworkestacionamento.util.NetworkUtils;

public abstract class ApiRequest {
    /**
     * Holds the status read in sendRequest; stays 0 when the request fails before a response code
     * is obtained.
     */
    public Integer statusCode = 0;
    public final Context context;
    /**
     * Set only by processRequest when a request fails; its negative code tells which branch was
     * taken, e.g. -408 for a socket timeout or -1001 for unparsable JSON.
     */
    public ErroConexao error;
    /**
     * Whatever parseResponse returned; set only when sending and parsing both succeed.
     */
    public Object result;
    /**
     * Cleared by cancel; ResponseDispatcher delivers nothing while it is null.
     */
    public RequestCallback callback = null;
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever worker ran the
     * request.
     */
    public final Handler handler;
    public final ExecutorService executor;
    /**
     * A cached pool starts threads on demand and reuses idle ones; every instance built with the
     * callback constructor shares it.
     */
    private static final ExecutorService SHARED_EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Holds either the error-stream text (set inside sendRequest) or the success text (set by
     * processRequest from the return value).
     */
    public String responseBody;
    /**
     * Filled by writeBody from buildBody, so it stays null for GET and DELETE unless a subclass
     * overrides getRequestBody.
     */
    public String requestBody;
    public boolean cancelled;

    public abstract String getBaseUrl();
    public abstract String buildBody() throws JSONException;
    public abstract String getEndpoint();
    public abstract Object parseResponse(String response) throws ErroConexao, JSONException;
    public abstract String getMethod();

    /**
     * Null means no extra request properties; applyHeaders then sets nothing.
     */
    public Map getHeaders() {
        return null;
    }

    /**
     * Returns an empty string instead of null, so callers such as MetricsRequest can copy it
     * directly.
     */
    public String getRequestBody() {
        return requestBody != null ? requestBody : "";
    }

    public String getResponseBody() {
        return responseBody != null ? responseBody : "";
    }

    public final int getStatusCode() {
        return statusCode;
    }

    /**
     * Instances share a cached thread pool, so separate requests run concurrently.
     */
    public ApiRequest(Context context, RequestCallback callback) {
        this.callback = callback;
        this.context = context;
        this.cancelled = false;
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = SHARED_EXECUTOR;
    }

    /**
     * Leaves callback null, so ResponseDispatcher delivers no outcome; MetricsRequest uses this
     * form.
     */
    public ApiRequest(Context context, ExecutorService executor) {
        this.context = context;
        this.cancelled = false;
        this.handler = new Handler(Looper.getMainLooper());
        this.executor = executor;
    }

    /**
     * Does not close an open connection. sendRequest sees the flag at its next check and throws
     * -800, and the cleared callback stops any delivery, even of a success.
     */
    public final void cancel() {
        if (null != callback) {
            callback = null;
        }

        cancelled = true;
    }

    /**
     * Called by sendRequest only for non-success statuses. It maps 401, 404 and 500 to -401, -404
     * and -500 and returns normally for anything else, after which sendRequest throws a plain
     * Exception that processRequest reports as -500.
     */
    public void checkStatus(String responseBody, int statusCode) throws ErroConexao, JSONException {
        if (statusCode == 401) {
            throw new ErroConexao(context, -401);
        } else if (statusCode == 404) {
            throw new ErroConexao(context, -404);
        } else if(statusCode == 500) {
            throw new ErroConexao(context, -500);
        }
    }

    /**
     * Plain concatenation with no slash added or removed, so the base and the endpoint must fit
     * together as they are.
     */
    public String getUrl() {
        return getBaseUrl() + getEndpoint();
    }

    /**
     * Returns at once; the network work runs on the executor and the callback later runs on the
     * main thread.
     */
    public void execute() {
        this.executor.execute(new RequestTask(this));
    }

    /**
     * Reloads the stored config up to three times and returns its gateway URL, or an empty string
     * if the config or URL is missing. With an empty base, getUrl gives only the endpoint, and new
     * URL fails inside sendRequest.
     */
    public final String getGatewayUrl() {
        return EstacionamentoPreferences.loadGaragemLinkc(context) != null &&
                EstacionamentoPreferences.loadGaragemLinkc(context).getUrlGateway() != null
                ? EstacionamentoPreferences.loadGaragemLinkc(context).getUrlGateway() : "";
    }

    /**
     * Same lookup as getGatewayUrl, but against the config loaded by loadGaragemNepos.
     */
    public final String getBackupGatewayUrl() {
        return EstacionamentoPreferences.loadGaragemNepos(context) != null &&
                EstacionamentoPreferences.loadGaragemNepos(context).getUrlGateway() != null
                ? EstacionamentoPreferences.loadGaragemNepos(context).getUrlGateway() : "";
    }

    /**
     * Same lookup as getGatewayUrl, but against the config loaded by loadGaragemWps.
     */
    public final String getFallbackGatewayUrl() {
        return EstacionamentoPreferences.loadGaragemWps(context) != null &&
                EstacionamentoPreferences.loadGaragemWps(context).getUrlGateway() != null
                ? EstacionamentoPreferences.loadGaragemWps(context).getUrlGateway() : "";
    }

    /**
     * Copies the whole stream into memory first, because the gzip check needs the first two bytes
     * and decompression then works from that byte copy.
     */
    public static String readStream(BufferedInputStream stream) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int next;
        while((next = stream.read()) != -1) {
            raw.write(next);
        }

        // The bytes are the raw body. The check reads the first two bytes little-endian:
        // 0x1F then 0x8B gives 0x8B1F, which is GZIP_MAGIC.
        byte[] bytes = raw.toByteArray();
        // Body starting with the gzip magic number is decompressed
        if (bytes.length >= 2 && GZIPInputStream.GZIP_MAGIC == (65280 & bytes[1] << 8 | 255 & bytes[0])) {
            // Decompressed bytes are decoded as UTF-8. A read error during decompression returns
            // null, which sendRequest passes on as the body.
            GZIPInputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(bytes));

            try {
                ByteArrayOutputStream output = new ByteArrayOutputStream();

                int read;
                while((read = gzipStream.read()) != -1) {
                    output.write(read);
                }

                output.close();
                return new String(output.toByteArray(), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            // Uncompressed bodies use the default charset, and readLine drops line terminators, so
            // "a\nb" comes back as "ab".
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes)));
            StringBuilder builder = new StringBuilder();

            String line;
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        }
    }

    /**
     * Returns 0 or -1 for RequestTask. FileNotFoundException and SocketTimeoutException are
     * IOException subtypes, so they must stay above the generic IOException clause to get their
     * own codes.
     */
    public final Integer processRequest() {
        try {
            responseBody = sendRequest();
            result = parseResponse(responseBody);
            return 0;
        } catch (ErroConexao e) {
            e.printStackTrace();
            error = e;
            return -1;
        } catch (JSONException e) {
            e.printStackTrace();
            error = new ErroConexao(context, -1001);
            return -1;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            error = new ErroConexao(context, -1002);
            return -1;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            error = new ErroConexao(context, -408);
            return -1;
        } catch (IOException e) {
            e.printStackTrace();
            if (!NetworkUtils.isNetworkAvailable(context)) {
                error = new ErroConexao(context, -1000);
            } else {
                error = new ErroConexao(context, -500);
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            error = new ErroConexao(context, -500);
            return -1;
        }
    }

    public final String sendRequest() throws Exception {
        InputStream inputStream = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(getUrl());
            // Wrapped by Firebase Performance instrumentation so the call is recorded. A null
            // result leads to the exception at the end of this method.
            connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());

            if (connection != null) {
                // 60 s to connect and 120 s to read; running out of either throws
                // SocketTimeoutException, which processRequest maps to -408.
                connection.setConnectTimeout(60000);
                connection.setReadTimeout(120000);
                connection.setDoInput(true);
                connection.setRequestMethod(getMethod());
                connection.setUseCaches(false);

                applyHeaders(connection);

                // Each cancelled check throws -800 before the next network step starts; a step
                // already running finishes first.
                if (cancelled) {
                    throw new ErroConexao(context, -800);
                }

                // Only methods other than GET and DELETE send a body; for those two writeBody is
                // skipped, so requestBody stays null.
                if (!getMethod().equals("GET") && !getMethod().equals("DELETE")) {
                    connection.setDoOutput(true);

                    if (cancelled) {
                        throw new ErroConexao(context, -800);
                    }

                    writeBody(connection.getOutputStream());
                } else {
                    connection.setDoOutput(false);
                }

                if (cancelled) {
                    throw new ErroConexao(context, -800);
                }

                try {
                    statusCode = connection.getResponseCode();
                } catch (IOException e) {
                    // A 401 may surface as an exception while the status is still readable
                    statusCode = connection.getResponseCode();

                    // Any other status that failed this way is rethrown and handled as an I/O
                    // error in processRequest.
                    if (statusCode != 401) {
                        throw e;
                    }
                }

                List<String> cookieList = (List) connection.getHeaderFields().get("Set-Cookie");
                if (cookieList != null && cookieList.size() > 0) {
                    String cookie = cookieList.get(0);
                }

                if (cancelled) {
                    throw new ErroConexao(context, -800);
                }

                String message;
                BufferedInputStream bufferedStream;

                // Only 200, 201, 203 and 208 count as success. Anything else reads the error
                // stream, which may be null and then leaves the message empty. responseBody is set
                // before checkStatus, so the error text stays readable after a failure.
                if (statusCode != 200 && statusCode != 203 && statusCode != 201 && statusCode != 208) {
                    message = "";

                    if (connection.getErrorStream() != null) {
                        bufferedStream = new BufferedInputStream(connection.getErrorStream(), 8192);
                        inputStream = bufferedStream;
                        message = readStream(bufferedStream);
                    }

                    responseBody = message;
                    checkStatus(message, statusCode);
                } else {
                    // Returned without setting responseBody here; processRequest assigns the
                    // returned text.
                    bufferedStream = new BufferedInputStream(connection.getInputStream(), 8192);
                    inputStream = bufferedStream;
                    message = readStream(bufferedStream);

                    return message;
                }
                // Error status not mapped to an ErroConexao by checkStatus
                throw new Exception();
            } else {
                // processRequest reports this as -500.
                throw new Exception("Objeto da conex\u00e3o est\u00e1 nulo.");
            }
        } finally {
            // Runs on every exit, including the success return, after the text has already been
            // read into a string.
            if (null != inputStream)
                inputStream.close();

            if (null != connection)
                connection.disconnect();
        }
    }

    /**
     * A null body writes nothing and leaves the output stream open. Otherwise the text is written
     * as UTF-8, and closing the writer also closes the connection's output stream.
     */
    public final void writeBody(OutputStream outputStream) throws IOException, JSONException {
        requestBody = buildBody();

        if (requestBody != null) {
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            writer.write(requestBody);
            writer.flush();
            writer.close();
            outputStream.close();
        }
    }

    /**
     * Must run before the connection connects. sendRequest calls it before writing the body or
     * asking for the status; a repeated key replaces the earlier value.
     */
    public final void applyHeaders(HttpURLConnection connection) {
        Map<String, String> headers = getHeaders();

        if (headers != null) {
            for (Map.Entry<String, String> entry: headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }
}
