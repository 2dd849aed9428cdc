package welredex.ml.rs;

import java.sql.Timestamp;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * LogFilter lets you set time window and pattern conditions
 * for accepting log messages
 * 
 *
 */
public class LogFilter
{
    /**
     * Set a cut for entries before this time
     * 
     * @param begin
     */
    public void excludeEarlierEvents(Timestamp begin)
    {
        _begin = begin;
    }
    Timestamp _begin = null;

    /**
     * Set a cut for entries after this time
     * 
     * @param end
     */
    public void excludeLaterEvents(Timestamp end)
    {
        _end = end;
    }
    Timestamp _end = null;

    /**
     * Use regular expressions to subset RSLogMessages
     * 
     */
    public void includePattern(Pattern include) throws RSException
    {
        _includePatterns.add(include);
    }
    List<Pattern> _includePatterns = new Vector<Pattern>();

    /**
     * Remove patterns included by previous calls to includePattern
     * 
     */
    public synchronized void includeAllPattern()
    {
        _includePatterns.clear();
    }

    public void clear()
    {
        _begin = _end = null;
        includeAllPattern();
    }
}
