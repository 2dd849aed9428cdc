/*
 * Holds the counters for one kind of client request on a backend server. The kind is the
 * combination of URI stem prefix, client type, HTTPS and persistence that
 * BETraffic.findOrAddTraffic matches on. Most counters come as a running total, a delta and a
 * changed flag; the current and peak active-request counts have only a value and a flag. countErr
 * totals this entry's errors, and BETraffic adds those totals over its entries.
 */
package welredex.ml.rs;

import java.util.Vector;

//
// POJO for the traffic of one kind of client request on a backend server
//
public class ClientTraffic
{
    public String uriStemPrefix;
    public String clientType;
    public boolean isHttps;
    public boolean isPersistent;

    /**
     * Every changed flag starts true, so a newly created entry has all its flags set before any
     * value is stored in it.
     */
    public long requestCompletion;
    public long requestCompletionDelta;
    public boolean requestCompletionDeltaChanged = true;

    public long sessionCreation;
    public long sessionCreationDelta;
    public boolean sessionCreationDeltaChanged = true;

    public long requestBytes;
    public long requestBytesDelta;
    public boolean requestBytesDeltaChanged = true;

    public long responseBytes;
    public long responseBytesDelta;
    public boolean responseBytesDeltaChanged = true;

    public long currentActiveRequests;
    public boolean currentActiveRequestsChanged = true;

    public long peakActiveRequests;
    public boolean peakActiveRequestsChanged = true;

    public long requestMs;
    public long requestMsDelta;
    public boolean requestMsDeltaChanged = true;

    public long beProcessingMs;
    public long beProcessingMsDelta;
    public boolean beProcessingMsDeltaChanged = true;

    public long responseMs;
    public long responseMsDelta;
    public boolean responseMsDeltaChanged = true;

    public long completionMs;
    public long completionMsDelta;
    public boolean completionMsDeltaChanged = true;

    public Vector<ErrorCount> errors = new Vector<ErrorCount>();

    /**
     * Sums the count of every ErrorCount in the list; an empty list gives 0.
     */
    public long countErr()
    {
        long err = 0;
        for (ErrorCount ec : errors)
            err += ec.count;
        return err;
    }

    /**
     * For the four timing values only the running totals are printed, not their deltas. None of
     * the changed flags are printed.
     */
    public String toString()
    {
        return "ClientTraffic(" + uriStemPrefix + "," + clientType + "," + isHttps + "," + isPersistent + ","
            + requestCompletion + ":" + requestCompletionDelta + "," + sessionCreation + ":" + sessionCreationDelta + ","
            + requestBytes + ":" + requestBytesDelta + "," + responseBytes + ":" + responseBytesDelta + ","
            + currentActiveRequests + "," + peakActiveRequests + ","
            + requestMs + "," + beProcessingMs + "," + responseMs + "," + completionMs + "," + errors + ")";
    }
}
