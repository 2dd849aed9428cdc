/*
 * A value object for a relay server peer: host name, HTTP and HTTPS ports, and an enabled flag.
 */
package welredex.ml.rs;

//
// POJO for a relay server peer
//
class RSPeer
{
    public String fqdn;
    public int httpPort;
    public int httpsPort;
    public boolean enabled;

    /**
     * Equality compares the name and both ports but not enabled, so enabled and disabled copies of
     * the same peer are equal.
     */
    public boolean equals(Object o)
    {
        if( !(o instanceof RSPeer))
            return false;
        RSPeer p2 = (RSPeer)o;
        if( fqdn.equals(p2.fqdn) && httpPort == p2.httpPort && httpsPort == p2.httpsPort )
            return true;
        return false;
    }

    public String toString()
    {
        return "RSPeer(" + fqdn + "," + httpPort + "," + httpsPort + "," + enabled + ")";
    }
}
