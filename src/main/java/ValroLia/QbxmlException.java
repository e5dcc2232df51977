package ValroLia;

/**
 * An error of a qbXML operation: one the adapter raises itself or a status QuickBooks answers.
 */
public class QbxmlException extends Exception
{
	private final int code;
	private final ErrorCategory category;

	/**
	 * For statuses QuickBooks answers, code is its statusCode, or -1 when that was not a number.
	 */
	public QbxmlException(int code, ErrorCategory category, String message)
	{
		super(message);
		this.code = code;
		this.category = category;
	}

	public int getCode()
	{
		return code;
	}

	public ErrorCategory getCategory()
	{
		return category;
	}
}
