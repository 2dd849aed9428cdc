package welredex.ml.rs;

/**
 * Class to store an int16 value with additional information about
 * whether it is automatically assigned or absent (null).
 */
public class AutoPositiveInt16 {
    public boolean isAuto;
    public short val;
    
    // Automatically assign a value
    public AutoPositiveInt16() {
        isAuto = true;
        val = -1;
    }
    
    // Explicitly assign a value
    public AutoPositiveInt16(short s) {
        isAuto = false;
        val = s;
    }

    /**
     * Parses a string of the form of: null | auto | numeric to a
     * new AutoPositiveInt16 object.
     * 
     * @param s the text to parse
     * @return the parsed value, or null if the text is null, not a
     *         positive short or not "auto"
     */
    public static AutoPositiveInt16 parse(String s) {
        if (s == null)
            return null;
        
        s = s.toLowerCase();
        if ( s.equals( "auto"))
            return new AutoPositiveInt16();
        
        short val;
        try {
            val = Short.parseShort(s);
            if (val <= 0)
                return null;
            
            return new AutoPositiveInt16( val);
        } catch (Exception e) {
        }
        
        return null;
    }
    
    public String toString() {
        if (isAuto)
            return "auto";
        else
            return String.valueOf( this.val);
    }
}
