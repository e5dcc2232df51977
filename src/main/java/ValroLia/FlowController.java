package ValroLia;

/**
 * Flow-control credit (RFC 9000 section 4) of one stream or of the whole connection. Send side:
 * the peer's limit, the bytes sent, and the bytes written but not yet sent, which already count
 * against the credit so buffered data can always go out. Receive side: the limit we advertised
 * and the bytes received; the window doubles with each update up to maxWindow.
 */
public class FlowController
{
	private QuicConnection conn;

	private long sendLimit = 0;
	private long sent = 0;
	private long reserved = 0;
	private long blockedLimit = -1;
	private long reportedLimit = -1;

	private long window;
	private long maxWindow;
	private long receiveLimit;
	private long received = 0;

	public FlowController(QuicConnection conn, long initialWindow, long maxWindow)
	{
		this.conn = conn;
		this.window = initialWindow;
		this.maxWindow = maxWindow;
		this.receiveLimit = initialWindow;
	}

	/**
	 * A limit from MAX_DATA, MAX_STREAM_DATA or the transport parameters; a lower one is ignored.
	 */
	public void setSendLimit(long limit)
	{
		// Limits only grow, so an older MAX_DATA that arrives late cannot take credit away.
		if (limit <= sendLimit)
			return;

		sendLimit = limit;
		if (conn.isLogFlowControl())
			conn.logDebug("Flow control: send limit raised to " + limit);
	}

	public long getSendLimit()
	{
		return sendLimit;
	}

	public long getSendWindow()
	{
		return Math.max(0, sendLimit - sent);
	}

	/**
	 * Credit left for new writes. When a writer wants more than that, the limit is remembered so
	 * isBlocked reports it.
	 */
	long getWriteCredit(long wanted)
	{
		// Reserved bytes count here too, so written data never goes past the peer's limit once it
		// is sent.
		long credit = Math.max(0, sendLimit - sent - reserved);
		if (credit < wanted)
			blockedLimit = sendLimit;

		return credit;
	}

	/**
	 * Written bytes take credit until they are sent; a negative count gives it back.
	 */
	void reserve(long bytes)
	{
		reserved += bytes;
	}

	void onDataSent(long bytes)
	{
		sent += bytes;
		// Sent bytes move from reserved to sent, so the total credit in use stays the same.
		reserved -= bytes;
	}

	/**
	 * True once per limit value that held a writer back.
	 */
	public boolean isBlocked()
	{
		// Reports only when a writer was held back at the current limit, and only the first time
		// for that limit.
		if (blockedLimit != sendLimit || reportedLimit == sendLimit)
			return false;

		reportedLimit = sendLimit;
		if (conn.isLogFlowControl())
			conn.logDebug("Flow control: blocked at " + sendLimit);

		return true;
	}

	/**
	 * Bytes received on a stream count for the connection as well. The connection's window is
	 * raised (MAX_DATA) once half of it is used, as a peer need not send DATA_BLOCKED.
	 */
	public void onDataReceived(long bytes)
	{
		received += bytes;

		FlowController connFlow = conn.getFlowController();
		// A stream forwards to the connection; only the connection's own controller sends MAX_DATA
		// here.
		if (connFlow != this && connFlow != null)
			connFlow.onDataReceived(bytes);
		else if (connFlow == this && needsWindowUpdate())
			conn.sendStreamFlowFrame(false, -1);
	}

	public boolean needsWindowUpdate()
	{
		// With window 100 and limit 100, receiving 51 leaves 49, which is below 50, so an update
		// is due.
		return receiveLimit - received < window / 2;
	}

	/**
	 * Commits and returns the limit for MAX_DATA / MAX_STREAM_DATA: the bytes received plus the
	 * (grown) window.
	 */
	public long getReceiveLimit()
	{
		// Doubles before the limit is computed: window 100 with maxWindow 150 becomes 150.
		window = Math.min(window * 2, maxWindow);
		receiveLimit = Math.max(receiveLimit, received + window);
		if (conn.isLogFlowControl())
			conn.logDebug("Flow control: receive limit raised to " + receiveLimit);

		return receiveLimit;
	}
}
