// Stand-in for the Relay Server, which cannot be had here: a small plain-socket HTTP and HTTPS
// server on loopback that serves the admin and monitor protocols of its rs_admin and rs_monitor
// web extensions as AdminChannel and MonitorChannel speak them, answers client requests on
// rs_client in place of the backend servers, and keeps its configuration and log in one folder.
//
// java -cp target/classes relayserver.RelayServerStandIn <httpPort> <httpsPort> <folder>
//      [-f <configFile>] [-u <user> -p <password>]
package relayserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import welredex.ml.rs.AutoPositiveInt16;
import welredex.ml.rs.Base64;
import welredex.ml.rs.Bool;
import welredex.ml.rs.ErrorCount;
import welredex.ml.rs.LogFilter;
import welredex.ml.rs.MemSize;
import welredex.ml.rs.OELogMatcher;
import welredex.ml.rs.Packer;
import welredex.ml.rs.Packet;
import welredex.ml.rs.Port;
import welredex.ml.rs.RSException;
import welredex.ml.rs.Unpacker;

public class RelayServerStandIn
{
    public static final String KEYSTORE = "rs.p12";
    public static final String KEYSTORE_PASSWORD = "changeit";

    private static final Pattern SECTION = Pattern.compile("\\[(relay_server|backend_farm|backend_server|options)\\]");
    private static final Pattern PROPERTY = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*=(.*)");
    private static final Pattern ARCHIVE = Pattern.compile("\\d{8}\\.log");

    private final File folder;
    private final File configFile;
    private final File logFile;
    private final String authorization;
    private final long startTime = System.currentTimeMillis() / 1000;
    private ServerSocket http;
    private ServerSocket https;

    private byte[] config = new byte[0];
    private List<Section> sections = new ArrayList<Section>();
    private long configLoadTime;
    private long peakMemory;
    private final Map<Long, Long> rootErrors = new LinkedHashMap<Long, Long>();
    private final Map<String, Stats> stats = new HashMap<String, Stats>();

    // A section of the configuration
    private static class Section
    {
        String name;
        Map<String, String> values = new HashMap<String, String>();

        String get(String key, String otherwise)
        {
            String v = values.get(key);
            return v == null ? otherwise : v;
        }

        boolean enabled()
        {
            return Bool.parse(get("enable", "yes")).isYes();
        }
    }

    // What is counted for a backend farm, a backend server or a kind of client request
    private static class Stats
    {
        Map<Long, Long> errors = new LinkedHashMap<Long, Long>();
        long upBytes;
        long dnBytes;
        Map<String, Stats> kinds = new LinkedHashMap<String, Stats>();
        String prefix;
        String type;
        boolean https;
        boolean persistent;
        long[] counters = new long[8]; // requests, sessions, request and response bytes, request, BE, response and completion ms
        long current;
        long peak;
    }

    // An HTTP answer
    private static class Answer
    {
        int status = 200;
        String type = "application/octet-stream";
        byte[] body = new byte[0];
        String asked = "";
        String said = "";
        Stats kind;
        Stats server;
    }

    public RelayServerStandIn(File folder, File startConfig, String user, String password) throws Exception
    {
        this.folder = folder;
        folder.mkdirs();
        configFile = new File(folder, "rs.config");
        logFile = new File(folder, "rs.log");
        authorization = user == null ? null : "Basic " + Base64.encodeString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        File initial = startConfig != null ? startConfig : configFile;
        if (initial.exists())
        {
            byte[] bytes = Files.readAllBytes(initial.toPath());
            if (badLine(bytes) != 0)
                throw new IllegalArgumentException("Malformed configuration " + initial + " at line " + badLine(bytes));
            setConfig(bytes);
        }
    }

    public void start(int httpPort, int httpsPort) throws Exception
    {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Listens only on the loopback address, unlike the Relay Server, which clients on other
        // machines reach through its web server.
        http = new ServerSocket(httpPort, 50, loopback);
        https = sslContext().getServerSocketFactory().createServerSocket(httpsPort, 50, loopback);
        accept(http, false);
        accept(https, true);
    }

    public int httpPort()
    {
        return http.getLocalPort();
    }

    public int httpsPort()
    {
        return https.getLocalPort();
    }

    public void stop() throws IOException
    {
        http.close();
        https.close();
    }

    public synchronized String config()
    {
        return new String(config, StandardCharsets.UTF_8);
    }

    // A self-signed certificate for localhost, made once by the JDK's keytool
    private SSLContext sslContext() throws Exception
    {
        File keystore = new File(folder, KEYSTORE);
        if (!keystore.exists())
        {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", "relayserver", "-keyalg", "EC", "-validity", "3650", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0)
                throw new IOException("keytool failed to make " + keystore);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore))
        {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void accept(ServerSocket server, boolean secure)
    {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed())
            {
                try
                {
                    Socket socket = server.accept();
                    Thread connection = new Thread(() -> serve(socket, secure));
                    connection.setDaemon(true);
                    connection.start();
                }
                catch (IOException e)
                {
                    // closed by stop()
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n')
        {
            if (c < 0)
                return line.size() == 0 ? null : line.toString("ISO-8859-1");
            if (c != '\r')
                line.write(c);
        }
        return line.toString("ISO-8859-1");
    }

    private void serve(Socket socket, boolean secure)
    {
        try (Socket s = socket)
        {
            long begin = System.currentTimeMillis();
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null)
                return;
            long requestBytes = requestLine.length() + 2;
            Map<String, String> headers = new HashMap<String, String>();
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); )
            {
                requestBytes += line.length() + 2;
                int colon = line.indexOf(':');
                if (colon > 0)
                    headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            requestBytes += body.length + 2;
            String[] parts = requestLine.split(" ");
            String path = parts.length > 1 ? parts[1].split("\\?")[0] : "";
            long read = System.currentTimeMillis();

            Answer a = answer(parts[0], path, headers, body, secure);
            long processed = System.currentTimeMillis();

            String head = "HTTP/1.1 " + a.status + " " + reason(a.status) + "\r\n"
                + "Content-Type: " + a.type + "\r\n"
                + "Content-Length: " + a.body.length + "\r\n"
                + "Connection: close\r\n"
                + (a.status == 401 ? "WWW-Authenticate: Basic realm=\"Relay Server\"\r\n" : "")
                + "\r\n";
            log(path + " " + parts[0] + " " + a.asked + "-> " + a.status + " " + a.said);
            OutputStream out = s.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(a.body);
            out.flush();
            long done = System.currentTimeMillis();

            if (a.kind != null)
                count(a, requestBytes, head.length() + a.body.length, begin, read, processed, done);
        }
        catch (Exception e)
        {
            log("connection failed: " + e);
        }
    }

    private static String reason(int status)
    {
        switch (status)
        {
        case 200: return "OK";
        case 401: return "Unauthorized";
        case 404: return "Not Found";
        case 503: return "Service Unavailable";
        default: return "Bad Request";
        }
    }

    private Answer answer(String method, String path, Map<String, String> headers, byte[] body, boolean secure)
    {
        Answer a = new Answer();
        try
        {
            if (authorization != null && !authorization.equals(headers.get("authorization")))
            {
                a.status = 401;
                a.said = "no matching credentials";
            }
            else if (path.contains("rs_client"))
                client(a, path, headers, secure);
            else if (method.equals("POST") && path.contains("rs_admin"))
                admin(a, body);
            else if (method.equals("POST") && path.contains("rs_monitor"))
                monitor(a, body);
            else if (path.contains("rs_admin") || path.contains("rs_monitor") || path.contains("rs_server"))
                describe(a, path);
            else
                a.status = 404;
        }
        catch (Exception e)
        {
            a = new Answer();
            a.status = 400;
            a.said = e.toString();
        }
        return a;
    }

    // -------------------------------------------------------------------------------------------
    // Configuration and log
    // -------------------------------------------------------------------------------------------

    // The number of the first malformed line, 0 when every line is good
    private static int badLine(byte[] bytes)
    {
        String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\r?\n");
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            if (!line.isEmpty() && !line.startsWith("#") && !SECTION.matcher(line).matches() && !PROPERTY.matcher(line).matches())
                return i + 1;
        }
        return 0;
    }

    private synchronized void setConfig(byte[] bytes)
    {
        List<Section> parsed = new ArrayList<Section>();
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\r?\n"))
        {
            line = line.trim();
            java.util.regex.Matcher m;
            if ((m = SECTION.matcher(line)).matches())
            {
                Section section = new Section();
                section.name = m.group(1);
                parsed.add(section);
            }
            else if ((m = PROPERTY.matcher(line)).matches() && !parsed.isEmpty())
                parsed.get(parsed.size() - 1).values.put(m.group(1), m.group(2).trim());
        }
        config = bytes;
        sections = parsed;
        configLoadTime = System.currentTimeMillis() / 1000;
    }

    private List<Section> sections(String name)
    {
        List<Section> found = new ArrayList<Section>();
        for (Section s : sections)
            if (s.name.equals(name))
                found.add(s);
        return found;
    }

    private List<Section> servers(String farm)
    {
        List<Section> found = new ArrayList<Section>();
        for (Section s : sections("backend_server"))
            if (farm.equals(s.get("farm", null)))
                found.add(s);
        return found;
    }

    private Section farm(String id)
    {
        for (Section s : sections("backend_farm"))
            if (id.equals(s.get("id", null)))
                return s;
        return null;
    }

    private synchronized void log(String text)
    {
        String line = "I. " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(new Date()) + " " + text + "\n";
        try (OutputStream out = new FileOutputStream(logFile, true))
        {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            System.err.println("Cannot write the log: " + e);
        }
    }

    private List<File> logFiles()
    {
        String[] names = folder.list((dir, name) -> ARCHIVE.matcher(name).matches());
        Arrays.sort(names);
        List<File> files = new ArrayList<File>();
        for (String name : names)
            files.add(new File(folder, name));
        files.add(logFile);
        return files;
    }

    private synchronized boolean archiveLog()
    {
        String day = new SimpleDateFormat("yyMMdd").format(new Date());
        for (int n = 1; n < 100; n++)
        {
            File archive = new File(folder, String.format("%s%02d.log", day, n));
            if (!archive.exists())
                return logFile.renameTo(archive);
        }
        return false;
    }

    // -------------------------------------------------------------------------------------------
    // Packets
    // -------------------------------------------------------------------------------------------

    private static Packer packet(int opcode) throws RSException
    {
        Packer p = new Packer();
        p.putUint16(opcode);
        return p;
    }

    private static void send(Packer p, ByteArrayOutputStream out)
    {
        p.theEnd();
        out.write(p.getRawPacket(), 0, p.getRawSize());
    }

    // Packer.putUint64 refuses the longs with the high bit set
    private static void putUint64(Packer p, long u) throws RSException
    {
        p.putUint32(u & 0xFFFFFFFFL);
        p.putUint32(u >>> 32);
    }

    private static void putErrors(Packer p, Map<Long, Long> errors) throws RSException
    {
        for (Map.Entry<Long, Long> e : errors.entrySet())
        {
            p.putUint32(e.getKey());
            p.putUint32(e.getValue());
        }
        p.putUint32(0);
    }

    private static void countError(Map<Long, Long> errors, int id)
    {
        errors.merge((long)id, 1L, Long::sum);
    }

    private Stats stats(String key)
    {
        return stats.computeIfAbsent(key, k -> new Stats());
    }

    // -------------------------------------------------------------------------------------------
    // rs_admin
    // -------------------------------------------------------------------------------------------

    private synchronized void admin(Answer a, byte[] body) throws Exception
    {
        InputStream in = new ByteArrayInputStream(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Unpacker u = new Unpacker();
        ByteArrayOutputStream pending = null;
        LogFilter filter = null;
        int patterns = 0;
        boolean finished = false;
        while (!finished && in.available() > 0)
        {
            u.readNextPacket(in);
            switch (u.getOpcode() & 0xFFFF)
            {
            case Packet.ADMIN_CMD_HELLO:
                int version = Math.min(u.scanUint16(), Packet.RS_ADMIN_PROTOCOL_CURRENT);
                a.asked += "HELLO ";
                a.said += "protocol " + version + " ";
                Packer p = packet(Packet.ADMIN_RESP_HELLO);
                p.putUint16(version);
                send(p, out);
                break;
            case Packet.ADMIN_CMD_GET_CONFIG:
                a.asked += "GET_CONFIG ";
                for (int sent = 0; sent < config.length; sent += Packet.MAX_PACKET_DATA_SIZE)
                {
                    p = packet(Packet.ADMIN_RESP_CONFIG);
                    p.putRest(config, sent, Math.min(config.length - sent, Packet.MAX_PACKET_DATA_SIZE));
                    send(p, out);
                }
                send(packet(Packet.ADMIN_RESP_CONFIG), out);
                break;
            case Packet.ADMIN_CMD_CONFIG_BEGIN:
                a.asked += "CONFIG_BEGIN ";
                pending = new ByteArrayOutputStream();
                u.scanTheRest(pending);
                break;
            case Packet.ADMIN_CMD_CONFIG_CONTINUE:
                a.asked += "CONFIG_CONTINUE ";
                if (pending != null)
                    u.scanTheRest(pending);
                break;
            case Packet.ADMIN_CMD_CONFIG_CANCEL:
                a.asked += "CONFIG_CANCEL ";
                pending = null;
                break;
            case Packet.ADMIN_CMD_CONFIG_COMMIT:
                a.asked += "CONFIG_COMMIT ";
                byte[] bytes = pending == null ? new byte[0] : pending.toByteArray();
                int bad = badLine(bytes);
                if (pending == null || bad != 0)
                {
                    a.said += "configuration refused at line " + bad + " ";
                    error(out, Packet.ADMIN_RESP_ERROR_CONFIG, bad);
                }
                else
                {
                    Files.write(configFile.toPath(), bytes);
                    setConfig(bytes);
                    a.said += "configuration of " + bytes.length + " bytes stored ";
                }
                pending = null;
                break;
            case Packet.ADMIN_CMD_ARCHIVE_LOG:
                a.asked += "ARCHIVE_LOG ";
                if (archiveLog())
                    a.said += "log archived ";
                else
                {
                    a.said += "log not archived ";
                    error(out, Packet.ADMIN_RESP_ERROR_ARCHIVE_LOG, 0);
                }
                break;
            case Packet.ADMIN_CMD_GET_RS_LOG_BEGIN:
                filter = new LogFilter();
                filter.excludeEarlierEvents(new Timestamp(u.scanUint64()));
                filter.excludeLaterEvents(new Timestamp(u.scanUint64()));
                patterns = u.scanUint16();
                a.asked += "GET_RS_LOG(" + patterns + " patterns) ";
                if (patterns == 0)
                    sendLog(a, filter, out);
                break;
            case Packet.ADMIN_CMD_GET_RS_LOG_PATTERN:
                String pattern = u.scanString2k();
                a.asked += "/" + pattern + "/ ";
                filter.includePattern(Pattern.compile(pattern));
                if (--patterns == 0)
                    sendLog(a, filter, out);
                break;
            case Packet.ADMIN_CMD_FINISH:
                finished = true;
                break;
            default:
                throw new IllegalArgumentException("unknown admin command 0x" + Integer.toHexString(u.getOpcode() & 0xFFFF));
            }
        }
        send(packet(Packet.ADMIN_RESP_FINISH), out);
        a.body = out.toByteArray();
    }

    private static void error(ByteArrayOutputStream out, int id, int detail) throws RSException
    {
        Packer p = packet(Packet.ADMIN_RESP_ERROR);
        p.putUint32(id);
        p.putUint16(Math.min(detail, 0xFFFF));
        send(p, out);
    }

    // The lines of the archives and of the current log that the filter takes, in chunks of whole lines
    private void sendLog(Answer a, LogFilter filter, ByteArrayOutputStream out) throws Exception
    {
        Packer p = packet(Packet.ADMIN_RESP_GET_RS_LOG_CHARSET);
        p.putString2k("US-ASCII", "UTF-8");
        send(p, out);
        OELogMatcher matcher = new OELogMatcher(filter);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        int lines = 0;
        for (File f : logFiles())
        {
            if (!f.exists())
                continue;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
            {
                if (matcher.match(line) != OELogMatcher.MatchResult.MATCH_FOUND)
                    continue;
                byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
                if (chunk.size() + bytes.length > Packet.MAX_PACKET_DATA_SIZE)
                {
                    p = packet(Packet.ADMIN_RESP_GET_RS_LOG_CHUNK);
                    p.putRest(chunk.toByteArray(), 0, chunk.size());
                    send(p, out);
                    chunk.reset();
                }
                chunk.write(bytes);
                lines++;
            }
        }
        if (chunk.size() > 0)
        {
            p = packet(Packet.ADMIN_RESP_GET_RS_LOG_CHUNK);
            p.putRest(chunk.toByteArray(), 0, chunk.size());
            send(p, out);
        }
        a.said += lines + " log lines ";
    }

    // -------------------------------------------------------------------------------------------
    // GET on an extension
    // -------------------------------------------------------------------------------------------

    private synchronized void describe(Answer a, String path)
    {
        String extension = path.contains("rs_admin") ? "rs_admin" : path.contains("rs_monitor") ? "rs_monitor" : "rs_server";
        StringBuilder text = new StringBuilder("Relay Server stand-in: " + extension + " reached.\n");
        text.append("relay servers:");
        for (Section rs : sections("relay_server"))
            text.append(" ").append(rs.get("host", "?")).append(":").append(rs.get("http_port", "80")).append("/")
                .append(rs.get("https_port", "443"));
        text.append("\nbackend farms:");
        for (Section f : sections("backend_farm"))
        {
            String id = f.get("id", "?");
            text.append(" ").append(id).append(" (");
            for (Section s : servers(id))
                text.append(" ").append(s.get("id", "?"));
            text.append(" )");
        }
        text.append("\n");
        a.type = "text/plain";
        a.body = text.toString().getBytes(StandardCharsets.UTF_8);
        a.said = extension + " described";
    }

    // -------------------------------------------------------------------------------------------
    // rs_monitor
    // -------------------------------------------------------------------------------------------

    private synchronized void monitor(Answer a, byte[] body) throws Exception
    {
        InputStream in = new ByteArrayInputStream(body);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Unpacker u = new Unpacker();
        boolean finished = false;
        while (!finished && in.available() > 0)
        {
            u.readNextPacket(in);
            switch (u.getOpcode() & 0xFFFF)
            {
            case Packet.MON_CMD_HELLO:
                int version = Math.min(u.scanUint16(), Packet.RS_MON_PROTOCOL_CURRENT);
                a.asked += "HELLO ";
                Packer p = packet(Packet.MON_RESP_HELLO);
                p.putUint16(version);
                send(p, out);
                break;
            case Packet.MON_CMD_TEST_PROTOCOL_ELEMENTS:
                a.asked += "TEST_PROTOCOL_ELEMENTS ";
                send(protocolElements(), out);
                break;
            case Packet.MON_CMD_GET_SERVER_INFO:
                a.asked += "GET_SERVER_INFO ";
                send(serverInfo(), out);
                break;
            case Packet.MON_CMD_GET_RS_PEER_LIST:
                a.asked += "GET_RS_PEER_LIST ";
                p = packet(Packet.MON_RESP_RS_PEER_LIST);
                for (Section rs : sections("relay_server"))
                {
                    Port httpPort = Port.parse(rs.get("http_port", "80"));
                    Port httpsPort = Port.parse(rs.get("https_port", "443"));
                    p.putString2k(rs.get("host", ""));
                    p.putUint16(httpPort.isOn ? httpPort.port : 0);
                    p.putUint16(httpsPort.isOn ? httpsPort.port : 0);
                    p.putFlags8((byte)(rs.enabled() ? 1 : 0));
                }
                p.putString2k("");
                send(p, out);
                break;
            case Packet.MON_CMD_GET_RS_HEALTH:
                a.asked += "GET_RS_HEALTH ";
                send(health(), out);
                break;
            case Packet.MON_CMD_GET_TRAFFIC:
                a.asked += "GET_TRAFFIC ";
                traffic(out);
                break;
            case Packet.MON_CMD_FINISH:
                finished = true;
                break;
            default:
                throw new IllegalArgumentException("unknown monitor command 0x" + Integer.toHexString(u.getOpcode() & 0xFFFF));
            }
        }
        send(packet(Packet.MON_RESP_FINISH), out);
        a.body = out.toByteArray();
    }

    // The elements of each type that MonitorChannel.verifySnapshotElements checks, in its order
    private static Packer protocolElements() throws Exception
    {
        Packer p = packet(Packet.MON_RESP_TEST_PROTOCOL_ELEMENTS);
        for (int f : new int[] { 0, 0x11, 0x82, 0xFF })
            p.putFlags8((byte)f);
        for (int v : new int[] { 0, 0x1234, 0xFEDC, 0xFFFF })
            p.putUint16(v);
        for (long v : new long[] { 0, 0x12345678L, 0xFEDCBA09L, 0xFFFFFFFFL })
            p.putUint32(v);
        for (long v : new long[] { 0, 0x1234567890ABCDEFL, 0xFEDCBA0987654321L, 0xFFFFFFFFFFFFFFFFL })
            putUint64(p, v);
        for (int shift = 0; shift < 32; shift += 4)
            p.putUint32(0xFL << shift);
        for (int shift = 0; shift < 64; shift += 4)
            putUint64(p, 0xFL << shift);
        for (String s : new String[] { null, "", "hello", "see you" })
            p.putString2k(s);
        return p;
    }

    private Packer serverInfo() throws Exception
    {
        String host;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (IOException e)
        {
            host = "localhost";
        }
        Packer p = packet(Packet.MON_RESP_SERVER_INFO);
        p.putString2k(host);
        p.putString2k(System.getProperty("os.name") + " " + System.getProperty("os.version"));
        p.putString2k(System.getProperty("os.arch") + ", " + Runtime.getRuntime().availableProcessors() + " processors");
        p.putString2k("plain socket HTTP server on loopback, ports " + httpPort() + " and " + httpsPort() + " (https)");
        p.putString2k("Relay Server stand-in, Java " + System.getProperty("java.version") + ", process " + ProcessHandle.current().pid());
        return p;
    }

    private Packer health() throws Exception
    {
        Runtime rt = Runtime.getRuntime();
        long used = rt.totalMemory() - rt.freeMemory();
        peakMemory = Math.max(peakMemory, used);
        Section options = sections("options").isEmpty() ? new Section() : sections("options").get(0);
        MemSize limit = MemSize.parse(options.get("shared_mem", "10M"));
        AutoPositiveInt16 oeTimeout = AutoPositiveInt16.parse(options.get("oe_timeout_minute", "auto"));
        double load = ((com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getCpuLoad();
        int cpu = load < 0 ? 0 : (int)Math.round(load * 100);

        Packer p = packet(Packet.MON_RESP_RS_HEALTH);
        p.putUint64(startTime);
        p.putUint64(logFile.length());
        p.putUint64(folder.getUsableSpace());
        p.putUint32(Math.min(used, 0xFFFFFFFFL));
        p.putUint32(Math.min(peakMemory, 0xFFFFFFFFL));
        p.putUint32(Math.min(limit.nBytes, 0xFFFFFFFFL));
        p.putFlags8((byte)cpu);
        p.putFlags8((byte)(100 - cpu));
        p.putUint32(oeTimeout.isAuto ? 0 : oeTimeout.val);
        putErrors(p, rootErrors);
        return p;
    }

    private void traffic(ByteArrayOutputStream out) throws Exception
    {
        for (Section farm : sections("backend_farm"))
        {
            String id = farm.get("id", "");
            Packer p = packet(Packet.MON_RESP_BEF_TRAFFIC);
            p.putString2k(id);
            p.putFlags8((byte)(farm.enabled() ? 1 : 0));
            putErrors(p, stats("farm:" + id).errors);
            send(p, out);
            boolean https = Bool.parse(farm.get("backend_security", "no")).isYes();
            for (Section server : servers(id))
            {
                String serverId = server.get("id", "");
                Stats be = stats("server:" + id + "/" + serverId);
                // Here a server counts as connected whenever it and its farm are enabled in the
                // configuration. The Relay Server marks a backend server connected only once that
                // server has actually connected to it.
                boolean connected = farm.enabled() && server.enabled();
                p = packet(Packet.MON_RESP_BE_TRAFFIC);
                p.putString2k(serverId);
                p.putString2k("answered by the Relay Server stand-in");
                p.putUint64(configLoadTime);
                p.putFlags8((byte)((server.enabled() ? 1 : 0) | (connected ? 2 : 0) | (connected && https ? 4 : 0)));
                p.putUint64(be.upBytes);
                p.putUint64(be.dnBytes);
                putErrors(p, be.errors);
                send(p, out);
                for (Stats kind : be.kinds.values())
                {
                    p = packet(Packet.MON_RESP_CLIENT_TRAFFIC);
                    p.putString2k(kind.prefix);
                    p.putString2k(kind.type);
                    p.putFlags8((byte)((kind.https ? 1 : 0) | (kind.persistent ? 2 : 0)));
                    for (int i = 0; i < 4; i++)
                        p.putUint64(kind.counters[i]);
                    p.putUint32(kind.current);
                    p.putUint32(kind.peak);
                    for (int i = 4; i < 8; i++)
                        p.putUint64(kind.counters[i]);
                    putErrors(p, kind.errors);
                    send(p, out);
                }
            }
        }
    }

    // -------------------------------------------------------------------------------------------
    // rs_client: answered in place of the farm's first enabled backend server
    // -------------------------------------------------------------------------------------------

    private synchronized void client(Answer a, String path, Map<String, String> headers, boolean secure)
    {
        String rest = path.substring(path.indexOf("rs_client"));
        String farmId = rest.indexOf('/') < 0 ? "" : rest.substring(rest.indexOf('/') + 1).split("/")[0];
        Section farm = farmId.isEmpty() ? null : farm(farmId);
        Section server = null;
        a.asked = "client request ";
        if (farmId.isEmpty())
            countError(rootErrors, ErrorCount.RSE_ROOT.JRSE_ROOT_NO_FARM_IN_URL._id);
        else if (farm == null)
            countError(rootErrors, ErrorCount.RSE_ROOT.JRSE_ROOT_FARM_NOT_FOUND_BY_CLIENT._id);
        else if (!farm.enabled())
            countError(stats("farm:" + farmId).errors, ErrorCount.RSE_FARM.JRSE_FARM_DISABLED._id);
        else
        {
            for (Section s : servers(farmId))
                if (server == null && s.enabled())
                    server = s;
            if (server == null)
                countError(stats("farm:" + farmId).errors, ErrorCount.RSE_FARM.JRSE_FARM_SERVER_NOT_AVAILABLE._id);
        }
        a.type = "text/plain";
        if (server == null)
        {
            a.status = farm == null ? 404 : 503;
            a.said = farmId.isEmpty() ? "no farm in the url" : farm == null ? "unknown farm " + farmId : "no server of farm " + farmId;
            a.body = (reason(a.status) + ": " + a.said + "\n").getBytes(StandardCharsets.UTF_8);
            return;
        }
        String serverId = server.get("id", "");
        a.said = "answered for " + farmId + "/" + serverId;
        a.body = ("Relay Server stand-in answered for backend server " + serverId + " of farm " + farmId + "\n")
            .getBytes(StandardCharsets.UTF_8);
        a.server = stats("server:" + farmId + "/" + serverId);
        String prefix = path.substring(0, path.indexOf("rs_client") + rest.indexOf('/') + 1 + farmId.length());
        String type = headers.getOrDefault("user-agent", "unknown");
        boolean persistent = !"close".equalsIgnoreCase(headers.get("connection"));
        a.kind = a.server.kinds.computeIfAbsent(prefix + " " + type + " " + secure + " " + persistent, k -> new Stats());
        a.kind.prefix = prefix;
        a.kind.type = type;
        a.kind.https = secure;
        a.kind.persistent = persistent;
        if (!headers.containsKey("cookie"))
            a.kind.counters[1]++;
        a.kind.current++;
        a.kind.peak = Math.max(a.kind.peak, a.kind.current);
    }

    private synchronized void count(Answer a, long requestBytes, long responseBytes, long begin, long read, long processed, long done)
    {
        a.server.upBytes += requestBytes;
        a.server.dnBytes += responseBytes;
        long[] c = a.kind.counters;
        c[0]++;
        c[2] += requestBytes;
        c[3] += responseBytes;
        c[4] += read - begin;
        c[5] += processed - read;
        c[6] += done - processed;
        c[7] += done - begin;
        a.kind.current--;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 3)
        {
            System.out.println("Usage: java relayserver.RelayServerStandIn <httpPort> <httpsPort> <folder> [-f <configFile>] [-u <user> -p <password>]");
            System.exit(1);
        }
        File config = null;
        String user = null, password = null;
        for (int i = 3; i + 1 < args.length; i += 2)
        {
            if (args[i].equals("-f"))
                config = new File(args[i + 1]);
            else if (args[i].equals("-u"))
                user = args[i + 1];
            else if (args[i].equals("-p"))
                password = args[i + 1];
        }
        File folder = new File(args[2]);
        RelayServerStandIn rs = new RelayServerStandIn(folder, config, user, password);
        rs.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        System.out.println("Relay Server stand-in on http://localhost:" + rs.httpPort() + " and https://localhost:" + rs.httpsPort()
            + ", folder " + folder.getAbsolutePath() + (user == null ? "" : ", user " + user)
            + "\nHTTPS clients trust it with -Djavax.net.ssl.trustStore=" + new File(folder, KEYSTORE).getAbsolutePath()
            + " -Djavax.net.ssl.trustStorePassword=" + KEYSTORE_PASSWORD);
        Thread.currentThread().join();
    }
}
