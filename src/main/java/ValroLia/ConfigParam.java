package ValroLia;

/**
 * One config() request: "Name=Value" sets an option, "Name" reads it.
 */
public class ConfigParam
{
	private String name;
	private String value;

	public ConfigParam(String nameValue)
	{
		int i = nameValue.indexOf('=');
		if (i < 0)
			name = nameValue.trim();
		else
		{
			name = nameValue.substring(0, i).trim();
			// "Name=" gives an empty value, which is a set and not a get; the value is kept
			// untrimmed.
			value = nameValue.substring(i + 1);
		}
	}

	/**
	 * Case-insensitive; a match keeps the given spelling as the canonical name.
	 */
	public boolean isName(String optionName)
	{
		if (name.equalsIgnoreCase(optionName) == false)
			return false;

		name = optionName;
		return true;
	}

	public String getName()
	{
		return name;
	}

	public boolean isGet()
	{
		return value == null;
	}

	public String getStringValue()
	{
		return value;
	}

	public int getIntValue()
	{
		try
		{
			// Only for a set: on a get the value is null.
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			throw new QuicException(1999, "Invalid value for " + name + ": " + value);
		}
	}

	public boolean getBooleanValue()
	{
		// Any value but "true", in any case, reads as false.
		return value.trim().equalsIgnoreCase("true");
	}
}
