/*
 * Drives QuicConnection end to end against a local echo server that is started once for the class.
 * Each test builds a Client, connects, writes on streams and polls until the echoed bytes come
 * back with FIN. Client overrides the connection's callbacks to record stream data, finished ids,
 * events, log lines and errors in thread-safe collections, and it hooks sendDatagram and receive
 * so it can drop or hold datagrams. The tests read those collections through waitFinished, waitFor
 * and logged, because the connection's own threads fill them. Every test shares the static server
 * and port, and the server stops only after all tests have run.
 */
package ValroLia;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * End-to-end tests of QuicConnection against the Kwik echo server on 127.0.0.1.
 */
public class QuicConnectionTest
{
	static KwikEchoServer server;
	static int port;

	@BeforeAll
	static void start() throws Exception
	{
		server = new KwikEchoServer();
		// start returns the port the server listens on, and most tests connect there.
		port = server.start();
	}

	@AfterAll
	static void stop()
	{
		server.stop();
	}

	/** A caller's connection: accepts the test certificate and collects what the events hand over. */
	static class Client extends QuicConnection
	{
		/**
		 * Maps each stream id to the bytes received on it, appended in arrival order. It is a
		 * concurrent map because the connection's threads write to it while the test thread reads
		 * it.
		 */
		Map<Long, ByteArrayOutputStream> data = new ConcurrentHashMap<>();
		/**
		 * Holds the ids passed to onStreamFinished. waitFinished polls it, and one test counts how
		 * often a given id appears.
		 */
		Vector<Long> finished = new Vector<>();
		Vector<String> events = new Vector<>();
		Vector<String> log = new Vector<>();
		Vector<String> errors = new Vector<>();
		int dropOut, dropIn, sent, received;	// drop the 1st and then every n-th datagram (0: none)
		boolean refuseCertificate;
		volatile Vector<byte[]> held;	// while set, received datagrams wait here for the next doEvents

		Client()
		{
			super(null, null);
		}

		@Override
		public void onCertificateCheck(byte[] chain, String protocol, String cipherSuite, String serverName, boolean[] valid)
		{
			// Storing false in valid[0] makes the handshake fail. With refuseCertificate set, the
			// failed-connect test expects code 298 from connect.
			valid[0] = refuseCertificate == false;
		}

		@Override
		public void onStreamData(long id, byte[] buffer, int offset, int size)
		{
			// One stream's bytes can arrive over several calls. Each call appends buffer[offset,
			// offset + size) to that stream's buffer, creating the buffer on the first data.
			data.computeIfAbsent(id, k -> new ByteArrayOutputStream()).write(buffer, offset, size);
		}

		@Override
		public void onStreamFinished(long id)
		{
			finished.add(id);
		}

		@Override
		public void onEvent(int level, String text)
		{
			// Entries are stored as level:text. connectAndClose expects exactly the single entry
			// "0:" after a connect followed by a close.
			events.add(level + ":" + text);
		}

		@Override
		public void onError(int code, String text)
		{
			errors.add(code + " " + text);
		}

		@Override
		protected void sendDatagram(byte[] buf, int off, int len) throws Exception
		{
			// The counter is incremented before the test. With dropOut 7, sends numbered 1, 8, 15
			// and so on leave remainder 1 and are skipped, so the first datagram is always lost.
			if (dropOut == 0 || ++sent % dropOut != 1)
				super.sendDatagram(buf, off, len);
		}

		@Override
		public void receive(byte[] packet, String host, int port)
		{
			if (held != null)
				held.add(packet);
			else if (dropIn == 0 || ++received % dropIn != 1)
				super.receive(packet, host, port);
		}

		@Override
		public void doEvents()
		{
			// runs under the action's lock, so the held datagrams are processed before the sender
			Vector<byte[]> h = held;
			// held is read and then cleared before the replay, so datagrams arriving from now on
			// go straight to super.receive instead of piling up in the captured vector.
			held = null;
			if (h != null)
				h.forEach(d -> super.receive(d, "127.0.0.1", port));
			super.doEvents();
		}

		// a log line holding every part
		boolean logged(String... parts)
		{
			// Vector locks each call on itself but not iteration across calls. Streaming inside
			// the Vector's monitor keeps onLogEntry's add from changing the list mid-scan.
			synchronized (log)
			{
				// Returns true only if one single line contains every fragment; fragments spread
				// over different lines do not match.
				return log.stream().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains));
			}
		}

		@Override
		public void onLogEntry(int level, String entry, String type)
		{
			// Each line is the entry's type, a space, then the text, which is the form that logged
			// and the log-line checks match substrings against.
			log.add(type + " " + entry);
		}

		byte[] waitFinished(long id, int seconds) throws InterruptedException
		{
			// Polls every 10 ms until the id is finished or the deadline passes, then asserts. A
			// stream that finished with no data gives an empty array.
			long end = System.currentTimeMillis() + seconds * 1000L;
			while (finished.contains(id) == false && System.currentTimeMillis() < end)
				Thread.sleep(10);

			assertTrue(finished.contains(id), "stream " + id + " finished");
			return data.containsKey(id) ? data.get(id).toByteArray() : new byte[0];
		}

		long send(boolean bidi, byte[] d)
		{
			long id = bidi ? openStream() : openUnidirectionalStream();
			// The whole buffer is queued with FIN set, so the stream ends after this data and
			// waitFinished can see it finish.
			queueStreamData(id, d, 0, d.length, true);
			return id;
		}
	}

	// waits up to 2 s for done
	static void waitFor(java.util.function.BooleanSupplier done, String what) throws InterruptedException
	{
		// done is checked before each sleep, so a condition that is already true returns at once.
		// The assertion fails the test with the given text once 2 s have passed.
		long end = System.currentTimeMillis() + 2000;
		while (done.getAsBoolean() == false)
		{
			assertTrue(System.currentTimeMillis() < end, what);
			Thread.sleep(10);
		}
	}

	static int code(Runnable r)
	{
		// Runs r, asserts that it throws QuicException and returns the exception's code, so tests
		// can compare codes directly.
		return assertThrows(QuicException.class, r::run).getCode();
	}

	@Test
	public void connectAndClose()
	{
		Client c = new Client();
		c.connect("127.0.0.1", port);
		assertTrue(c.isConnected());
		long id = c.openStream();
		c.close();
		assertFalse(c.isConnected());
		assertEquals(Arrays.asList("0:"), c.events);
		// After close, a write to a stream opened on that connection is refused with code 1006.
		assertEquals(1006, code(() -> c.sendStreamData(id, new byte[] { 1 }, 0, 1)));
	}

	@Test
	public void echoOnTwoBidirectionalStreams() throws Exception
	{
		Client c = new Client();
		c.connect("127.0.0.1", port);
		long a = c.send(true, "first message".getBytes());
		long b = c.send(true, "second message".getBytes());
		assertNotEquals(a, b);
		assertEquals("first message", new String(c.waitFinished(a, 10)));
		assertEquals("second message", new String(c.waitFinished(b, 10)));
		// a blocking write of no bytes still sends its FIN
		long d = c.openStream();
		c.queueStreamData(d, "third".getBytes(), 0, 5, false);
		c.queueStreamData(d, new byte[0], 0, 0, true);
		assertEquals("third", new String(c.waitFinished(d, 10)));
		c.close();
	}

	@Test
	public void unidirectionalStream() throws Exception
	{
		Client c = new Client();
		c.connect("127.0.0.1", port);
		long id = c.send(false, "one way".getBytes());
		// In QUIC stream ids, the first client-initiated unidirectional stream is 2 and the first
		// server-initiated one is 3.
		assertEquals(2, id);
		// the server answers on its first unidirectional stream
		assertEquals("one way", new String(c.waitFinished(3, 10)));
		c.close();
	}

	@Test
	public void transferBeyondFlowControlWindows() throws Exception
	{
		Client c = new Client();
		c.connect("127.0.0.1", port);
		// 1536 KiB is three times the 512 KiB windows, so the transfer can only complete if window
		// updates keep arriving on both sides.
		echo(c, 1536 * 1024);	// beyond both sides' 512 KiB stream and connection windows
		c.close();
	}

	@Test
	public void writeAfterStreamCloseIsRefused() throws Exception
	{
		Client c = new Client();
		c.connect("127.0.0.1", port);
		long id = c.openStream();
		c.sendStreamData(id, "x".getBytes(), 0, 1);
		c.closeStream(id, 0);
		// After closeStream with code 0, a further write is refused with code 202.
		assertEquals(202, code(() -> c.sendStreamData(id, "y".getBytes(), 0, 1)));
		c.close();
	}

	@Test
	public void streamClosedWithACodeSendsResetAndStopSending() throws Exception
	{
		Client c = new Client();
		c.connect("127.0.0.1", port);
		c.config("LogLevel=2");
		long id = c.openStream();
		// the server's ACK and echo of the data reach the stream just after it is closed
		c.held = new Vector<>();
		// FIN stays false, so the stream remains open. The sleep lets the server's replies arrive
		// and collect in held before the close.
		c.sendStreamDataNow(id, new byte[3000], 0, 3000, false);
		Thread.sleep(500);
		assertFalse(c.held.isEmpty());
		// The nonzero code 9 is the error value that the log check expects in both the
		// RESET_STREAM and the STOP_SENDING line.
		c.closeStream(id, 9);
		assertTrue(c.logged("==>", "RESET_STREAM id=" + id + " error=9", "STOP_SENDING id=" + id + " error=9"),
				"RESET_STREAM and STOP_SENDING sent");
		// The held replies are replayed by the next doEvents after the close. The stream must
		// still count as finished exactly once.
		assertEquals(1, java.util.Collections.frequency(c.finished, id));
		assertEquals(202, code(() -> c.sendStreamData(id, "y".getBytes(), 0, 1)));
		// A new echo shows the connection still works beside the reset stream.
		echo(c, 100);
		c.close();
	}

	static void echo(Client c, int size) throws Exception
	{
		byte[] d = new byte[size];
		// Seeding Random with the size makes the payload the same on every run for a given size.
		new Random(size).nextBytes(d);
		assertArrayEquals(d, c.waitFinished(c.send(true, d), 30));
	}

	@Test
	public void transferArrivesWholeWhenDatagramsAreLost() throws Exception
	{
		Client c = new Client();
		// Outgoing datagrams 1, 8, 15 and so on, and incoming datagrams 1, 6, 11 and so on, are
		// dropped. This includes the very first datagram each way, so loss recovery runs during
		// the handshake as well as during the transfer.
		c.dropOut = 7;
		c.dropIn = 5;
		c.config("LogLevel=3");
		c.connect("127.0.0.1", port);
		echo(c, 200 * 1024);
		assertTrue(c.logged("Lost "), "losses detected");
		// a lost packet of a stream that has finished and is gone leaves nothing to resend
		long gone = c.send(true, "x".getBytes());
		c.waitFinished(gone, 10);
		waitFor(() -> c.getStream(gone) == null, "the finished stream is removed");
		AppPacket lost = new AppPacket();
		lost.addFrame(new StreamFrame(gone, 0, "x".getBytes(), true));
		// onPacketsLost is called while holding the connection's lock, because the connection's
		// threads may be running. The lost packet carries only a STREAM frame for the stream that
		// was just removed.
		synchronized (c.lock)
		{
			c.onPacketsLost(new Vector<>(Arrays.asList(new SentPacket(lost, 0))));
		}
		// The echo afterwards checks that the connection still carries data after that loss
		// report.
		echo(c, 100);
		c.close();
	}

	@Test
	public void versionNegotiationFromAnUnknownVersion() throws Exception
	{
		Client c = new Client();
		// The server does not support this version. connect has to switch to one the server
		// offers, and the assertion accepts either 1 or 0x6b3343cf.
		c.setVersion(0x1a2a3a4a);
		c.connect("127.0.0.1", port);
		assertTrue(c.getVersion() == 1 || c.getVersion() == 0x6b3343cf, "version " + c.getVersion());
		echo(c, 100);
		c.close();
	}

	@Test
	public void retryTokenIsTaken() throws Exception
	{
		// Connections to this server go through a Retry, as the log checks below expect.
		KwikEchoServer retry = new KwikEchoServer("hq-interop", true);
		Client c = new Client();
		c.config("LogLevel=3");
		int retryPort = retry.start();
		c.connect("127.0.0.1", retryPort);
		// the Initial after the Retry goes on with the next packet number (read under the log's
		// lock, as the connection's threads go on logging)
		synchronized (c.log)
		{
			// dropWhile skips every line before the first <==Retry. The first ==>Initial after it
			// must carry packet number 1, one past the Initial sent before the Retry.
			assertTrue(c.log.stream().dropWhile(l -> l.contains("<==Retry") == false).filter(l -> l.contains("==>Initial"))
					.findFirst().get().contains("pn=1 "));
		}
		echo(c, 100);
		assertTrue(c.logged("in flight=0,"), "the first Initial left the flight");
		// a second Retry is ignored and leaves the connection's ids and loss state as they were
		c.receive(QuicWireTest.hex(QuicWireTest.RETRY), "127.0.0.1", retryPort);
		assertTrue(c.errors.contains("1002 Ignore duplicated RETRY packet."));
		echo(c, 100);
		c.close();
		retry.stop();
	}

	@Test
	public void failedConnectsEndPromptlyAndStopTheSender() throws Exception
	{
		// A bound socket that never answers, so connects to it can only time out.
		try (DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0)))
		{
			// ConnectionTimeout, the action Timeout, a cipher suite TLS can't start, a refused certificate
			String[][] cases = { { "ConnectionTimeout=2", "201" }, { "Timeout=1", "201" },
					{ "EnabledCipherSuites=TLS_NO_SUCH_SUITE", "-1" }, { "", "298" } };
			for (String[] kase : cases)
			{
				Client c = new Client();
				// ConnectionTimeout=10 is the baseline, and the case's own option is applied after
				// it. Only the first case shortens it, so the Timeout=1 case must fail through the
				// action timeout.
				c.config("ConnectionTimeout=10");
				if (kase[0].isEmpty())
					c.refuseCertificate = true;
				else
					c.config(kase[0]);
				long start = System.currentTimeMillis();
				// Only the refused-certificate case reaches the echo server; every other case
				// targets the silent socket.
				int target = kase[1].equals("298") ? port : silent.getLocalPort();
				assertEquals(Integer.parseInt(kase[1]), code(() -> c.connect("127.0.0.1", target)), kase[0]);
				long took = System.currentTimeMillis() - start;
				boolean waits = kase[0].startsWith("ConnectionTimeout");
				// With ConnectionTimeout=2, connect must take about 2 s (between 1.9 and 6 s). The
				// other cases must fail within 3 s, long before the 10 s baseline.
				assertTrue(waits ? took >= 1900 && took < 6000 : took < 3000, kase[0] + " took " + took);
				// the failed connect leaves no sender thread behind
				waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("QUIC-Sender")),
						kase[0] + ": sender thread stopped");
			}
		}
	}

	@Test
	public void streamFrameForAClosedStreamLeavesTheRestOfItsPacket() throws Exception
	{
		Client c = new Client();
		c.connect("127.0.0.1", port);
		long closed = c.send(true, "x".getBytes());
		c.waitFinished(closed, 10);
		long open = c.openStream();
		c.config("LogLevel=2");
		c.config("MaxCloseDelay=0");
		// a server packet with a frame for the closed stream, then data for the open one; the test
		// seals it with a 1-RTT secret that it sets for both sides
		byte[] secret = new byte[32];
		AppPacket p = new AppPacket();
		p.setConnectionId(new byte[ConnectionIds.LENGTH]);
		// The ACK check below looks for this number as the range [1000, 1000.
		p.setPacketNumber(1000);
		p.addFrame(new StreamFrame(closed, 0, "x".getBytes(), true));
		p.addFrame(new StreamFrame(open, 0, "more".getBytes(), false));
		PacketBuffer b = new PacketBuffer(new byte[1500]);
		b.reset();
		synchronized (c.lock)
		{
			// The keys are installed, the packet sealed and the packet received all inside the
			// lock, so the connection's threads cannot use the session in between. Level 2 serves
			// here as the 1-RTT level for both directions.
			c.getTlsSession().setKeys(2, tech.kwik.agent15.TlsConstants.CipherSuite.TLS_AES_128_GCM_SHA256, secret, secret);
			p.encode(b, c.getTlsSession());
			c.receive(b.toArray(), "127.0.0.1", port);
		}
		// receive ran on this thread, so the open stream's data is already stored. The frame for
		// the closed stream was passed over without discarding the frame after it.
		assertEquals("more", String.valueOf(c.data.get(open)));
		waitFor(() -> c.logged("ACK [1000, 1000"), "the packet is acknowledged");
		c.close();
	}

	@Test
	public void idleTimeoutAndKeepAlive() throws Exception
	{
		Client idle = new Client();
		Client kept = new Client();
		kept.config("KeepAlive=True");
		for (Client c : new Client[] { idle, kept })
		{
			// Both connections use a 1.5 s idle timeout. The 4 s sleep goes well past it, so idle
			// closes with 1005 while kept, which sends keep-alives, stays connected.
			c.config("IdleTimeout=1500");
			c.connect("127.0.0.1", port);
		}
		Thread.sleep(4000);
		assertFalse(idle.isConnected());
		assertEquals(Arrays.asList("1005 Idle timeout"), idle.errors);
		assertTrue(kept.isConnected());
		echo(kept, 100);
		kept.close();
	}

	@Test
	public void optionsAndNegotiatedValues() throws Exception
	{
		Client c = new Client();
		String[] options = { "ConnectionTimeout=7", "IdleTimeout=20000", "KeepAlive=True", "LogCongestionControl=False",
				"LogFlowControl=False", "LogRTT=False", "LogLossDetection=False", "LogReceivedPackets=False",
				"UseBidirectionalStream=False", "MaxCloseDelay=2", "EnabledCipherSuites=TLS_AES_256_GCM_SHA384" };
		for (String o : options)
		{
			String[] nv = o.split("=");
			c.config(o);
			// Each option is read back by its lowercased name and returns the value exactly as
			// set. For example, ConnectionTimeout=7 reads back as "7".
			assertEquals(nv[1], c.config(nv[0].toLowerCase()), nv[0]);
		}
		// Before connect nothing has been negotiated, so the negotiated suite reads as empty.
		assertEquals("", c.config("SSLNegotiatedCipherSuite"));
		c.config("LogLevel=3");
		// Four of the log areas switched off above are switched back on while LogRTT stays off, so
		// the log checks below can tell enabled areas from disabled ones.
		for (String o : new String[] { "LogCongestionControl", "LogFlowControl", "LogLossDetection", "LogReceivedPackets" })
			c.config(o + "=true");
		c.connect("127.0.0.1", port);

		String[][] negotiated = { { "SSLNegotiatedVersion", "TLS1.3" }, { "SSLNegotiatedCipherSuite", "TLS_AES_256_GCM_SHA384" },
				{ "SSLNegotiatedCipher", "AES" }, { "SSLNegotiatedCipherEncAlg", "AES" }, { "SSLNegotiatedKeySize", "256" },
				{ "SSLNegotiatedKeyExchange", "ECDHE" }, { "SSLNegotiatedKeyExchangeSize", "256" } };
		for (String[] nv : negotiated)
			assertEquals(nv[1], c.config(nv[0]), nv[0]);

		// UseBidirectionalStream=False: openStream gives a unidirectional stream
		assertEquals(2, c.send(true, "x".getBytes()));
		assertEquals("x", new String(c.waitFinished(3, 10)));
		for (String area : new String[] { "Congestion control", "Flow control", "Received packet" })
			assertTrue(c.logged(area), area);
		assertFalse(c.logged("RTT: "));	// LogRTT stayed off
		c.close();
	}

	@Test
	public void versionChoiceFromVersionNegotiation()
	{
		Client c = new Client();
		c.setVersion(0x1a2a3a4a);
		// the first version in the server's list that this side supports; the current one listed, or none, is an error
		int[][] lists = { { 0x0a0a0a0a, 0x6b3343cf, 1 }, { 0x6b3343cf }, { 0x0a0a0a0a } };
		for (int[] versions : lists)
		{
			PacketBuffer b = new PacketBuffer(new byte[64]);
			// The packet is a first byte, a version field of 0 (which marks Version Negotiation in
			// QUIC), zero-length destination and source connection ids, then the listed versions
			// as 4-byte values.
			b.writeByte(0xc5);
			b.writeLong(0, 4);
			b.writeByte(0);
			b.writeByte(0);
			for (int v : versions)
				b.writeLong(v, 4);
			c.receive(b.toArray(), "127.0.0.1", port);
			// The first list yields 0x6b3343cf as its first supported entry. The other two lists
			// leave the version unchanged and only add errors.
			assertEquals(0x6b3343cf, c.getVersion());
		}
		// The errors follow the order of the lists: the list naming only the current version gives
		// the first error, and the list with no supported version gives the second.
		assertEquals(Arrays.asList("1999 Invalid supported versions in VersionNegotiation packet", "1999 Unsupported QUIC version"), c.errors);
	}
}
