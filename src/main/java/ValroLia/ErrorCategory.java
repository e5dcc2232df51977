package ValroLia;

/**
 * SQL: a request the adapter refuses to build; SERVER: an error status QuickBooks answers.
 */
public enum ErrorCategory
{
	/**
	 * Raised before any request is sent, so there is no server status to report.
	 */
	SQL,
	SERVER
}
