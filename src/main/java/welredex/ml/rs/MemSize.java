/*
 * Holds a byte count and converts it to and from text with an optional K, M or G suffix in powers
 * of 1024: parse reads a string into a MemSize, and toString writes it back using the largest unit
 * that fits exactly.
 */
package welredex.ml.rs;

//
// POJO representing memory size, e.g., 128K, 512M, etc.
//
public class MemSize
{
    public static final long KILO = 1024L;
    public static final long MEG  = 1024L*KILO;
    public static final long GIG  = 1024L*MEG;

    public long nBytes;

    public MemSize(long nBytes)
    {
        this.nBytes = nBytes;
    }

    public static MemSize parse(String mbuf)
    {
        if( mbuf == null )
            return null;
        long mult;
        // Lower-casing makes the suffix case-insensitive, so "512M" and "512m" both give 512 *
        // 1048576 = 536870912 bytes.
        mbuf = mbuf.toLowerCase();
        if( mbuf.endsWith("k") )
        {
            mult = KILO;
            mbuf = mbuf.substring(0, mbuf.length()-1);
        }
        else if( mbuf.endsWith("m") )
        {
            mult = MEG;
            mbuf = mbuf.substring(0, mbuf.length()-1);
        }
        else if( mbuf.endsWith("g") )
        {
            mult = GIG;
            mbuf = mbuf.substring(0, mbuf.length()-1);
        }
        else mult = 1L;
        try 
        {
            long nBytes = Long.parseLong(mbuf.trim()) * mult;
            // A negative number such as "-1k" gives null, and so does any unparsable text, through
            // the catch below.
            if( nBytes<0 )
                return null;
            return new MemSize(nBytes);
        }
        catch (Exception x)
        {
            return null;
        }
    }

    public String toString()
    {
        String s = "";
        long nB = nBytes;

        // The largest unit that divides exactly is chosen: 2048 gives "2K", 1536 gives "1536", and
        // 0 gives "0G".
        if( nB % GIG == 0 )
        {
            nB = nB / GIG;
            s = "G";
        }
        else if( nB % MEG == 0 )
        {
            nB = nB / MEG;
            s = "M";
        }
        else if( nB % KILO == 0 )
        {
            nB = nB / KILO;
            s = "K";
        }
        return String.valueOf(nB) + s;

    }
}
