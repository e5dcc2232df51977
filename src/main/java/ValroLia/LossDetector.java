package ValroLia;

import java.util.Vector;

/**
 * ACK-based loss detection and the probe timeout (RFC 9002 section 6 and appendix A), one packet
 * number space per level. The sender polls timerDeadline and calls onTimeout once it has passed.
 */
public class LossDetector
{
	/**
	 * A packet is lost once one three numbers later is acknowledged: 5 is lost when 8 is.
	 */
	static final int PACKET_THRESHOLD = 3;

	// the next packet number of each space
	long initialPacketNumber = 0;
	long handshakePacketNumber = 0;
	long appPacketNumber = 0;

	// absolute time (ms) of the loss or probe timer, 0 when off
	long timerDeadline = 0;

	private QuicConnection conn;
	/**
	 * One list per level: 0 Initial, 1 Handshake, 2 application data.
	 */
	private Vector[] sent = { new Vector(), new Vector(), new Vector() };	// SentPackets in send order
	/**
	 * Stays -1 until an ACK arrives, so no packet lies at or below it.
	 */
	private long[] largestAcked = { -1, -1, -1 };
	private long[] lossTime = new long[3];
	private long[] lastAckElicitingTime = new long[3];
	private int[] ackElicitingInFlight = new int[3];
	private int ptoLevel = 0;
	private boolean[] discarded = new boolean[3];

	public LossDetector(QuicConnection conn)
	{
		this.conn = conn;
	}

	public void onPacketSent(Packet pkt)
	{
		// A packet sent at a discarded level on an earlier call is dropped here, after it was
		// counted.
		dropDiscarded();
		long now = System.currentTimeMillis();
		SentPacket sp = new SentPacket(pkt, now);
		sent[sp.level].add(sp);
		if (sp.ackEliciting)
		{
			ackElicitingInFlight[sp.level]++;
			lastAckElicitingTime[sp.level] = now;
		}

		setTimer(now);
	}

	public void onAckReceived(int level, AckFrame ack, long now)
	{
		dropDiscarded();
		largestAcked[level] = Math.max(largestAcked[level], ack.getLargest());

		Vector acked = new Vector();
		SentPacket largest = null;
		boolean ackEliciting = false;
		Vector list = sent[level];
		for (int i = 0; i < list.size(); i++)
		{
			SentPacket sp = (SentPacket)list.elementAt(i);
			if (ack.acknowledges(sp.packetNumber) == false)
				continue;

			// i-- keeps the index on the element that slid into this place.
			remove(list, i--);
			acked.add(sp);
			ackEliciting |= sp.ackEliciting;
			if (sp.packetNumber == ack.getLargest())
				largest = sp;
		}

		// An ACK that acknowledges nothing new takes no RTT sample and leaves loss state and timer
		// as they were.
		if (acked.isEmpty())
			return;

		// an RTT sample when the largest acknowledged is newly acknowledged (RFC 9002 section 5.1)
		if (largest != null && ackEliciting)
		{
			long ackDelay = 0;
			TransportParams peer = conn.getPeerParams();
			// Ack delay counts only for application data; Initial and Handshake ACKs use 0.
			if (level == 2 && peer != null)
			{
				// The field is in microseconds scaled by 2^ackDelayExponent: 125 << 3 = 1000 us,
				// which gives 1 ms.
				ackDelay = (ack.ackDelay << peer.ackDelayExponent) / 1000;
				// Capped at max_ack_delay only once the handshake is complete.
				if (conn.isHandshakeComplete())
					ackDelay = Math.min(ackDelay, peer.maxAckDelay);
			}

			conn.getBackoff().onRttSample(now - largest.timeSent, ackDelay);
			if (conn.isLogRtt())
				conn.logDebug("RTT: " + conn.getBackoff().toString());
		}

		// Runs after the RTT sample, so getLossDelay is read with that sample applied.
		reportLost(detectLost(level, now));
		conn.onPacketsAcked(acked);

		// the client keeps backing off until the server has validated its address
		if (conn.isAddressValidated())
			conn.getBackoff().ptoCount = 0;

		setTimer(now);
	}

	/**
	 * A packet is lost when three later ones are acknowledged, or when it was sent a time
	 * threshold before the latest acknowledged one; the others arm the loss timer.
	 */
	private Vector detectLost(int level, long now)
	{
		Vector lost = new Vector();
		// Reset here and rebuilt from the packets that are not declared lost.
		lossTime[level] = 0;
		long lossDelay = conn.getBackoff().getLossDelay();
		Vector list = sent[level];
		for (int i = 0; i < list.size(); i++)
		{
			SentPacket sp = (SentPacket)list.elementAt(i);
			// Packets above the largest acknowledged one cannot be declared lost yet.
			if (sp.packetNumber > largestAcked[level])
				continue;

			// With 8 as the largest acknowledged, 5 is lost because 8 >= 5 + 3, but 6 is not
			// unless it is old enough.
			if (sp.timeSent <= now - lossDelay || largestAcked[level] >= sp.packetNumber + PACKET_THRESHOLD)
			{
				remove(list, i--);
				lost.add(sp);
			}
			else if (lossTime[level] == 0 || sp.timeSent + lossDelay < lossTime[level])
				lossTime[level] = sp.timeSent + lossDelay;
		}

		return lost;
	}

	/**
	 * Lost packets that were in flight go to the connection.
	 */
	private void reportLost(Vector lost)
	{
		Vector report = new Vector();
		for (int i = 0; i < lost.size(); i++)
		{
			SentPacket sp = (SentPacket)lost.elementAt(i);
			// Lost packets that were not in flight, such as ACK-only ones, are dropped without a
			// report.
			if (sp.inFlight)
				report.add(sp);
		}

		if (report.isEmpty())
			return;

		if (conn.isLogLossDetection())
			conn.logDebug("Lost " + report.size() + " packet(s) at level " + ((SentPacket)report.elementAt(0)).level);

		conn.onPacketsLost(report);
	}

	private void remove(Vector list, int index)
	{
		SentPacket sp = (SentPacket)list.elementAt(index);
		list.removeElementAt(index);
		if (sp.ackEliciting)
			ackElicitingInFlight[sp.level]--;
	}

	private int getLossTimeLevel()
	{
		int level = -1;
		// Stays -1 when no level has a loss time armed.
		for (int i = 0; i < 3; i++)
			if (lossTime[i] > 0 && (level < 0 || lossTime[i] < lossTime[level]))
				level = i;

		return level;
	}

	/**
	 * The earliest probe time over the levels with ack-eliciting packets in flight (1-RTT only
	 * once the handshake is complete), and its level in ptoLevel; 0 when no probe is due.
	 */
	private long getPtoTime(long now)
	{
		BackoffTimer backoff = conn.getBackoff();
		if (ackElicitingInFlight[0] + ackElicitingInFlight[1] + ackElicitingInFlight[2] == 0)
		{
			if (conn.isAddressValidated())
				return 0;

			// until the server has validated our address the client probes even with nothing in flight
			ptoLevel = conn.getTlsSession().hasHandshakeKeys() ? 1 : 0;
			return now + backoff.getProbeTimeout(0);
		}

		long time = 0;
		for (int level = 0; level < 3; level++)
		{
			// 1-RTT packets do not arm the probe timer until the handshake is complete.
			if (ackElicitingInFlight[level] == 0 || (level == 2 && conn.isHandshakeComplete() == false))
				continue;

			TransportParams peer = conn.getPeerParams();
			// max_ack_delay enters the timeout only for application data.
			long t = lastAckElicitingTime[level] + backoff.getProbeTimeout(level == 2 && peer != null ? peer.maxAckDelay : 0);
			if (time == 0 || t < time)
			{
				time = t;
				ptoLevel = level;
			}
		}

		return time;
	}

	private void setTimer(long now)
	{
		int level = getLossTimeLevel();
		// An armed loss timer takes precedence over the probe timer.
		timerDeadline = level >= 0 ? lossTime[level] : getPtoTime(now);
	}

	/**
	 * Runs on the sender thread: declares the losses the loss timer waited for, or sends a probe
	 * at the probe level and doubles the next probe timeout.
	 */
	public void onTimeout()
	{
		long now = System.currentTimeMillis();
		int level = getLossTimeLevel();
		// A loss timeout sends no probe and leaves the backoff count unchanged.
		if (level >= 0)
			reportLost(detectLost(level, now));
		else if (getPtoTime(now) > 0)
		{
			// Raised before the timer is reset, so the next probe timeout is already doubled.
			conn.getBackoff().ptoCount++;
			if (conn.isLogLossDetection())
				conn.logDebug("Probe timeout at level " + ptoLevel + ", backoff " + conn.getBackoff().ptoCount);

			conn.setSenderAction(ptoLevel, true);
		}

		setTimer(now);
	}

	/**
	 * Takes out the 1-RTT packets that carry frames of the stream.
	 */
	public Vector removeStreamPackets(long streamId)
	{
		Vector removed = new Vector();
		Vector list = sent[2];
		for (int i = 0; i < list.size(); i++)
		{
			Vector frames = ((SentPacket)list.elementAt(i)).packet.getFrames();
			for (int j = 0; j < frames.size(); j++)
			{
				Object f = frames.elementAt(j);
				if (f instanceof StreamFrame && ((StreamFrame)f).streamId == streamId)
				{
					removed.add(list.elementAt(i));
					// The break takes the packet out once, even when several of its frames belong
					// to the stream.
					remove(list, i--);
					break;
				}
			}
		}

		// The removed packets may have set the timer, so it is recomputed.
		setTimer(System.currentTimeMillis());
		return removed;
	}

	/**
	 * The oldest ack-eliciting packet of the level not acknowledged yet, or null.
	 */
	public SentPacket getUnackedPacket(int level)
	{
		Vector list = sent[level];
		for (int i = 0; i < list.size(); i++)
			if (((SentPacket)list.elementAt(i)).ackEliciting)
				return (SentPacket)list.elementAt(i);

		return null;
	}

	/**
	 * A packet sent at a level whose keys are already discarded (an ACK the sender had due) is
	 * dropped through the connection too, once it is counted, so it does not stay in flight.
	 */
	private void dropDiscarded()
	{
		for (int level = 0; level < 3; level++)
			if (discarded[level] && sent[level].isEmpty() == false)
				conn.discardKeys(level);
	}

	/**
	 * Drops every packet of the level, whose keys are discarded (RFC 9002 appendix A.11).
	 */
	public Vector discardPackets(int level)
	{
		Vector list = sent[level];
		// A fresh list is put in place, so the returned one belongs to the caller alone.
		sent[level] = new Vector();
		discarded[level] = true;
		ackElicitingInFlight[level] = 0;
		lossTime[level] = 0;
		lastAckElicitingTime[level] = 0;
		// Zeroed before setTimer, so the next probe timeout starts without backoff.
		conn.getBackoff().ptoCount = 0;
		setTimer(System.currentTimeMillis());
		return list;
	}
}
