/*
 * Holds a verbosity setting that is either the keyword inherit or a non-negative level, parsed
 * from text and printed back the same way.
 */
package welredex.ml.rs;

public class Verbosity {
	public boolean _isInherit;
	public int _level;

	public Verbosity() {
		this._isInherit = true;
		this._level = -1;
	}

	public Verbosity(int level) {
		this._isInherit = false;
		this._level = level;
	}

	public static Verbosity parse(String str) {
		if (str == null)
			return null;

		if (str.toLowerCase().equals("inherit")) {
			return new Verbosity();
		} else {
			try {
				int theInt = Integer.parseInt(str);
				if (theInt < 0)
					return null;
				return new Verbosity(theInt);
			} catch (Exception e) {
				return null;
			}
		}
	}

	public String toString() {
		if (this._isInherit)
			return "inherit";
		else
			return String.valueOf(_level);
	}
}
