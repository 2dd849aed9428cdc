/*
 * Holds one backend server's monitored traffic: identity and connection flags, upload and download
 * byte totals (each with a delta and a changed flag), status, the server's own errors, and one
 * ClientTraffic per kind of client request. findOrAddTraffic keys those client entries on prefix,
 * type, HTTPS and persistence together. The sum methods add over the client entries, and
 * BEFTraffic in turn adds these sums across servers.
 */
package welredex.ml.rs;

import java.util.Vector;

//
// POJO for the traffic of a backend server
//
public class BETraffic
{
    public String name;
    public String rsoeInfo;
    public long startTime;
    public boolean startTimeChanged = true;
    public boolean enabled;
    public boolean connected;
    public boolean isConnectedWithHttps;

    public long upBytes;
    public long upBytesDelta;
    public boolean upBytesDeltaChanged = true;

    public long dnBytes;
    public long dnBytesDelta;
    public boolean dnBytesDeltaChanged = true;

    public MonitorChannel.Status status = MonitorChannel.Status.NOT_AVAILABLE;
    public boolean statusChanged = true;

    public Vector<ErrorCount> errors = new Vector<ErrorCount>();
    public Vector<ClientTraffic> traffics = new Vector<ClientTraffic>();

    /**
     * An entry matches only when all four keys agree. For example, ('/a','x',true,false) and
     * ('/a','x',false,false) become two separate entries. A miss appends a new entry whose
     * counters are all zero.
     */
    public ClientTraffic findOrAddTraffic(String prefix, String type, boolean https, boolean persistent)
    {
        for (ClientTraffic ct : traffics)
        {
            if (ct.uriStemPrefix.equals(prefix) && ct.clientType.equals(type)
                && ct.isHttps == https && ct.isPersistent == persistent)
                return ct;
        }
        ClientTraffic ct = new ClientTraffic();
        ct.uriStemPrefix = prefix;
        ct.clientType = type;
        ct.isHttps = https;
        ct.isPersistent = persistent;
        traffics.add(ct);
        return ct;
    }

    public long countErr()
    {
        long err = 0;
        for (ErrorCount ec : errors)
            err += ec.count;
        return err;
    }

    /**
     * Totals the errors of every client entry. It does not include this server's own errors, which
     * countErr sums.
     */
    public long sumClientErr()
    {
        long err = 0;
        for (ClientTraffic ct : traffics)
            err += ct.countErr();
        return err;
    }

    public long sumClientReq()
    {
        long sum = 0;
        for (ClientTraffic ct : traffics)
            sum += ct.requestCompletion;
        return sum;
    }

    public String toString()
    {
        return "BETraffic(" + name + "," + rsoeInfo + "," + startTime + "," + enabled + "," + connected + ","
            + isConnectedWithHttps + "," + upBytes + ":" + upBytesDelta + "," + dnBytes + ":" + dnBytesDelta + ","
            + status + "," + errors + "," + traffics + ")";
    }
}
