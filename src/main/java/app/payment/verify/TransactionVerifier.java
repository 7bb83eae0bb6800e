/*
 * Polls a transaction's verify URL on a background thread until the reply reaches a state other
 * than NOTSTARTED or INPROGRESS, reporting each step to a Handler as a numbered message. The retry
 * budget and starting poll interval come from the PrepareResponse. The activity is held only
 * weakly and is checked for null before polling starts. A thread interrupt during the sleep stops
 * polling without sending a message.
 */
package app.payment.verify;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import transaction.Transaction;

import com.boku.mobile.android.PaymentPanelActivity;
import com.boku.mobile.api.ClientState;

import response.HttpResponse;

import network.HttpClient;

import logging.AppLogger;

import status.VerifyResponse;

import prepare.PrepareResponse;

import java.lang.ref.WeakReference;

public final class TransactionVerifier implements Runnable {
    private WeakReference<PaymentPanelActivity> activity;
    private Handler handler;
    private HttpClient http;
    private Transaction trx;
    private PrepareResponse prepareResponse;

    public TransactionVerifier(PaymentPanelActivity activity, Handler handler,
                               HttpClient http, Transaction trx, PrepareResponse prepareResponse) {
        this.activity = new WeakReference<PaymentPanelActivity>(activity);
        this.handler = handler;
        this.http = http;
        this.trx = trx;
        this.prepareResponse = prepareResponse;
    }

    @Override
    public final void run() {
        try {
            // The retry budget is spent only on fetches that return null. For example, with a
            // retry count of "3", the third null reply in a row brings the remaining count to 0
            // and sends 301.
            Integer trialCount = Integer.parseInt(this.prepareResponse.getRetryCount());

            // The poll interval is given in seconds and held here in milliseconds, so "2" becomes
            // 2000.
            Integer timeout = Integer.parseInt(this.prepareResponse.getPollInterval()) * 1000;

            if (activity.get() == null || this.handler == null || this.trx == null
                    || this.http == null || this.prepareResponse == null) {
                return;
            }

            long startTime = System.currentTimeMillis();

            VerifyResponse vResponse = null;
            // The loop also repeats while every fetch so far has returned null. It ends on SUCCESS
            // or on any other non-pending state, after that state's message has been sent.
            while (vResponse == null || vResponse.getState() == ClientState.NOTSTARTED
                    || vResponse.getState() == ClientState.INPROGRESS) {

                String url = this.trx.getVerifyUrl();
                AppLogger.debug("Verify Transaction", "url: " + url);
                AppLogger.info("Verify Transaction",
                        "Time Passed: " + (System.currentTimeMillis() - startTime));
                HttpResponse response = this.http.fetch(url);

                // increase the delay by a second on every try while it is at most 7 seconds
                if (timeout <= 7000) {
                    timeout += 1000;
                }

                if (response == null) {
                    Integer remaining = trialCount - 1;
                    // The count logged is the value before this failure is subtracted.
                    AppLogger.info("Verify Transaction",
                            "Network Error while verifying transaction - will retry "
                                    + trialCount + " more times");
                    if (remaining <= 0) {
                        this.handler.obtainMessage(301).sendToTarget();
                        return;
                    }
                    trialCount = remaining;
                } else {
                    // Any non-null reply that is not a VerifyResponse ends polling at once with
                    // 306.
                    if (!(response instanceof VerifyResponse)) {
                        this.handler.obtainMessage(306).sendToTarget();
                        return;
                    }

                    vResponse = (VerifyResponse) response;

                    Message msg = null;
                    if (vResponse.getState() == null) {
                        msg = this.handler.obtainMessage(306, vResponse);
                    } else {
                        // SUCCESS sends 111, a pending state sends 110, and any other state sends
                        // 306, each carrying the reply.
                        switch (vResponse.getState()) {
                            case SUCCESS:
                                msg = this.handler.obtainMessage(111, vResponse);
                                break;
                            case INPROGRESS:
                            case NOTSTARTED:
                                msg = this.handler.obtainMessage(110, vResponse);
                                break;
                            default:
                                msg = this.handler.obtainMessage(306, vResponse);
                                break;
                        }
                    }
                    msg.sendToTarget();

                    // A server-supplied interval replaces the grown delay and is used as-is as
                    // milliseconds. The next pass's increment still applies while it is at most
                    // 7000.
                    if (vResponse.getNextPollInterval() != null) {
                        timeout = vResponse.getNextPollInterval();
                    }
                }

                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException ignored) {
                    AppLogger.debug("Verify Transaction",
                            "Transaction verification interrupted - exiting");
                    return;
                }
            }

        } catch (Exception e) {

            // Any other exception, including a failure to parse the counts, sends 307 when a
            // handler exists.
            Log.e("Verify Transaction", "Uncaught Exception", e);
            if (this.handler != null)
                this.handler.obtainMessage(307).sendToTarget();
        }
    }
}
