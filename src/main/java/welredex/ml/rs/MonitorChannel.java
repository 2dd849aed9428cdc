/*
 * Speaks a binary monitoring protocol over HTTP POST and keeps the last sampled state of the
 * server. connect opens the connection with optional Basic authorization. Each command goes out as
 * its own uint16-opcode packet, followed by a finish packet. beginReceive checks the HTTP status,
 * and response packets are then read until a finish opcode; disconnect closes the connection, so
 * each connect carries one command batch. receiveStatistics folds packets into public fields and a
 * BEF, BE and client traffic tree, turning cumulative counters into deltas and change flags keyed
 * on snapshotCount. In farm use one instance opens a channel per listed peer, samples them until
 * the peer lists agree, and setStatus rolls up the statuses.
 */
package welredex.ml.rs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Vector;

public class MonitorChannel {

    /**
     * Read by snapshotRSFarm to choose between threaded and in-thread peer sampling; static, so
     * the choice applies to every instance in the process.
     */
    public static boolean useConcurrentSnapshot = true;

    static {
        Resource.loadDefault();
        // concurrent snapshots are not used on Linux amd64
        if (System.getProperty("os.name").equals("Linux")) {
            if (System.getProperty("os.arch").equals("amd64")) {
                // Both properties must match exactly; any other OS or architecture string leaves
                // the concurrent path on.
                useConcurrentSnapshot = false;
            }
        }
    }

    //
    // Basics
    //

    static private PrintStream print = System.out;

    /**
     * Target of every connect; in farm mode it is also handed, with authorization, to each peer
     * channel that openRSPeerChannel creates.
     */
    private URL url;
    /**
     * The complete Authorization header value, or null to send no header at all; the two-argument
     * constructor stores whatever string it is given, unchanged.
     */
    private String authorization;

    /**
     * Per-connection state: connect creates conn, out and packer, and beginReceive creates in and
     * unpacker. disconnect closes the streams and drops packer and unpacker, so a command sent
     * after disconnect without a new connect has no packer.
     */
    private HttpURLConnection conn;
    private OutputStream out;
    private InputStream in;
    private Packer packer;
    private Unpacker unpacker;

    /**
     * Wall-clock marks in milliseconds: connect sets connectBegin at its start and requestBegin
     * once the output stream is open, beginReceive sets responseBegin before flushing, and
     * disconnect sets disconnectBegin.
     */
    private long connectBegin;
    private long requestBegin;
    private long responseBegin;
    private long disconnectBegin;

    /**
     * The four durations are differences of those marks and only make sense after a full connect,
     * receive and disconnect cycle. Example: marks 1000, 1020, 1100 and 1150 give connect 20,
     * request 80, response 50 and total 150.
     */
    public long connectMS() {
        return requestBegin - connectBegin;
    }

    public long requestMS() {
        return responseBegin - requestBegin;
    }

    public long responseMS() {
        return disconnectBegin - responseBegin;
    }

    public long totalMS() {
        return disconnectBegin - connectBegin;
    }

    static public boolean debug = false;

    static public void SetDebug(boolean d)
    {
        debug = d;
    }

    /**
     * The stream is static, so every print method of every instance, peer channels included,
     * writes to the last stream set here.
     */
    static public void SetPrint(PrintStream stream) {
        print = stream;
    }

    static public String makeUrl(
        boolean https,
        String host,
        int port,
        String path
    ) {
        return
            (https ? "https://" : "http://") +
            host +
            (port == 0 ? "/" : ":" + Integer.toString(port) + "/") +
            path;
    }

    public MonitorChannel(
        boolean https,
        String host,
        int port,
        String path,
        String user,
        String password
    ) throws RSException {
        String auth;

        // A null user means no Authorization header; otherwise the header is "Basic " plus the
        // Base64 of user:password.
        if (user != null) {
            auth = Base64.encodeString((user + ":" + password).getBytes());
            authorization = "Basic " + auth;
        }
        else {
            authorization = null;
        }
        try {
            // A malformed URL surfaces as RSException BAD_URL instead of MalformedURLException, so
            // callers only handle RSException here.
            url = new URL(makeUrl(https, host, port, path));
        }
        catch (MalformedURLException e) {
            throw new RSException(RSException.RSE.BAD_URL);
        }
        // host starts as the constructor argument and is replaced by the server's own name when a
        // server info packet arrives.
        this.host = host;
    }

    public MonitorChannel(String url, String authorization) throws RSException {
        this.authorization = authorization;
        try {
            this.url = new URL(url);
        }
        catch (MalformedURLException e) {
            throw new RSException(RSException.RSE.BAD_URL);
        }
        // Without a server info packet, host stays the host part of the URL; printIndex prints it
        // as the farm name.
        host = this.url.getHost();
    }

    public MonitorChannel(String url, String user, String password) throws RSException {
        String auth;

        if (user != null) {
            auth = Base64.encodeString((user + ":" + password).getBytes());
            authorization = "Basic " + auth;
        }
        else {
            authorization = null;
        }
        try {
            this.url = new URL(url);
        }
        catch (MalformedURLException e) {
            throw new RSException(RSException.RSE.BAD_URL);
        }
        host = this.url.getHost();
    }

    /**
     * Must run before any command method, because they write to out and, apart from sendCommand,
     * assume the packer is fresh. A connection handles one command batch and one response.
     */
    public synchronized void connect() throws RSException {
        try {
            connectBegin = System.currentTimeMillis();
            conn = (HttpURLConnection)url.openConnection();

            // Applies to reads of the response; a server that stays silent for 60 seconds surfaces
            // as BAD_IO through beginReceive or the packet reads.
            conn.setReadTimeout(60000); // milliseconds

            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", "welredex.ml.rs.MonitorChannel");

            // disconnect ASAP
            conn.setRequestProperty("Connection", "close");

            // Sends RS_APP_TIMEOUT_MINUTE, which is 1, as a custom request header on every
            // connection.
            conn.setRequestProperty("IAS-RS-App-Timeout-Minute", String.valueOf(RS_APP_TIMEOUT_MINUTE));
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            // Opening the output stream connects and sends the request headers, so connection and
            // authorization failures can already appear here as BAD_IO.
            out = conn.getOutputStream();
            packer = new Packer();
            // Marks the end of connection setup; connectMS measures from connectBegin up to this
            // point.
            requestBegin = System.currentTimeMillis();
        }
        catch (IOException e) {
            throw new RSException(RSException.RSE.BAD_IO, e.getMessage());
        }
    }

    /**
     * Each command becomes a separate packet holding only its uint16 opcode. reset clears what the
     * previous command left in the packer, and theEnd finishes the packet before its raw bytes are
     * written. Nothing is flushed until beginReceive.
     */
    synchronized private void sendCommand(int command) throws RSException {
        try {
            packer.reset();
            packer.putUint16(command);
            packer.theEnd();
            out.write(packer.getRawPacket(), 0, packer.getRawSize());
        }
        catch (IOException e) {
            throw new RSException(RSException.RSE.BAD_IO, e.getMessage());
        }
    }

    /**
     * Flushes all queued command packets and then blocks in getResponseCode until the server
     * answers. Only HTTP 200 opens the input stream and a fresh Unpacker; 401 maps to BAD_AUTH and
     * any other code to BAD_HTTP_RESPONSE with the code and message.
     */
    private void beginReceive() throws RSException {
        int responseCode;
        try {
            responseBegin = System.currentTimeMillis();
            out.flush();
            responseCode = conn.getResponseCode();
            switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                in = conn.getInputStream();
                unpacker = new Unpacker();
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                throw new RSException(RSException.RSE.BAD_AUTH);
            default:
                throw new RSException(RSException.RSE.BAD_HTTP_RESPONSE, String.valueOf(responseCode), conn.getResponseMessage());
            }
        }
        catch (IOException e) {
            throw new RSException(RSException.RSE.BAD_IO, e.getMessage());
        }
    }

    /**
     * Reads one packet and classifies it. An error packet throws, carrying its uint32 error id,
     * and the uint16 after the id is read and discarded. A finish packet returns false. Any other
     * opcode returns true, leaving the payload for the caller to scan.
     */
    private boolean hasDataPacket() throws RSException {
        int errorId;
        unpacker.readNextPacket(in);

        switch (unpacker.getOpcode()) {
        case Packet.MON_RESP_ERROR: // error packet
            errorId = (int)unpacker.scanUint32();
            unpacker.scanUint16();
            switch (errorId) {
            case Packet.MON_RESP_ERROR_OUT_OF_SHM: // out of shared memory
                throw new RSException(RSException.RSE.OUT_OF_SHM);
            default:
                throw new RSException(RSException.RSE.UNKNOWN_ERROR_ID);
            }
        case Packet.MON_RESP_FINISH: // end of response
            return false;
        default:
            return true;
        }
    }

    /**
     * Reads (id, count) pairs until an id of 0 and matches them by position: the n-th pair must
     * carry the id already stored at index n, otherwise UNKNOWN_ERROR_ID is thrown. Stored entries
     * beyond the last pair received are left untouched.
     */
    private void receiveErrorCounts(Vector<ErrorCount> ecs) throws RSException {
        long id = 0;
        long newCount;
        long delta;
        int counts = 0;
        for (;;) {
            id = unpacker.scanUint32();
            if (id == 0) {
                break;
            }
            newCount = unpacker.scanUint32();
            if (counts < ecs.size()) {
                ErrorCount ec = ecs.get(counts);
                if (ec.id == id) {
                    // A counter that grew gives the difference, except during the very first
                    // snapshot, where it gives 0. A counter that dropped is treated as restarted
                    // and its whole value is the delta. Example: 10 then 15 gives 5; 10 then 3
                    // gives 3.
                    if (newCount >= ec.count) {
                        delta = (snapshotCount == 0) ? 0 : (newCount - ec.count);
                    }
                    else {
                        delta = newCount;
                    }
                    ec.count = newCount;
                    // While snapshotCount is below 2, every delta is flagged as changed, because
                    // there is not yet a previous delta to compare against.
                    ec.countDeltaChanged = snapshotCount < 2 || ec.countDelta != delta;
                    ec.countDelta = delta;
                }
                else {
                    throw new RSException(RSException.RSE.UNKNOWN_ERROR_ID);
                }
            }
            else {
                // An id first seen after the first snapshot counts its whole value as the delta;
                // one seen in the first snapshot gets delta 0.
                ErrorCount ec = new ErrorCount(id, newCount);
                if (snapshotCount != 0) {
                    ec.countDelta = newCount;
                }
                ecs.add(ec);
            }
            ++counts;
        }
    }

    /**
     * Each verify helper scans one value and returns a mismatch message, or null when the value
     * matches. The masks make the 8- and 16-bit comparisons unsigned whatever sign the scan
     * returns; 0x82 is compared as 130, for example.
     */
    private String verifyFlags8(long pattern) throws RSException {
        long p = unpacker.scanUint8();
        p &= 0xFF;
        if (pattern != p) {
            return "Expect flags8 0x" + Long.toHexString(pattern) +
                " but got 0x" + Long.toHexString(p);
        }
        return null;
    }

    private String verifyUint16(long pattern) throws RSException {
        long p = unpacker.scanUint16();
        p &= 0xFFFF;
        if (pattern != p) {
            return "Expect uint16 0x" + Long.toHexString(pattern) +
                " but got 0x" + Long.toHexString(p);
        }
        return null;
    }

    private String verifyUint32(long pattern) throws RSException {
        long p = unpacker.scanUint32();
        if (pattern != p) {
            return "Expect uint32 0x" + Long.toHexString(pattern) +
                " but got 0x" + Long.toHexString(p);
        }
        return null;
    }

    /**
     * Comparison is on the raw 64 bits, so the pattern 0xFFFFFFFFFFFFFFFFL, which is -1 as a Java
     * long, matches an all-ones value. Long.toHexString prints both values in unsigned hex.
     */
    private String verifyUint64(long pattern) throws RSException {
        long p = unpacker.scanUint64();
        if (pattern != p) {
            return "Expect uint64 0x" + Long.toHexString(pattern) +
                " but got 0x" + Long.toHexString(p);
        }
        return null;
    }

    /**
     * Only a null scan result matches an expected null, and an expected "" needs an empty,
     * non-null result. The third condition adds no match that the first two miss.
     */
    private String verifyString2k(String p) throws RSException {
        String q = unpacker.scanString2k();
        if ((p == null && q == null) ||
            (p != null && p.equals(q)) ||
            (q != null && q.equals(p))
        ) {
            return null;
        }
        return "Expected string2k " + p + " but got " + q;
    }

    /**
     * Walks a fixed script of values that the server's test packet must contain in exactly this
     * order. The first mismatch returns its message, so later values are not read. After the last
     * string a finish packet must follow. Auth, I/O and server error packets still throw
     * RSException instead of returning text.
     */
    private synchronized String verifySnapshotElements() throws RSException {
        String error;

        beginReceive();
        boolean hasMore = hasDataPacket();
        if (!hasMore) {
            return "Missing response packet";
        }
        if (unpacker.getOpcode() != Packet.MON_RESP_TEST_PROTOCOL_ELEMENTS) { // snapshot elements
            return "Unexpected opcode in response packet";
        }

        // Flags, uint16, uint32 and uint64 each get zero, two mixed patterns and all-ones, so sign
        // handling at the top bit is exercised for every width.
        error = verifyFlags8(0);
        if (error != null) {
            return error;
        }

        error = verifyFlags8(0x11);
        if (error != null) {
            return error;
        }

        error = verifyFlags8(0x82);
        if (error != null) {
            return error;
        }

        error = verifyFlags8(0xFF);
        if (error != null) {
            return error;
        }

        error = verifyUint16(0);
        if (error != null) {
            return error;
        }

        error = verifyUint16(0x1234);
        if (error != null) {
            return error;
        }

        error = verifyUint16(0xFEDC);
        if (error != null) {
            return error;
        }

        error = verifyUint16(0xFFFF);
        if (error != null) {
            return error;
        }

        error = verifyUint32(0);
        if (error != null) {
            return error;
        }

        error = verifyUint32(0x12345678);
        if (error != null) {
            return error;
        }

        error = verifyUint32(0xFEDCBA09L);
        if (error != null) {
            return error;
        }

        error = verifyUint32(0xFFFFFFFFL);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0x1234567890ABCDEFL);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xFEDCBA0987654321L);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xFFFFFFFFFFFFFFFFL);
        if (error != null) {
            return error;
        }

        // Bit mask and shift

        error = verifyUint32(0xF);
        if (error != null) {
            return error;
        }

        error = verifyUint32(0xF0);
        if (error != null) {
            return error;
        }

        error = verifyUint32(0xF00);
        if (error != null) {
            return error;
        }

        error = verifyUint32(0xF000);
        if (error != null) {
            return error;
        }

        error = verifyUint32(0xF0000);
        if (error != null) {
            return error;
        }

        error = verifyUint32(0xF00000);
        if (error != null) {
            return error;
        }

        error = verifyUint32(0xF000000);
        if (error != null) {
            return error;
        }

        error = verifyUint32(0xF0000000L);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF0);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF00);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF000);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF0000);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF00000);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF000000);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF0000000L);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF00000000L);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF000000000L);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF0000000000L);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF00000000000L);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF000000000000L);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF0000000000000L);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF00000000000000L);
        if (error != null) {
            return error;
        }

        error = verifyUint64(0xF000000000000000L);
        if (error != null) {
            return error;
        }
        // -- Bit mask and shift

        error = verifyString2k(null);
        if (error != null) {
            return error;
        }

        error = verifyString2k("");
        if (error != null) {
            return error;
        }

        error = verifyString2k("hello");
        if (error != null) {
            return error;
        }

        error = verifyString2k("see you");
        if (error != null) {
            return error;
        }

        // Exactly one data packet is expected, so any extra packet before finish is reported as a
        // failure.
        hasMore = hasDataPacket();
        if (hasMore) {
            return "Unexpected response packet";
        }
        return null;
    }

    /**
     * Consumes response packets until finish and updates state by opcode. BE packets attach to the
     * BEF of the most recent BEF packet, and client packets attach to the most recent BE. These
     * anchors are local, so a BE or client packet without a preceding parent in the same response
     * finds no parent to attach to.
     */
    private synchronized void receiveStatistics() throws RSException {
        long newValue;
        long newRC;
        long delta = 0;
        ClientTraffic ct;

        beginReceive();

        BEFTraffic t = null;
        BETraffic be = null;

        while (hasDataPacket()) {
            switch (unpacker.getOpcode()) {
            case Packet.MON_RESP_SERVER_INFO: // environment
                // Server info replaces host, which also changes the name printIndex shows for the
                // farm.
                host = unpacker.scanString2k();
                os = unpacker.scanString2k();
                processor = unpacker.scanString2k();
                wsInfo = unpacker.scanString2k();
                rsInfo = unpacker.scanString2k();
                break;
            case Packet.MON_RESP_RS_PEER_LIST: // RS peers
                // The peer list is rebuilt on each peer list packet. Entries run until an empty
                // fqdn, and bit 0 of the flags byte marks a peer as enabled.
                rsPeers.clear();
                for (;;) {
                    RSPeer peer = new RSPeer();
                    peer.fqdn = unpacker.scanString2k();
                    if (peer.fqdn.length() == 0) {
                        break;
                    }
                    peer.httpPort = unpacker.scanUint16();
                    peer.httpsPort = unpacker.scanUint16();
                    peer.enabled = (unpacker.scanUint8() & 1) != 0;
                    rsPeers.add(peer);
                }
                break;
            case Packet.MON_RESP_RS_HEALTH: // RS health
                // Health values are replaced outright, and each changed flag compares against the
                // previous sample, or is forced true while snapshotCount is below 2.
                newValue = unpacker.scanUint64();
                startupTimeChanged = snapshotCount < 2 || startupTime != newValue;
                startupTime = newValue;

                newValue = unpacker.scanUint64();
                logFileSizeChanged = snapshotCount < 2 || logFileSize != newValue;
                logFileSize = newValue;

                // Integer division truncates to whole MB: 5,000,000 bytes gives 4. printIndex
                // relies on this and prints the value without scaling it again.
                newValue = unpacker.scanUint64() / (1024 * 1024); // in MB
                logDiskFreeSpaceChanged = snapshotCount < 2 || logDiskFreeSpace != newValue;
                logDiskFreeSpace = newValue;

                newValue = unpacker.scanUint32();
                currentShmemUseChanged = snapshotCount < 2 || currentShmemUse != newValue;
                currentShmemUse = newValue;

                newValue = unpacker.scanUint32();
                peakShmemUseChanged = snapshotCount < 2 || peakShmemUse != newValue;
                peakShmemUse = newValue;

                newValue = unpacker.scanUint32();
                shmemLimitChanged = snapshotCount < 2 || shmemLimit != newValue;
                shmemLimit = newValue;

                int newPercentage = unpacker.scanUint8();
                cpuPercentageChanged = snapshotCount < 2 || cpuPercentage != newPercentage;
                cpuPercentage = newPercentage;

                newPercentage = unpacker.scanUint8();
                cpuIdleChanged = snapshotCount < 2 || cpuIdle != newPercentage;
                cpuIdle = newPercentage;

                newValue = unpacker.scanUint32();
                oeTimeoutMinutesChanged = snapshotCount < 2 || oeTimeoutMinutes != newValue;
                oeTimeoutMinutes = newValue;

                // RS-level error counters follow the health values in the same packet.
                receiveErrorCounts(errors);
                break;
            case Packet.MON_RESP_BEF_TRAFFIC: // BEF common
                String befName = unpacker.scanString2k();
                // BEF entries are matched by name and never removed, so a BEF the server stops
                // reporting keeps its last values.
                t = findOrAddTraffic(befName);
                t.enabled = (unpacker.scanUint8() & 1) != 0;
                receiveErrorCounts(t.errors);
                break;
            case Packet.MON_RESP_BE_TRAFFIC: // BE
                String beName = unpacker.scanString2k();
                be = t.findOrAddTraffic(beName);
                be.rsoeInfo = unpacker.scanString2k();

                newValue = unpacker.scanUint64();
                be.startTimeChanged = snapshotCount < 2 || be.startTime != newValue;
                be.startTime = newValue;

                // One flag byte: bit 0 is enabled, bit 1 is connected, bit 2 is an HTTPS
                // connection.
                newValue = unpacker.scanUint8();
                be.enabled = (newValue & 1) != 0;
                be.connected = (newValue & 2) != 0;
                be.isConnectedWithHttps = (newValue & 4) != 0;

                newValue = unpacker.scanUint64();
                // Unlike the error counters, a dropped byte counter of 0 yields delta 0 rather
                // than a restart. Example: 1000 then 1500 gives 500, 1000 then 200 gives 200, and
                // 1000 then 0 gives 0. The first snapshot always gives 0.
                delta = 0;
                if (newValue >= be.upBytes) {
                    if (snapshotCount != 0) {
                        delta = newValue - be.upBytes;
                    }
                }
                else if (newValue > 0) {
                    delta = newValue;
                }
                be.upBytes = newValue;
                be.upBytesDeltaChanged = snapshotCount < 2 || be.upBytesDelta != delta;
                be.upBytesDelta = delta;

                newValue = unpacker.scanUint64();
                delta = 0;
                if (newValue >= be.dnBytes) {
                    if (snapshotCount != 0) {
                        delta = newValue - be.dnBytes;
                    }
                }
                else if (newValue > 0) {
                    delta = newValue;
                }
                be.dnBytes = newValue;
                be.dnBytesDeltaChanged = snapshotCount < 2 || be.dnBytesDelta != delta;
                be.dnBytesDelta = delta;

                receiveErrorCounts(be.errors);
                break;
            case Packet.MON_RESP_CLIENT_TRAFFIC: // client traffic
                String prefix = unpacker.scanString2k();
                String type = unpacker.scanString2k();
                newValue = unpacker.scanUint8();
                // Bit 0 of the flags byte is passed as HTTPS and bit 1 as persistent, together
                // with prefix and type, to locate or create the client entry.
                ct = be.findOrAddTraffic(prefix, type, (newValue & 1) != 0, (newValue & 2) != 0);

                newRC = unpacker.scanUint64();
                delta = 0;
                if (newRC >= ct.requestCompletion) {
                    if (snapshotCount != 0) {
                        delta = newRC - ct.requestCompletion;
                    }
                }
                else if (newRC > 0) {
                    delta = newRC;
                }
                // Client deltas are capped to the unsigned 32-bit maximum: a delta of
                // 5,000,000,000 is stored as 4,294,967,295. The same cap follows every cumulative
                // client counter below.
                if (delta > 0xFFFFFFFFl) {
                    delta = 0xFFFFFFFFl;
                }
                ct.requestCompletion = newRC;
                ct.requestCompletionDeltaChanged = snapshotCount < 2 || ct.requestCompletionDelta != delta;
                ct.requestCompletionDelta = delta;

                newRC = unpacker.scanUint64();
                delta = 0;
                if (newRC >= ct.sessionCreation) {
                    if (snapshotCount != 0) {
                        delta = newRC - ct.sessionCreation;
                    }
                }
                else if (newRC > 0) {
                    delta = newRC;
                }
                if (delta > 0xFFFFFFFFl) {
                    delta = 0xFFFFFFFFl;
                }
                ct.sessionCreation = newRC;
                ct.sessionCreationDeltaChanged = snapshotCount < 2 || ct.sessionCreationDelta != delta;
                ct.sessionCreationDelta = delta;

                newValue = unpacker.scanUint64();
                delta = 0;
                if (newValue >= ct.requestBytes) {
                    if (snapshotCount != 0) {
                        delta = newValue - ct.requestBytes;
                    }
                }
                else if (newValue > 0) {
                    delta = newValue;
                }
                if (delta > 0xFFFFFFFFl) {
                    delta = 0xFFFFFFFFl;
                }
                ct.requestBytes = newValue;
                ct.requestBytesDeltaChanged = snapshotCount < 2 || ct.requestBytesDelta != delta;
                ct.requestBytesDelta = delta;

                newValue = unpacker.scanUint64();
                delta = 0;
                if (newValue >= ct.responseBytes) {
                    if (snapshotCount != 0) {
                        delta = newValue - ct.responseBytes;
                    }
                }
                else if (newValue > 0) {
                    delta = newValue;
                }
                if (delta > 0xFFFFFFFFl) {
                    delta = 0xFFFFFFFFl;
                }
                ct.responseBytes = newValue;
                ct.responseBytesDeltaChanged = snapshotCount < 2 || ct.responseBytesDelta != delta;
                ct.responseBytesDelta = delta;

                // Active request counts are gauges, so they are stored as sampled, with only a
                // change flag and no delta.
                newValue = unpacker.scanUint32();
                ct.currentActiveRequestsChanged = snapshotCount < 2 || ct.currentActiveRequests != newValue;
                ct.currentActiveRequests = newValue;

                newValue = unpacker.scanUint32();
                ct.peakActiveRequestsChanged = snapshotCount < 2 || ct.peakActiveRequests != newValue;
                ct.peakActiveRequests = newValue;

                newValue = unpacker.scanUint64();
                delta = 0;
                if (newValue >= ct.requestMs) {
                    if (snapshotCount != 0) {
                        delta = newValue - ct.requestMs;
                    }
                }
                else if (newValue > 0) {
                    delta = newValue;
                }
                if (delta > 0xFFFFFFFFl) {
                    delta = 0xFFFFFFFFl;
                }
                ct.requestMs = newValue;
                ct.requestMsDeltaChanged = snapshotCount < 2 || ct.requestMsDelta != delta;
                ct.requestMsDelta = delta;

                newValue = unpacker.scanUint64();
                delta = 0;
                if (newValue >= ct.beProcessingMs) {
                    if (snapshotCount != 0) {
                        delta = newValue - ct.beProcessingMs;
                    }
                }
                else if (newValue > 0) {
                    delta = newValue;
                }
                if (delta > 0xFFFFFFFFl) {
                    delta = 0xFFFFFFFFl;
                }
                ct.beProcessingMs = newValue;
                ct.beProcessingMsDeltaChanged = snapshotCount < 2 || ct.beProcessingMsDelta != delta;
                ct.beProcessingMsDelta = delta;

                newValue = unpacker.scanUint64();
                delta = 0;
                if (newValue >= ct.responseMs) {
                    if (snapshotCount != 0) {
                        delta = newValue - ct.responseMs;
                    }
                }
                else if (newValue > 0) {
                    delta = newValue;
                }
                if (delta > 0xFFFFFFFFl) {
                    delta = 0xFFFFFFFFl;
                }
                ct.responseMs = newValue;
                ct.responseMsDeltaChanged = snapshotCount < 2 || ct.responseMsDelta != delta;
                ct.responseMsDelta = delta;

                newValue = unpacker.scanUint64();
                delta = 0;
                if (newValue >= ct.completionMs) {
                    if (snapshotCount != 0) {
                        delta = newValue - ct.completionMs;
                    }
                }
                else if (newValue > 0) {
                    delta = newValue;
                }
                if (delta > 0xFFFFFFFFl) {
                    delta = 0xFFFFFFFFl;
                }
                ct.completionMs = newValue;
                ct.completionMsDeltaChanged = snapshotCount < 2 || ct.completionMsDelta != delta;
                ct.completionMsDelta = delta;

                receiveErrorCounts(ct.errors);
                break;
            default:
                // Any opcode this loop does not expect aborts the whole read with BAD_PROTOCOL.
                // State already updated by earlier packets in the same response stays updated.
                throw new RSException(RSException.RSE.BAD_PROTOCOL);
            }
        }
    }

    /**
     * Every close is null-checked, so this can run before connect or more than once. Close errors
     * are ignored so that conn.disconnect still runs. Dropping packer and unpacker forces a new
     * connect before the next command.
     */
    public synchronized void disconnect() {
        disconnectBegin = System.currentTimeMillis();

        if (out != null) {
            try {
                out.close();
            }
            catch (IOException e) {
            }
        }
        if (in != null) {
            try {
                in.close();
            }
            catch (IOException e) {
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
        packer = null;
        unpacker = null;
    }

    /**
     * Must be the first command after connect: unlike sendCommand it does not reset the packer, so
     * it relies on the empty packer that connect creates. The server must answer with exactly one
     * hello packet carrying a uint16 version, which is returned, before finish.
     */
    public synchronized int hello() throws RSException, IOException {
        packer.putUint16(Packet.MON_CMD_HELLO); // hello
        packer.putUint16(Packet.RS_MON_PROTOCOL_CURRENT);
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());

        packer.reset();
        packer.putUint16(Packet.MON_CMD_FINISH); // end of commands
        packer.theEnd();
        out.write(packer.getRawPacket(), 0, packer.getRawSize());

        beginReceive();

        boolean hasMore = hasDataPacket();

        if (!hasMore) {
            throw new RSException(RSException.RSE.BAD_PROTOCOL);
        }

        if (unpacker.getOpcode() != Packet.MON_RESP_HELLO) { // hello response
            throw new RSException(RSException.RSE.BAD_PROTOCOL);
        }

        int version = unpacker.scanUint16();

        hasMore = hasDataPacket();

        if (hasMore) {
            throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
        }

        return version;
    }

    /**
     * Sends only the finish command and expects a reply with no data packets, which checks that
     * the server is reachable, accepts the credentials and speaks the framing.
     */
    public synchronized void ping() throws RSException {
        sendCommand(Packet.MON_CMD_FINISH); // end of commands
        beginReceive();
        boolean hasMore = hasDataPacket();
        if (hasMore) {
            throw new RSException(RSException.RSE.UNEXPECTED_RESPONSE_PACKET);
        }
    }

    /**
     * Sums the cumulative counts, not the per-snapshot deltas, of the RS-level error list.
     */
    public long countErr() {
        long err = 0;
        for (ErrorCount ec : errors) {
            err += ec.count;
        }
        return err;
    }

    /**
     * The sum methods add up the BEF traffic tree through each BEF's own totals, so they reflect
     * whatever the last statistics read left in traffics.
     */
    public long sumBEFErr() {
        long err = 0;
        for (BEFTraffic t : traffics) {
            err += t.countErr();
        }
        return err;
    }

    public long sumBEErr() {
        long err = 0;
        for (BEFTraffic t : traffics) {
            err += t.sumBEErr();
        }
        return err;
    }

    public long sumClientErr() {
        long err = 0;
        for (BEFTraffic t : traffics) {
            err += t.sumClientErr();
        }
        return err;
    }

    public long sumClientReq() {
        long sum = 0;
        for (BEFTraffic t : traffics) {
            sum += t.sumClientReq();
        }
        return sum;
    }

    public long sumUpBytes() {
        long sum = 0;
        for (BEFTraffic t : traffics) {
            sum += t.sumUpBytes();
        }
        return sum;
    }

    public long sumDnBytes() {
        long sum = 0;
        for (BEFTraffic t : traffics) {
            sum += t.sumDnBytes();
        }
        return sum;
    }

    /**
     * The farm sums add the per-peer totals. rsPeerChannels stays null until openRSPeerChannels
     * has run, so they are meaningful only in farm mode.
     */
    public long rsfSumRSErr() {
        long errors = 0;
        for (RSPeerChannel p : rsPeerChannels) {
            errors += p.channel.countErr();
        }
        return errors;
    }

    public long rsfSumBEFErr() {
        long errors = 0;
        for (RSPeerChannel p : rsPeerChannels) {
            errors += p.channel.sumBEFErr();
        }
        return errors;
    }

    public long rsfSumBEErr() {
        long errors = 0;
        for (RSPeerChannel p : rsPeerChannels) {
            errors += p.channel.sumBEErr();
        }
        return errors;
    }

    public long rsfSumClientErr() {
        long errors = 0;
        for (RSPeerChannel p : rsPeerChannels) {
            errors += p.channel.sumClientErr();
        }
        return errors;
    }

    public long rsfSumClientReq() {
        long requests = 0;
        for (RSPeerChannel p : rsPeerChannels) {
            requests += p.channel.sumClientReq();
        }
        return requests;
    }

    public long rsfSumUpBytes() {
        long bytes = 0;
        for (RSPeerChannel p : rsPeerChannels) {
            bytes += p.channel.sumUpBytes();
        }
        return bytes;
    }

    public long rsfSumDnBytes() {
        long bytes = 0;
        for (RSPeerChannel p : rsPeerChannels) {
            bytes += p.channel.sumDnBytes();
        }
        return bytes;
    }

    /**
     * The test command is sent together with finish on one connection, and the result is null on
     * success or the first mismatch message.
     */
    public synchronized String testSnapshotElements() throws RSException {
        sendCommand(Packet.MON_CMD_TEST_PROTOCOL_ELEMENTS); // snapshot elements
        sendCommand(Packet.MON_CMD_FINISH); // end of commands
        return verifySnapshotElements();
    }

    /**
     * Requests only the peer list. receiveStatistics handles it like any other packet, and
     * snapshotCount is not advanced, so deltas are unaffected.
     */
    public synchronized void snapshotPeers() throws RSException {
        sendCommand(Packet.MON_CMD_GET_RS_PEER_LIST); // RS peers
        sendCommand(Packet.MON_CMD_FINISH); // end of commands

        receiveStatistics();
    }

    /**
     * Counts completed snapshots. 0 makes every delta 0, and values below 2 force all change flags
     * true. snapshot increments it only after a successful read; the farm methods increment it
     * once per farm round.
     */
    public long snapshotCount = 0;

    /**
     * All four requests and finish share one connection. The response packets are applied in
     * whatever order they arrive, subject to the BEF, BE and client nesting that receiveStatistics
     * needs.
     */
    public synchronized void snapshot() throws RSException {
        sendCommand(Packet.MON_CMD_GET_SERVER_INFO); // environment
        sendCommand(Packet.MON_CMD_GET_RS_PEER_LIST); // RS peers
        sendCommand(Packet.MON_CMD_GET_RS_HEALTH); // RS health
        sendCommand(Packet.MON_CMD_GET_TRAFFIC); // BEF family

        sendCommand(Packet.MON_CMD_FINISH); // end of commands

        receiveStatistics();

        ++snapshotCount;
    }

    public void printSnapshotPeers() {
        print.println("##### RS peers #####");
        print.println("rsPeers: " + rsPeers.toString());
    }
    public void printSnapshot(){
        print.println("##### RS server info #####");
        print.println("host: " + host);
        print.println("os: " + os);
        print.println("processor: " + processor);
        print.println("wsInfo: " + wsInfo);
        print.println("rsInfo: " + rsInfo);

        printSnapshotPeers();

        print.println("##### RS health #####");
        // startupTime is treated as seconds and multiplied by 1000 for Timestamp. A trailing " *"
        // marks a value flagged as changed in the last sample.
        print.println("startupTime: " + startupTime + " (" + (new Timestamp(startupTime * 1000)).toString() + ")" + (startupTimeChanged ? " *" : ""));
        print.println("logFileSize: " + logFileSize + (logFileSizeChanged ? " *" : ""));
        print.println("logDiskFreeSpace: " + logDiskFreeSpace + (logDiskFreeSpaceChanged ? " *" : ""));
        print.println("currentShmemUse: " + currentShmemUse + (currentShmemUseChanged ? " *" : ""));
        print.println("peakShmemUse: " + peakShmemUse + (peakShmemUseChanged ? " *" : ""));
        print.println("shmemLimit: " + shmemLimit + (shmemLimitChanged ? " *" : ""));
        print.println("cpuPercentage: " + cpuPercentage + (cpuPercentageChanged ? " *" : ""));
        print.println("cpuIdle: " + cpuIdle + (cpuIdleChanged ? " *" : ""));
        print.println("oeTimeoutMinutes: " + oeTimeoutMinutes + (oeTimeoutMinutesChanged ? " *" : ""));
        print.println("errors: " + errors.toString());

        print.println("##### BEF traffics #####");
        print.println("traffics: " + traffics.toString());
    }

    /**
     * Prints a farm line, then for each peer an RS line followed by nested BEF, BE and client
     * lines. Byte values are divided by 1,048,576, so 3,145,728 prints as 3.00. Labels are list
     * positions in hex: F2B1 means the third BEF and the second BE.
     */
    public void printIndex() {
        print.println(String.format(
            "RSF:\trsf=%1$s\t" +
            "status=%2$s\t" +
            "sum(cli.req)=%3$d\t" +
            "sum(upBytes)(mb)=%4$.2f\t" +
            "sum(dnBytes)(mb)=%5$.2f\t" +
            "sum(rs.err)=%6$d\t" +
            "sum(bef.err)=%7$d\t" +
            "sum(be.err)=%8$d\t" +
            "sum(cli.err)=%9$d",
            host,
            rsfStatus._code,
            rsfSumClientReq(),
            (float)rsfSumUpBytes()/(1024.0*1024),
            (float)rsfSumDnBytes()/(1024.0*1024),
            rsfSumRSErr(),
            rsfSumBEFErr(),
            rsfSumBEErr(),
            rsfSumClientErr()
            ));

        for (RSPeerChannel p : rsPeerChannels) {
            print.println(String.format(
                "RS:\thost=%1$s\t" +
                "status=%2$s\t" +
                "sum(cli.req)=%3$d\t" +
                "sum(upBytes)(mb)=%4$.2f\t" +
                "sum(dnBytes)(mb)=%5$.2f\t" +
                "rs.err=%6$d\t" +
                "sum(bef.err)=%7$d\t" +
                "sum(be.err)=%8$d\t" +
                "sum(cli.err)=%9$d\t" +
                "currentShmUse(mb)=%10$.2f\t" +
                "peakShmemUse(mb)=%11$.2f\t" +
                "shmemLimit(mb)=%12$.2f\t" +
                "cpuPercentage=%13$d%%\t" +
                "cpuIdle=%14$d%%\t" +
                "startTime=%15$s\t" +
                "logFileSize(mb)=%16$.2f\t" +
                "logDiskFreeSpace(mb)=%17$.2f\t" +
                "oeTimeoutMinutes=%18$d\t" +
                "rsInfo=%19$s\t" +
                "os=%20$s\t" +
                "processor=%21$s\t" +
                "wsInfo=%22$s",
                p.fqdn,
                p.status._code,
                p.channel.sumClientReq(),
                (float)p.channel.sumUpBytes()/(1024.0*1024),
                (float)p.channel.sumDnBytes()/(1024.0*1024),
                p.channel.countErr(),
                p.channel.sumBEFErr(),
                p.channel.sumBEErr(),
                p.channel.sumClientErr(),
                (float)p.channel.currentShmemUse/(1024.0*1024),
                (float)p.channel.peakShmemUse/(1024.0*1024),
                (float)p.channel.shmemLimit/(1024.0*1024),
                p.channel.cpuPercentage,
                p.channel.cpuIdle,
                (new Timestamp(p.channel.startupTime*1000)).toString(),
                (float)p.channel.logFileSize/(1024.0*1024),
                (float)p.channel.logDiskFreeSpace,
                p.channel.oeTimeoutMinutes,
                p.channel.rsInfo,
                p.channel.os,
                p.channel.processor,
                p.channel.wsInfo
            ));

            // The indexes come from list order, which is the order in which entries were first
            // seen, so labels stay stable only while that order does.
            int bef_index = 0;
            for (BEFTraffic t : p.channel.traffics) {
                print.println(String.format(
                    "BEF:\trs=%1$s\t" +
                    "bef=%2$s\t" +
                    "label=F%3$x\t" +
                    "status=%4$s\t" +
                    "sum(cli.req)=%5$d\t" +
                    "sum(upBytes)(mb)=%6$.2f\t" +
                    "sum(dnBytes)(mb)=%7$.2f\t" +
                    "bef.err=%8$d\t" +
                    "sum(be.err)=%9$d\t" +
                    "sum(cli.err)=%10$d",
                    p.fqdn,
                    t.name,
                    bef_index,
                    t.status._code,
                    t.sumClientReq(),
                    (float)t.sumUpBytes()/(1024.0*1024),
                    (float)t.sumDnBytes()/(1024.0*1024),
                    t.countErr(),
                    t.sumBEErr(),
                    t.sumClientErr()
                ));

                int be_index = 0;
                for (BETraffic b : t.traffics) {
                    print.println(String.format(
                        "BE:\t" +
                        "rs=%1$s\t" +
                        "bef=%2$s\t" +
                        "be=%3$s\t" +
                        "label=F%4$xB%5$x\t" +
                        "status=%6$s\t" +
                        "sum(cli.req)=%7$d\t" +
                        "upBytes(mb)=%8$.2f\t" +
                        "dnBytes(mb)=%9$.2f\t" +
                        "be.err=%10$d\t" +
                        "sum(cli.err)=%11$d\t" +
                        "rsoe=%12$s\t" +
                        "startTime=%13$s\t" +
                        "https=%14$s",
                        p.fqdn,
                        t.name,
                        b.name,
                        bef_index,
                        be_index,
                        b.status._code,
                        b.sumClientReq(),
                        (float)b.upBytes/(1024.0*1024),
                        (float)b.dnBytes/(1024.0*1024),
                        b.countErr(),
                        b.sumClientErr(),
                        b.rsoeInfo,
                        (new Timestamp(b.startTime*1000)).toString(),
                        b.isConnectedWithHttps ? "y" : "n"
                    ));

                    // Averages are cumulative milliseconds divided by the cumulative request count
                    // in float arithmetic. 1500 ms over 3 requests prints 500.00, while 0 requests
                    // prints Infinity or NaN instead of throwing.
                    for (ClientTraffic c : b.traffics) {
                        print.println(String.format(
                            "CT:\t" +
                            "rs=%1$s\t" +
                            "bef=%2$s\t" +
                            "be=%3$s\t" +
                            "label=F%4$xB%5$x*\t" +
                            "uriStemPrefix=%6$s\t" +
                            "type=%7$s\t" +
                            "https=%8$s\t" +
                            "persistent=%9$s\t" +
                            "cli.req=%10$d\t" +
                            "reqBytes(mb)=%11$.2f\t" +
                            "respBytes(mb)=%12$.2f\t" +
                            "cli.err=%13$d\t" +
                            "newSession=%14$d\t" +
                            "curActiveReq=%15$d\t" +
                            "peakActiveReq=%16$d\t" +
                            "avgReqTime(ms)=%17$.2f\t" +
                            "avgBEProcTime(ms)=%18$.2f\t" +
                            "avgRespTime(ms)=%19$.2f\t" +
                            "avgCompletion(ms)=%20$.2f",
                            p.fqdn,
                            t.name,
                            b.name,
                            bef_index,
                            be_index,
                            c.uriStemPrefix,
                            c.clientType,
                            c.isHttps ? "y" : "n",
                            c.isPersistent ? "y" : "n",
                            c.requestCompletion,
                            (float)c.requestBytes/(1024.0*1024),
                            (float)c.responseBytes/(1024.0*1024),
                            c.countErr(),
                            c.sessionCreation,
                            c.currentActiveRequests,
                            c.peakActiveRequests,
                            (float)c.requestMs/c.requestCompletion,
                            (float)c.beProcessingMs/c.requestCompletion,
                            (float)c.responseMs/c.requestCompletion,
                            (float)c.completionMs/c.requestCompletion
                        ));
                    }
                    ++be_index;
                }
                ++bef_index;
            }
        }
    }

    //
    // "Static" help functions for simple client tools
    //
    
    static public int hello(
        String url,
        String user,
        String password
    ) throws RSException, IOException {
        // Each static helper builds a channel, runs one connect, command and disconnect cycle, and
        // reads results from the channel's fields afterwards.
        MonitorChannel channel = new MonitorChannel(url, user, password);
        channel.connect();
        int version = channel.hello();
        channel.disconnect();
        return version;
    }

    static public void ping(
        String url,
        String user,
        String password
    ) throws RSException {
        MonitorChannel channel = new MonitorChannel(url, user, password);
        channel.connect();
        channel.ping();
        channel.disconnect();
    }

    static public String snapshotElements(
        String url,
        String user,
        String password
    ) throws RSException {
        String retval;

        MonitorChannel channel = new MonitorChannel(url, user, password);
        channel.connect();
        retval = channel.testSnapshotElements();
        channel.disconnect();
        return retval;
    }

    static public void snapshotPeers(
        String url,
        String user,
        String password
    ) throws RSException {
        MonitorChannel channel = new MonitorChannel(url, user, password);
        channel.connect();
        channel.snapshotPeers();
        channel.disconnect();
        // Printing happens after disconnect because the data already sits in rsPeers.
        channel.printSnapshotPeers();
    }

    static public void snapshot(
        String url,
        String user,
        String password
    ) throws RSException {
        MonitorChannel channel = new MonitorChannel(url, user, password);
        channel.connect();
        channel.snapshot();
        channel.disconnect();
        channel.printSnapshot();
    }

    static public void index(
        String url,
        String user,
        String password
    ) throws RSException {
        MonitorChannel channel = new MonitorChannel(url, user, password);
        // index works only through the farm path: open the peer channels, take one farm snapshot,
        // close them, then print from the stored data.
        channel.openRSPeerChannels();
        channel.snapshotRSFarm();
        channel.closeRSPeerChannels();
        channel.printIndex();
    }

    static public void farmShot(
        String url,
        String user,
        String password
    ) throws RSException {
        MonitorChannel f = new MonitorChannel(url, user, password); // rsf
        // farmShot samples the farm twice and prints every peer after each round, so the second
        // printout shows values after a second sample.
        f.openRSPeerChannels();
        f.snapshotRSFarm();
        for (int i = 0; i < f.rsPeerChannels.size(); ++i) {
            RSPeerChannel p = f.rsPeerChannels.get(i);
            p.channel.printSnapshot();
        }
        f.snapshotRSFarm();
        for (int i = 0; i < f.rsPeerChannels.size(); ++i) {
            RSPeerChannel p = f.rsPeerChannels.get(i);
            p.channel.printSnapshot();
        }
        f.closeRSPeerChannels();
    }

    //
    // Main - demo code
    //

    static public void main(String[] args) throws Exception {
        String url = null;
        String user = null;
        String password = null;

        boolean hello = false;
        boolean ping = false;
        boolean snapshotElements = false;
        boolean snapshotPeers = false;
        boolean snapshot = false;
        boolean farmIndex = false;
        boolean farmShot = false;
        int index;

        SetPrint(System.out);

        // -url, -uid and -pwd consume the next argument and fail if none is left; the action
        // switches only set flags, and anything else is rejected.
        for (index = 0; index < args.length; ++index) {
            if (args[index].equals("-url")) {
                ++index;
                if (index >= args.length) {
                    throw new Exception("Missing -url value");
                }
                url = args[index];
            }
            else if (args[index].equals("-uid")) {
                ++index;
                if (index >= args.length) {
                    throw new Exception("Missing -uid value");
                }
                user = args[index];
            }
            else if (args[index].equals("-pwd")) {
                ++index;
                if (index >= args.length) {
                    throw new Exception("Missing -pwd value");
                }
                password = args[index];
            }
            else if (args[index].equals("-hello")) {
                hello = true;
            }
            else if (args[index].equals("-ping")) {
                ping = true;
            }
            else if (args[index].equals("-snapshotElements")) {
                snapshotElements = true;
            }
            else if (args[index].equals("-snapshotPeers")) {
                snapshotPeers = true;
            }
            else if (args[index].equals("-snapshot")) {
                snapshot = true;
            }
            else if (args[index].equals("-index")) {
                farmIndex = true;
            }
            else if (args[index].equals("-farmShot")) {
                farmShot = true;
            }
            else {
                throw new Exception("Invalid switch " + args[index]);
            }
        }

        // Actions run in this fixed order, whatever order the switches were given in, and each one
        // opens its own connection.
        if (farmShot) {
            farmShot(url, user, password);
        }
        if (hello) {
            hello(url, user, password);
        }
        if (farmIndex) {
            index(url, user, password);
        }
        if (ping) {
            ping(url, user, password);
        }
        if (snapshotElements) {
            String retval = snapshotElements(url, user, password);
            // A non-null result is a mismatch message from the element test, turned into an
            // exception so the tool fails.
            if (retval != null) {
                throw new Exception(retval);
            }
        }
        if (snapshotPeers) {
            snapshotPeers(url, user, password);
        }
        if (snapshot) {
            snapshot(url, user, password);
        }
    }

    //
    // RSF-specific start from here
    //

    public Vector<RSPeer> rsPeers = new Vector<RSPeer>();

    /**
     * Sent in the timeout header on every connect.
     */
    static public final int RS_APP_TIMEOUT_MINUTE = 1;

    /**
     * _id is a numeric code and _code the text that printIndex shows. setStatus assigns OK,
     * DISABLED, BACKEND_PARTIALLY_CONNECTED and NOT_AVAILABLE.
     */
    public enum Status {

        OK(0, "OK"),
        DISABLED(1, "DISABLED"),
        BACKEND_PARTIALLY_CONNECTED(2, "BACKEND_PARTIALLY_CONNECTED"),
        NOT_AVAILABLE(3, "NOT_AVAILABLE"),

        INVALID(-1, "INVALID");

        public int _id;
        public String _code;

        private Status(int id, String code) {
            _id = id;
            _code = code;
        }
    }

    // ---- change checkers follow --------------------------------------------

    public Status rsfStatus = Status.NOT_AVAILABLE;
    /**
     * Starts true so the first farm result is reported as a change; setStatus keeps it true while
     * snapshotCount is below 2.
     */
    public boolean rsfStatusChanged = true;

    /**
     * Filled from the server info packet, except host, which is first taken from the URL or
     * constructor argument.
     */
    public String host;
    public String os;
    public String processor;
    public String wsInfo;
    public String rsInfo;

    public long startupTime;
    /**
     * Every change flag starts true and is recomputed on each health packet.
     */
    public boolean startupTimeChanged = true;

    public long logFileSize;
    public boolean logFileSizeChanged = true;

    public long logDiskFreeSpace;
    public boolean logDiskFreeSpaceChanged = true;

    public long currentShmemUse;
    public boolean currentShmemUseChanged = true;

    public long peakShmemUse;
    public boolean peakShmemUseChanged = true;

    public long shmemLimit;
    public boolean shmemLimitChanged = true;

    public int cpuPercentage;
    public boolean cpuPercentageChanged = true;

    public int cpuIdle;
    public boolean cpuIdleChanged = true;

    public long oeTimeoutMinutes;
    public boolean oeTimeoutMinutesChanged = true;

    /**
     * errors is matched by position against the server's list, and traffics grows in first-seen
     * order, which fixes the F labels in printIndex.
     */
    public Vector<ErrorCount> errors = new Vector<ErrorCount>();
    public Vector<BEFTraffic> traffics = new Vector<BEFTraffic>();

    // valid in RSF only
    public Vector<RSPeerChannel> rsPeerChannels = null;

    /**
     * Linear search by exact name match; returns null when no BEF has that name.
     */
    public BEFTraffic findTraffic(String t_name) {
        BEFTraffic t;
        for (int i = 0; i < traffics.size(); ++i) {
            t = traffics.get(i);
            if (t.name.equals(t_name)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Appends a new, empty BEF when the name is unknown, so repeated names always map to one
     * entry.
     */
    public BEFTraffic findOrAddTraffic(String t_name) {
        BEFTraffic t;
        t = findTraffic(t_name);
        if (t == null) {
            t = new BEFTraffic();
            t.name = t_name;
            traffics.add(t);
        }
        return t;
    }

    /**
     * Builds a peer channel from this channel's URL and authorization, then connects and pings it.
     * A ping failure is kept in lastRunException and the entry is still added, so setStatus later
     * marks that peer NOT_AVAILABLE. Only a failure while building the entry returns false.
     */
    public synchronized boolean openRSPeerChannel(RSPeer peer) throws RSException {
        RSPeerChannel entry = null;
        try {
            entry = new RSPeerChannel(url, authorization, peer);
            entry.channel.connect();
            entry.channel.ping();
        }
        catch (RSException e) {
            if (entry != null) {
                entry.lastRunException = e;
            }
        }
        finally {
            // The peer connection is closed whether or not the ping succeeded; each later sample
            // reconnects.
            if (entry != null)
                entry.channel.disconnect();
        }
        if (entry != null) {
            rsPeerChannels.add(entry);
            return true;
        }
        return false;
    }

    /**
     * Uses this channel once, to fetch the current peer list, and replaces rsPeerChannels with a
     * new list holding one entry per peer. The finally block closes this channel's connection even
     * when the peer fetch fails.
     */
    public synchronized void openRSPeerChannels() throws RSException {
        try {
            // Get fresh list of peers that belong to the RSF
            connect();
            snapshotPeers();

            rsPeerChannels = new Vector<RSPeerChannel>(rsPeers.size());
            for (int i = 0; i < rsPeers.size(); ++i) {
                openRSPeerChannel(rsPeers.get(i));
            }
        }
        catch (RSException e) {
            throw e;
        }
        finally {
            disconnect();
        }
    }

    /**
     * Returns the first recorded failure in list order, or null when every peer's last run
     * succeeded.
     */
    public synchronized RSException getAnyLastRunException() {
        RSPeerChannel channel;
        for (int i = 0; i < rsPeerChannels.size(); ++i) {
            channel = rsPeerChannels.get(i);
            if (channel.lastRunException != null) {
                return channel.lastRunException;
            }
        }
        return null;
    }

    /**
     * Closes this channel and every peer channel; a null peer list is allowed, so this can follow
     * a failed openRSPeerChannels.
     */
    public synchronized void closeRSPeerChannels() {
        disconnect();

        RSPeerChannel entry;
        if (rsPeerChannels != null) {
            for (int i = 0; i < rsPeerChannels.size(); ++i) {
                entry = rsPeerChannels.get(i);
                entry.channel.disconnect();
            }
        }
    }

    // returns the result of the last peer channel opened, false if none
    public synchronized boolean maintainRSPeerChannels() throws RSException {
        // Reconciles the farm after a sampling round, in three passes. rsPeers becomes the set of
        // peers listed by every channel. Channels whose peer is outside that set are dropped.
        // Channels are then opened for peers that have none. With no channels at all, rsPeers ends
        // empty and the result is false.
        RSPeerChannel entry;
        RSPeer peer;
        int i;

        // Keep only the RS peers known to every channel
        rsPeers.clear();
        for (i = 0; i < rsPeerChannels.size(); ++i) {
            // The first channel's list seeds the intersection, and each further channel removes
            // the peers it does not list. These checks use RSPeer.equals.
            if (i == 0) {
                rsPeers.addAll(rsPeerChannels.get(0).channel.rsPeers);
            }
            else {
                RSPeer p;
                entry = rsPeerChannels.get(i); // i != 0
                for (int j = 0; j < rsPeers.size(); ) {
                    p = rsPeers.get(j);
                    if (entry.channel.rsPeers.contains(p)) {
                        ++j;
                    }
                    else {
                        rsPeers.removeElementAt(j);
                    }
                }
            }
        }

        i = 0;
        while (i < rsPeerChannels.size()) {
            entry = rsPeerChannels.get(i);
            // Vector.contains calls entry.equals on each RSPeer, so this relies on
            // RSPeerChannel.equals matching a peer.
            if (rsPeers.contains(entry)) {
                ++i;
            }
            else {
                rsPeerChannels.removeElementAt(i);
            }
        }

        boolean retval = false;
        for (int j = 0; j < rsPeers.size(); ++j) {
            peer = rsPeers.get(j);
            // Here the peer's own equals is applied to each channel entry. Example: channels for A
            // and B that both list A, B and C open a channel for C and return true, so the caller
            // samples again.
            if (!rsPeerChannels.contains(peer)) {
                retval = openRSPeerChannel(peer);
            }
        }
        return retval;
    }

    /**
     * Dispatches on the static switch set at class load; both paths repeat until
     * maintainRSPeerChannels stops adding channels.
     */
    public synchronized void snapshotRSFarm() throws RSException {
        if (useConcurrentSnapshot) {
            concurSnapshotRSFarm();
        }
        else {
            serialSnapshotRSFarm();
        }
    }

    public synchronized void concurSnapshotRSFarm() throws RSException {
        try {
            int size;
            RSPeerChannel p;
            do {
                // The size is fixed per round, so channels that maintainRSPeerChannels adds at the
                // end of a round are sampled in the next one.
                size = rsPeerChannels.size();

                for (int i = 0; i < size; ++i) {
                    p = rsPeerChannels.get(i);
                    // One new thread per peer per round, with the channel entry as its Runnable.
                    // The 4096 is only a stack size request that the JVM may ignore.
                    p.thread = new Thread(
                        null,
                        p,
                        "RSPeerChannel_snapshot_" + p.fqdn,
                        4096 // stack size in bytes
                    );
                }

                // All threads start before any join, so peers are sampled in parallel and the
                // round takes about as long as the slowest peer.
                for (int i = 0; i < size; ++i) {
                    p = rsPeerChannels.get(i);
                    p.thread.start();
                }

                for (int i = 0; i < size; ++i) {
                    p = rsPeerChannels.get(i);
                    try {
                        p.thread.join();
                    }
                    catch (InterruptedException e) {
                        // An interrupted wait is recorded on that peer as SNAPSHOT_INTERRUPTED, so
                        // setStatus reports it NOT_AVAILABLE while the other peers still count.
                        p.lastRunException = new RSException(
                            RSException.RSE.SNAPSHOT_INTERRUPTED
                        );
                    }
                    finally {
                        p.thread = null;
                    }
                }
            } while (maintainRSPeerChannels());
        }
        finally {
            // Statuses are recomputed and the farm count advanced even when a round throws, so the
            // farm state always reflects the last attempt.
            setStatus();
            ++snapshotCount;
        }
    }

    public synchronized void serialSnapshotRSFarm() throws RSException {
        do {
            for (int i = 0; i < rsPeerChannels.size(); ++i) {
                // Runs each peer in the caller's thread, one after another. Unlike the concurrent
                // path, an exception here skips setStatus and the count increment.
                rsPeerChannels.get(i).run();
            }
        } while (maintainRSPeerChannels());

        // Summarize 3 perspectives
        setStatus();
        ++snapshotCount;
    }

    // Summarize 3 perspectives
    private synchronized void setStatus() {
        // Derives statuses in three passes that depend on each other's results: BE statuses first,
        // then BEF statuses read them, and RS statuses read the BEF statuses. Change flags use
        // this farm channel's snapshotCount, so all of them stay true for the first two farm
        // rounds.
        int i, j, k;
        RSPeerChannel entry;
        BEFTraffic traffic;
        BETraffic be;
        Status status;

        // key of a BE within a BEF
        class BefBe {
            String befName, beName;

            BefBe(String bef, String be) {
                befName = bef;
                beName = be;
            }

            /**
             * Casts without a type check; only BefBe keys are ever compared in these sets.
             */
            public boolean equals(Object other) {
                BefBe another;

                another = (BefBe)other;
                return another.befName.equals(befName) &&
                    another.beName.equals(beName);            
            }

            /**
             * Equal name pairs give equal hashes, which HashSet needs for contains to find a key
             * built fresh from the same names.
             */
            public int hashCode() {
                return befName.hashCode() * 31 + beName.hashCode();
            }
        }

        // BEs connected on at least one RS
        HashSet<BefBe> befBes = new HashSet<BefBe>();
        HashSet<String> befNames = new HashSet<String>();

        // 1st perspective: BE status
        for (i = 0; i < rsPeerChannels.size(); ++i) {
            entry = rsPeerChannels.get(i);
            // Disabled or failed peers are skipped, so their BEs keep the statuses from an earlier
            // round and none of their BEs enters the connected set.
            if (!entry.enabled || entry.lastRunException != null) {
                continue;
            }
            for (j = 0; j < entry.channel.traffics.size(); ++j) {
                traffic = entry.channel.traffics.get(j);
                // BEs under a disabled BEF are not re-evaluated and keep their previous statuses.
                if (!traffic.enabled) {
                    continue;
                }
                for (k = 0; k < traffic.traffics.size(); ++k) {
                    be = traffic.traffics.get(k);
                    if (be.enabled) {
                        // A connected BE is recorded by (BEF name, BE name), marking it as
                        // reachable from at least one RS in the farm.
                        BefBe befBe = new BefBe(traffic.name, be.name);
                        if (be.connected) {
                            status = Status.OK;
                            befBes.add(befBe);
                            befNames.add(traffic.name);
                        }
                        else {
                            status = Status.NOT_AVAILABLE;
                        }
                    }
                    else {
                        status = Status.DISABLED;
                    }
                    be.statusChanged = snapshotCount < 2 || be.status != status;
                    be.status = status;
                }
            }
        }

        // 2nd perspective: BEF status
        for (i = 0; i < rsPeerChannels.size(); ++i) {
            entry = rsPeerChannels.get(i);
            if (!entry.enabled || entry.lastRunException != null) {
                continue;
            }
            for (j = 0; j < entry.channel.traffics.size(); ++j) {
                traffic = entry.channel.traffics.get(j);
                // An enabled BEF is NOT_AVAILABLE unless at least one of its BEs is OK on this RS.
                if (traffic.enabled) {
                    status = Status.NOT_AVAILABLE;
                    for (k = 0; k < traffic.traffics.size(); ++k) {
                        be = traffic.traffics.get(k);
                        if (be.status == Status.OK) {
                            status = Status.OK;
                            break;
                        }
                    }
                    // An OK BEF becomes partial when one of its BEs is not OK here but connected
                    // on some other RS. Example: RS1 connects X but not Y, RS2 connects Y; on RS1
                    // the BEF is BACKEND_PARTIALLY_CONNECTED. If no RS connects Y, the BEF stays
                    // OK.
                    if (status == Status.OK) {
                        for (k = 0; k < traffic.traffics.size(); ++k) {
                            be = traffic.traffics.get(k);
                            if (!befBes.contains(new BefBe(traffic.name, be.name)) ||
                                be.status == Status.OK
                            ) {
                                continue;
                            }
                            status = Status.BACKEND_PARTIALLY_CONNECTED;
                            break;
                        }
                    }
                }
                else {
                    // A disabled BEF is DISABLED regardless of its BEs.
                    status = Status.DISABLED;
                }
                traffic.statusChanged = snapshotCount < 2 || traffic.status != status;
                traffic.status = status;
            }
        }

        // 3rd perspective: RS status
        boolean refreshError = false;
        boolean atLeastOnetrafficPartial = false;
        // refreshError has precedence over atLeastOnetrafficPartial
        for (i = 0; i < rsPeerChannels.size(); ++i) {
            entry = rsPeerChannels.get(i);
            // Starting at OK: a disabled peer becomes DISABLED, a failed last run NOT_AVAILABLE,
            // and any partial BEF makes it partial. Each peer gets a status here, including the
            // peers the earlier passes skipped.
            status = Status.OK;
            if (!entry.enabled) {
                status = Status.DISABLED;
            }
            else if (entry.lastRunException != null) {
                status = Status.NOT_AVAILABLE;
                refreshError = true;
            }
            else {
                for (j = 0; j < entry.channel.traffics.size(); ++j) {
                    traffic = entry.channel.traffics.get(j);
                    if (traffic.status == Status.BACKEND_PARTIALLY_CONNECTED) {
                        status = Status.BACKEND_PARTIALLY_CONNECTED;
                        atLeastOnetrafficPartial = true;
                    }
                }
            }
            entry.statusChanged = snapshotCount < 2 || entry.status != status;
            entry.status = status;
        }

        // RSF status
        // refreshError has precendence over atLeastOnetrafficPartial
        if (refreshError) {
            // Any peer with a failed run makes the whole farm NOT_AVAILABLE; disabled peers affect
            // neither the error nor the partial case.
            status = Status.NOT_AVAILABLE;
        } else if (atLeastOnetrafficPartial) {
            status = Status.BACKEND_PARTIALLY_CONNECTED;
        } else {
            status = Status.OK;
        }
        // Compares against the previous farm status, and like the other flags is forced true for
        // the first two rounds.
        rsfStatusChanged = snapshotCount < 2 || rsfStatus != status;
        rsfStatus = status;
    }
}
