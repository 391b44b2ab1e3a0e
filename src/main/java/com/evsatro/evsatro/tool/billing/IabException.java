package com.evsatro.evsatro.tool.billing;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated BillingResult (an error).
 * To get the result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    BillingResult mResult;

    public IabException(BillingResult r) {
        this(r, null);
    }
    /**
     * Wraps the code and message in a new BillingResult, with no cause.
     */
    public IabException(int response, String message) {
        this(new BillingResult(response, message));
    }
    /**
     * Every other constructor ends up here. The exception message is read from r, so r must not be
     * null.
     */
    public IabException(BillingResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new BillingResult(response, message), cause);
    }

    /** Returns the result (error) that this exception signals. */
    public BillingResult getResult() { return mResult; }
}
