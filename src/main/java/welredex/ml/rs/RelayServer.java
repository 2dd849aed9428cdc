/*
 * Turns eight text settings into validated typed fields, then renders them as two INI-style
 * sections with CRLF line endings. Each typed field comes from its type's parse method, and a null
 * result becomes an RSException carrying a field-specific RSE code. The description appears in
 * both generated sections.
 */
package welredex.ml.rs;

import welredex.ml.rs.RSException.RSE;

public class RelayServer {
	public String host;
	public Port http_port;
	public Port https_port;
	public Bool enable;
	public Verbosity verbosity;
	public MemSize shared_mem;
	public String description;
	public AutoPositiveInt16 oe_timeout_minute;
	
	private RelayServer() {}
	
	/**
	 * Arguments are checked in declaration order, so the first bad one decides which RSE code is
	 * thrown, and a partly filled object is never returned.
	 */
	public RelayServer(String host, String http_port, String https_port, String enable, String verbosity, String shared_mem, String description, String oe_timeout_minute) 
	throws RSException {
		if (host == null) throw new RSException(RSE.NULL_HOST);
		this.host = host;
		
		this.http_port = Port.parse(http_port);
		if (this.http_port == null) throw new RSException(RSE.BAD_HTTP_PORT);
		
		this.https_port = Port.parse(https_port);
		if (this.https_port == null) throw new RSException(RSE.BAD_HTTPS_PORT);
		
		this.enable = Bool.parse(enable);
		if (this.enable == null) throw new RSException(RSE.BAD_ENABLE);
		
		this.verbosity = Verbosity.parse(verbosity);
		if (this.verbosity == null) throw new RSException(RSE.BAD_VERBOSITY);
		
		this.shared_mem = MemSize.parse(shared_mem);
		if (this.shared_mem == null) throw new RSException(RSE.BAD_SHARED_MEM);
		
		// The description is stored unchecked; if it is null, StringBuffer appends the text null
		// in both sections.
		this.description = description;
		
		this.oe_timeout_minute = AutoPositiveInt16.parse(oe_timeout_minute);
		if (this.oe_timeout_minute == null) throw new RSException(RSE.BAD_OE_TIMEOUT_MINUTE);
	}
	
	public String generateRelayServerSection(){
		// Each section starts with a blank line, so sections stay separated when their outputs are
		// joined.
		StringBuffer sb = new StringBuffer("\r\n[relay_server]\r\n");
		sb.append("enable = ").append(enable.toString()).append("\r\n");
		sb.append("host = ").append(host).append("\r\n");
		sb.append("http_port = ").append(http_port.toString()).append("\r\n");
		sb.append("https_port = ").append(https_port.toString()).append("\r\n");
		sb.append("description = ").append(description).append("\r\n");
		return sb.toString();
	}
	
	public String generateOptionsSection(){
		StringBuffer sb = new StringBuffer("\r\n[options]\r\n");
		sb.append("verbosity = ").append(verbosity.toString()).append("\r\n");
		sb.append("shared_mem = ").append(shared_mem.toString()).append("\r\n");
		sb.append("description = ").append(description).append("\r\n");
		sb.append("oe_timeout_minute = ").append(oe_timeout_minute.toString()).append("\r\n");
		return sb.toString();
	}
}
