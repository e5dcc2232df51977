package ValroLia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.junit.jupiter.api.Test;

public class QuicRecoveryTest
{
	static Packet packet(Packet p, long pn, Frame f)
	{
		p.setPacketNumber(pn);
		p.addFrame(f);
		return p;
	}

	static SentPacket sent(long time)
	{
		SentPacket sp = new SentPacket(packet(new AppPacket(), 0, new PingFrame()), time);
		// 1200 bytes, the unit used in all the congestion window arithmetic below.
		sp.size = 1200;
		return sp;
	}

	/**
	 * Raw Vector because the connection callbacks take a raw Vector.
	 */
	static Vector of(Object... items)
	{
		Vector v = new Vector();
		for (Object o : items)
			v.add(o);
		return v;
	}

	@Test
	public void flowControlLimits()
	{
		QuicConnection conn = new QuicConnection(null, null);
		StreamManager sm = new StreamManager(conn);
		sm.setMaxBidiStreams(1);
		QuicStream st = sm.openStream(true, true);
		assertEquals(0, st.getId());
		// With a limit of 1, only stream 0 can be opened.
		assertNull(sm.openStream(true, true));	// the peer's stream limit

		FlowController cf = conn.getFlowController();
		FlowController sf = st.getFlowController();
		cf.setSendLimit(1000);
		// Send limits only rise.
		cf.setSendLimit(500);	// a lower limit is ignored
		sf.setSendLimit(600);

		// the stream's credit takes 600 of 800 bytes; 135 comes after the write size is set, FIN is not applied
		QuicException e = assertThrows(QuicException.class, () -> st.write(new byte[800], 0, 800, true));
		assertEquals(135, e.getCode());
		assertEquals(600, st.getLastWriteSize());
		assertFalse(st.canWrite());
		assertTrue(sf.isBlocked());
		// A blocked state is reported once for each limit, then reads false.
		assertFalse(sf.isBlocked());	// once per limit
		assertFalse(cf.isBlocked());

		// a frame uses up the stream's and the connection's credit and fits its size
		StreamFrame f = st.nextFrame(500);
		// Frame headers take part of the 500 bytes, so a little less than 500 is data, and both
		// windows shrink by exactly that amount.
		assertTrue(f.getLength() <= 500 && f.getLength() > 480);
		assertFalse(f.isFin());
		assertEquals(1000 - f.data.length, cf.getSendWindow());
		assertEquals(600 - f.data.length, sf.getSendWindow());

		// now the connection limit holds the writer: 400 of 1000 are left
		sf.setSendLimit(2000);
		assertTrue(st.canWrite());
		e = assertThrows(QuicException.class, () -> st.write(new byte[500], 0, 500, false));
		assertEquals(400, st.getLastWriteSize());
		assertTrue(cf.isBlocked());
		assertFalse(sf.isBlocked());

		// receive side: an update once less than half of the window is left; a stream's bytes count for the connection
		sf.onDataReceived(200 * 1024);
		assertFalse(sf.needsWindowUpdate());
		sf.onDataReceived(100 * 1024);
		assertTrue(sf.needsWindowUpdate());
		assertFalse(cf.needsWindowUpdate());	// the connection raised its own window at once (MAX_DATA)
		assertEquals(300 * 1024 + 1024 * 1024, sf.getReceiveLimit());	// received + doubled window
		// Once the new limit is read, no further update is due.
		assertFalse(sf.needsWindowUpdate());
	}

	@Test
	public void streamReassemblyWithGapsAndDuplicates()
	{
		Vector finished = new Vector();
		QuicConnection conn = new QuicConnection(null, null)
		{
			public void onStreamFinished(long id)
			{
				finished.add(id);
			}
		};
		StreamManager sm = new StreamManager(conn);
		sm.setLocalMaxUniStreams(2);
		// Stream 3 is the peer's first unidirectional id, 7 its second, and 11 would be a third.
		assertNull(sm.createStream(0));		// our own id space
		assertNull(sm.createStream(11));	// beyond the streams we granted
		QuicStream st = sm.createStream(3);

		StreamFrame last = new StreamFrame(3, 6, "ghi".getBytes(), true);
		// onStreamFrame returns only the bytes that became readable in order, or null when none
		// did.
		assertNull(st.onStreamFrame(last));		// beyond a gap
		assertNull(st.onStreamFrame(last));		// duplicate
		assertEquals("abcd", new String(st.onStreamFrame(new StreamFrame(3, 0, "abcd".getBytes(), false))));
		// Bytes 1..2 were already delivered, so nothing is new.
		assertNull(st.onStreamFrame(new StreamFrame(3, 1, "bc".getBytes(), false)));
		assertEquals(0, st.getDirection());	// 4..5 missing: the FIN does not end it yet
		StreamFrame fill = new StreamFrame(3, 2, "cdef".getBytes(), false);
		// Only "ef" of the filling frame is new; the buffered "ghi" follows it.
		assertEquals("efghi", new String(st.onStreamFrame(fill)));
		assertEquals(3, st.getDirection());

		// the frame that filled the gap ends the stream once its packet is processed
		st.onPacketProcessed(fill);
		assertEquals(of(3L), finished);
		assertTrue(sm.isClosedStream(3));
		assertNull(sm.getStream(3));

		// a FIN without data gives the final size
		QuicStream st2 = sm.createStream(7);
		st2.onStreamFrame(new StreamFrame(7, 0, "xy".getBytes(), false));
		// An empty FIN at offset 3 fixes the final size at 3 bytes.
		st2.onPacketProcessed(new StreamFrame(7, 3, new byte[0], true));
		assertNotNull(sm.getStream(7));	// byte 2 missing
		assertEquals("z", new String(st2.onStreamFrame(new StreamFrame(7, 2, "z".getBytes(), false))));
		st2.onPacketProcessed(new StreamFrame(7, 2, "z".getBytes(), false));
		assertEquals(of(3L, 7L), finished);

		CryptoStream cs = new CryptoStream();
		// Past a gap it returns 1, for a repeat -1, and for in-order data 0.
		assertEquals(1, cs.add(3, "de".getBytes()));
		assertEquals(-1, cs.add(3, "de".getBytes()));
		assertEquals(0, cs.add(0, "abc".getBytes()));
		assertEquals("abcde", new String(cs.read()));
		assertEquals(5, cs.getTotalLength());
	}

	@Test
	public void ackRanges() throws Exception
	{
		AckManager am = new AckManager(new QuicConnection(null, null));

		// Initial: an ACK-only packet makes no ACK due, an ack-eliciting one at once
		am.onPacketReceived(packet(new InitialPacket(1), 0, new AckFrame(new long[] { 0, 0 }, 0)));
		assertNull(am.getAckFrame(0, true));
		am.onPacketReceived(packet(new InitialPacket(1), 1, new PingFrame()));
		// Ranges come in pairs of largest and smallest; 0..1 also covers the ACK-only packet 0.
		assertArrayEquals(new long[] { 1, 0 }, am.getAckFrame(0, true).ranges);
		assertNull(am.getAckFrame(0, true));

		// 1-RTT: one ack-eliciting packet waits for max_ack_delay, a second one makes the ACK due
		am.onPacketReceived(packet(new AppPacket(), 0, new PingFrame()));
		am.onPacketReceived(packet(new AppPacket(), 0, new PingFrame()));	// a replay counts once
		assertNull(am.getAckFrame(2, true));
		assertTrue(am.getAckStartTime() > 0);
		for (long pn : new long[] { 9, 1, 2, 6, 5 })
			am.onPacketReceived(packet(new AppPacket(), pn, new PingFrame()));
		AckFrame af = am.getAckFrame(2, true);
		// Received 0, 1, 2, 5, 6, 9 give the descending ranges 9..9, 6..5 and 2..0.
		assertArrayEquals(new long[] { 9, 9, 6, 5, 2, 0 }, af.ranges);
		assertEquals(0, am.getAckStartTime());

		// our ACK up to 6 was acknowledged: only later numbers are acknowledged again
		am.onAckFrameAcked(2, new AckFrame(new long[] { 6, 5, 2, 0 }, 0));
		am.onPacketReceived(packet(new AppPacket(), 4, new PingFrame()));	// below: ignored
		am.onPacketReceived(packet(new AppPacket(), 11, new PingFrame()));
		assertNull(am.getAckFrame(2, true));
		// The wait passes max_ack_delay, so the single ack-eliciting packet 11 makes the ACK due.
		Thread.sleep(AckManager.MAX_ACK_DELAY + 5);
		assertArrayEquals(new long[] { 11, 11, 9, 9 }, am.getAckFrame(2, true).ranges);
	}

	@Test
	public void lossThresholdsAndProbeTimeout() throws Exception
	{
		BackoffTimer b = new BackoffTimer();
		assertEquals(999, b.getProbeTimeout(0));	// 333 + 4 * 166.5 before any sample
		b.onRttSample(100, 0);
		// First sample: srtt 100 and rttvar 50, so 100 + 200 + 25 = 325.
		assertEquals(100 + 4 * 50 + 25, b.getProbeTimeout(25));
		b.ptoCount = 2;
		// Two probe timeouts double twice: 4 × 325 = 1300.
		assertEquals(4 * 325, b.getProbeTimeout(25));
		b.ptoCount = 0;
		// srtt = 7/8 × 100 + 1/8 × 120 = 102.5 and rttvar = 3/4 × 50 + 1/4 × 20 = 42.5, so 102.5 +
		// 170 = 272.5, rounded to 273.
		b.onRttSample(140, 20);		// adjusted by the ack delay to 120: srtt 102.5, rttvar 42.5
		assertEquals(273, b.getProbeTimeout(0));
		// 9/8 × 140 = 157.5, rounded to 158.
		assertEquals(158, b.getLossDelay());	// 9/8 * max(latest 140, srtt)

		Vector lost = new Vector();
		Vector acked = new Vector();
		QuicConnection conn = new QuicConnection(null, null)
		{
			public void onPacketsLost(Vector v)
			{
				for (Object o : v)
					lost.add(((SentPacket)o).packetNumber);
			}

			public void onPacketsAcked(Vector v)
			{
				for (Object o : v)
					acked.add(((SentPacket)o).packetNumber);
			}
		};
		LossDetector ld = new LossDetector(conn);
		long t0 = System.currentTimeMillis();
		for (int pn = 0; pn < 6; pn++)
			ld.onPacketSent(packet(new HandshakePacket(1), pn, new PingFrame()));
		long t1 = System.currentTimeMillis();
		// No RTT sample yet on this connection, so the timer is the send time plus 999.
		assertTrue(ld.timerDeadline >= t0 + 999 && ld.timerDeadline <= t1 + 999);

		// ACK of 4 about 200 ms later: 0 and 1 are lost by the packet threshold, 2 and 3 wait for the time threshold
		long now = t1 + 200;
		// Packets 3 or more numbers below 4 (0 and 1) are lost at once; the sample of about 200 ms
		// gives a loss delay of about 225 ms, so 2 and 3 expire about 25 ms after now.
		ld.onAckReceived(1, new AckFrame(new long[] { 4, 4 }, 0), now);
		assertEquals(of(0L, 1L), lost);
		assertEquals(of(4L), acked);
		assertTrue(ld.timerDeadline > now && ld.timerDeadline < now + 40);
		Thread.sleep(ld.timerDeadline - System.currentTimeMillis() + 2);
		ld.onTimeout();
		assertEquals(of(0L, 1L, 2L, 3L), lost);

		// 5 is left in flight: a probe timeout doubles the next one
		long pto = conn.getBackoff().getProbeTimeout(0);
		long deadline = ld.timerDeadline;
		ld.onTimeout();
		assertEquals(1, conn.getBackoff().ptoCount);
		assertEquals(deadline + pto, ld.timerDeadline);
		assertEquals(of(0L, 1L, 2L, 3L), lost);
	}

	@Test
	public void congestionWindowGrowsAndHalves()
	{
		CongestionController cc = new CongestionController(new QuicConnection(null, null));
		assertEquals(12000, cc.getAvailableWindow());	// min(10 * 1200, max(14720, 2 * 1200))
		long before = System.currentTimeMillis() - 1000;
		// 4 × 1200 = 4800 in flight; the available window is the congestion window minus this.
		cc.bytesInFlight = 4 * 1200;

		// slow start: the window grows by each acknowledged packet
		cc.onPacketsAcked(of(sent(before)));
		// 12000 + 1200 = 13200, with 4800 − 1200 = 3600 still in flight.
		assertEquals(13200 - 3600, cc.getAvailableWindow());

		// a loss halves it once per recovery period
		cc.onPacketsLost(of(sent(before)));
		// Halved to 6600, with 3600 − 1200 = 2400 in flight.
		assertEquals(6600 - 2400, cc.getAvailableWindow());
		cc.onPacketsLost(of(sent(before)));
		// A second loss in the same recovery period does not halve again; only the bytes in flight
		// drop.
		assertEquals(6600 - 1200, cc.getAvailableWindow());

		// packets sent before recovery do not grow it; later ones grow it by 1200 * size / window
		cc.onPacketsAcked(of(sent(before)));
		assertEquals(6600, cc.getAvailableWindow());
		cc.bytesInFlight = 1200;
		cc.onPacketsAcked(of(sent(System.currentTimeMillis() + 1000)));
		// 1200 × 1200 / 6600 is 218 in integer division, so the window becomes 6818 with nothing
		// in flight.
		assertEquals(6600 + 1200 * 1200 / 6600, cc.getAvailableWindow());
	}
}
