package ValroLia;

public class RequestHelper
{
	/**
	 * Applies what every item request carries besides its own inputs: the owner of the custom
	 * fields (DataExt) it reads or writes, 0 (public fields) when none is given. Setting it again
	 * changes nothing.
	 */
	public static void apply(QbxmlMessage request, QbxmlData data, String ownerId)
	{
		request.field("OwnerID=" + (ownerId != null ? ownerId : "0"));
	}
}
