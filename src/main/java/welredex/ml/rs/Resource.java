package welredex.ml.rs;

import com.fortify.annotations.FortifyValidate;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Resource {

	private static PropertyResourceBundle _bundle = null;

	public static void loadDefault() {
		if (!loadResource(Locale.getDefault())) {
			throw new LinkageError("Startup failed: unable to load resources!");
		}
	}

	public static boolean loadResource(Locale locale) {
		// load the resource bundle
		_bundle = (PropertyResourceBundle) ResourceBundle.getBundle("welredex.ml.rs.resource", locale);
		return _bundle != null;
	}

	public static Locale getLocale() {
		if (_bundle != null)
			return (_bundle.getLocale());
		return null;
	}

	// getString lookup function optionally substituting dynamic string arguments
	// into the {n} tokens in the string
	public static String getString(String key, String... stringArgs) {
		if (_bundle == null)
			return "Cannot load resource to lookup " + key;
		String r = _bundle.getString(key);
		int ds = 0;
		if (stringArgs == null)
			return r;
		// look for tokens to replace in the string
		while (true) {
			int l;
			int h = 0;
			int n = -1;
			while (true) {
				l = r.indexOf('{', ds);
				if (l == -1)
					break;
				h = r.indexOf('}', l);
				if (h == -1)
					break;
				try {
					n = Integer.valueOf(r.substring(l + 1, h)).intValue() - 1;
				} catch (NumberFormatException e) {
					ds = h;
					continue;
				}
				break;
			}
			if (n == -1)
				return r;
			String arg = stringArgs[n] == null ? "" : stringArgs[n];
			r = r.substring(0, l) + arg + r.substring(h + 1);
			ds = l + arg.length();
		}
	}

	// Marks the returned value as validated for Fortify analysis
	public @FortifyValidate("return") static String  cleanseForFortify(String s) {
		return s;
	}
}
