/*
 * Holds one relay server farm's settings (domain, ports, extension paths, admin credentials), its
 * relay servers keyed by host and its backend farms keyed by name, and turns them into
 * configuration text. generateBaseConfig builds the shared part once and caches it in base_config.
 * That part is every relay server section followed by each backend farm's sections. Every add,
 * remove or backend farm lookup clears the cache, so the next build picks up changes.
 * generateRSConfig puts a header and the host's own options in front of the cache. applyRSConfig
 * and archiveLog act on one host through an AdminChannel, and generateOEConfig builds a command
 * line for one backend server.
 */
package welredex.ml.rs;

import welredex.ml.rs.RSException.RSE;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class RelayServerFarm {
	public String domain;
	public Port http_port;
	public Port https_port;
	public String security;
	public String client_extension;
	public String server_extension;
	public String admin_extension;
	public String description;
	public String admin_user;
	public String admin_password;
	
	/**
	 * Cached result of generateBaseConfig; null means it must be rebuilt on the next call.
	 */
	private String base_config;
	/**
	 * Because this is a TreeMap, relay server sections come out sorted by host name.
	 */
	private Map<String, RelayServer> relay_servers = Collections.synchronizedMap(new TreeMap<String, RelayServer>());
	private Map<String, BackendFarm> backend_farms = Collections.synchronizedMap(new TreeMap<String, BackendFarm>());
	
	public final String DEFAULT_CLEINT_EXTENSION = "/ias_relay_server/client/rs_client.dll";
	public final String DEFAULT_SERVER_EXTENSION = "/ias_relay_server/server/rs_server.dll";
	public final String DEFAULT_ADMIN_EXTENSION = "/ias_relay_server/admin/rs_admin.dll";
	
	/**
	 * Being private, this constructor leaves the checking constructor as the only way other
	 * classes can create a farm.
	 */
	@SuppressWarnings("unused")
	private RelayServerFarm() {}
	
	/**
	 * Throws the matching RSException for a null domain or for any port string that Port.parse
	 * turns into null; the remaining fields are stored unchecked and may be null.
	 */
	public RelayServerFarm(String domain, String http_port, String https_port, String security, String client_extension, 
			String server_extension, String admin_extension, String description, String admin_user, String admin_password)
	throws RSException {
		if (domain == null) throw new RSException(RSE.NULL_DOMAIN);
		this.domain = domain;
		
		this.http_port = Port.parse(http_port);
		if (this.http_port == null) throw new RSException(RSE.BAD_HTTP_PORT);
		
		this.https_port = Port.parse(https_port);
		if (this.https_port == null) throw new RSException(RSE.BAD_HTTPS_PORT);
		
		this.security = security;
		this.client_extension = client_extension;
		this.server_extension = server_extension;
		this.admin_extension = admin_extension;
		this.description = description;
		this.admin_user = admin_user;
		this.admin_password = admin_password;
	}
	
	public RelayServer getRelayServer(String host) {
		return this.relay_servers.get(host);
	}
	
	public void addRelayServer(RelayServer rs) throws RSException {
		// containsKey and put run under the map's own lock, so two callers cannot both add the
		// same host. A duplicate throws HOST_ALREADY_EXIST and leaves the existing server in
		// place.
		synchronized (this.relay_servers) {
			if (this.relay_servers.containsKey(rs.host)) throw new RSException(RSE.HOST_ALREADY_EXIST);
			this.base_config = null; // Base configuration changed
			this.relay_servers.put(rs.host, rs);
		}
	}
	
	public RelayServer removeRelayServer(String host) {
		this.base_config = null;
		return this.relay_servers.remove(host);
	}
	
	public BackendFarm getBackendFarm(String bf) {
		this.base_config = null; // the caller may change the farm's backend servers
		return this.backend_farms.get(bf);
	}
	
	/**
	 * Farm names in the order they were added; generateBaseConfig emits backend farms in this
	 * order rather than the map's sorted key order.
	 */
	public Vector<String> bf_add_order = new Vector<String>();
	public void addBackendFarm(BackendFarm bf) throws RSException {
		synchronized(this.backend_farms) {
			if (this.backend_farms.containsKey(bf.farm)) throw new RSException(RSE.BACKEND_FARM_ALREADY_EXIST);
			this.base_config = null; // Base configuration changed
			this.backend_farms.put(bf.farm, bf);
			bf_add_order.add(bf.farm);
		}
	}
	
	public BackendFarm removeBackendFarm(String bf_name) {
		this.base_config = null;
		synchronized(this.backend_farms) {
			BackendFarm bf = this.backend_farms.remove(bf_name);
			// The name is dropped from the order list only if a farm was actually removed, so the
			// list and the map keep the same names.
			if (bf != null) bf_add_order.remove(bf_name);
			return bf;
		}
	}
	
	public String generateBaseConfig() {
		// Example: after addRelayServer the cache is null, so the next call rebuilds it. A second
		// call with no changes in between returns the same string without touching the maps.
		if (this.base_config != null) return this.base_config; // cache base configuration
		
		StringBuffer sb = new StringBuffer("");
		
		// Iterating a synchronized map's view needs the map's lock held, or a concurrent add could
		// break the loop.
		synchronized(this.relay_servers) {
			for(RelayServer rs : this.relay_servers.values()) 
				sb.append(rs.generateRelayServerSection());
		}
		
		synchronized(this.backend_farms) {
			// Each farm contributes its farm section followed by its server sections.
			for(int i=0;i<this.bf_add_order.size();i++) {
				BackendFarm bf = this.backend_farms.get(this.bf_add_order.elementAt(i));
				sb.append(bf.generateBackendFarmSection());
				sb.append(bf.generateBackendServerSections());
			}
		}
		
		this.base_config = sb.toString();
		return this.base_config;
	}
	
	/**
	 * Every header line starts with '#' and ends with CRLF. The time is taken when the header is
	 * built, so two calls give different text even when nothing else changed.
	 */
	public String generateComment(String host) {
		Date now = new Date();
		return 	"#####\r\n" +
				"# This is a generated Relay Server configuration\r\n" +
				"#    domain: " + this.domain + "\r\n" +
				"#    host:   " + host + "\r\n" +
				"#    time:   "	+ now.toString() + "\r\n" +
				"#####\r\n";
	}
	
	/**
	 * Output order is header, then this host's options section, then the shared base
	 * configuration.
	 */
	public String generateRSConfig(RelayServer rs) throws RSException {
		String os = rs.generateOptionsSection();
		String bc = generateBaseConfig();
		return generateComment(rs.host) + os + bc;
	}
	
	/**
	 * Returns null both for an unknown host and when building the text throws.
	 */
	public String generateRSConfig(String host) {
		RelayServer rs = this.relay_servers.get(host);
		if (rs == null) return null;
		try {
			return generateRSConfig(rs);
		} catch (Exception e) {
			return null;
		}
	}
	
	public void gatherStatistics() throws RSException {
	}
	
	public void applyRSConfig(String host) throws RSException, IOException {
		System.out.println("Applying RS config to " + host + " in " + this.domain);
		RelayServer rs = relay_servers.get(host);
		if (rs == null) throw new RSException(RSE.HOST_NOT_FOUND);
		
		// Each call creates its own channel and runs connect, the action and disconnect in that
		// order; nothing stays open between calls.
		AdminChannel ac = new AdminChannel(this, rs);
		ac.connect();
		ac.applyRSConfig();
		ac.disconnect();
	}
	
	public void archiveLog(String host) throws RSException, IOException {
		System.out.println("Request log archiving at " + host + " in " + this.domain);
		RelayServer rs = relay_servers.get(host);
		if (rs == null) throw new RSException(RSE.HOST_NOT_FOUND);
		
		AdminChannel ac = new AdminChannel(this, rs);
		ac.connect();
		ac.archiveLog();
		ac.disconnect();
	}
	
	/**
	 * Returns null if the farm or server is unknown. Example: farm f0 and server s0 with
	 * backend_security yes and a non-empty security string give: rsoe -f f0 -id s0 -t <token> -cr
	 * "host=<domain>;https=1;port=<https port>;<security>;"
	 */
	public String generateOEConfig(String bf_name, String bs_name) {
		BackendFarm bf = this.backend_farms.get(bf_name);
		if (bf == null) return null;
		
		BackendServer bs = bf.getBackendServer(bs_name);
		if (bs == null) return null;
		
		StringBuffer sb = new StringBuffer("rsoe -f ");
		sb.append(bf_name);
		sb.append(" -id ").append(bs_name);
		sb.append(" -t ").append(bs.token);
		sb.append(" -cr \"host=").append(this.domain);
		
		// url_suffix is written only when the server extension differs from the default path.
		if (!this.server_extension.equals(DEFAULT_SERVER_EXTENSION))
			sb.append(";url_suffix=").append(this.server_extension);
		
		if (bf.backend_security.isYes()) {
			sb.append(";https=1;port=").append(this.https_port.toString());
			if (this.security != null && this.security.length() != 0) 
				sb.append(";").append(this.security);
		} else {
			sb.append(";port=").append(this.http_port.toString());
		}
		
		// The option list always ends with a semicolon followed by the closing quote.
		sb.append(";\"");
		
		return sb.toString();
	}
}
