/*
 * Builds a QbxmlException from a status code, category and message.
 */
package ValroLia;

public class QbxmlErrors
{
	public static QbxmlException create(int code, ErrorCategory category, String message)
	{
		return new QbxmlException(code, category, message);
	}
}
