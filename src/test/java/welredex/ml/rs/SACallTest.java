/*
 * Tests SACall's static calls, which keep relay server farms by domain. It checks main's sample
 * output, the codes returned for bad values, duplicates and unknown names, and how generated
 * configurations and OE commands follow the servers added and removed. Failures come back as
 * codes, with 0 meaning success, and the matching bundle message is printed. Each test deletes its
 * domain at the end.
 */
package welredex.ml.rs;

import static org.junit.Assert.*;

import org.junit.Test;

public class SACallTest
{
    @Test
    public void mainPrintsConfigurationAndOECommand() throws Exception
    {
        String out = Capture.of(() -> SACall.main(new String[0]));
        // Every configuration line ends in CRLF.
        assertTrue(out, out.contains("[options]\r\nverbosity = inherit\r\nshared_mem = 10M\r\n"));
        assertTrue(out, out.contains("[relay_server]\r\nenable = yes\r\nhost = rs0\r\nhttp_port = 80\r\nhttps_port = 443\r\n"));
        assertTrue(out, out.contains("[backend_farm]\r\nenable = yes\r\nid = f0\r\nclient_security = yes\r\n"
            + "backend_security = yes\r\nverbosity = inherit\r\ndescription = farm f0\r\n"));
        assertTrue(out, out.contains("[backend_server]\r\nenable = yes\r\nfarm = f0\r\nid = s0\r\nmac = !\r\n"
            + "token = lkjasdf;alkjasdlf\r\nverbosity = inherit\r\ndescription = Server s0 in farm f0\r\n"
            + "up_trip_limit = 500M\r\ndown_trip_limit = 500M\r\n"));
        // The OE command for s0 carries its farm, id and token, plus a quoted connection string
        // with host, HTTPS port and certificate fields.
        assertTrue(out, out.contains("rsoe -f f0 -id s0 -t lkjasdf;alkjasdlf -cr \"host=www.rs.com;https=1;port=443;"
            + "certificate_company=Example Company;certificate_unit=Relay Server;\""));
    }

    @Test
    public void badValuesReturnTheirCodeWithTheBundleMessage() throws Exception
    {
        // A farm accepts "off" as its HTTPS port.
        assertEquals(0, SACall.new_RelayServerFarm("bad.com", "80", "off", null, null,
            "/ias_relay_server/server/rs_server.dll", null, null, null, null));
        // The error code is returned and the matching message is printed, which Capture catches.
        String out = Capture.of(() -> assertEquals(RSException.RSE.BAD_HTTP_PORT._code,
            SACall.new_RelayServer("bad.com", "rs0", "x", "443", "yes", "inherit", "10M", null, "auto")));
        assertTrue(out, out.contains("The HTTP port is not a port from 1 to 32767 or off."));
        // Capture keeps the failing calls' messages out of the test output, while a failed
        // assertion inside still propagates.
        Capture.of(() -> {
            assertEquals(RSException.RSE.BAD_ENABLE._code,
                SACall.new_RelayServer("bad.com", "rs0", "80", "443", "maybe", "inherit", "10M", null, "auto"));
            // new_BackendFarm checks its third argument as backend security and its sixth as
            // client security; each must be a yes/no word.
            assertEquals(RSException.RSE.BAD_BACKEND_SECURITY._code,
                SACall.new_BackendFarm("bad.com", "f0", "1", "inherit", null, "no", "yes"));
            assertEquals(RSException.RSE.BAD_CLIENT_SECURITY._code,
                SACall.new_BackendFarm("bad.com", "f0", "no", "inherit", null, "x", "yes"));
            assertEquals(0, SACall.new_BackendFarm("bad.com", "f0", "no", "inherit", null, "no", "yes"));
            // A second farm with the same id is refused, and the same holds for backend servers
            // below.
            assertEquals(RSException.RSE.BACKEND_FARM_ALREADY_EXIST._code,
                SACall.new_BackendFarm("bad.com", "f0", "no", "inherit", null, "no", "yes"));
            assertEquals(RSException.RSE.BAD_UP_TRIP_LIMIT._code,
                SACall.new_BackendServer("bad.com", "f0", "s0", null, "t", "yes", "inherit", null, "lots", "1M"));
            assertEquals(RSException.RSE.NULL_BACKEND_SERVER_ID._code,
                SACall.new_BackendServer("bad.com", "f0", null, null, "t", "yes", "inherit", null, "1M", "1M"));
            assertEquals(0, SACall.new_BackendServer("bad.com", "f0", "s0", null, "t", "yes", "inherit", null, "1M", "1M"));
            assertEquals(RSException.RSE.BACKEND_SERVER_ALREADY_EXIST._code,
                SACall.new_BackendServer("bad.com", "f0", "s0", null, "t", "yes", "inherit", null, "1M", "1M"));
        });
        // The farm is looked up before the server, so an unknown farm is reported ahead of an
        // unknown server.
        assertEquals(RSException.RSE.BACKEND_FARM_NOT_FOUND._code, SACall.del_BackendServer("bad.com", "f9", "s0"));
        assertEquals(RSException.RSE.BACKEND_SERVER_NOT_FOUND._code, SACall.del_BackendServer("bad.com", "f0", "s9"));
        assertEquals(RSException.RSE.DOMAIN_NOT_FOUND._code, SACall.new_BackendFarm("none.com", "f0", "no", "0", null, "no", "yes"));
        assertEquals(0, SACall.del_RelayServerFarm("bad.com"));
    }

    @Test
    public void configurationFollowsBackendServersAddedAndRemoved() throws Exception
    {
        SACall.new_RelayServerFarm("cache.com", "80", "443", null, null, "/x/rs_server.dll", null, null, null, null);
        SACall.new_RelayServer("cache.com", "rs0", "80", "off", "yes", "1", "10M", "d", "5");
        SACall.new_BackendFarm("cache.com", "f0", "no", "inherit", null, "no", "yes");
        SACall.new_BackendServer("cache.com", "f0", "s0", null, "t0", "yes", "inherit", null, "1M", "1M");
        // generate_RSConfig builds the text anew on each call, so it tracks servers as they are
        // added and removed.
        assertFalse(SACall.generate_RSConfig("cache.com", "rs0").contains("id = s1"));
        // s1 is added disabled ("no") and still appears in the configuration.
        SACall.new_BackendServer("cache.com", "f0", "s1", null, "t1", "no", "inherit", null, "1M", "1M");
        assertTrue(SACall.generate_RSConfig("cache.com", "rs0").contains("id = s1"));
        SACall.del_BackendServer("cache.com", "f0", "s1");
        String config = SACall.generate_RSConfig("cache.com", "rs0");
        assertFalse(config.contains("id = s1"));
        // The relay server's HTTPS "off" is written through unchanged.
        assertTrue(config.contains("https_port = off\r\n"));
        // Here the connection string names the domain, the server DLL path as url_suffix and port
        // 80, with no https flag.
        assertEquals("rsoe -f f0 -id s0 -t t0 -cr \"host=cache.com;url_suffix=/x/rs_server.dll;port=80;\"",
            SACall.generate_OEConfig("cache.com", "f0", "s0"));
        // An unknown server yields null instead of an error code.
        assertNull(SACall.generate_OEConfig("cache.com", "f0", "s9"));
        SACall.del_RelayServerFarm("cache.com");
    }
}
