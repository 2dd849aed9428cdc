/*
 * Exposes static, int-returning entry points that create and delete relay server farms, relay
 * servers, backend farms and backend servers, and that produce or push their configuration. Farms
 * live in one process-wide map keyed by domain. Every other call first looks up the domain and
 * returns DOMAIN_NOT_FOUND's code if it is absent, then delegates to that RelayServerFarm. Caught
 * exceptions become their RSE codes and success returns NO_ERROR's code, while the
 * config-generating calls return null instead. The static initializer loads resources once, and if
 * Resource.loadDefault throws, class initialization fails.
 */
package welredex.ml.rs;

import welredex.ml.rs.RSException.RSE;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Static entry points for managing Relay Server farms, relay servers and backend farms/servers.
 */

public class SACall {
	static {
		// Load the default resources.
		Resource.loadDefault();
	}
	
	/**
	 * Maps each domain to its farm; a domain can appear only once.
	 */
	private static Map<String, RelayServerFarm> rs_farms = Collections.synchronizedMap(new TreeMap<String, RelayServerFarm>());
		
	public static int new_RelayServerFarm(String domain, String http_port, String https_port, String security, String client_extension, 
			String server_extension, String admin_extension, String description, String admin_user, String admin_password) {
		RelayServerFarm rs_farm;
		try {
			// The farm is built and validated before the lock is taken, so bad input returns its
			// error code without touching the map.
			rs_farm = new RelayServerFarm(domain, http_port, https_port, security, client_extension, server_extension, admin_extension, description, admin_user, admin_password);
			// The check and the insert run under one lock, so concurrent calls with the same
			// domain add only one farm; the other caller gets DOMAIN_ALREADY_EXIST's code.
			synchronized (rs_farms) {
				if (rs_farms.containsKey(domain)) return RSE.DOMAIN_ALREADY_EXIST._code;
				rs_farms.put(domain, rs_farm);
			}
		} catch (RSException e) {
			e.printStackTrace();
			return e._code;
		}
		return RSE.NO_ERROR._code;
	}
	
	public static int del_RelayServerFarm(String domain) {
		// remove both deletes and reports presence in one step, so a missing domain needs no
		// separate lookup.
		RelayServerFarm rs_farm = rs_farms.remove(domain);
		if (rs_farm == null) return RSE.DOMAIN_NOT_FOUND._code;
		return RSE.NO_ERROR._code;
	}
	
	/**
	 * The RelayServer constructor validates the string arguments and its RSException code is
	 * returned here. A duplicate host returns HOST_ALREADY_EXIST's code from addRelayServer.
	 */
	public static int new_RelayServer(String domain, String host, String http_port, String https_port,
			String enable, String verbosity, String shared_mem, String description, String oe_timeout_minute) {
		RelayServerFarm rs_farm = rs_farms.get(domain);
		if (rs_farm == null) return RSE.DOMAIN_NOT_FOUND._code;
		
		try {
			RelayServer rs = new RelayServer(host, http_port, https_port, enable, verbosity, shared_mem, description, oe_timeout_minute);
			rs_farm.addRelayServer(rs);
		} catch (RSException e) {
			e.printStackTrace();
			return e._code;
		}
		return RSE.NO_ERROR._code;
	}
	
	public static int del_RelayServer(String domain, String host) {
		RelayServerFarm rs_farm = rs_farms.get(domain);
		if (rs_farm == null) return RSE.DOMAIN_NOT_FOUND._code;
		
		// removeRelayServer clears the farm's cached base configuration even when the host did not
		// exist.
		RelayServer rs_host =  rs_farm.removeRelayServer(host);
		if (rs_host == null) return RSE.HOST_NOT_FOUND._code;
		
		return RSE.NO_ERROR._code;
	}
	
	public static int new_BackendFarm(String domain, String farm, String backend_security, String verbosity, String description, String client_security, String enable) {
		RelayServerFarm rs_farm = rs_farms.get(domain);
		if (rs_farm == null) return RSE.DOMAIN_NOT_FOUND._code;
		
		try {
			BackendFarm bf = new BackendFarm(farm, backend_security, verbosity, description, client_security, enable);
			rs_farm.addBackendFarm(bf);
		} catch (RSException e) {
			e.printStackTrace();
			return e._code;
		}
		return RSE.NO_ERROR._code;
	}
	
	public static int del_BackendFarm(String domain, String farm) {
		RelayServerFarm rs_farm = rs_farms.get(domain);
		if (rs_farm == null) return RSE.DOMAIN_NOT_FOUND._code;
		
		BackendFarm bf = rs_farm.removeBackendFarm(farm);
		if (bf == null) return RSE.BACKEND_FARM_NOT_FOUND._code;
		
		return RSE.NO_ERROR._code;
	}
	
	public static int new_BackendServer(String domain, String farm, String server, String mac, String token, String enable, String verbosity,
			String description, String up_trip_limit, String down_trip_limit) {
		RelayServerFarm rs_farm = rs_farms.get(domain);
		if (rs_farm == null) return RSE.DOMAIN_NOT_FOUND._code;
		
		// Looking up the farm through getBackendFarm clears the farm's cached base configuration,
		// so the server added below appears in the next generated config.
		BackendFarm bf = rs_farm.getBackendFarm(farm);
		if (bf == null) return RSE.BACKEND_FARM_NOT_FOUND._code;
			
		try {
			BackendServer bs = new BackendServer(server, mac, token, enable, verbosity, description, up_trip_limit, down_trip_limit);
			bf.addBackendServer(bs);
		} catch (RSException e) {
			e.printStackTrace();
			return e._code;
		}
		
		return RSE.NO_ERROR._code;
	}
	
	public static int del_BackendServer(String domain, String farm, String server) {
		RelayServerFarm rs_farm = rs_farms.get(domain);
		if (rs_farm == null) return RSE.DOMAIN_NOT_FOUND._code;
		
		BackendFarm bf = rs_farm.getBackendFarm(farm);
		if (bf == null) return RSE.BACKEND_FARM_NOT_FOUND._code;
			
		// The getBackendFarm call above has already cleared the cache, so the removal shows in the
		// next generated config.
		BackendServer bs = bf.removeBackendServer(server);
		if (bs == null) return RSE.BACKEND_SERVER_NOT_FOUND._code;
		
		return RSE.NO_ERROR._code;
	}
	
	/**
	 * Null means an unknown domain, an unknown host, or a failure while generating.
	 */
	public static String generate_RSConfig(String domain, String host) {
		RelayServerFarm rs_farm = rs_farms.get(domain);
		if (rs_farm == null) return null;		
		return rs_farm.generateRSConfig(host);
	}
	
	public static int apply_RSConfig(String domain, String host){
		RelayServerFarm rs_farm = rs_farms.get(domain);
		if (rs_farm == null) return RSE.DOMAIN_NOT_FOUND._code;
		try {
			rs_farm.applyRSConfig(host);
		} catch (RSException e) {
			e.printStackTrace();
			return e._code;
		} catch (IOException e) {
			e.printStackTrace();
			// Every I/O failure while talking to the host is reported as BAD_COMMUNICATION's code
			// rather than by its own detail.
			return RSE.BAD_COMMUNICATION._code;
		}
		return RSE.NO_ERROR._code;
	}
	
	public static int archive_RSLog(String domain, String host){
		RelayServerFarm rs_farm = rs_farms.get(domain);
		if (rs_farm == null) return RSE.DOMAIN_NOT_FOUND._code;
		try {
			rs_farm.archiveLog(host);
		} catch (RSException e) {
			e.printStackTrace();
			return e._code;
		} catch (IOException e) {
			e.printStackTrace();
			return RSE.BAD_COMMUNICATION._code;
		}
		return RSE.NO_ERROR._code;
	}
	
	// Generate the OE connection string
	public static String generate_OEConfig(String domain, String farm, String server) {
		// Unlike the int-returning calls, an unknown domain here yields null rather than an error
		// code.
		RelayServerFarm rs_farm = rs_farms.get(domain);
		if (rs_farm == null) return null;
		return rs_farm.generateOEConfig(farm, server);
	}
	
	
	/**
	 * Builds one farm with a relay server, a backend farm and one backend server, prints the
	 * generated relay server config and the OE command, then deletes the farm. Return codes are
	 * not checked, so a failed step shows only as a printed stack trace or a null in the output.
	 */
	public static void main(String[] args) throws Exception {
		try {
			SACall.new_RelayServerFarm("www.rs.com", "80", "443", "certificate_company=Example Company;certificate_unit=Relay Server", 
					"/ias_relay_server/client/rs_client.dll", "/ias_relay_server/server/rs_server.dll", "/ias_relay_server/admin/rs_admin.dll", 
					"first rs farm", "rsadmin", "PASSWORD_PLACEHOLDER");
			SACall.new_RelayServer("www.rs.com", "rs0", "80", "443", "yes", "inherit", "10M", "First relay server on www.rs.com", "auto");
			SACall.new_BackendFarm("www.rs.com", "f0", "yes", "inherit", "farm f0", "yes", "yes");
			SACall.new_BackendServer("www.rs.com", "f0", "s0", "!", "lkjasdf;alkjasdlf", "yes", "inherit", "Server s0 in farm f0", "500M", "500M");
			System.out.println(SACall.generate_RSConfig("www.rs.com", "rs0"));
			System.out.println("##### OE command:");
			System.out.println(SACall.generate_OEConfig("www.rs.com", "f0", "s0"));
			// Deleting the farm removes the demo's domain from the process-wide map again.
			SACall.del_RelayServerFarm("www.rs.com");		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
