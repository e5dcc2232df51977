package ValroLia;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The packet numbers received per level and the ACK frames for them (RFC 9000 section 13.2).
 * Only ack-eliciting packets make an ACK due: at once for Initial and Handshake, and for 1-RTT
 * after two such packets or max_ack_delay after the first.
 */
public class AckManager
{
	static final long MAX_ACK_DELAY = 25;	// ms, our max_ack_delay transport parameter (the default)
	static final int ACK_DELAY_EXPONENT = 3;
	static final int MAX_RANGES = 32;

	private QuicConnection conn;
	private TreeMap[] received = { new TreeMap(), new TreeMap(), new TreeMap() };	// first number, last + 1
	private long[] ackedBelow = new long[3];		// our ACK of these numbers was acknowledged
	private int[] unacked = new int[3];				// ack-eliciting packets since our last ACK
	private long[] largestTime = new long[3];		// when the largest number arrived
	private long ackStartTime = 0;

	public AckManager(QuicConnection conn)
	{
		this.conn = conn;
	}

	/**
	 * Called once the connection has processed the packet's frames; the streams that had frames
	 * in it are told so (see QuicStream.onPacketProcessed).
	 */
	public void onPacketReceived(Packet packet)
	{
		Vector frames = packet.getFrames();
		// This runs before the duplicate check below, so streams are told even of a replayed
		// packet.
		for (int i = 0; i < frames.size(); i++)
		{
			if ((frames.elementAt(i) instanceof StreamFrame) == false)
				continue;

			StreamFrame sf = (StreamFrame)frames.elementAt(i);
			QuicStream st = conn.getStream(sf.streamId);
			if (st != null)
				st.onPacketProcessed(sf);
		}

		int level = packet.getEncryptionLevel();
		long pn = packet.getPacketNumber();
		TreeMap<Long, Long> set = received[level];
		if (conn.isLogReceivedPackets())
			conn.logDebug("Received packet " + pn + " at level " + level + ", " + frames.size() + " frame(s)");

		// a replayed datagram brings numbers already recorded
		Map.Entry<Long, Long> e = set.floorEntry(pn);
		// Numbers below ackedBelow have been removed from the set, so they need this separate
		// test; otherwise a floor entry whose end lies past pn means pn was already recorded.
		if (pn < ackedBelow[level] || (e != null && e.getValue() > pn))
			return;

		long now = System.currentTimeMillis();
		// largestTime is moved only by a new largest number, since the ACK delay is measured from
		// that number's arrival.
		if (set.isEmpty() || pn >= set.lastEntry().getValue())
			largestTime[level] = now;

		QuicStream.addRange(set, pn, pn + 1);
		// A packet that is not ack-eliciting is still recorded, so it appears in the next ACK
		// without making one due.
		if (packet.isAckEliciting() == false)
			return;

		unacked[level]++;
		if (level == 2 && ackStartTime == 0)
			ackStartTime = now;
	}

	/**
	 * The ACK frame for the level when one is due, else null; consume marks it sent.
	 */
	public AckFrame getAckFrame(int level, boolean consume)
	{
		TreeMap<Long, Long> set = received[level];
		if (unacked[level] == 0 || set.isEmpty())
			return null;

		long now = System.currentTimeMillis();
		// A 1-RTT ACK waits for a second ack-eliciting packet or for 25 ms after the first one.
		if (level == 2 && unacked[2] < 2 && now - ackStartTime < MAX_ACK_DELAY)
			return null;

		// At most 32 ranges are sent, taken newest first, so the oldest ranges are left out.
		long[] ranges = new long[2 * Math.min(set.size(), MAX_RANGES)];
		int i = 0;
		for (Map.Entry<Long, Long> e : set.descendingMap().entrySet())
		{
			if (i == ranges.length)
				break;

			ranges[i++] = e.getValue() - 1;
			ranges[i++] = e.getKey();
		}

		if (consume)
		{
			unacked[level] = 0;
			if (level == 2)
				ackStartTime = 0;
		}

		// Example: 2 ms since the largest arrived gives 2000 µs, which is 250 after the shift by
		// 3.
		return new AckFrame(ranges, ((now - largestTime[level]) * 1000) >> ACK_DELAY_EXPONENT);
	}

	/**
	 * When an 1-RTT ACK became due (ms), 0 if none is pending.
	 */
	public long getAckStartTime()
	{
		return ackStartTime;
	}

	/**
	 * The peer has our ACK: numbers up to its largest need no acknowledging any more.
	 */
	public void onAckFrameAcked(int level, AckFrame frame)
	{
		long below = frame.getLargest() + 1;
		if (below <= ackedBelow[level])
			return;

		ackedBelow[level] = below;
		// Late copies of these numbers are still caught by the ackedBelow test in
		// onPacketReceived.
		QuicStream.removeRange(received[level], 0, below);
	}
}
