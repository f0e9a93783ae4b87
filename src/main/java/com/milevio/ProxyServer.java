/*
 * Runs a local NanoHTTPD server that fetches remote HTTP resources and returns them to local
 * clients. Each request that carries a url query parameter must also carry the process-wide token.
 * URLs ending in .key are fully buffered and returned with no-cache headers. The path
 * /stream_output.mkv streams a file from the app cache directory. Every other url is fetched
 * through an OkHttp client picked by the dns parameter. Responses whose URL looks like a playlist
 * are rewritten line by line so every referenced URI points back at this server, and other
 * responses are streamed, with byte Range requests reissued upstream. serverIp and customHeaders
 * are shared settings read on every request, so they should be set before playlists are served.
 */
package com.milevio;

import android.content.Context;

import com.synconset.CustomHttpClientFactory;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ProxyServer extends NanoHTTPD {
    /**
     * Used only to build the absolute links written into rewritten playlists, not for binding the
     * socket. A player on another device can follow those links only if this holds an address it
     * can reach.
     */
    private String serverIp = "127.0.0.1";
    /**
     * Sent on every upstream request, on both the OkHttp path and the Range path. The setter
     * stores the caller's map as given, so later changes to that map affect later requests.
     */
    private Map<String, String> customHeaders = new HashMap<>();
    private final Context context;
    // Chiave casuale che ogni richiesta con url deve portare: senza, il proxy non inoltra nulla
    private static final String TOKEN = new BigInteger(128, new SecureRandom()).toString(16);

    public ProxyServer(int port, Context context) {
        super(port);
        this.context = context;
    }

    public void setServerIp(String ip) {
        this.serverIp = ip;
    }

    public void setCustomHeaders(Map<String, String> headers) {
        this.customHeaders = headers;
    }

    public Map<String, String> getCustomHeaders() {
        return customHeaders;
    }

    /**
     * Callers must append this value as the token parameter to the first url they give a player.
     * Links written into rewritten playlists already carry it.
     */
    public String getToken() {
        return TOKEN;
    }


    /**
     * Reads 4096-byte chunks until read returns -1 and keeps the whole body in memory. It does not
     * close the stream, so the caller stays responsible for closing the response body.
     */
    private byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[4096];
        int nRead;
        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }


    @Override
    public Response serve(IHTTPSession session) {
        // Holds the query parameters as already decoded by NanoHTTPD. The url and token values are
        // therefore compared and used in plain, unencoded form.
        Map<String, String> params = session.getParms();
        String url = params.get("url");
        // The token is checked only when a url is present, and this check runs before every branch
        // that uses url. A request with no url, such as one for the MKV path, passes without a
        // token.
        if (url != null && !TOKEN.equals(params.get("token"))) {
            return newFixedLengthResponse(Response.Status.FORBIDDEN, "text/plain", "Token mancante o errato");
        }

        // Proxy key
        if (url != null && url.endsWith(".key")) {
            // Declared outside the try block so the finally clause can close the OkHttp body on
            // every exit, including early returns and exceptions.
            okhttp3.ResponseBody body = null;
            try {
                // NanoHTTPD ha già decodificato i parametri
                String dns = params.get("dns");
                OkHttpClient client = CustomHttpClientFactory.getClient(dns);

                Request request = new Request.Builder()
                        .url(url)
                        .headers(okhttp3.Headers.of(customHeaders)) // gli stessi headers che usi per lo streaming
                        .build();

                // Runs synchronously on the NanoHTTPD request thread. The upstream status code is
                // not inspected, so whatever body comes back is relayed with status OK.
                okhttp3.Response response = client.newCall(request).execute();
                body = response.body();
                if (body == null) {
                    return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Empty response body");
                }
                InputStream keyStream = body.byteStream();

                // Leggi tutto il contenuto per calcolare la lunghezza esatta
                byte[] keyBytes = readAllBytes(keyStream);

                // Buffering the whole key gives an exact length for a fixed-length reply, instead
                // of a chunked stream.
                Response res = newFixedLengthResponse(
                        Response.Status.OK,
                        "application/octet-stream",
                        new ByteArrayInputStream(keyBytes),
                        keyBytes.length
                );
                res.addHeader("Content-Length", String.valueOf(keyBytes.length));
                // These headers stop the player from caching the key, so each request for the key
                // goes back upstream.
                res.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, proxy-revalidate");
                res.addHeader("Pragma", "no-cache");
                res.addHeader("Expires", "0");
                return res;

            } catch (Exception e) {
                // Any failure, such as a malformed URL, a network error or a read error, becomes a
                // 500 response with the exception message.
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "KEY error: " + e.getMessage());
            } finally {
                if (body != null) body.close();
            }
        }

        // Matched on the request path alone and checked after the key branch. A request for this
        // path is served the file even when it carries a non-key url.
        if (session.getUri().equals("/stream_output.mkv")) {
            try {
                // The file is read from the app's cache directory. If it is absent, the request
                // gets a 404.
                File mkvFile = new File(context.getCacheDir(), "stream_output.mkv");
                if (!mkvFile.exists()) {
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "MKV stream not found");
                }

                FileInputStream fis = new FileInputStream(mkvFile);
                return newChunkedResponse(Response.Status.OK, "video/x-matroska", fis);
            } catch (Exception e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Stream file error: " + e.getMessage());
            }
        }

        // Reached only when the path is not the MKV route, so any other request without a url gets
        // a 400.
        if (url == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Missing 'url' parameter");
        }

        try {
            // Kept as the base for resolving relative playlist entries. Building it also sends a
            // malformed url to the catch block before any network call.
            URL baseUrl = new URL(url);

            String dns = params.get("dns");
            OkHttpClient client = CustomHttpClientFactory.getClient(dns);

            Request request = new Request.Builder()
                    .url(url)
                    .headers(okhttp3.Headers.of(customHeaders))
                    .build();

            // The upstream request is always made first. On the Range path this response is then
            // closed and the request is reissued.
            okhttp3.Response upstreamResponse = client.newCall(request).execute();
            okhttp3.ResponseBody body = upstreamResponse.body();

            if (body == null) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Empty response body");
            }
            // Saved here because the Range branch needs it after the OkHttp response has been
            // closed.
            String upstreamMimeType = upstreamResponse.header("Content-Type");
            InputStream inputStream = body.byteStream();

            String lowerUrl = url.toLowerCase();

            boolean isM3U = lowerUrl.contains("/m3u/")
                    || lowerUrl.contains("/list/enc")
                    || lowerUrl.contains(".m3u8")
                    || (lowerUrl.contains("vixcloud") && !lowerUrl.contains("storage/enc.key"));

            if (isM3U) {

                // Legge il contenuto M3U
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                // The rewritten playlist is built in memory. It is decoded with the platform
                // default charset and later encoded as UTF-8.
                StringBuilder modified = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    // A whitespace-only line is kept as a bare newline. Its whitespace is dropped.
                    if (line.trim().isEmpty()) {
                        modified.append("\n");
                        continue;
                    }

                    // Sostituzione per EXT-X-I-FRAME-STREAM-INF
                    if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                        // Example: for #EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=1,URI="i.m3u8", start
                        // points just past the opening quote and end at the closing quote. The
                        // output keeps the prefix up to URI= and the text after the closing quote.
                        // If the closing quote is missing, end is -1, substring throws, and the
                        // whole request becomes a Proxy error.
                        int idx = line.indexOf("URI=\"");
                        if (idx != -1) {
                            int start = idx + 5;
                            int end = line.indexOf("\"", start);
                            String uri = line.substring(start, end);

                            if (!uri.startsWith("http")) {
                                uri = new URL(baseUrl, uri).toString();
                            }

                            // serve routes on the url parameter, not on the /proxy path. Encoding
                            // the url keeps its own ?, & and = characters intact until NanoHTTPD
                            // decodes them on the next request.
                            String proxiedUri = "http://" + serverIp + ":" + getListeningPort() +
                                    "/proxy?token=" + TOKEN + "&url=" + URLEncoder.encode(uri, "UTF-8");

                            modified.append(line.substring(0, idx))
                                    .append("URI=\"").append(proxiedUri).append("\"")
                                    .append(line.substring(end + 1))
                                    .append("\n");
                        } else {
                            modified.append(line).append("\n");
                        }
                        continue;
                    }

                    // Sostituzione per EXT-X-MEDIA (audio/video/subtitles)
                    if (line.startsWith("#EXT-X-MEDIA") && line.contains("URI=\"")) {
                        int start = line.indexOf("URI=\"") + 5;
                        int end = line.indexOf("\"", start);
                        String uri = line.substring(start, end);

                        if (!uri.startsWith("http")) {
                            uri = new URL(baseUrl, uri).toString();
                        }

                        String proxiedUri = "http://" + serverIp + ":" + getListeningPort() +
                                "/proxy?token=" + TOKEN + "&url=" + URLEncoder.encode(uri, "UTF-8");

                        // Here start and end are the positions just inside the quotes, so the
                        // original quotes stay in place around the proxied URI.
                        modified.append(line.substring(0, start))
                                .append(proxiedUri)
                                .append(line.substring(end))
                                .append("\n");
                        continue;
                    }

                    // Sostituzione per EXT-X-KEY
                    if (line.startsWith("#EXT-X-KEY") && line.contains("URI=\"")) {
                        int start = line.indexOf("URI=\"") + 5;
                        int end = line.indexOf("\"", start);
                        String uri = line.substring(start, end);
                        if (!uri.startsWith("http")) {
                            uri = new URL(baseUrl, uri).toString();
                        }
                        String proxiedUri = "http://" + serverIp + ":" + getListeningPort() +
                                "/proxy?token=" + TOKEN + "&url=" + URLEncoder.encode(uri, "UTF-8");
                        modified.append(line.substring(0, start))
                                .append(proxiedUri)
                                .append(line.substring(end))
                                .append("\n");
                        continue;
                    }

                    // Commenti altri
                    if (line.startsWith("#")) {
                        modified.append(line).append("\n");
                        continue;
                    }

                    // Linea URI finale da riprodurre
                    String fullUrl = line.startsWith("http") ? line : new URL(baseUrl, line).toString();

                    if (fullUrl.endsWith(".txt")) {
                        // .txt simulati .ts
                        String fileName = new File(fullUrl).getName().replace(".txt", ".ts");
                        String proxiedTsUrl = "http://" + serverIp + ":" + getListeningPort() +
                                "/proxy/" + fileName + "?token=" + TOKEN + "&url=" + URLEncoder.encode(fullUrl, "UTF-8");

                        modified.append(proxiedTsUrl).append("\n");
                    } else {
                        String proxiedUrl = "http://" + serverIp + ":" + getListeningPort() +
                                "/proxy?token=" + TOKEN + "&url=" + URLEncoder.encode(fullUrl, "UTF-8");

                        modified.append(proxiedUrl).append("\n");
                    }
                }

                // The fixed length is taken from the UTF-8 byte count, not the character count, so
                // multi-byte characters don't shorten the body.
                byte[] m3uData = modified.toString().getBytes(StandardCharsets.UTF_8);

                Response responseM3U = newFixedLengthResponse(
                        Response.Status.OK,
                        "application/vnd.apple.mpegurl",
                        new ByteArrayInputStream(m3uData),
                        m3uData.length
                );

                responseM3U.addHeader("Connection", "close");
                responseM3U.addHeader("Cache-Control", "no-store");
                responseM3U.addHeader("Pragma", "no-cache");
                responseM3U.addHeader("Expires", "0");
                return responseM3U;
            } else {
                // Proxy normale con supporto Range
                String rangeHeader = session.getHeaders().get("range");

                // Only headers starting with bytes= take this branch. Examples: "bytes=100-" gives
                // start 100 and end -1, and "bytes=100-199" gives end 199. A suffix range such as
                // "bytes=-500", or a multi-range header, makes parseLong throw, which ends in a
                // 500 Proxy error.
                if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                    // The OkHttp response is closed because this branch refetches with
                    // HttpURLConnection. That connection does not use the dns-selected client,
                    // only customHeaders and the Range header.
                    upstreamResponse.close();
                    String rangeValue = rangeHeader.substring("bytes=".length());
                    String[] ranges = rangeValue.split("-");
                    long start = Long.parseLong(ranges[0]);
                    long end = -1;
                    if (ranges.length > 1 && !ranges[1].isEmpty()) {
                        end = Long.parseLong(ranges[1]);
                    }

                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    for (Map.Entry<String, String> entry : customHeaders.entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                    // When the range is open-ended, the end is omitted, for example "bytes=100-".
                    conn.setRequestProperty("Range", "bytes=" + start + "-" + (end >= 0 ? end : ""));
                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    // Any status other than 206 or 200 becomes a 500.
                    if (responseCode == 206 || responseCode == 200) {
                        long contentLength = conn.getContentLengthLong();
                        String contentRange = conn.getHeaderField("Content-Range");
                        inputStream = conn.getInputStream();
                        // Un 200 porta il contenuto intero e resta 200, senza Content-Range
                        Response response = newChunkedResponse(responseCode == 206 ? Response.Status.PARTIAL_CONTENT : Response.Status.OK, upstreamMimeType, inputStream);
                        if (responseCode == 206) {
                            response.addHeader("Content-Range", contentRange != null ? contentRange : "bytes " + start + "-" + (end >= 0 ? end : start + contentLength - 1) + "/*");
                        }
                        response.addHeader("Accept-Ranges", "bytes");
                        response.addHeader("Content-Length", String.valueOf(contentLength));
                        return response;
                    } else {
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Il server remoto non supporta range.");
                    }
                }

                else {
                    // Without a Range header, the OkHttp body opened earlier is streamed as is.
                    String mimeType = upstreamResponse.header("Content-Type");

                    // Correzione per segmenti .ts simulati da .txt
                    if (session.getUri().contains(".ts") && url.contains(".txt")) {
                        mimeType = "video/MP2T";
                    }

                    // The OkHttp body stays open while NanoHTTPD streams it. It falls back to
                    // application/octet-stream when upstream sends no Content-Type.
                    Response response = newChunkedResponse(Response.Status.OK,
                            mimeType != null ? mimeType : "application/octet-stream",
                            body.byteStream());
                    response.addHeader("Accept-Ranges", "bytes");
                    return response;
                }
            }
        } catch (Exception e) {
            // Parse, network and I/O failures on the main path all end here as a 500 carrying the
            // exception message.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Proxy error: " + e.getMessage());
        }
    }
}
