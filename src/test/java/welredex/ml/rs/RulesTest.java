/*
 * Checks the building blocks without a server. It covers the value parsers for settings, the
 * Packer/Unpacker round trip with its overflow and protocol errors, message and error-code lookup
 * through the resource bundle, and OE log line matching by time window and pattern.
 */
package welredex.ml.rs;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Timestamp;
import java.util.regex.Pattern;

import org.junit.Test;

public class RulesTest
{
    @Test
    public void valueParsers()
    {
        assertTrue(Bool.parse("YES").isYes());
        assertTrue(Bool.parse("On").isYes());
        assertFalse(Bool.parse("false").isYes());
        // Only the six words parse, in any case; anything else, such as "1", gives null.
        assertNull(Bool.parse("1"));
        assertEquals("no", Bool.parse("OFF").toString());

        assertEquals("off", Port.parse("off").toString());
        // "off" or a number from 1 to 32767 is accepted; "on", 0 and 40000 give null.
        assertNull(Port.parse("on"));
        assertNull(Port.parse("0"));
        assertNull(Port.parse("40000"));
        assertEquals("8080", Port.parse("8080").toString());

        assertEquals(10 * MemSize.MEG, MemSize.parse("10m").nBytes);
        // 1536K is 1.5M and stays in K, while 2048M is exactly 2G and prints that way.
        assertEquals("1536K", MemSize.parse("1536k").toString());
        assertEquals("2G", MemSize.parse("2048M").toString());
        assertNull(MemSize.parse("-1"));
        assertNull(MemSize.parse("10X"));

        assertEquals("inherit", Verbosity.parse("INHERIT").toString());
        assertEquals(4, Verbosity.parse("4")._level);
        assertNull(Verbosity.parse("-1"));

        // "Auto" in any case sets isAuto; 0 is rejected because values must be positive.
        assertTrue(AutoPositiveInt16.parse("Auto").isAuto);
        assertEquals(5, AutoPositiveInt16.parse("5").val);
        assertNull(AutoPositiveInt16.parse("0"));
    }

    @Test
    public void packetsRoundTrip() throws Exception
    {
        Packer p = new Packer();
        // This first uint16 is what getOpcode returns after the packet is read.
        p.putUint16(0xA00B);
        p.putFlags8((byte)0x82);
        // A long carries uint32 values above Integer.MAX_VALUE, such as 0xFEDCBA09.
        p.putUint32(0xFEDCBA09L);
        p.putUint64(0x1234567890ABCDEFL);
        // Both a non-ASCII string and a null string survive the round trip.
        p.putString2k("café");
        p.putString2k(null);
        p.theEnd();
        Unpacker u = new Unpacker();
        u.readNextPacket(new ByteArrayInputStream(p.getRawPacket(), 0, p.getRawSize()));
        assertEquals(0xA00B, u.getOpcode());
        // Masking with 0xFF is needed because 0x82 comes back as the signed byte -126.
        assertEquals(0x82, u.scanUint8() & 0xFF);
        assertEquals(0xFEDCBA09L, u.scanUint32());
        assertEquals(0x1234567890ABCDEFL, u.scanUint64());
        assertEquals("café", u.scanString2k());
        assertNull(u.scanString2k());
        // Once every field has been read, viewTheEnd is true and any further scan fails with
        // BAD_PROTOCOL.
        assertTrue(u.viewTheEnd());
        try
        {
            u.scanUint8();
            fail();
        }
        catch (RSException e)
        {
            assertEquals(RSException.RSE.BAD_PROTOCOL._code, e._code);
        }

        try
        {
            // A negative long is not an unsigned 64-bit value, so it overflows.
            new Packer().putUint64(-1);
            fail();
        }
        catch (RSException e)
        {
            assertEquals(RSException.RSE.PACKET_OVERFLOW._code, e._code);
        }
        Packer big = new Packer();
        // A body of MAX_PACKET_SIZE - 2 bytes leaves no room for even one more flag byte.
        big.putRest(new byte[Packet.MAX_PACKET_SIZE - 2], 0, Packet.MAX_PACKET_SIZE - 2);
        try
        {
            big.putFlags8((byte)0);
            fail();
        }
        catch (RSException e)
        {
            assertEquals(RSException.RSE.PACKET_OVERFLOW._code, e._code);
        }

        // reset lets the same Packer build a second packet.
        p.reset();
        p.putUint16(2);
        p.putRest("abc".getBytes(), 0, 3);
        p.theEnd();
        u.readNextPacket(new ByteArrayInputStream(p.getRawPacket(), 0, p.getRawSize()));
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // scanTheRest copies everything the packet holds after the opcode into the stream.
        u.scanTheRest(rest);
        assertEquals("abc", rest.toString());
        try
        {
            // This three-byte stream is rejected as BAD_COMMUNICATION rather than BAD_PROTOCOL.
            u.readNextPacket(new ByteArrayInputStream(new byte[] { 5, 0, 1 }));
            fail();
        }
        catch (RSException e)
        {
            assertEquals(RSException.RSE.BAD_COMMUNICATION._code, e._code);
        }
    }

    @Test
    public void messagesAndErrorCodes()
    {
        // Messages come from the bundle, so it is loaded before any message is formatted.
        Resource.loadDefault();
        assertEquals("The relay server answered HTTP 404 Not Found.",
            new RSException(RSException.RSE.BAD_HTTP_RESPONSE, "404", "Not Found").getMessage());
        // A null argument prints as nothing after the message text.
        assertEquals("Input/output error: ", Resource.getString("RSE_BAD_IO", (String)null));
        assertEquals("RSE_ROOT_FARM_NOT_FOUND_BY_CLIENT", new ErrorCount(1001, 1).getCode());
        assertEquals("RSE_FARM_SERVER_NOT_AVAILABLE", new ErrorCount(2002, 1).getCode());
        assertEquals("RSF_ROOT_CONFIG_MISSING_PROP", new ErrorCount(11047, 1).getCode());
        assertEquals("RSF_CLIENT_REMOVED_WRONG_REQUEST", new ErrorCount(14005, 1).getCode());
        // 0 maps to NO_ERROR, and an unmapped number such as 1500 maps to UNRECOGNIZED_ERROR.
        assertEquals("NO_ERROR", new ErrorCount(0, 1).getCode());
        assertEquals("UNRECOGNIZED_ERROR", new ErrorCount(1500, 1).getCode());
        assertTrue(new ErrorCount(11000, 1).isFatal());
        assertFalse(new ErrorCount(4015, 1).isFatal());
    }

    @Test
    public void logLinesMatchTimeWindowAndPatterns() throws Exception
    {
        LogFilter lf = new LogFilter();
        lf.excludeEarlierEvents(Timestamp.valueOf("2011-07-17 10:00:00"));
        lf.excludeLaterEvents(Timestamp.valueOf("2011-07-17 12:00:00"));
        lf.includePattern(Pattern.compile("farm f\\d"));
        OELogMatcher m = new OELogMatcher(lf);
        String tz = new java.text.SimpleDateFormat("Z").format(Timestamp.valueOf("2011-07-17 11:00:00"));
        // Continuation lines take the result of the last dated line; before any dated line has
        // been seen, a continuation counts as older.
        assertEquals(OELogMatcher.MatchResult.LINE_OLDER, m.match("    continued"));
        assertEquals(OELogMatcher.MatchResult.LINE_OLDER, m.match("I. 2011-07-17 09:59:59.999" + tz + " farm f0"));
        assertEquals(OELogMatcher.MatchResult.NO_MATCH, m.match("I. 2011-07-17 11:00:00.000" + tz + " farm x"));
        assertEquals(OELogMatcher.MatchResult.MATCH_FOUND, m.match("I. 2011-07-17 11:00:00.000" + tz + " farm f1"));
        // This continuation follows the matching 11:00 line, so it matches as well.
        assertEquals(OELogMatcher.MatchResult.MATCH_FOUND, m.match("    continued"));
        // One millisecond past the end bound already counts as newer.
        assertEquals(OELogMatcher.MatchResult.LINE_NEWER, m.match("I. 2011-07-17 12:00:00.001" + tz + " farm f0"));
        assertTrue(OELogMatcher.isNrlName("11071701.nrl"));
        assertFalse(OELogMatcher.isNrlName("rsoe.nrl"));
        // Archive names from before the start day are too old, while a name on the start day is
        // not.
        assertTrue(m.isNrlNameTooOld("11071601.nrl"));
        assertFalse(m.isNrlNameTooOld("11071701.nrl"));
    }
}
