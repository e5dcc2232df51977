package ValroLia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The named input values of an operation and the output rows it gives. An indexed value is
 * named with its 1-based number after '#', as in the specs: "lineitemid#2" is index 1.
 */
public class QbxmlData
{
	private final Map<String, String> inputs = new HashMap<String, String>();
	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	// the open output row; QbxmlBaseAdapter.prepareOutput opens the first one
	Map<String, String> row;

	public QbxmlData setInput(String name, String value)
	{
		inputs.put(name, value);
		return this;
	}

	public String getValue(String name)
	{
		return inputs.get(name);
	}

	public String getValue(String name, int index)
	{
		// index is 0-based: getValue("qty", 1) reads "qty#2".
		return inputs.get(name + "#" + (index + 1));
	}

	// the highest number given for an indexed input
	public int getCount(String name)
	{
		int count = 0;
		for (String key : inputs.keySet())
			if (key.startsWith(name + "#"))
				count = Math.max(count, StringUtil.toInt(key.substring(name.length() + 1), 0));
		return count;
	}

	public void setValue(String name, String value)
	{
		// Needs an open row, so prepareOutput must have run first.
		row.put(name, value);
	}

	public void setValue(String name, String value, int index)
	{
		row.put(name + "#" + (index + 1), value);
	}

	public void nextRow()
	{
		// The open row joins getRows only here; a new empty row takes its place.
		rows.add(row);
		row = new LinkedHashMap<String, String>();
	}

	// the completed output rows
	public List<Map<String, String>> getRows()
	{
		return rows;
	}
}
