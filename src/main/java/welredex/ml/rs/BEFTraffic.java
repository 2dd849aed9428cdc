/*
 * Holds one backend farm's monitored traffic: its name, enabled flag, status, the farm's own error
 * counts, and one BETraffic per backend server. findOrAddTraffic finds or creates those server
 * entries by name. The sum methods total the per-server figures anew on each call, so they reflect
 * whatever the server entries hold at that moment.
 */
package welredex.ml.rs;

import java.util.Vector;

//
// POJO for the traffic of a backend farm
//
public class BEFTraffic
{
    public String name;
    public boolean enabled;
    public MonitorChannel.Status status = MonitorChannel.Status.NOT_AVAILABLE;
    public boolean statusChanged = true;

    public Vector<ErrorCount> errors = new Vector<ErrorCount>();
    public Vector<BETraffic> traffics = new Vector<BETraffic>();

    /**
     * This is a linear search on exact name equality. A name not yet present appends a new
     * BETraffic with only its name set, so repeated calls with one name share one entry.
     */
    public BETraffic findOrAddTraffic(String be_name)
    {
        for (BETraffic be : traffics)
        {
            if (be.name.equals(be_name))
                return be;
        }
        BETraffic be = new BETraffic();
        be.name = be_name;
        traffics.add(be);
        return be;
    }

    /**
     * Counts only the errors recorded against the farm itself. Errors of its servers come from
     * sumBEErr, and errors of their clients from sumClientErr.
     */
    public long countErr()
    {
        long err = 0;
        for (ErrorCount ec : errors)
            err += ec.count;
        return err;
    }

    /**
     * Adds each server's own error count, leaving out the per-client errors that sumClientErr
     * gathers.
     */
    public long sumBEErr()
    {
        long err = 0;
        for (BETraffic be : traffics)
            err += be.countErr();
        return err;
    }

    public long sumClientErr()
    {
        long err = 0;
        for (BETraffic be : traffics)
            err += be.sumClientErr();
        return err;
    }

    public long sumClientReq()
    {
        long sum = 0;
        for (BETraffic be : traffics)
            sum += be.sumClientReq();
        return sum;
    }

    public long sumUpBytes()
    {
        long sum = 0;
        for (BETraffic be : traffics)
            sum += be.upBytes;
        return sum;
    }

    public long sumDnBytes()
    {
        long sum = 0;
        for (BETraffic be : traffics)
            sum += be.dnBytes;
        return sum;
    }

    public String toString()
    {
        return "BEFTraffic(" + name + "," + enabled + "," + status + "," + errors + "," + traffics + ")";
    }
}
