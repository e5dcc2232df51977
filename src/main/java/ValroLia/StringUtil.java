package ValroLia;

public class StringUtil
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.isEmpty();
	}

	// "true" or "1" is true, "false" or "0" is false; anything else gives the default
	public static boolean toBoolean(String s, boolean def)
	{
		if (s == null)
			return def;
		s = s.trim();
		if (s.equalsIgnoreCase("true") || s.equals("1"))
			return true;
		if (s.equalsIgnoreCase("false") || s.equals("0"))
			return false;
		return def;
	}

	public static int toInt(String s, int def)
	{
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}
}
