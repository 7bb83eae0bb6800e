/*
 * Fetches a URL with a plain GET and sorts the body into a verify answer or a plain page. fetch
 * reads the whole body as UTF-8. parse then looks for a state tag whose text exactly matches a
 * ClientState name and, if it finds one, an optional poll interval.
 */
package network;

import com.boku.mobile.api.ClientState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.AppLogger;
import response.HttpResponse;
import status.VerifyResponse;

/**
 * Plain HTTP GET. A body holding <state>NAME</state> with a known state is a verify answer,
 * with an optional <next-poll-interval>ms</next-poll-interval>.
 */
public class HttpClient {
    private static final Pattern STATE = Pattern.compile("<state>\\s*(\\w+)\\s*</state>");
    private static final Pattern NEXT_POLL = Pattern.compile("<next-poll-interval>\\s*(\\d+)\\s*</next-poll-interval>");

    /**
     * Gives null when the network or the server fails.
     */
    public HttpResponse fetch(String url) {
        // Any IOException gives null, including the one HttpURLConnection throws for an error
        // status, so callers tell a failure from a plain page by the null.
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(10000);
            http.setReadTimeout(10000);
            InputStream in = http.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int len; (len = in.read(buffer)) != -1; )
                body.write(buffer, 0, len);
            in.close();
            http.disconnect();
            return parse(body.toString("UTF-8"));
        } catch (IOException e) {
            AppLogger.info("HttpClient", "fetch failed: " + e);
            return null;
        }
    }

    private HttpResponse parse(String body) {
        Matcher state = STATE.matcher(body);
        // Only the first state tag counts, and names are matched case-sensitively; for example,
        // <state>success</state> is not a ClientState name, so it falls through to a plain page.
        if (state.find()) {
            for (ClientState s : ClientState.values()) {
                if (s.name().equals(state.group(1))) {
                    Matcher next = NEXT_POLL.matcher(body);
                    return new VerifyResponse(s, next.find() ? Integer.valueOf(next.group(1)) : null);
                }
            }
        }
        return new HttpResponse();
    }
}
