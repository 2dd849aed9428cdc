/*
 * Checks and holds one backend farm's settings together with its backend servers, and writes both
 * out as configuration text sections. The constructor parses each yes/no and verbosity string and
 * throws an RSException for the first one that fails. Servers are kept by id, in the order they
 * were added, in a synchronized map. Adding refuses an id already present.
 * generateBackendServerSections emits each server's section in that order, passing this farm's id
 * into each one.
 */
package welredex.ml.rs;

import welredex.ml.rs.RSException.RSE;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BackendFarm {
	public String farm;
	public Bool backend_security;
	public Verbosity verbosity;
	public String description;
	public Bool client_security;
	public Bool enable;
	
	/**
	 * The LinkedHashMap keeps insertion order, which becomes the order the server sections are
	 * written. The synchronized wrapper guards single calls only, so iterating over it still needs
	 * the explicit lock that generateBackendServerSections takes.
	 */
	private Map<String, BackendServer> backend_servers = Collections.synchronizedMap(new LinkedHashMap<String, BackendServer>());
	
	/**
	 * Checks run in this order: farm, backend_security, verbosity, client_security, enable. So if
	 * several values are bad, only the first one's error is thrown. A null yes/no string fails
	 * because Bool.parse returns null for it. The description is stored unchecked and may be null.
	 */
	public BackendFarm(String farm, String backend_security, String verbosity, String description, String client_security, String enable) 
	throws RSException {
		if (farm == null) throw new RSException(RSE.NULL_BACKEND_FARM);
		this.farm = farm;
		
		this.backend_security = Bool.parse(backend_security);
		if (this.backend_security == null) throw new RSException(RSE.BAD_BACKEND_SECURITY);
		
		this.verbosity = Verbosity.parse(verbosity);
		if (this.verbosity == null) throw new RSException(RSE.BAD_VERBOSITY);
		
		this.description = description;
		
		this.client_security = Bool.parse(client_security);
		if (this.client_security == null) throw new RSException(RSE.BAD_CLIENT_SECURITY);
		
		this.enable = Bool.parse(enable);
		if (this.enable == null) throw new RSException(RSE.BAD_ENABLE);
	}
	
	public BackendServer getBackendServer(String id) {
		return this.backend_servers.get(id);
	}
	
	public void addBackendServer(BackendServer bs) throws RSException {
		// The containsKey check and the put run under the map's own lock as one step. Without it,
		// two threads could both pass the check and the later put would silently replace the
		// earlier server.
		synchronized (this.backend_servers) {
			if (this.backend_servers.containsKey(bs.id)) throw new RSException(RSE.BACKEND_SERVER_ALREADY_EXIST);
			this.backend_servers.put(bs.id, bs);
		}
	}
	
	/**
	 * Returns the removed server, or null when no server had that id.
	 */
	public BackendServer removeBackendServer(String id) {
		return this.backend_servers.remove(id);
	}
	
	/**
	 * Every line ends in CRLF and the section opens with a blank line, so farm and server sections
	 * can be concatenated directly. A null description is written as the text null.
	 */
	public String generateBackendFarmSection(){
		StringBuffer sb = new StringBuffer("\r\n[backend_farm]\r\n");
		sb.append("enable = ").append(enable.toString()).append("\r\n");
		sb.append("id = ").append(farm).append("\r\n");
		sb.append("client_security = ").append(client_security.toString()).append("\r\n");
		sb.append("backend_security = ").append(backend_security.toString()).append("\r\n");
		sb.append("verbosity = ").append(verbosity.toString()).append("\r\n");
		sb.append("description = ").append(description).append("\r\n");
		return sb.toString();
	}
	
	public String generateBackendServerSections(){
		StringBuffer sb = new StringBuffer("");
		synchronized (this.backend_servers) {
			for (BackendServer bs : this.backend_servers.values())
				sb.append(bs.generateBackendServerSection(farm));
		}
		return sb.toString();
	}
}
