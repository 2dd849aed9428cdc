/*
 * Sends an HTTP GET to one URL from several threads at once and reports the results: each thread
 * prints the status line, response headers and body it received, and clears the shared static
 * _allPass flag unless the status was 2xx. main parses the options, builds and starts all threads,
 * joins them, prints the elapsed milliseconds and exits with status 2 if any thread failed.
 */
package welredex.ml.rs;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class Ping extends Thread
{
	String _authorization = null;
	String _url;
	String _agent = "IAS-HTTP-PING";
	static int _nextId = 0;
	static boolean _allPass = true;
	/**
	 * Ids come from a static counter, so threads built in turn get 0, 1, 2 and so on.
	 */
	int _id = _nextId++;
	
	public Ping(String url, String uid, String pwd, String agent)
	{
		_url = url;
		// Credentials go out with HTTP Basic authentication as the encoded "uid:pwd" string.
		if( uid != null )
			_authorization = "Basic " + Base64.encodeString((uid + ":" + pwd).getBytes());
		if( agent != null )
			_agent = agent;
	}
	
	public Ping()
	{
	}
	
	public void run()
	{
		boolean pass = false;
		try {
	        String out = "";
	        String line = "";
	        
	        URL url = new URL(_url);
	        HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
	        httpCon.setDoOutput(false);
	        httpCon.setDoInput(true);
	        httpCon.setRequestMethod("GET");
	        if( _authorization != null )
	        	httpCon.setRequestProperty("Authorization", _authorization);
	        httpCon.setRequestProperty("User-Agent", _agent);
	        httpCon.setRequestProperty("Connection", "close");
	        int responseCode = httpCon.getResponseCode();
	        // Header field 0 is the status line; keyed headers follow from index 1 until
	        // getHeaderFieldKey returns null.
	        out += "    " + httpCon.getHeaderField(0) + "\n";
	        for( int i=1; ; i++ )
	        {
	        	String key = httpCon.getHeaderFieldKey(i);
	        	
	        	if( key == null )
	        	{
	        		break;
	        	}
	        	out += "    " + key + ": " + httpCon.getHeaderField(i) + "\n";
	        }
	        InputStreamReader is = new InputStreamReader(httpCon.getInputStream());
	        char[] buf = new char[1024];
	        int total = 0;
	        
	        // Reads the body in chunks of up to 1024 characters until end of stream, counting the
	        // characters in total.
	        for( ; ; )
	        {
	        	int n = is.read(buf, 0, 1024);
	        	
	            if(n == -1)
	                break;
	            line = new String(buf, 0, n);
	            out += line;
	            total += n;
	        }
	        is.close();
	        httpCon.disconnect();
	        System.out.println("Ping[" + _id + "]:\n" + out + "\n---------------\n" + "Received " + total + " bytes");
	        if( responseCode>=200 && responseCode<300 )
	        	pass = true;
        } catch (Exception e) {
        	// HttpURLConnection throws an IOException with this message when the server answers
        	// 503; String.valueOf turns a null message into "null" so startsWith cannot fail. This
        	// case, like any exception, leaves pass false.
        	if( String.valueOf(e.getMessage()).startsWith("Server returned HTTP response code: 503 ") )
        		System.out.println("Ping[" + _id + "] 503 Service Unavailable");
        	else
        		e.printStackTrace();
        }

        if( !pass )
        	_allPass = false;
	}
	
	public static void usage()
	{
		System.out.println("\nUsage: java welredex.ml.rs.Ping <url> [-u<uid> -p<pwd>] [-n<nThreads>] [-a<userAgent>]\n\n" + 
				"Example:\n" + 
				"java welredex.ml.rs.Ping http://localhost:80/ias_relay_server/server/rs_admin.dll\n" +
				"java welredex.ml.rs.Ping http://localhost:80/ias_relay_server/server/rs_client.dll[/<farm>]\n" +
				"java welredex.ml.rs.Ping http://localhost:80/ias_relay_server/server/rs_monitor.dll\n" +
				"java welredex.ml.rs.Ping http://localhost:80/ias_relay_server/server/rs_server.dll[/<farm>[/<server>]]\n"
				);
		// Exit status 1 marks bad arguments; main uses 2 for a failed ping.
		System.exit(1);
	}
	
	public static void main(String [] args) throws Exception
	{
		if( args.length<1 )
		{
			usage();
		}

		String url = args[0];
        int nThreads = 1;
        
        String uid = null, pwd = null, agent = null;
        for( int i=1; i<args.length; i++ )
        {
        	String a = args[i];	
            // Each option carries its value right after the flag, as in -n10; any other argument
            // prints usage and exits.
            if( a.startsWith("-a") )
                agent = a.substring(2);
        	else if( a.startsWith("-u") )
        		uid = a.substring(2);
        	else if( a.startsWith("-p") )
        		pwd = a.substring(2);
            else if( a.startsWith("-n") )
                nThreads = Integer.parseInt(a.substring(2));
        	else
        		usage();
        }
        // A user id without a password, or the reverse, is rejected.
        if( (uid==null && pwd!=null) || (uid!=null && pwd==null) )
        	usage();
        
        Ping[] pinger = new Ping[nThreads];
        
        for( int i=0; i<nThreads; i++ )
        {
        	pinger[i] = new Ping(url, uid, pwd, agent);
        }

        // Timing covers starting and joining all threads, so it measures the whole batch rather
        // than one request.
        long start = System.nanoTime();
        for( int i=0; i<nThreads; i++ )
        {
           	pinger[i].start();
        }
        for( int i=0; i<nThreads; i++ )
        {
           	pinger[i].join();
        }
        long elapsed = System.nanoTime()-start;
        System.out.println("Elapsed ms: " + (elapsed/1000000));
        if( !_allPass )
        	System.exit(2);
	}
}
