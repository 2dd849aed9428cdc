/*
 * Drives the relay server administration tools against a RelayServerStandIn started in-process on
 * free loopback ports, with one server per test that is always stopped in a finally block.
 * Commands run through AdminChannel.main, SACall's static farm calls and Ping. Capture catches
 * what they print, and the tests check that output for success and refusal messages. The tests
 * cover storing and refusing configurations, archiving the log, extracting log lines by time
 * window and pattern, credential checks, applying configurations over HTTPS and repeated pings.
 */
package welredex.ml.rs;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import relayserver.RelayServerStandIn;

public class AdminTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns everything AdminChannel printed to standard output and error; an exception from the
     * tool propagates and fails the test.
     */
    private static String admin(String... args) throws Exception
    {
        return Capture.of(() -> AdminChannel.main(args));
    }

    @Test
    public void adminCommandsConfigureArchiveAndExtractTheLog() throws Exception
    {
        File folder = tmp.newFolder("rs");
        // Null user and password start the server without credentials, so the admin calls below
        // pass no -uid or -pwd.
        RelayServerStandIn rs = RelayServers.start(folder, null, null);
        String url = RelayServers.adminUrl(rs);
        try
        {
            String out = admin("-url", url, "-hello", "-ping");
            assertTrue(out, out.contains("Hello succeed.\n\tNegotiated protocol version: 1\n"));
            assertTrue(out, out.contains("Ping succeed."));

            String config = Capture.of(() -> SACall.main(new String[0]));
            // SACall.main prints a sample configuration followed by its OE command, so cutting at
            // the "##### OE command:" marker keeps only a configuration the server accepts.
            config = config.substring(0, config.indexOf("##### OE command:"));
            File good = tmp.newFile("good.config");
            Files.write(good.toPath(), config.getBytes());
            assertFalse(admin("-url", url, "-setRSConfig", good.getPath()).contains("Exception"));
            // Reading the configuration back must return exactly the text that was sent.
            assertEquals(config, admin("-url", url, "-getRSConfig"));
            // The 5 ms pauses put this timestamp after the commit entry and before the later
            // refusal and archive entries, so the two extractions below can split the log at it.
            Thread.sleep(5);
            String between = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(new Date());
            Thread.sleep(5);

            File bad = tmp.newFile("bad.config");
            Files.write(bad.toPath(), "[relay_server]\nhost = rs1\nnot a setting\n".getBytes());
            out = admin("-url", url, "-setRSConfig", bad.getPath());
            assertTrue(out, out.contains("The relay server refused the configuration as malformed."));
            // A refused configuration leaves the previously stored one in place.
            assertEquals(config, admin("-url", url, "-getRSConfig"));

            out = admin("-url", url, "-archiveRSLog");
            assertTrue(out, out.contains("Archive RS log succeed."));
            assertEquals(1, folder.list((d, n) -> n.matches("\\d{8}\\.log")).length);

            File xrl = new File(tmp.getRoot(), "xrl.txt");
            // After the output file come the start bound, the end bound, the pattern count and the
            // patterns; this call bounds only the end, at the mid-test timestamp.
            admin("-url", url, "-xrl", xrl.getPath(), "none", between, "1", "CONFIG_COMMIT");
            String lines = new String(Files.readAllBytes(xrl.toPath()));
            // The file must hold exactly one line: the admin POST that carried CONFIG_BEGIN and
            // CONFIG_COMMIT, answered 200 with the stored configuration's length.
            assertTrue(lines, lines.matches("I\\. \\S+ \\S+ /ias_relay_server/admin/rs_admin\\.dll POST CONFIG_BEGIN CONFIG_COMMIT "
                + "-> 200 configuration of " + config.length() + " bytes stored \n"));
            // This window opens at the mid-test timestamp with two patterns, so it catches the
            // refusal and the archive but not the earlier commit.
            admin("-url", url, "-xrl", xrl.getPath(), between, "none", "2", "refused", "archived");
            lines = new String(Files.readAllBytes(xrl.toPath()));
            assertTrue(lines, lines.contains("configuration refused at line 3") && lines.contains("ARCHIVE_LOG -> 200 log archived"));
            // Two lines rather than three show that the extraction rewrites the output file
            // instead of appending to it.
            assertEquals(2, lines.split("\n").length);
        }
        finally
        {
            rs.stop();
        }
    }

    @Test
    public void credentialsAreAskedFor() throws Exception
    {
        RelayServerStandIn rs = RelayServers.start(tmp.newFolder("rs"), "rsadmin", "admin-secret");
        String url = RelayServers.adminUrl(rs);
        try
        {
            String out = admin("-url", url, "-uid", "rsadmin", "-pwd", "wrong", "-ping");
            // A wrong password yields the tool's 401 message rather than an exception.
            assertTrue(out, out.contains("The relay server refused the credentials (HTTP 401)."));
            out = admin("-url", url, "-uid", "rsadmin", "-pwd", "admin-secret", "-hello", "-ping");
            assertTrue(out, out.contains("Hello succeed.") && out.contains("Ping succeed."));
        }
        finally
        {
            rs.stop();
        }
    }

    @Test
    public void saCallAppliesConfigurationAndArchivesLogOverHttps() throws Exception
    {
        File folder = tmp.newFolder("rs");
        RelayServerStandIn rs = RelayServers.start(folder, "rsadmin", "sa-secret");
        // HTTPS calls from this JVM trust the server through the keystore in its folder; these
        // system properties stay set afterwards.
        System.setProperty("javax.net.ssl.trustStore", new File(folder, RelayServerStandIn.KEYSTORE).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", RelayServerStandIn.KEYSTORE_PASSWORD);
        // Both domains get identical farms on the same server and differ only in the password
        // SACall sends: "wrong" fails, and "sa-secret" is the one the server demands.
        String[] passwords = { "wrong", "sa-secret" };
        try
        {
            for (String password : passwords)
            {
                String domain = password + ".rs.com";
                SACall.new_RelayServerFarm(domain, "80", "443", null, "/ias_relay_server/client/rs_client.dll",
                    "/ias_relay_server/server/rs_server.dll", "/ias_relay_server/admin/rs_admin.dll", "farm", "rsadmin", password);
                SACall.new_RelayServer(domain, "localhost", String.valueOf(rs.httpPort()), String.valueOf(rs.httpsPort()),
                    "yes", "inherit", "10M", "stand-in", "auto");
                SACall.new_BackendFarm(domain, "f0", "no", "inherit", "farm f0", "no", "yes");
                SACall.new_BackendServer(domain, "f0", "s0", null, "token0", "yes", "inherit", "s0", "1M", "1M");
            }
            // The array lets the lambdas hand back return codes, since they cannot assign local
            // variables.
            int[] codes = new int[2];
            Capture.of(() -> {
                codes[0] = SACall.apply_RSConfig("wrong.rs.com", "localhost");
                codes[1] = SACall.archive_RSLog("wrong.rs.com", "localhost");
            });
            // Authentication failure comes back as the BAD_AUTH code instead of an exception, and
            // the server stores nothing.
            assertEquals(RSException.RSE.BAD_AUTH._code, codes[0]);
            assertEquals(RSException.RSE.BAD_AUTH._code, codes[1]);
            assertEquals("", rs.config());

            Capture.of(() -> {
                codes[0] = SACall.apply_RSConfig("sa-secret.rs.com", "localhost");
                codes[1] = SACall.archive_RSLog("sa-secret.rs.com", "localhost");
            });
            assertEquals(0, codes[0]);
            assertEquals(0, codes[1]);
            // Each generated configuration has a "#    time:" line that can differ between the
            // applied copy and the one regenerated here, so both copies are compared without it.
            String timeLine = "#    time:.*\r\n";
            assertEquals(SACall.generate_RSConfig("sa-secret.rs.com", "localhost").replaceAll(timeLine, ""),
                rs.config().replaceAll(timeLine, ""));
            assertEquals(1, folder.list((d, n) -> n.matches("\\d{8}\\.log")).length);
        }
        finally
        {
            rs.stop();
            // Removes both domains from SACall so they do not linger for later calls that reuse
            // the names.
            for (String password : passwords)
                SACall.del_RelayServerFarm(password + ".rs.com");
        }
    }

    @Test
    public void pingGetsAnswersWithCredentialsOnly() throws Exception
    {
        RelayServerStandIn rs = RelayServers.start(tmp.newFolder("rs"), "pinger", "ping-secret");
        String url = RelayServers.adminUrl(rs);
        try
        {
            // _allPass is static, so it is set here before the run that must keep it true.
            Ping._allPass = true;
            String out = Capture.of(() -> Ping.main(new String[] { url, "-n3", "-upinger", "-pping-secret" }));
            // Splitting on the per-ping 200 header gives four pieces, so all three pings asked for
            // with -n3 were answered.
            assertEquals(out, 4, out.split("Ping\\[\\d+\\]:\n    HTTP/1.1 200 OK").length);
            assertTrue(out, out.contains("HTTP/1.1 200 OK") && out.contains("Relay Server stand-in: rs_admin reached."));
            assertTrue(Ping._allPass);
            Capture.of(() -> {
                // A ping without credentials to a server that requires them must clear _allPass.
                Ping ping = new Ping(url, null, null, null);
                ping.run();
            });
            assertFalse(Ping._allPass);
        }
        finally
        {
            rs.stop();
        }
    }
}
