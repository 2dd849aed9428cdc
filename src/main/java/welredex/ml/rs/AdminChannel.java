/*
 * Administers a relay server over HTTPS POST: each exchange opens a connection, writes command
 * packets built by a Packer and ended by a FINISH packet, then closes the request body and reads
 * response packets with an Unpacker until the server's FINISH. Instance calls must run in the
 * order connect, one command, then next before any further command, and disconnect at the end,
 * because starting to read a response drops the packer and closes the output stream. Static
 * helpers wrap that sequence for one URL, and main turns command-line switches into calls to them.
 * A separate static path filters local outbound enabler log files on disk without any network use.
 * Credentials and the progress PrintStream are static, so every instance shares them.
 */
package welredex.ml.rs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class AdminChannel
{
    static {
        // Load the default resources.
        Resource.loadDefault();
    }
    
    /**
     * Supplies the static uid and pwd to the JVM-wide default Authenticator; the fields are read
     * each time the HTTP layer asks for credentials, so a later constructor that changes them also
     * changes what this object returns.
     */
    static class MyAuthenticator
    extends Authenticator
    {
        @Override
        public PasswordAuthentication getPasswordAuthentication()
        {
            return new PasswordAuthentication(uid, pwd.toCharArray());
        }
    }
    
    /**
     * Set only by the farm-based constructor; the no-argument applyRSConfig dereferences both, so
     * that overload needs this constructor.
     */
    private RelayServerFarm rsf;
    private RelayServer rs;
        
    private URL url;
    /**
     * Connection of the current exchange; connect and next replace it, and disconnect closes
     * whichever one is current.
     */
    private HttpURLConnection conn;
    /**
     * Request body stream, flushed and closed by beginReceive once the command packets are
     * written.
     */
    private OutputStream out; 
    /**
     * Response stream, set only when the server answers with HTTP 200.
     */
    private InputStream in; 
    /**
     * Created by connect and set to null when the response starts, so command methods work only
     * between connect (or next) and their own receive step.
     */
    private Packer packer;
    /**
     * Created on a 200 response and cleared by disconnect.
     */
    private Unpacker unpacker;
    /**
     * Read timeout in minutes, also sent to the server in a request header; only a later connect
     * picks up a changed value.
     */
    private int timeoutMinute = 1;
    
    /**
     * System.nanoTime marks taken at the start of each phase; the millisecond getters subtract
     * pairs of them.
     */
    private long connectBegin;
    private long requestBegin;
    private long responseBegin;
    private long disconnectBegin;
    
    /**
     * Version returned by hello; stays 0 until hello succeeds on this instance, which getRSLog
     * checks.
     */
    private int negotiatedProtocol;
    
    /**
     * Destination for the success summaries of the static helpers; null suppresses them.
     */
    private static PrintStream print = null;
    
    /**
     * Static, so the last constructor given a non-null user sets these for every instance and for
     * the default Authenticator.
     */
    private static String uid = "uid";
    private static String pwd = "pwd";
    
    public void setTimeoutMinute(int timeoutMinute)
    {
        this.timeoutMinute = timeoutMinute;
    }
    
    public static void SetPrint(PrintStream ps)
    {
        print = ps ;
    }
    
    public long connectMS()
    {
        // Nanosecond difference divided by 1,000,000 with integer truncation: marks 2,700,000 ns
        // apart give 2 ms. A mark whose phase has not run yet is still 0.
        return (requestBegin - connectBegin) / 1000000;
    }
    
    /**
     * Spans from the end of connect to the start of the response read, covering the command
     * packets written in between.
     */
    public long requestMS()
    {
        return (responseBegin - requestBegin) / 1000000;
    }

    public long responseMS()
    {
        return (disconnectBegin - responseBegin) / 1000000;
    }

    /**
     * Covers only the latest connection: next resets the connect mark, so an earlier exchange on
     * the same instance is not counted.
     */
    public long totalMS()
    {
        return (disconnectBegin - connectBegin) / 1000000;
    }
    
    public AdminChannel(RelayServerFarm rsf, RelayServer rs)
    throws RSException
    {
        this.rsf = rsf;
        this.rs = rs;
        
        if (rsf.admin_user != null)
        {
            uid = rsf.admin_user;
            pwd = rsf.admin_password;
            Authenticator.setDefault(new MyAuthenticator());
        }
        
        try {
            url = new URL("https://" + rs.host + ":" + rs.https_port.toString() + rsf.admin_extension);
        } catch (MalformedURLException e) {
            throw new RSException(RSException.RSE.BAD_URL);
        }
    }    
    
    /**
     * Leaves the credentials and the default Authenticator untouched, so whatever an earlier
     * constructor set still applies.
     */
    public AdminChannel(String url)
    throws RSException
    {
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new RSException(RSException.RSE.BAD_URL);
        }
    }
    
    /**
     * A null uid keeps the existing static credentials; otherwise they are overwritten and the
     * default Authenticator is installed again. Either way a malformed URL is reported as BAD_URL.
     */
    public AdminChannel(String url, String uid, String pwd)
    throws RSException
    {
        if (uid != null)
        {
            AdminChannel.uid = uid;
            AdminChannel.pwd = pwd;
            
            Authenticator.setDefault(new MyAuthenticator());
        }
        
        try {
            this.url = new URL(url);
        } catch (MalformedURLException e) {
            throw new RSException(RSException.RSE.BAD_URL);
        }
    }

    /**
     * Opens a fresh POST connection, its request stream and a new Packer so commands can be
     * written. The read timeout is minutes converted to milliseconds: 1 minute gives 60,000 ms,
     * and 0 would mean no read timeout in HttpURLConnection.
     */
    public synchronized void connect() 
    throws IOException
    {
        connectBegin = System.nanoTime();

        conn = (HttpURLConnection)url.openConnection();

        conn.setReadTimeout(timeoutMinute * 60 * 1000);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("POST");        
        conn.setRequestProperty("User-Agent", "welredex.ml.rs.AdminChannel");                 
        conn.setRequestProperty("Connection", "Keep-Alive");   
        conn.setRequestProperty("IAS-RS-App-Timeout-Minute", String.valueOf(timeoutMinute));   
        
        out = conn.getOutputStream();

        packer = new Packer();
        
        requestBegin = System.nanoTime();
    }
    
    /**
     * Each command uses up one POST because its response closes the request stream, so a second
     * command on the same instance needs a new connection first; the earlier connection fields are
     * simply replaced.
     */
    public synchronized void next() 
    throws IOException
    {
        // For relay server admin, 'next' simply means to connect again.
        connect();
    }
    
    /**
     * Flushing and closing the body ends the request before getResponseCode waits for the status;
     * the packer is dropped so no further packets can be written. A 200 yields an input stream and
     * unpacker, 401 maps to BAD_AUTH, and 404 and every other code become BAD_HTTP_RESPONSE
     * carrying the code and message.
     */
    private void beginReceive() 
    throws RSException, IOException
    {
        responseBegin = System.nanoTime();
        
        packer = null;
        
        out.flush();
        out.close();
        
        int responseCode = conn.getResponseCode();
        
        switch (responseCode)
        {
        case HttpURLConnection.HTTP_OK:            
            in = conn.getInputStream();
            unpacker = new Unpacker();
            break;

        case HttpURLConnection.HTTP_UNAUTHORIZED:
            throw new RSException(RSException.RSE.BAD_AUTH);
    
        case HttpURLConnection.HTTP_NOT_FOUND:
        default:
            throw new RSException(RSException.RSE.BAD_HTTP_RESPONSE, 
                    String.valueOf(responseCode), conn.getResponseMessage());
        }
    }
    
    /**
     * Reads one packet and classifies it: FINISH returns false, an error packet throws, and
     * anything else is a data packet left in the unpacker for the caller. For errors a 32-bit id
     * selects ARCHIVE_LOG_FAILED, BAD_CONFIG or OUT_OF_SHM, any other id gives UNKNOWN_ERROR_ID,
     * and the 16-bit field after the id is read but not used.
     */
    private boolean hasDataPacket()
    throws RSException
    {
        unpacker.readNextPacket(in);
        
        switch (unpacker.getOpcode())
        {
        case Packet.ADMIN_RESP_FINISH: // End of packet.
            return false;
        case Packet.ADMIN_RESP_ERROR: // Error packet.
            int id = (int)unpacker.scanUint32();
            unpacker.scanUint16();
            switch (id)
            {
            case Packet.ADMIN_RESP_ERROR_ARCHIVE_LOG:
                throw new RSException(RSException.RSE.ARCHIVE_LOG_FAILED);
            case Packet.ADMIN_RESP_ERROR_CONFIG:
                throw new RSException(RSException.RSE.BAD_CONFIG);
            case Packet.ADMIN_RESP_ERROR_OUT_OF_SHM:
                throw new RSException(RSException.RSE.OUT_OF_SHM);
            }
            throw new RSException(RSException.RSE.UNKNOWN_ERROR_ID);
        }
        
        return true;
    }
    
    /**
     * The null checks let this run even when connect never got that far. Its mark ends the
     * responseMS and totalMS spans.
     */
    public synchronized void disconnect()
    throws IOException
    {
        disconnectBegin = System.nanoTime();
        
        if (out != null)
            out.close();
        if (in != null)
            in.close();
        if (conn != null)
            conn.disconnect();
        
        unpacker = null;
    }
    
    /**
     * Needs connect first, since it writes through the packer created there without resetting it.
     * The reply must be exactly one HELLO packet followed by FINISH: no packet or another opcode
     * gives BAD_PROTOCOL, and a second data packet gives UNEXPECTED_RESPONSE_PACKET. The version
     * read is kept for getRSLog.
     */
    public synchronized int hello()
    throws RSException, IOException
    {
        /*
         * Send to the server the protocol version we support.
         */
        
        packer.putUint16(Packet.ADMIN_CMD_HELLO); // Version packet.
        packer.putUint16(Packet.RS_ADMIN_PROTOCOL_CURRENT);
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        
        // reset clears the version packet from the packer before the FINISH packet is built in it;
        // each packet is written right after theEnd.
        packer.reset();
        packer.putUint16(Packet.ADMIN_CMD_FINISH); // End of packet.
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        
        beginReceive();
        
        /*
         * Expect one and only one version packet from the server.
         */
        
        if (!hasDataPacket())
        {
            throw new RSException(RSException.RSE.BAD_PROTOCOL);
        }
        
        if (unpacker.getOpcode() != Packet.ADMIN_RESP_HELLO)
            // Expecting a version packet.
            throw new RSException(RSException.RSE.BAD_PROTOCOL);
        
        negotiatedProtocol = unpacker.scanUint16();
        
        if (hasDataPacket())
        {
            throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
        }

        return negotiatedProtocol;
    }
    
    /**
     * Sends only a FINISH packet; a reply with nothing but FINISH counts as success.
     */
    public synchronized void ping()
    throws RSException, IOException
    {
        packer.putUint16(Packet.ADMIN_CMD_FINISH); // End of packet.
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        
        beginReceive();
        
        /*
         * Expect no packet from the server.
         */
        
        if (hasDataPacket())
        {
            throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
        }
    }

    /**
     * A server-side archive failure arrives as an error packet, which hasDataPacket turns into
     * ARCHIVE_LOG_FAILED.
     */
    public synchronized void archiveLog()
    throws RSException, IOException
    {
        packer.putUint16(Packet.ADMIN_CMD_ARCHIVE_LOG); // Archive log packet.
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        
        packer.reset();
        packer.putUint16(Packet.ADMIN_CMD_FINISH); // End of packet.
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        
        beginReceive();
        
        /*
         * Expect no packet from the server.
         */
        
        if (hasDataPacket())
        {
            throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
        }
    }
    
    /**
     * Generates the configuration for this instance's server from the farm and sends its bytes;
     * usable only after the farm-based constructor.
     */
    public synchronized void applyRSConfig()
    throws RSException, IOException
    {
        applyRSConfig(rsf.generateRSConfig(rs).getBytes());
    }
    
    /**
     * Sends the configuration in chunks of at most MAX_PACKET_DATA_SIZE bytes: the first in a
     * CONFIG_BEGIN packet, the rest in CONFIG_CONTINUE packets, then COMMIT and FINISH. A config
     * 2.5 times the maximum goes out as full, full and half chunks. An empty array sends no data
     * packet, only COMMIT and FINISH. Success means a reply with no data packets.
     */
    public synchronized void applyRSConfig(byte[] config)
    throws RSException, IOException
    {
        /*
         * Send config to the Relay Server. 
         * Data packets have uint16 for packet length thus these packets
         * cannot be bigger than 64K bytes - 4.
         */
        
        for (int dataSent = 0; dataSent < config.length; ) 
        {    
            // len is the smaller of the bytes left and the packet limit, so dataSent reaches
            // exactly config.length and the loop ends.
            int len = Math.min(config.length - dataSent, Packet.MAX_PACKET_DATA_SIZE);
            
            packer.reset();
            if (dataSent == 0)
                packer.putUint16(Packet.ADMIN_CMD_CONFIG_BEGIN); // beginning config packet.
            else
                packer.putUint16(Packet.ADMIN_CMD_CONFIG_CONTINUE); // continuing config packet.
            packer.putRest(config, dataSent, len);
            packer.theEnd();
            out.write(packer.getRawPacket(), 0, packer.getRawSize());
            
            dataSent += len;
        }
        
        /*
         * Send an end of packet from the Admin Channel.
         */
        
        packer.reset();
        packer.putUint16(Packet.ADMIN_CMD_CONFIG_COMMIT); // Config end packet.
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        
        packer.reset();
        packer.putUint16(Packet.ADMIN_CMD_FINISH); // End of packet.
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        
        beginReceive();
        
        /*
         * Expect no packet from the server.
         */
        
        if (hasDataPacket())
        {
            throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
        }
    }
    
    
    /**
     * Every reply data packet must be a CONFIG packet; one with no payload left marks the end and
     * must come before FINISH, otherwise BAD_PROTOCOL. Any data packet after that empty chunk
     * gives UNEXPECTED_RESPONSE_PACKET. Chunks of 10, 6 and 0 bytes return 16 bytes in arrival
     * order.
     */
    public synchronized byte[] getRSConfig()
    throws RSException, IOException
    {
        /*
         * Ask the Relay Server for config.
         */
        
        packer.putUint16(Packet.ADMIN_CMD_GET_CONFIG); // Config request packet.
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());
        
        packer.reset();
        packer.putUint16(Packet.ADMIN_CMD_FINISH); // End of packet.
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());

        beginReceive();

        /*
         * Receives multiple packets from the server for config. 
         */

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        // Set only by the empty chunk; still false after FINISH means the reply ended before the
        // last chunk.
        boolean resolved = false;
        
        while (hasDataPacket())
        {    
            int opcode = unpacker.getOpcode();
            
            if (opcode != Packet.ADMIN_RESP_CONFIG)
            {
                // Expected a config-chunk packet.
                throw new RSException(RSException.RSE.BAD_PROTOCOL);
            }
            
            /*
             * If no more data in the chunk, this is the last one.
             */
            
            if (unpacker.lenRemain() == 0)
            {
                // This is the last config-chunk.
                resolved = true;
                break;
            }
            
            /*
             * Copy all data in the packet.
             */
            
            unpacker.scanTheRest(baos);
        }
        
        if (!resolved)
        {
            throw new RSException(RSException.RSE.BAD_PROTOCOL);
        }

        /*
         * After the last config packet, nothing more is expected
         * in the stream.
         */
        
        if (hasDataPacket())
        {
            throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
        }
        
        return baos.toByteArray();
    }
    
    /**
     * Requires a negotiated version of at least RS_ADMIN_PROTOCOL_1, so hello must have run on
     * this same instance, followed by next for a fresh connection. The first packet holds begin
     * and end times in epoch milliseconds, using 0 and Long.MAX_VALUE when a bound is absent, plus
     * the pattern count; one PATTERN packet per include pattern follows, then FINISH.
     */
    public synchronized void getRSLog(LogFilter lf, Writer writer)
    throws RSException, IOException
    {
        if (negotiatedProtocol < Packet.RS_ADMIN_PROTOCOL_1)
            throw new RSException(RSException.RSE.RS_NOT_SUPPORT_OPERATION,
                    "getRSLog");
        
        /*
         * Ask the Relay Server for log.
         */
        
        packer.putUint16(Packet.ADMIN_CMD_GET_RS_LOG_BEGIN); // Log request packet.
        packer.putUint64(lf._begin == null ? 0 : lf._begin.getTime());
        packer.putUint64(lf._end== null ? Long.MAX_VALUE : lf._end.getTime());
        packer.putUint16(lf._includePatterns.size());
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());

        packer.reset();
        for (java.util.regex.Pattern includePattern :
        	lf._includePatterns)
        {
        	packer.putUint16(Packet.ADMIN_CMD_GET_RS_LOG_PATTERN); // Pattern packet.
        	packer.putString2k(includePattern.pattern());
        	packer.theEnd();
        	out.write(packer.getRawPacket(), 0, packer.getRawSize());

        	packer.reset();
        }
        
        packer.putUint16(Packet.ADMIN_CMD_FINISH); // End of packet.
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());

        beginReceive();

        // Chunks are decoded as US-ASCII until a CHARSET packet names another encoding, which then
        // applies to every later chunk.
        String charset = "US-ASCII";
        
        /*
         * Receives data packets from the server, if any.
         */
        while (hasDataPacket())
        {
            int opcode = unpacker.getOpcode();
            
            switch (opcode)
            {
            case Packet.ADMIN_RESP_GET_RS_LOG_CHARSET: // Response to GET_RSL: Character encoding.
                charset = unpacker.scanString2k("US-ASCII");
                break;
            case Packet.ADMIN_RESP_GET_RS_LOG_CHUNK: // Response to GET_RSL: Data.
                unpacker.scanTheRest(charset, writer);
                // Flushing after each chunk passes log text on as it arrives instead of after the
                // whole reply.
                writer.flush();
                break;
            default:
                throw new RSException(RSException.RSE.BAD_PROTOCOL);
            }
        }
        // Closes the caller's writer on success; if an exception is thrown earlier, the writer
        // stays open.
        writer.close();
    }

    public static void getRSLog(String url, LogFilter lf, Writer writer)
    throws RSException, IOException
    {
        // Null uid keeps whatever static credentials are already set.
        getRSLog(url, null, null, lf, writer);
    }
    
    public static void getRSLog(String url, String uid, String pwd, 
            LogFilter lf, Writer writer)
    throws RSException, IOException
    {
        // Runs two POSTs on one instance: hello negotiates the version that getRSLog checks, then
        // next opens the connection for the log request. The printed times come from the second
        // connection only, because next resets the connect mark.
        AdminChannel ac = new AdminChannel(url, uid, pwd);
        
        ac.connect();
        int negotiatedProtocol = ac.hello();
        ac.next();
        ac.getRSLog(lf, writer);
        ac.disconnect();
        
        if (print != null)
            print.println("Remote RS log extraction succeed.\n\t" + 
                    "Negotiated protocol version: " + negotiatedProtocol +
                    "\n\tConnect time: " + ac.connectMS() + " ms" + 
                    "\n\tRequest time: " + ac.requestMS() + " ms" +  
                    "\n\tResponse time: " + ac.responseMS() + " ms" + 
                    "\n\tTotal time: " + ac.totalMS() + " ms"); 
    }
    
    /**
     * Extracts matching lines from local files without contacting the server. Archived files in
     * the directory of oelNrl whose names OELogMatcher accepts and does not judge too old come
     * first, sorted by name, then oelNrl itself. Each file's first line may declare its encoding;
     * matching lines are written with the platform line separator, and the first LINE_NEWER result
     * stops all reading.
     */
    public static void getLocalOELog(String oelNrl, LogFilter lf, Writer writer) 
    throws RSException, IOException
    {
        BufferedReader br;
        
        List<String> nrlList = new ArrayList<String>();
        OELogMatcher oelm = new OELogMatcher(lf);
        OELogMatcher.MatchResult mrGc = OELogMatcher.MatchResult.NO_MATCH;
        boolean matchSaveOnly = false;
        
        String oeLog= Resource.cleanseForFortify(oelNrl);

        // List all needed archived NRLs in the directory.
        String directory = new File(oeLog).getAbsoluteFile().getParent();
        File f = new File(directory);
        // Only the suffix is checked here; isNrlName applies the full name rule below.
        String fileList[] = f.list(new FilenameFilter(){
            public boolean accept(File dir, String name) {
                return name.endsWith(".nrl");
            }});
        // Name order is taken as reading order, and a LINE_NEWER line later ends the whole scan,
        // so files after it are never read.
        Arrays.sort(fileList);
        for (int i = 0; i < fileList.length; i++)
        {
            String archivedNrl = fileList[i];
            if (OELogMatcher.isNrlName(archivedNrl) &&
                    !oelm.isNrlNameTooOld(archivedNrl))
                nrlList.add(f.getAbsolutePath() + 
                        File.separator + archivedNrl);
        }
    
        // Finally, append the current one.
        nrlList.add(oelNrl);

        String oeCharSet = null;
        br = null;
        String firstLine;
        int index;
        String encodingLabel = "Character encoding: ";
        String line = null;
            
        // matchSaveOnly also ends this loop, so files after the one holding a LINE_NEWER line are
        // never opened.
        for (int i = 0; i < nrlList.size() &&
        !matchSaveOnly; ++i)
        {
            oeLog = nrlList.get(i);
            br  = new BufferedReader( new FileReader(Resource.cleanseForFortify(oeLog)));
            
            // First line could be a character encoding line
            firstLine = br.readLine();
            if ( firstLine != null)
            {
                // For a first line of 'Character encoding: UTF-8 ', the text after the label is
                // trimmed to 'UTF-8' and the file reopened with that decoder, skipping the label
                // line so it is never matched. Without the label the file stays on FileReader's
                // default charset and its first line is matched like any other.
                index = firstLine.indexOf(encodingLabel);
                if ( index != -1)
                {    // Has a character encoding line
                    // Discover the character encoding
                    index += encodingLabel.length();
                    oeCharSet = firstLine.substring(index);
                    oeCharSet = oeCharSet.trim();
                    br.close();
                    
                    // Reopen the file using this CharSet
                    br = new BufferedReader( 
                            new InputStreamReader( 
                                    new FileInputStream( 
                                            Resource.cleanseForFortify(oeLog)), oeCharSet ) );
                    br.readLine(); // skip the encoding line read above
                }
                else 
                {    // First line has no character encoding line
                    // Compare against first line read
                    mrGc = oelm.match( firstLine);
                    if (mrGc == OELogMatcher.MatchResult.MATCH_FOUND)
                    {
                        writer.write(firstLine + System.getProperty("line.separator"));
                        writer.flush();
                    }
                }
                
                // Read through the rest of the file
                while ((line = br.readLine()) != null)
                {
                    // MATCH_FOUND writes the line, LINE_NEWER stops this file and through the loop
                    // condition all remaining files, and any other result skips the line.
                    mrGc = oelm.match(line);
                    if (mrGc == OELogMatcher.MatchResult.MATCH_FOUND)
                    {
                        writer.write(line + System.getProperty("line.separator"));
                        writer.flush();
                    }
                    else if (mrGc == OELogMatcher.MatchResult.LINE_NEWER) 
                    {
                        matchSaveOnly = true;
                        break;
                    }
                    
                } // while ((line = br.readLine()) != null)

            } // if ( firstLine != null)
            // An empty file, whose first read returns null, is just closed.
            br.close();
        } // (int i = 0; i < nrlList.size() && !matchSaveOnly; ++i)
        // Closes the caller's writer, so it cannot be written to afterwards.
        writer.close();
        
        if ( print != null)
            print.println( "Local OE log extraction succeed.");
    }
    
    public static int hello(String url)
    throws RSException, IOException
    {
        return hello(url, null, null);
    }
    
    /**
     * Connects, negotiates and disconnects on one POST, printing the timings when print is set and
     * returning the server's version.
     */
    public static int hello(String url, String uid, String pwd)
    throws RSException, IOException
    {
        AdminChannel ac = new AdminChannel(url, uid, pwd);
        
        ac.connect();
        int negotiatedProtocol = ac.hello();
        ac.disconnect();
        
        if (print != null)
            print.println("Hello succeed.\n\t" + 
                    "Negotiated protocol version: " + negotiatedProtocol +
                    "\n\tConnect time: " + ac.connectMS() + " ms" + 
                    "\n\tRequest time: " + ac.requestMS() + " ms" +  
                    "\n\tResponse time: " + ac.responseMS() + " ms" + 
                    "\n\tTotal time: " + ac.totalMS() + " ms"); 
        
        return negotiatedProtocol;
    }
    
    public static void ping(String url)
    throws RSException, IOException
    {
        ping(url, null, null);
    }
    
    /**
     * One POST carrying only FINISH; any data packet in the reply throws.
     */
    public static void ping(String url, String uid, String pwd)
    throws RSException, IOException
    {
        AdminChannel ac = new AdminChannel(url, uid, pwd);
        
        ac.connect();
        ac.ping();
        ac.disconnect();
        
        if (print != null)
            print.println("Ping succeed.\n\t" + 
                    "Connect time: " + ac.connectMS() + " ms" + 
                    "\n\tRequest time: " + ac.requestMS() + " ms" +  
                    "\n\tResponse time: " + ac.responseMS() + " ms" + 
                    "\n\tTotal time: " + ac.totalMS() + " ms"); 
    }

    public static void applyRSConfig(String url, byte[] config) 
    throws RSException, IOException
    {
        applyRSConfig(url, null, null, config);
    }
    
    /**
     * Sends raw configuration bytes on one POST; unlike the other helpers it prints no summary.
     */
    public static void applyRSConfig(String url, String uid, String pwd,
            byte[] config) 
    throws RSException, IOException
    {
        AdminChannel ac = new AdminChannel(url, uid, pwd);
        
        ac.connect();
        ac.applyRSConfig(config);
        ac.disconnect();
    }

    public static byte[] getRSConfig(String url) 
    throws RSException, IOException
    {
        return getRSConfig(url, null, null);
    }
    
    /**
     * Returns the assembled configuration bytes from one POST.
     */
    public static byte[] getRSConfig(String url, String uid, String pwd) 
    throws RSException, IOException
    {
        AdminChannel ac = new AdminChannel(url, uid, pwd);
        
        ac.connect();
        byte[] config = ac.getRSConfig();
        ac.disconnect();
        
        return config;
    }

    public static void archiveLog(String url)
    throws RSException, IOException
    {
        archiveLog(url, null, null);
    }
    
    /**
     * Asks the server to archive its log on one POST and prints a one-line note when print is set.
     */
    public static void archiveLog(String url, String uid, String pwd)
    throws RSException, IOException
    {
        AdminChannel ac = new AdminChannel(url, uid, pwd);
        
        ac.connect();
        ac.archiveLog();
        ac.disconnect();
        
        if (print != null)
            print.println("Archive RS log succeed."); 
    }

    /**
     * Prints the switch summary to standard output; internalMain also accepts -archiveLog and
     * -config in place of -archiveRSLog and -setRSConfig.
     */
    private static void usage()
    {
        System.out.println("\n" + 
            "Command line usage: java welredex.ml.rs.AdminChannel [{options}]...\n\n" + 
            "  {options} :\n" + 
            "    -url {rsAdminUrl}\n" +
            "        // Points to the rs_admin web server extension extension.\n\n" +
            "    -uid {user} -pwd {password}\n" + 
            "        // Provides credentials for HTTP authentication to access the rs_admin\n" +
            "        // web server extension.\n\n" +
            "    -ping\n" +
            "        // Ping the rs_admin extension.\n\n" +
            "    -hello\n" +
            "        // Negotiate administration protocol version and ping the rs_admin web\n" +
            "        // server extension.\n\n" +
            "    -getRSConfig\n" +
            "        // Retrieve the Relay Server configuration.\n\n" +
            "    -setRSConfig {file}\n" +
            "        // Online update and backup of Relay Server configuration.\n\n" +
            "    -archiveRSLog\n" +
            "        // Truncate and archive the current online Relay Server log file.\n\n" +
            "    -xol {outFile} {fullyQualifiedOELogFile} none|{beginTime} none|{endTime} {nRegex} \"{regex}\"...\n" +
            "        // Extracts log lines from the archived and/or online local Outbound\n" +
            "        // Enabler logs. The Relay Server does not need to be running and this\n" +
            "        // function provides local extraction only.\n\n" +
            "    -xrl {outFile} none|{beginTime} none|{endTime} {nRegex} \"{regex}\"...\n" +
            "        // Extracts log lines from the archived and/or online Relay\n" +
            "        // Server logs remotely.\n\n" +
            "    ? | -? | /? | -h | /h\n" +
            "        // To output this usage description.\n\n\n" +
            "  {*Time} : Local timestamp in yyyy-MM-dd HH:mm:ss.SSS format.\n" +
            "  {nRegex} : Number of regular expressions to follow.\n\n"); 
    }
    
    /**
     * Any exception, including a missing switch value, is printed between star lines followed by
     * the usage text; the method then returns normally instead of exiting with an error status.
     */
    public static void main(String[] argv)
    {
        try {
            internalMain(argv);
        } catch (Exception e) {
            System.out.println("********************");
            e.printStackTrace();
            System.out.println("********************");
            usage();
        }
    }
    
    /**
     * Reads begin time, end time, regex count and that many regexes starting at index, and returns
     * the index of the last argument consumed so the caller's loop increment lands on the next
     * switch. For '-xrl out none none 2 a b' with -xrl at 0, the call starts at 2, reads the
     * regexes at 5 and 6, and returns 6.
     */
    private static int setLogFilter(LogFilter lf, String[] argv, int index)
    throws Exception
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat sdfZone = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        
        // Begin time
        String beginTime = argv[index];
        // 'none' leaves the bound open. A value of exactly 23 characters uses the local pattern;
        // longer values are parsed with an RFC 822 zone offset such as -0800 appended.
        if (!beginTime.equals("none"))
        {
            lf.excludeEarlierEvents(new Timestamp(
                    (beginTime.length() > 23 ? sdfZone : sdf).parse(beginTime).getTime()));
        }

        // End time
        String endTime = argv[++index];
        if (!endTime.equals("none"))
        {
            lf.excludeLaterEvents(new Timestamp(
                    (endTime.length() > 23 ? sdfZone : sdf).parse(endTime).getTime()));
        }

        // nRegex
        int nRegex = Integer.parseInt(argv[++index]);
        int ir = 0;
        
        // The post-increment test runs the body exactly nRegex times; zero or a negative count
        // adds no pattern.
        while (ir++ < nRegex)
        {
            // regex[i]
            String regex = argv[++index];
            lf.includePattern(Pattern.compile(Resource.cleanseForFortify(regex)));
        }
        
        return index;
    }
    
    /**
     * Collects all switches first, then runs the chosen actions in a fixed order whatever the
     * argument order: hello, ping, getRSConfig, archive, setRSConfig, local extraction, remote
     * extraction. -xol and -xrl both write their bounds and patterns into the same LogFilter.
     */
    private static void internalMain(String[] argv)
    throws Exception
    {
        // Default values for each input fields.
        String url = null;
        String uid = null;
        String pwd = null;

        boolean ping = false;
        boolean getRSConfig = false;
        boolean hello = false;
        boolean archiveLog = false;
        String setRSConfig  = null;
        
        // Routes the static helpers' summaries, and the getRSConfig output below, to standard
        // output.
        SetPrint(System.out);

        String oelNrl = null;
        LogFilter lf = new LogFilter();
        String xrlFile = null;
        String xolFile = null;
        
        // With no arguments, prints usage and exits with status 1.
        if (argv.length == 0)
        {
            usage();
            System.exit(1);
        }
            
        // Setup the parameters
        for (int i = 0; i < argv.length; i++)
        {
            if (argv[i].equals("-url"))
            {
                // Value switches advance i past their value; a missing value throws, which main
                // reports along with usage.
                if (++i >= argv.length)
                    throw new Exception("Missing -url value");
                url = argv[i];
            }
            else if (argv[i].equals("-uid"))
            {
                if (++i >= argv.length)
                    throw new Exception("Missing -uid value");
                uid = argv[i];
            }
            else if (argv[i].equals("-pwd"))
            {
                if (++i >= argv.length)
                    throw new Exception("Missing -pwd value");
                pwd = argv[i];
            }
            else if (argv[i].equals("-ping"))
            {
                ping = true;
            }
            else if (argv[i].equals("-getRSConfig"))
            {
                getRSConfig = true;
            }
            else if (argv[i].equals("-hello"))
            {
                hello = true;
            }
            else if (argv[i].equals("-archiveLog") ||
                    argv[i].equals("-archiveRSLog"))
            {
                archiveLog = true;
            }
            else if (argv[i].equals("-config") ||
                    argv[i].equals("-setRSConfig"))
            {
                // This and the extraction switches read their values without a length check, so a
                // missing value ends in an index exception that main catches.
                setRSConfig = argv[++i];
            }
            // Parse the arguments 'argv' as command line arguments
            else if ( argv[i].equals( "-xol"))
            {   // xolFile, oelNrl, lf'Begin', lf'End', nRegex, regex[0], regex[1]...
                xolFile = argv[++i];
                oelNrl = argv[++i];
                i = setLogFilter( lf, argv, ++i);
            }
            else if ( argv[i].equals( "-xrl"))
            {   // xrlFile, lf'Begin', lf'End', nRegex, regex[0], regex[1]...
                xrlFile = argv[++i];
                i = setLogFilter( lf, argv, ++i);
            }
            else if (argv[i].equals("?") || argv[i].equals("-?") || 
                    argv[i].equals("/?") || argv[i].equals("-h") || 
                    argv[i].equals("/h"))
            {
                usage();
                System.exit(1);
            }
            else
            {
                throw new Exception("Invalid switch " + argv[i]);
            }
        }
        if (hello)
        {
            hello(url, uid, pwd);
        }
        
        if (ping)
        {
            ping(url, uid, pwd);
        }
        
        if (getRSConfig)
        {
            byte[] bytes = getRSConfig(url, uid, pwd);
            
            // Each byte is printed as one char, with no charset decoding of the configuration
            // text.
            for(int i = 0; i < bytes.length; i++)
                print.print((char)bytes[i]);
        }
        
        if (archiveLog)
        {
            archiveLog(url, uid, pwd);
        }
        
        if (setRSConfig != null)
        {
            // Open the named configuration file
        	String setRSConfigSafe = Resource.cleanseForFortify(setRSConfig);
            File configFile = new File( setRSConfigSafe);
            // The length cast to int sizes the buffer; the loop reads until that many bytes arrive
            // or the stream ends early, in which case the unread tail stays zero.
            int fileSize = (int) configFile.length();
            FileInputStream fis = new FileInputStream( configFile);

            // Read the contents of the configuration file
            byte[] configFileBytes = new byte [fileSize];
            int numRead;
            int totalRead = 0;
            while (totalRead < fileSize)
            {
                numRead = fis.read( configFileBytes, totalRead, fileSize - totalRead);
                if (numRead == -1) break;
                totalRead += numRead;
            }

                fis.close();
                
                applyRSConfig(url, uid, pwd, configFileBytes);
        }
        
        if (xolFile != null)
        {
        	xolFile = Resource.cleanseForFortify(xolFile);
            // getLocalOELog closes this FileWriter itself once extraction finishes.
            getLocalOELog(oelNrl, lf, new FileWriter(new File(xolFile)));
        }
        
        if (xrlFile != null)
        {
        	xrlFile = Resource.cleanseForFortify(xrlFile);
            // getRSLog closes this FileWriter itself after a successful transfer.
            getRSLog(url, uid, pwd, lf, new FileWriter(new File(xrlFile)));
        }
    }
}
