/*
 * States of an HttpClientTask. The helpers rely on their order: every state after Done counts as
 * finished, and every state from FailureNetworkDown on counts as a failure.
 */
package de.evlator.net.http;

public enum HttpClientTaskState {
    /**
     * A constant added after Done becomes finished, and one added after FailureNetworkDown becomes
     * a failure; Cancelled is finished but not a failure.
     */
    None, Pending, Loading, Processing, Done, Cancelled, FailureNetworkDown, FailureNonOkStatusCodeReceived, FailureProcessing, FailureUnknown;

    public boolean isDone() {
        return this == Done;
    }

    public boolean isCancelled() {
        return this == Cancelled;
    }

    public boolean isFailure() {
        return this.ordinal() >= FailureNetworkDown.ordinal();
    }

    public boolean isFinished() {
        return this.ordinal() > Done.ordinal();
    }
}
