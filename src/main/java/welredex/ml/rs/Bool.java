package welredex.ml.rs;

//
// POJO for a yes/no value: yes/no, on/off or true/false in any case.
//
public class Bool {
	public boolean isYes;

	public Bool(boolean isYes) {
		this.isYes = isYes;
	}

	public static Bool parse(String str) {
		if (str == null)
			return null;

		str = str.toLowerCase();
		if (str.equals("yes") || str.equals("on") || str.equals("true"))
			return new Bool(true);
		if (str.equals("no") || str.equals("off") || str.equals("false"))
			return new Bool(false);
		return null;
	}

	public boolean isYes() {
		return this.isYes;
	}

	public String toString() {
		return isYes ? "yes" : "no";
	}
}
