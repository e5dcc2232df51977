package ValroLia;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * One stream (RFC 9000 sections 2 to 4). The send side keeps written data until it is
 * acknowledged, resends lost ranges, and ends with FIN or RESET_STREAM; the receive side
 * reassembles the peer's data. The stream leaves its manager when both sides are done: all our
 * data and FIN acknowledged (or reset), and all the peer's data delivered (or reset or stopped).
 */
public class QuicStream
{
	private QuicConnection conn;
	private StreamManager manager;
	private long id;
	private FlowController flow;
	private boolean canSend;
	private boolean canReceive;
	private boolean closed = false;
	boolean removed = false;

	// send side: sendBuf[0] holds the byte at offset bufStart
	private byte[] sendBuf = new byte[4096];
	private long bufStart = 0;
	private long writeOffset = 0;
	private long sendOffset = 0;
	private long ackedTo = 0;
	private TreeMap<Long, Long> acked = new TreeMap<Long, Long>();
	private TreeMap<Long, Long> lost = new TreeMap<Long, Long>();
	private boolean finRequested = false;
	private boolean finSent = false;
	private boolean finAcked = false;
	private boolean sendReset = false;
	private int lastWriteSize = 0;

	// receive side
	private CryptoStream recv = new CryptoStream();
	private long finalSize = -1;
	private boolean recvReset = false;
	private boolean recvStopped = false;

	private Vector controlFrames = new Vector();

	QuicStream(QuicConnection conn, StreamManager manager, long id)
	{
		this.conn = conn;
		this.manager = manager;
		this.id = id;

		// Bit 0 of the id is 0 for client-opened streams and bit 1 marks unidirectional: at a
		// client, id 2 only sends and id 3 only receives.
		boolean local = ((id & 1) == 0) == conn.isClient();
		boolean uni = (id & 2) != 0;
		canSend = uni == false || local;
		canReceive = uni == false || local == false;

		flow = new FlowController(conn, conn.getMaxStreamWindow(), conn.getMaxConnWindow());
		TransportParams peer = conn.getPeerParams();
		if (peer != null && canSend)
			flow.setSendLimit(uni ? peer.initialMaxStreamDataUni
					: local ? peer.initialMaxStreamDataBidiRemote : peer.initialMaxStreamDataBidiLocal);
	}

	public long getId()
	{
		return id;
	}

	public FlowController getFlowController()
	{
		return flow;
	}

	public boolean isOpen()
	{
		return closed == false && removed == false;
	}

	private boolean sendDone()
	{
		// Done only when FIN and every byte up to writeOffset are acknowledged.
		return canSend == false || sendReset || (finAcked && ackedTo == writeOffset);
	}

	private boolean receiveDone()
	{
		return canReceive == false || recvReset || recvStopped || (finalSize >= 0 && recv.getTotalLength() >= finalSize);
	}

	public boolean isFinished()
	{
		return removed == false && sendDone() && receiveDone();
	}

	/**
	 * 3 for a stream that receives once it is finished (the peer's data complete, and ours all
	 * acknowledged), so that the peer's FIN ends it; otherwise 0, or 1 for one that only sends.
	 */
	public int getDirection()
	{
		if (canReceive == false)
			return 1;

		return isFinished() ? 3 : 0;
	}

	/**
	 * Takes what the flow-control credit allows. When that is less than len, QuicException 135 is
	 * thrown after getLastWriteSize has been set; fin applies only when all of len was taken.
	 */
	public void write(byte[] d, int off, int len, boolean fin)
	{
		lastWriteSize = 0;
		if (canSend == false || finRequested || sendReset || removed)
			throw new QuicException(202, "The stream " + id + " is closed for writing");

		FlowController connFlow = conn.getFlowController();
		// Both the stream's and the connection's credit bound the write, and both are reserved.
		int n = (int)Math.min(len, Math.min(flow.getWriteCredit(len), connFlow.getWriteCredit(len)));
		append(d, off, n);
		flow.reserve(n);
		connFlow.reserve(n);
		lastWriteSize = n;

		// The first n bytes are kept and fin is dropped; the caller writes the rest again from off
		// + n.
		if (n < len)
			throw new QuicException(135, "The stream " + id + " is blocked by flow control");

		if (fin)
			finRequested = true;
	}

	private void append(byte[] d, int off, int n)
	{
		// used counts from bufStart and includes sent but unacknowledged bytes, which may still be
		// resent.
		int used = (int)(writeOffset - bufStart);
		if (used + n > sendBuf.length)
		{
			// drop the acknowledged bytes, and grow if that is not enough
			int drop = (int)(ackedTo - bufStart);
			byte[] buf = sendBuf;
			// With 4096 bytes, bufStart 0, ackedTo 1000, writeOffset 4000 and 500 more: dropping
			// 1000 leaves 3500, which fits, so 3000 bytes move down and bufStart becomes 1000.
			if (used - drop + n > sendBuf.length)
				buf = new byte[Math.max(sendBuf.length * 2, used - drop + n)];

			// When buf is sendBuf this copy overlaps, which System.arraycopy allows.
			System.arraycopy(sendBuf, drop, buf, 0, used - drop);
			sendBuf = buf;
			bufStart = ackedTo;
			used -= drop;
		}

		System.arraycopy(d, off, sendBuf, used, n);
		writeOffset += n;
	}

	/**
	 * A write would not block now (or would fail because the send side is closed).
	 */
	public boolean canWrite()
	{
		if (canSend == false || finRequested || sendReset || removed)
			return true;

		return Math.min(flow.getWriteCredit(0), conn.getFlowController().getWriteCredit(0)) > 0;
	}

	public int getLastWriteSize()
	{
		return lastWriteSize;
	}

	public boolean hasPendingData()
	{
		return canSend && sendReset == false && removed == false
				&& (sendOffset < writeOffset || lost.isEmpty() == false || (finRequested && finSent == false));
	}

	public boolean hasDataToSend()
	{
		if (canSend == false || sendReset || removed)
			return false;

		if (lost.isEmpty() == false)
			return true;

		if (sendOffset < writeOffset)
			return Math.min(flow.getSendWindow(), conn.getFlowController().getSendWindow()) > 0;

		return finRequested && finSent == false;
	}

	/**
	 * Lost ranges first, then new data within both the stream's and the connection's credit, or a
	 * FIN alone. The frame's encoded length stays within maxBytes.
	 */
	public StreamFrame nextFrame(int maxBytes)
	{
		if (canSend == false || sendReset || removed)
			return null;

		if (lost.isEmpty() == false)
		{
			long start = lost.firstKey();
			// Resends take no flow-control credit; only room bounds them.
			int n = (int)Math.min(lost.firstEntry().getValue() - start, room(start, maxBytes));
			removeRange(lost, start, start + n);
			return frame(start, n);
		}

		FlowController connFlow = conn.getFlowController();
		long n = Math.min(writeOffset - sendOffset, Math.min(flow.getSendWindow(), connFlow.getSendWindow()));
		n = Math.min(n, room(sendOffset, maxBytes));
		// Null when nothing fits, except a bare FIN: with all data sent and FIN still due, an
		// empty frame carries the FIN.
		if (n <= 0 && (finRequested == false || finSent || sendOffset < writeOffset))
			return null;

		flow.onDataSent(n);
		connFlow.onDataSent(n);
		StreamFrame sf = frame(sendOffset, (int)n);
		sendOffset += n;
		return sf;
	}

	// data bytes that fit in maxBytes with the frame's type, id, offset and length fields
	private int room(long offset, int maxBytes)
	{
		// 1 byte for the type, and maxBytes stands in for the length field's size. For id 4,
		// offset 1000 and maxBytes 1200: 1200 - 1 - 1 - 2 - 2 = 1194.
		return maxBytes - 1 - PacketBuffer.varIntLength(id) - PacketBuffer.varIntLength(offset) - PacketBuffer.varIntLength(maxBytes);
	}

	private StreamFrame frame(long offset, int n)
	{
		byte[] data = new byte[n];
		System.arraycopy(sendBuf, (int)(offset - bufStart), data, 0, n);

		// FIN rides on whichever frame ends at writeOffset, a resent one included.
		boolean fin = finRequested && offset + n == writeOffset;
		if (fin)
			finSent = true;

		return new StreamFrame(id, offset, data, fin);
	}

	public void onFrameAcked(StreamFrame sf)
	{
		long end = sf.offset + sf.data.length;
		addRange(acked, sf.offset, end);
		removeRange(lost, sf.offset, end);
		if (sf.isFin())
			finAcked = true;

		// ackedTo moves over ranges contiguous from it: with {0->100, 200->300} it stops at 100,
		// and the later range stays in acked.
		while (acked.isEmpty() == false && acked.firstKey() <= ackedTo)
			ackedTo = Math.max(ackedTo, acked.pollFirstEntry().getValue());

		finishIfDone();
	}

	/**
	 * The frame's bytes that are not acknowledged yet are sent again, and its FIN.
	 */
	public void onFrameLost(StreamFrame sf)
	{
		if (sendReset || removed)
			return;

		// Bytes below ackedTo are never resent.
		long start = Math.max(sf.offset, ackedTo);
		long end = sf.offset + sf.data.length;
		addRange(lost, start, end);
		// Acknowledged ranges beyond ackedTo inside the frame are not resent either.
		for (Map.Entry<Long, Long> e : acked.headMap(end).entrySet())
			removeRange(lost, e.getKey(), e.getValue());

		if (sf.isFin() && finAcked == false)
			finSent = false;
	}

	/**
	 * Returns the bytes that are in order now, or null.
	 */
	public byte[] onStreamFrame(StreamFrame sf)
	{
		if (canReceive == false || recvReset || recvStopped)
			return null;

		if (sf.isFin())
			finalSize = sf.offset + sf.data.length;

		if (sf.data.length > 0 && recv.add(sf.offset, sf.data) == 0)
			return recv.read();

		return null;
	}

	/**
	 * After the connection has processed a packet with a frame of this stream. The connection
	 * hands over neither a FIN without data nor the end of a gap as the stream's end, so the
	 * stream takes its final size from such a FIN and ends here once it is finished.
	 */
	void onPacketProcessed(StreamFrame sf)
	{
		if (sf.data.length == 0)
			onStreamFrame(sf);

		finishIfDone();
	}

	public void onResetStream(ResetStreamFrame f)
	{
		// A reset after all data has arrived, or after a stop, is ignored.
		if (receiveDone())
			return;

		recvReset = true;
		recv.reset();
		finishIfDone();
	}

	/**
	 * The peer wants no more data: the send side ends with RESET_STREAM, queued at once because
	 * the connection takes the stream off its send queue.
	 */
	public void onStopSending(StopSendingFrame f)
	{
		if (removed || sendDone())
			return;

		conn.queueFrame(resetSend(f.errorCode));
		finishIfDone();
	}

	/**
	 * errorCode 0 ends the send side with FIN after the data written; any other code resets the
	 * send side and asks the peer to stop sending. A receive-only stream only asks the peer to stop;
	 * a bidirectional one closed with 0 goes on receiving until the peer's FIN.
	 */
	public void close(long errorCode)
	{
		closed = true;
		// A finished send side is left as it is.
		if (sendDone() == false)
		{
			if (errorCode == 0)
				finRequested = true;
			else
				controlFrames.add(resetSend(errorCode));
		}

		// A bidirectional stream closed with 0 keeps receiving; a receive-only one always asks the
		// peer to stop.
		if (receiveDone() == false && (errorCode != 0 || canSend == false))
		{
			recvStopped = true;
			controlFrames.add(new StopSendingFrame(id, errorCode));
		}
	}

	private ResetStreamFrame resetSend(long errorCode)
	{
		sendReset = true;
		// Reserves minus the written but unsent bytes, giving back what write reserved for them:
		// writeOffset 5000 and sendOffset 3000 reserve -2000. The final size sent is sendOffset.
		conn.getFlowController().reserve(sendOffset - writeOffset);
		lost.clear();
		return new ResetStreamFrame(id, errorCode, sendOffset);
	}

	/**
	 * The RESET_STREAM / STOP_SENDING frames not sent yet; each is handed out once.
	 */
	public Vector getControlFrames()
	{
		Vector frames = controlFrames;
		controlFrames = new Vector();
		return frames;
	}

	// a stream whose control frames are not handed out yet is left to the sender, which sends
	// them and removes it
	private void finishIfDone()
	{
		if (isFinished() == false || controlFrames.isEmpty() == false)
			return;

		// The connection is told first, then the manager drops the stream.
		conn.onStreamFinished(id);
		manager.removeStream(id);
	}

	/**
	 * Adds [start, end) to a set of disjoint ranges (start mapped to end), merging what touches.
	 */
	static void addRange(TreeMap<Long, Long> set, long start, long end)
	{
		if (start >= end)
			return;

		Map.Entry<Long, Long> e = set.floorEntry(start);
		// A range that touches start merges: {0->10} plus [10,20) gives {0->20}.
		if (e != null && e.getValue() >= start)
		{
			start = e.getKey();
			end = Math.max(end, e.getValue());
		}

		e = set.ceilingEntry(start);
		// Each following range that starts at or before end is absorbed.
		while (e != null && e.getKey() <= end)
		{
			set.remove(e.getKey());
			end = Math.max(end, e.getValue());
			e = set.higherEntry(e.getKey());
		}

		set.put(start, end);
	}

	static void removeRange(TreeMap<Long, Long> set, long start, long end)
	{
		// Overlapping ranges are cut around [start, end): {0->100} minus [40,60) gives {0->40,
		// 60->100}.
		Map.Entry<Long, Long> e = set.lowerEntry(end);
		while (e != null && e.getValue() > start)
		{
			set.remove(e.getKey());
			if (e.getValue() > end)
				set.put(end, e.getValue());
			if (e.getKey() < start)
				set.put(e.getKey(), start);

			// Walk down from the last range starting before end while ranges still reach past
			// start.
			e = set.lowerEntry(e.getKey());
		}
	}
}
