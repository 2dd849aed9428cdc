/*
 * Builds one outgoing packet in a fixed buffer of Packet.MAX_PACKET_SIZE bytes: reset puts the
 * write position after a two-byte header, the put methods append fields in little-endian order and
 * throw PACKET_OVERFLOW instead of writing past the buffer, and theEnd fills the header with the
 * payload length. Callers then send getRawPacket up to getRawSize; reset starts the next packet in
 * the same buffer.
 */
package welredex.ml.rs;

import java.io.IOException;

public class Packer {

    private byte [] bytes;
    private int pos;

    public Packer()
    {
        bytes = new byte[Packet.MAX_PACKET_SIZE];
        reset();
    }

    public void reset()
    {
        // Bytes 0 and 1 hold the payload length, written only by theEnd.
        pos = 2;    // leave space for header
    }

    public void putFlags8(byte f) throws RSException
    {
        if( pos + 1 > Packet.MAX_PACKET_SIZE )
            throw new RSException(RSException.RSE.PACKET_OVERFLOW);
        bytes[pos++] = f;
    }

    public void putUint16(int u) throws RSException
    {
        if( (pos + 2) > Packet.MAX_PACKET_SIZE || u > 0xffff )
            throw new RSException(RSException.RSE.PACKET_OVERFLOW);
        bytes[pos++] = (byte)(0xff & u);
        bytes[pos++] = (byte)((0xff00 & u) >> 8);
    }

    public void putUint32(long u) throws RSException
    {
        if( (pos + 4) > Packet.MAX_PACKET_SIZE || u > 0xffffffffL )
            throw new RSException(RSException.RSE.PACKET_OVERFLOW);
        // Least significant byte first, e.g. 0x11223344 is written as 44 33 22 11.
        bytes[pos++] = (byte)(0xff & u);
        u = u >> 8;
        bytes[pos++] = (byte)(0xff & u);
        u = u >> 8;
        bytes[pos++] = (byte)(0xff & u);
        bytes[pos++] = (byte)(0xff & (u >> 8));
    }

    public void putUint64(long u) throws RSException
    {
        // The sign check keeps the top bit clear, so only 0 through Long.MAX_VALUE are accepted.
        if( (pos + 8) > Packet.MAX_PACKET_SIZE || u < 0 )
            throw new RSException(RSException.RSE.PACKET_OVERFLOW);
        bytes[pos++] = (byte)(0xff & u);
        u = u >> 8;
        bytes[pos++] = (byte)(0xff & u);
        u = u >> 8;
        bytes[pos++] = (byte)(0xff & u);
        u = u >> 8;
        bytes[pos++] = (byte)(0xff & u);
        u = u >> 8;
        bytes[pos++] = (byte)(0xff & u);
        u = u >> 8;
        bytes[pos++] = (byte)(0xff & u);
        u = u >> 8;
        bytes[pos++] = (byte)(0xff & u);
        bytes[pos++] = (byte)(0xff & (u >> 8));
    }

    public void putString2k(String s) throws RSException, IOException
    {
        this.putString2k("UTF-8", s);
    }

    public void putString2k(String enc, String s) throws RSException, IOException
    {
        if( s != null )
        {
            byte [] stringBytes = s.getBytes(enc);
            // The length counts the terminating zero, so "ab" is written as 03 00 61 62 00, while
            // a null string is just 00 00.
            putUint16(stringBytes.length + 1);
            putRest(stringBytes, 0, stringBytes.length);
            putFlags8((byte)0); // null terminate
        }
        else
        {
            putUint16(0);
        }
    }

    public void putRest(byte [] s, int offset, int size) throws RSException
    {
        if( size==0 )
            return;
        if( pos + size > Packet.MAX_PACKET_SIZE )
            throw new RSException(RSException.RSE.PACKET_OVERFLOW);
        System.arraycopy(s, offset, bytes, pos, size);
        pos += size;
    }

    public int theEnd()
    {
        // Payload size excludes the header; returning pos gives the number of bytes to send
        // including it.
        int size = pos - 2; // size - header
        bytes[0] = (byte)(0xff & size);
        bytes[1] = (byte)((0xff00 & size) >> 8);
        return pos;
    }

    public int getRawSize()
    {
        return pos;
    }

    public byte [] getRawPacket()
    {
        return bytes;
    }
}
