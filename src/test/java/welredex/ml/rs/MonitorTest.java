/*
 * Starts RelayServerStandIn instances from a generated configuration in which they list each other
 * as peers. It then checks what MonitorChannel reports through the monitor DLL URL: hello, the
 * peer list, snapshots after client pings, and the tab-separated index and farm shot gathered
 * across two servers. Ports are picked before start because the configuration has to name them.
 */
package welredex.ml.rs;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import relayserver.RelayServerStandIn;

public class MonitorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String MONITOR = "/ias_relay_server/monitor/rs_monitor.dll";
    private static final String CLIENT = "/ias_relay_server/client/rs_client.dll";

    // A configuration naming relay servers on the given (http, https) ports, and farm f0 with servers s0 and s1
    private File config(int... ports) throws Exception
    {
        // Ports come in http/https pairs, so an odd count reads past the array end;
        // oe_timeout_minute = 7 is the value that the snapshots look for.
        StringBuilder sb = new StringBuilder("[options]\noe_timeout_minute = 7\n");
        for (int i = 0; i < ports.length; i += 2)
            sb.append("[relay_server]\nhost = localhost\nhttp_port = " + ports[i] + "\nhttps_port = " + ports[i + 1] + "\n");
        sb.append("[backend_farm]\nid = f0\n[backend_server]\nfarm = f0\nid = s0\n[backend_server]\nfarm = f0\nid = s1\n");
        File f = tmp.newFile();
        Files.write(f.toPath(), sb.toString().getBytes());
        return f;
    }

    private static String monitor(int port, String... commands) throws Exception
    {
        // Puts -url and the monitor URL for the port ahead of the commands.
        String[] args = new String[commands.length + 2];
        args[0] = "-url";
        args[1] = "http://localhost:" + port + MONITOR;
        System.arraycopy(commands, 0, args, 2, commands.length);
        return Capture.of(() -> MonitorChannel.main(args));
    }

    @Test
    public void oneRelayServerAnswersHelloPeersAndSnapshot() throws Exception
    {
        int http = RelayServers.freePort(), https = RelayServers.freePort();
        RelayServerStandIn rs = RelayServers.start(tmp.newFolder(), config(http, https), null, null, http, https);
        try
        {
            assertEquals(0, MonitorChannel.hello("http://localhost:" + http + MONITOR, null, null));
            // The output of these commands is not checked; the call only has to not throw, since
            // Capture passes exceptions on.
            monitor(http, "-hello", "-ping", "-snapshotElements");
            String out = monitor(http, "-snapshotPeers");
            // The single configured server lists itself as its only peer, with both ports and
            // true.
            assertEquals("##### RS peers #####\nrsPeers: [RSPeer(localhost," + http + "," + https + ",true)]\n", out);

            Capture.of(() -> {
                // Three pings to farm f0 and one to an unconfigured farm produce the traffic
                // counts and the single error 1001 (RSE_ROOT_FARM_NOT_FOUND_BY_CLIENT) checked
                // below.
                Ping.main(new String[] { "http://localhost:" + http + CLIENT + "/f0", "-n3" });
                new Ping("http://localhost:" + http + CLIENT + "/nofarm", null, null, null).run();
            });
            out = monitor(http, "-snapshot");
            assertTrue(out, out.contains("##### RS server info #####\nhost: "));
            assertTrue(out, out.contains("oeTimeoutMinutes: 7 *\nerrors: [(1001:1:0 *)]\n"));
            assertTrue(out, out.contains("traffics: [BEFTraffic(f0,true,NOT_AVAILABLE,[],[BETraffic(s0,"));
            // The 3:0 fields match the three pings sent with -n3.
            assertTrue(out, out.matches("(?s).*ClientTraffic\\(" + CLIENT + "/f0,IAS-HTTP-PING,false,\\w+,3:0,3:0,\\d+:0,\\d+:0,0,[1-3],.*"));
            assertTrue(out, out.contains("BETraffic(s1,"));
        }
        finally
        {
            rs.stop();
        }
    }

    @Test
    public void farmOfTwoIndexedAndShotBothWays() throws Exception
    {
        int[] ports = { RelayServers.freePort(), RelayServers.freePort(), RelayServers.freePort(), RelayServers.freePort() };
        File config = config(ports);
        // Both servers read the same configuration, so each one knows the other as a peer.
        RelayServerStandIn a = RelayServers.start(tmp.newFolder(), config, null, null, ports[0], ports[1]);
        RelayServerStandIn b = RelayServers.start(tmp.newFolder(), config, null, null, ports[2], ports[3]);
        // useConcurrentSnapshot is static, so its value is saved here and restored in finally.
        boolean concurrent = MonitorChannel.useConcurrentSnapshot;
        try
        {
            for (boolean way : new boolean[] { true, false })
            {
                MonitorChannel.useConcurrentSnapshot = way;
                String out = monitor(ports[0], "-index");
                assertTrue(out, out.startsWith("RSF:\trsf=localhost\tstatus=OK\t"));
                // Each split count is the number of occurrences plus one: no second RSF line, two
                // RS lines, one BEF line per server, and four BE lines for s0 and s1 on each
                // server.
                assertEquals(out, 1, out.split("\nRSF:").length);
                assertEquals(out, 3, out.split("\nRS:\thost=localhost\tstatus=OK\t").length);
                assertEquals(out, 3, out.split("\nBEF:\trs=localhost\tbef=f0\tlabel=F0\tstatus=OK").length);
                assertEquals(out, 5, out.split("\nBE:\trs=localhost\tbef=f0\tbe=s\\d\tlabel=F0B\\d\tstatus=OK").length);
                // The second server's port in wsInfo shows that the index asked through the first
                // server reached it too.
                assertTrue(out, out.contains("wsInfo=plain socket HTTP server on loopback, ports " + ports[2]));

                out = monitor(ports[0], "-farmShot");
                // Both modes must yield four server-info sections, each with the configured
                // timeout.
                assertEquals(out, 5, out.split("##### RS server info #####").length);
                assertEquals(out, 5, out.split("oeTimeoutMinutes: 7").length);
            }
            // A ping to the second server under /f0/more shows up in the index taken through the
            // first server. It is filed under the /f0 prefix and counted in the farm-wide client
            // request sum.
            Capture.of(() -> Ping.main(new String[] { "http://localhost:" + ports[2] + CLIENT + "/f0/more" }));
            String out = monitor(ports[0], "-index");
            assertTrue(out, out.contains("\nCT:\trs=localhost\tbef=f0\tbe=s0\tlabel=F0B0*\turiStemPrefix=" + CLIENT + "/f0\t"));
            assertTrue(out, out.startsWith("RSF:\trsf=localhost\tstatus=OK\tsum(cli.req)=1\t"));
        }
        finally
        {
            MonitorChannel.useConcurrentSnapshot = concurrent;
            a.stop();
            b.stop();
        }
    }
}
