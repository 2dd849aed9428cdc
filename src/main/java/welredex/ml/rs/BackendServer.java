/*
 * Checks and holds one backend server's settings and writes them as a backend_server section. The
 * constructor requires an id and parses enable, verbosity and both trip limits, throwing an
 * RSException for the first that fails. The mac, token and description are kept as given. The farm
 * id is not stored here; the owning BackendFarm passes it to generateBackendServerSection.
 */
package welredex.ml.rs;

import welredex.ml.rs.RSException.RSE;

public class BackendServer {
	public String id;
	public String mac;
	public String token;
	public Bool enable;
	public Verbosity verbosity;
	public String description;
	public MemSize up_trip_limit;
	public MemSize down_trip_limit;
	
	public BackendServer(String id, String mac, String token, String enable, String verbosity, String description, String up_trip_limit, String down_trip_limit) 
	throws RSException {
		if (id == null) throw new RSException(RSE.NULL_BACKEND_SERVER_ID);
		this.id = id;
		this.mac = mac;
		this.token = token;
		
		this.enable = Bool.parse(enable);
		if (this.enable == null) throw new RSException(RSE.BAD_ENABLE);
		
		this.verbosity = Verbosity.parse(verbosity);
		if (this.verbosity == null) throw new RSException(RSE.BAD_VERBOSITY);
		
		this.description = description;
		
		this.up_trip_limit = MemSize.parse(up_trip_limit);
		if (this.up_trip_limit == null) throw new RSException(RSE.BAD_UP_TRIP_LIMIT);
		
		this.down_trip_limit = MemSize.parse(down_trip_limit);
		if (this.down_trip_limit == null) throw new RSException(RSE.BAD_DOWN_TRIP_LIMIT);
	}
	
	/**
	 * The section starts with a blank CRLF line so that BackendFarm can join sections back to
	 * back. A null mac, token or description is written as the text null.
	 */
	public String generateBackendServerSection(String farm){
		StringBuffer sb = new StringBuffer("\r\n[backend_server]\r\n");
		sb.append("enable = ").append(enable.toString()).append("\r\n");
		sb.append("farm = ").append(farm).append("\r\n");
		sb.append("id = ").append(id).append("\r\n");
		sb.append("mac = ").append(mac).append("\r\n");
		sb.append("token = ").append(token).append("\r\n");
		sb.append("verbosity = ").append(verbosity.toString()).append("\r\n");
		sb.append("description = ").append(description).append("\r\n");
		sb.append("up_trip_limit = ").append(up_trip_limit.toString()).append("\r\n");
		sb.append("down_trip_limit = ").append(down_trip_limit.toString()).append("\r\n");
		return sb.toString();
	}
}
