/*
 * Represents an HTTP port that is either off or a positive short; it is built directly or parsed
 * from text.
 */
package welredex.ml.rs;

//
// POJO for HTTP port: port is 1..32767.
// Empty Port means "off".
//
public class Port {
    public boolean isOn;
    public short port;  // 1..32767

    public Port()
    {
        this.isOn = false;
        this.port = -1;
    }

    public Port(short port)
    {
        this.isOn = true;
        this.port = port;
    }
    
    public static Port defaultHttp()
    {
    	return new Port((short)80);
    }

    public static Port defaultHttps()
    {
    	return new Port((short)443);
    }

    public static Port parse(String portBuf)
    {
        short p;

        // A boolean word is tried first: a "no" value gives an off Port, and a "yes" value gives
        // null because it names no port.
        Bool b = Bool.parse(portBuf);
        if (b!=null)
            return b.isYes ? null : new Port();
        try {
            p = Short.parseShort(portBuf);
        } catch (Exception x)
        {
            return null;
        }
        // Short parsing already caps values at 32767, so rejecting zero and negatives leaves
        // 1..32767.
        if( p<=0 )
            return null;
        return new Port(p);
    }

    public String toString()
    {
        return isOn ? String.valueOf(port) : "off";
    }
}
