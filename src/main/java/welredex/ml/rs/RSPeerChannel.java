/*
 * Pairs one relay server peer with a MonitorChannel to it and runs one monitoring pass, as a
 * Runnable. The constructor copies the peer's fields and builds the peer's URL from the caller's
 * URL. run then connects, takes a snapshot and disconnects, and leaves any failure in
 * lastRunException for the caller to read afterwards.
 */
package welredex.ml.rs;

import java.net.URL;

public class RSPeerChannel extends RSPeer implements Runnable
{
    public int rsId = 0;
    public MonitorChannel.Status status = MonitorChannel.Status.NOT_AVAILABLE;
    public boolean statusChanged = true;
    public MonitorChannel channel;
    public Thread thread = null;
    public RSException lastRunException; // if there was error while running
    public long timeCPUOver = 0;
    public long timeSysCPUOver = 0;
    public long timeNa = 0;
    public long timeShmemOver = 0;

    public RSPeerChannel(URL url, String auth, RSPeer peer) throws RSException
    {
        String peerUrl;

        this.fqdn = peer.fqdn;
        this.httpPort = peer.httpPort;
        this.httpsPort = peer.httpsPort;
        this.enabled = peer.enabled;
        // for https, append the domain suffix of the URL host
        // to an unqualified peer name
        if( url.getProtocol().equalsIgnoreCase("https") )
        {
            // Only a bare name with no dot or colon gets the suffix. Because fqdn was already
            // copied above, only the passed peer object changes.
            if( peer.fqdn.indexOf('.') == -1 && peer.fqdn.indexOf(':') == -1 )
            {
                String[] tokens = url.getHost().split("\\.", 2);
                if( tokens.length > 1 )
                {
                    try
                    {
                        Integer.parseInt(tokens[0]);	// make sure the host is not a numeric address like xxx.xxx.xxx.xxx
                    }
                    catch( NumberFormatException n )
                    {
                        peer.fqdn += "." + tokens[1];
                    }
                }
            }
            // The URL scheme decides which port is used, and the original URL's path is kept.
            peerUrl = MonitorChannel.makeUrl(true, peer.fqdn, peer.httpsPort, url.getPath());
        }
        else
        {
            peerUrl = MonitorChannel.makeUrl(false, peer.fqdn, peer.httpPort, url.getPath());
        }
        channel = new MonitorChannel(peerUrl, auth);
    }

    public void run() 
    {
        if( !enabled )
            return;
        try
        {
            clearLastRunException();
            channel.connect();
            channel.snapshot();
        }
        catch (RSException x)
        {
            lastRunException = x;
        }
        finally
        {
            // Disconnect runs whether connect or snapshot succeeded or threw; a disabled peer
            // returns before reaching this.
            channel.disconnect();
        }
    }

    private void clearLastRunException()
    {
        lastRunException = null;
    }

    public String toString()
    {
        return "RSPeerChannel(" + fqdn + "," + httpPort + "," + httpsPort + "," + enabled + ")";
    }
}
