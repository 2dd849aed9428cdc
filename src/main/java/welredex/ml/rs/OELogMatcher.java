package welredex.ml.rs;

import java.io.PrintStream;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps state between calls: a line with no timestamp takes the verdict of the last timestamped
 * line, so lines must be fed in file order to one instance.
 */
public class OELogMatcher 
{
	public static enum MatchResult
	{
		NO_MATCH,
		MATCH_FOUND,
		LINE_OLDER,
		LINE_NEWER
	}

	private static PrintStream print = null;

	LogFilter _filter = null;
	boolean _matchSeen = false;

	public OELogMatcher(LogFilter filter)
	{
		_filter = filter;
		// Fills missing bounds on the caller's filter itself, so match() can compare against
		// _begin and _end without null checks.
		if( _filter._begin == null )
			_filter._begin = new Timestamp(0);
		if( _filter._end == null )
			_filter._end = new Timestamp(9223372036854L);

		print = System.out;
	}

	public static boolean isNrlName(String fn)
	{
		// Accepts only 12-character names whose first 8 characters are digits; the rest is not
		// checked.
		if( fn.length() != 12 )
			return false;
		for( int i=0; i<8; i++ )
			if( !Character.isDigit(fn.charAt(i)) )
				return false;
		return true;
	}
	
	//
	// Used before calling log API: if file is older than _begin date
	// then we don't need this file at all, skip it.
	//
	public boolean isNrlNameTooOld(String fn)
	{
		if( _filter._begin == null )
			return false;
		Timestamp lt = getTimestampFromNrlFilename(fn);
        long old = _filter._begin.getTime() - lt.getTime();
        // The file name only gives a day, so a day of slack is allowed: with _begin at 10:00 and
        // the file dated that midnight, the gap is 10 hours and the file is kept.
        if( old > 1000L * 60 * 60 * 24 )	// > 1 day
        	return true;
        return false;
	}

	//
	// file name starts with the date as 'yyMMdd'
	//
	public static Timestamp getTimestampFromNrlFilename(String fn)
	{
		SimpleDateFormat f = null;
		Date date = null;
		String sDate = null;
		
		try
		{
			sDate = fn.substring(0, 6);
		}
		catch( IndexOutOfBoundsException i )
		{
			return null;
		}
		try
		{
			f       = new SimpleDateFormat("yyMMdd");
			date    = f.parse(sDate);
		}
		catch( Exception e )
		{
			return null;
		}
		return new Timestamp(date.getTime());
	}

	//
	// full timestamp is found at columns 3..30 of the line and
	// looks like this: 2011-07-17 17:06:43.329-0700
	//
	public static Timestamp getTimestamp(String line)
	{
		SimpleDateFormat f = null;
		Date date = null;
		String sDate = null;
		
		if( line == null )
			return null;
		try
		{
			// Takes 28 characters, the exact length of "2011-07-17 17:06:43.329-0700"; lines
			// shorter than 31 characters yield null.
			sDate = line.substring(3, 31);
		}
		catch( IndexOutOfBoundsException i )
		{
			return null;
		}
		try
		{
			f       = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSSZ");
			date    = f.parse(sDate);
		}
		catch( Exception e )
		{
			return null;
		}
		return new Timestamp(date.getTime());
	}

	//
	// Return whether line matches filter or not.
	//
	public MatchResult match(String line)
	{
		Timestamp ts;
		int nPatterns = _filter._includePatterns.size();

		ts = getTimestamp(line);
		if( ts == null )	// line has no timestamp, e.g., continuation of a matched entry
		{
			if( _matchSeen )
				return MatchResult.MATCH_FOUND;
			else
				return MatchResult.LINE_OLDER;
		}
		else if(ts.before(_filter._begin))
		{
			return MatchResult.LINE_OLDER;
		}
		else if(ts.after(_filter._end))
		{
			return MatchResult.LINE_NEWER;
		}
		else
		{
            // An empty include list makes every line inside the time range match.
            if( nPatterns > 0 ) 
                for( int i=0; i<nPatterns; i++ )
                {
                    Pattern pat = _filter._includePatterns.get(i);
                    Matcher m = pat.matcher(line);
                    if( m.find() )
                    {
                    	if( !_matchSeen )
                    	{
                    		_matchSeen = true;
                    	}
                        return MatchResult.MATCH_FOUND;
                    }
                }
            else
            {
            	if( !_matchSeen )
            	{
            		_matchSeen = true;
            	}
                return MatchResult.MATCH_FOUND;
            }
		}
		// Reached only when patterns exist and none matched.
		_matchSeen = false;	// continuation lines of this entry don't match either
		return MatchResult.NO_MATCH;
	}
}
