package ValroLia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The streams of one connection by id (RFC 9000 section 2.1: the two low bits give the initiator
 * and the direction), the ids handed out per type, and the stream limits of both sides.
 */
public class StreamManager
{
	private QuicConnection conn;
	private Hashtable streams = new Hashtable();	// Long id, QuicStream
	private Hashtable closed = new Hashtable();		// Long id, Long id
	private long[] opened = new long[4];			// streams opened per type (id & 3)

	private long maxBidiStreams = 0;
	private long maxUniStreams = 0;
	private long localMaxBidiStreams = 0;
	private long localMaxUniStreams = 0;

	public StreamManager(QuicConnection conn)
	{
		this.conn = conn;
	}

	public QuicStream getStream(long id)
	{
		return (QuicStream)streams.get(Long.valueOf(id));
	}

	/**
	 * The next id of our own streams of that kind, or null at the peer's limit.
	 */
	public QuicStream openStream(boolean bidirectional, boolean isClient)
	{
		int type = (isClient ? 0 : 1) | (bidirectional ? 0 : 2);
		if (opened[type] >= (bidirectional ? maxBidiStreams : maxUniStreams))
			return null;

		return addStream((opened[type]++ << 2) | type);
	}

	/**
	 * A stream the peer opens with its first frame, within the limits we granted; null otherwise.
	 */
	public QuicStream createStream(long id)
	{
		boolean bidirectional = (id & 2) == 0;
		if (((id & 1) == 0) == conn.isClient() || (id >> 2) >= (bidirectional ? localMaxBidiStreams : localMaxUniStreams))
			return null;

		return addStream(id);
	}

	private QuicStream addStream(long id)
	{
		QuicStream st = new QuicStream(conn, this, id);
		streams.put(Long.valueOf(id), st);
		return st;
	}

	public boolean isClosedStream(long id)
	{
		return closed.containsKey(Long.valueOf(id));
	}

	public void removeStream(long id)
	{
		QuicStream st = (QuicStream)streams.remove(Long.valueOf(id));
		if (st == null)
			return;

		st.removed = true;
		closed.put(Long.valueOf(id), Long.valueOf(id));
		conn.onStreamClosed(id);
	}

	public void closeAll()
	{
		Vector ids = new Vector(streams.keySet());
		for (int i = 0; i < ids.size(); i++)
			removeStream(((Long)ids.elementAt(i)).longValue());
	}

	public long getMaxBidiStreams()
	{
		return maxBidiStreams;
	}

	public void setMaxBidiStreams(long max)
	{
		maxBidiStreams = max;
	}

	public long getMaxUniStreams()
	{
		return maxUniStreams;
	}

	public void setMaxUniStreams(long max)
	{
		maxUniStreams = max;
	}

	public void setLocalMaxBidiStreams(long max)
	{
		localMaxBidiStreams = max;
	}

	public void setLocalMaxUniStreams(long max)
	{
		localMaxUniStreams = max;
	}
}
