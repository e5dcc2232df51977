package ValroLia;

import java.util.Vector;

/**
 * NewReno congestion control (RFC 9002 section 7 and appendix B), in bytes: slow start, congestion
 * avoidance, and one halving of the window per recovery period.
 */
public class CongestionController
{
	static final int MAX_DATAGRAM_SIZE = 1200;
	static final long MINIMUM_WINDOW = 2 * MAX_DATAGRAM_SIZE;

	private QuicConnection conn;
	/**
	 * min(12000, max(14720, 2400)) = 12000 bytes.
	 */
	long congestionWindow = Math.min(10 * MAX_DATAGRAM_SIZE, Math.max(14720, 2 * MAX_DATAGRAM_SIZE));
	long bytesInFlight = 0;
	long ssthresh = Long.MAX_VALUE;
	long recoveryStartTime = 0;

	public CongestionController(QuicConnection conn)
	{
		this.conn = conn;
	}

	public void onPacketSent(Packet pkt)
	{
		if (pkt.isInFlight())
			bytesInFlight += pkt.getSize();
	}

	public long getAvailableWindow()
	{
		// This can be negative just after a reduction, while the flight is still larger than the
		// new window.
		return congestionWindow - bytesInFlight;
	}

	/**
	 * In-flight bytes acknowledged outside a recovery period: they leave the flight and grow the
	 * window, by their size in slow start and by about one datagram per window afterwards.
	 */
	public void onBytesAcked(long size)
	{
		removeFromFlight(size);
		if (congestionWindow < ssthresh)
			congestionWindow += size;
		else
			congestionWindow += MAX_DATAGRAM_SIZE * size / congestionWindow;
	}

	public void onPacketsAcked(Vector packets)
	{
		for (int i = 0; i < packets.size(); i++)
		{
			SentPacket sp = (SentPacket)packets.elementAt(i);
			if (sp.inFlight == false)
				continue;

			// packets sent before the recovery period started do not grow the window
			if (sp.timeSent <= recoveryStartTime)
				removeFromFlight(sp.size);
			else
				onBytesAcked(sp.size);
		}

		if (conn.isLogCongestionControl())
			conn.logDebug("Congestion control: window=" + congestionWindow + ", in flight=" + bytesInFlight + ", ssthresh=" + ssthresh);
	}

	public void onPacketsLost(Vector packets)
	{
		long lastLossSent = 0;
		for (int i = 0; i < packets.size(); i++)
		{
			SentPacket sp = (SentPacket)packets.elementAt(i);
			if (sp.inFlight)
			{
				removeFromFlight(sp.size);
				lastLossSent = Math.max(lastLossSent, sp.timeSent);
			}
		}

		// a loss of a packet sent during recovery starts no new one
		if (lastLossSent == 0 || lastLossSent <= recoveryStartTime)
			return;

		// Packets sent up to this moment count as sent before recovery, both for growth and for
		// later losses.
		recoveryStartTime = System.currentTimeMillis();
		ssthresh = congestionWindow / 2;
		// Example: a window of 3000 halves to 1500 but is raised to the 2400-byte minimum.
		congestionWindow = Math.max(ssthresh, MINIMUM_WINDOW);

		if (conn.isLogCongestionControl())
			conn.logDebug("Congestion event: window reduced to " + congestionWindow + ", in flight=" + bytesInFlight);
	}

	/**
	 * Packets of a discarded level leave the flight without a congestion signal.
	 */
	public void onPacketsDiscarded(Vector packets)
	{
		for (int i = 0; i < packets.size(); i++)
		{
			SentPacket sp = (SentPacket)packets.elementAt(i);
			if (sp.inFlight)
				removeFromFlight(sp.size);
		}
	}

	private void removeFromFlight(long size)
	{
		// Clamped at zero, so removing the same packet twice cannot make the flight negative.
		bytesInFlight = Math.max(0, bytesInFlight - size);
	}
}
