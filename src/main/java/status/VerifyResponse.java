package status;

import com.boku.mobile.api.ClientState;

import response.HttpResponse;

/**
 * A verify answer: the transaction's state and, when the server gives one, the next poll
 * interval in milliseconds.
 */
public class VerifyResponse extends HttpResponse {
    private final ClientState state;
    private final Integer nextPollInterval;

    public VerifyResponse(ClientState state, Integer nextPollInterval) {
        this.state = state;
        this.nextPollInterval = nextPollInterval;
    }

    public ClientState getState() {
        return state;
    }

    public Integer getNextPollInterval() {
        return nextPollInterval;
    }
}
