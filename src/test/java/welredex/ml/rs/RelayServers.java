/*
 * Picks free loopback ports, starts a RelayServerStandIn on them and builds its admin DLL URL.
 */
package welredex.ml.rs;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;

import relayserver.RelayServerStandIn;

// Starts the Relay Server stand-in in-process on free loopback ports that Port takes (up to 32767).
class RelayServers
{
    private static final Random random = new Random();

    static int freePort()
    {
        for (;;)
        {
            // Ports fall in 20000..32766. The bind succeeds only on a free port, and
            // try-with-resources closes the probe socket so the server can bind that port
            // afterwards.
            int port = 20000 + random.nextInt(12767);
            try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))
            {
                return port;
            }
            catch (IOException e)
            {
                // taken: try another
            }
        }
    }

    static RelayServerStandIn start(File folder, File config, String user, String password, int http, int https) throws Exception
    {
        RelayServerStandIn rs = new RelayServerStandIn(folder, config, user, password);
        rs.start(http, https);
        return rs;
    }

    /**
     * Starts with no configuration file and two fresh ports, for tests that need only the admin
     * URL.
     */
    static RelayServerStandIn start(File folder, String user, String password) throws Exception
    {
        return start(folder, null, user, password, freePort(), freePort());
    }

    static String adminUrl(RelayServerStandIn rs)
    {
        return "http://localhost:" + rs.httpPort() + "/ias_relay_server/admin/rs_admin.dll";
    }
}
