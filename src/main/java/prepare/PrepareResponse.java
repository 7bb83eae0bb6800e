package prepare;

/**
 * What the prepare step answered for polling: how many network failures to allow and the poll
 * interval in seconds, both as the server sent them.
 */
public class PrepareResponse {
    private final String retryCount;
    private final String pollInterval;

    public PrepareResponse(String retryCount, String pollInterval) {
        this.retryCount = retryCount;
        this.pollInterval = pollInterval;
    }

    public String getRetryCount() {
        return retryCount;
    }

    public String getPollInterval() {
        return pollInterval;
    }
}
