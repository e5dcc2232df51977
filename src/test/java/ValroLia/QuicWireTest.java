/*
 * Checks the QUIC wire layer against the RFC 9000 and RFC 9001 test vectors and against its own
 * round trips. Variable-length integers, frames and packet headers are read from and written to
 * PacketBuffer, and each test compares both directions byte for byte. The Initial test derives
 * keys on a TlsSession from the client's destination connection ID. It then encodes and protects a
 * client packet and parses and decrypts the server's, so packet protection is covered from both
 * sides. hex turns the vectors into bytes and encode renders a single frame.
 */
package ValroLia;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

public class QuicWireTest
{
	// RFC 9001 A.4: a Retry
	static final String RETRY = "ff000000010008f067a5502a4262b5746f6b656e04a265ba2eff4d829058fb3f0f2496ba";

	/**
	 * Reads two hex digits per byte, so the string must have even length; an odd trailing digit is
	 * dropped and a non-hex digit throws NumberFormatException. Values above 0x7f wrap to negative
	 * bytes through the cast, which is what the array comparisons expect.
	 */
	static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Writes one frame into a fresh buffer and returns its bytes; the round-trip test uses it to
	 * compare a frame with its parsed copy and with its own getLength.
	 */
	static byte[] encode(Frame f)
	{
		PacketBuffer b = new PacketBuffer(new byte[0]);
		f.encode(b);
		return b.toArray();
	}

	@Test
	public void variableLengthIntegers()
	{
		// RFC 9000 A.1
		String[] wire = { "c2197c5eff14e88c", "9d7f3e7d", "7bbd", "25", "4025" };
		// The fifth vector is a two-byte encoding of 37, the same value as the fourth, so reading
		// must accept a longer form than needed while writing still produces the one-byte form.
		long[] values = { 151288809941952652L, 494878333L, 15293L, 37L, 37L };
		for (int i = 0; i < wire.length; i++)
		{
			PacketBuffer r = new PacketBuffer(hex(wire[i]));
			assertEquals(values[i], r.readVarInt());
			assertEquals(0, r.remaining());

			PacketBuffer w = new PacketBuffer(new byte[0]);
			w.writeVarInt(values[i]);
			assertArrayEquals(hex(i == 4 ? "25" : wire[i]), w.toArray());	// shortest form
		}
		// Each value sits one past the top of a shorter form: one byte holds up to 63, two up to
		// 16383 and four up to 2^30 - 1, so 64, 16384 and 2^30 need 2, 4 and 8 bytes.
		assertEquals(2, PacketBuffer.varIntLength(63 + 1));
		assertEquals(4, PacketBuffer.varIntLength(16384));
		assertEquals(8, PacketBuffer.varIntLength(1L << 30));
		// The first byte announces a four-byte integer but only three bytes follow, so reading
		// must throw rather than return a partial value.
		assertThrows(QuicException.class, () -> new PacketBuffer(hex("9d7f3e")).readVarInt());
	}

	@Test
	public void framesRoundTrip() throws Exception
	{
		// Optional parts appear both present and absent, and MAX_STREAMS and STREAMS_BLOCKED
		// appear in both directions, because the type byte of these frames encodes those choices;
		// frames[2], frames[7] and frames[20] are reused below, so positions matter.
		Frame[] frames = { new PaddingFrame(3), new PingFrame(), new AckFrame(new long[] { 10, 8, 5, 5, 2, 0 }, 25),
				new ResetStreamFrame(4, 7, 1000), new StopSendingFrame(8, 3), new CryptoFrame(70000, new byte[300]),
				new NewTokenFrame(hex("0102")), new StreamFrame(6, 1200, "hello".getBytes(), true),
				new StreamFrame(0, 0, new byte[0], false), new MaxDataFrame(524288), new MaxStreamDataFrame(4, 65536),
				new MaxStreamsFrame(true, 100), new MaxStreamsFrame(false, 3), new DataBlockedFrame(99),
				new StreamDataBlockedFrame(4, 16384), new StreamsBlockedFrame(false, 9),
				new NewConnectionIdFrame(1, 0, hex("a1a2a3a4"), new byte[16]), new RetireConnectionIdFrame(2),
				new PathChallengeFrame(hex("0102030405060708")), new PathResponseFrame(hex("0807060504030201")),
				new ConnectionCloseFrame(28, 10, "bad", 6), new ConnectionCloseFrame(29, 0L, "", 0), new HandshakeDoneFrame() };
		// Each frame must meet four rules: getLength equals the encoded size, parsing consumes
		// exactly those bytes, the parsed frame has the same class and type, and re-encoding it
		// gives identical bytes.
		for (Frame f : frames)
		{
			byte[] wire = encode(f);
			assertEquals(wire.length, f.getLength(), f.toString());
			PacketBuffer b = new PacketBuffer(wire);
			Frame g = Frame.parse(b);
			assertEquals(0, b.remaining(), f.toString());
			assertSame(f.getClass(), g.getClass());
			assertEquals(f.getType(), g.getType());
			assertArrayEquals(wire, encode(g), f.toString());
		}

		assertArrayEquals(hex("020a19020201000102"), encode(frames[2]));	// largest, delay, count, first, (gap, length)*
		assertArrayEquals(hex("0f0644b00568656c6c6f"), encode(frames[7]));
		// The ranges array holds descending high/low pairs, here 10..8, 5..5 and 2..0, so 9, 5 and
		// 0 are acknowledged while 11 lies above, 6 lies in a gap and 3 lies in the other gap.
		AckFrame ack = (AckFrame)Frame.parse(new PacketBuffer(encode(frames[2])));
		assertArrayEquals(new long[] { 10, 8, 5, 5, 2, 0 }, ack.ranges);
		assertTrue(ack.acknowledges(5) && ack.acknowledges(0) && ack.acknowledges(9));
		assertFalse(ack.acknowledges(6) || ack.acknowledges(11) || ack.acknowledges(3));
		assertEquals(0x0f, frames[7].getType());
		assertEquals("bad", ((ConnectionCloseFrame)Frame.parse(new PacketBuffer(encode(frames[20])))).getReasonPhrase());
		// A negative padding count yields a zero length, not a negative one.
		assertEquals(0, new PaddingFrame(-5).getLength());

		// STREAM without OFF and LEN: offset 0, data to the end of the packet
		StreamFrame sf = (StreamFrame)Frame.parse(new PacketBuffer(hex("09046162")));
		assertEquals(4, sf.streamId);
		assertFalse(sf.hasOffset());
		assertTrue(sf.isFin());
		assertEquals("ab", new String(sf.data));
		// ACK_ECN: type 3, the ECN counts are consumed
		PacketBuffer ecn = new PacketBuffer(hex("03050000000102031e"));
		// Both parses share one buffer, so the second starts where the first stopped; finding a
		// frame of type 30 there shows the ECN counts were read past rather than left in place.
		assertEquals(3, Frame.parse(ecn).getType());
		assertEquals(30, Frame.parse(ecn).getType());
		// unknown type, truncated frame
		assertThrows(QuicException.class, () -> Frame.parse(new PacketBuffer(hex("1f"))));
		// A frame that ends before its declared contents is reported as a QuicException, just like
		// an unknown type.
		assertThrows(QuicException.class, () -> Frame.parse(new PacketBuffer(hex("0600050102"))));
	}

	@Test
	public void packetNumbersAndHeaders() throws Exception
	{
		// RFC 9000 A.3, then wrapping both ways, both window edges, the first packet of a space
		assertEquals(0xa82f9b32L, Packet.decodePacketNumber(0xa82f30eaL, 0x9b32, 16));
		// By the RFC algorithm the expected number is largest + 1 and the window is 2^bits, here
		// 256 with a half window of 128. For 0x200 and 0xff the candidate 0x2ff lies more than 128
		// above 0x201, so one window is taken off, giving 0x1ff = 511.
		assertEquals(511, Packet.decodePacketNumber(0x200, 0xff, 8));
		// The candidate 0x202 is at least 128 below the expected 0x2f1, so a window is added:
		// 0x302 = 770.
		assertEquals(770, Packet.decodePacketNumber(0x2f0, 0x02, 8));
		// The candidate 0x100 equals the expected 0x180 minus 128, exactly the lower edge, and is
		// moved up a window to 512.
		assertEquals(512, Packet.decodePacketNumber(0x17f, 0x00, 8));
		// The candidate 0x180 equals the expected 0x100 plus 128, the upper edge, and is kept as
		// 384.
		assertEquals(384, Packet.decodePacketNumber(0xff, 0x80, 8));
		// With a largest of -1 the expected number is 0, so the first packet of a space decodes to
		// 0.
		assertEquals(0, Packet.decodePacketNumber(-1, 0, 8));

		// header types without the protected bits, v2 types mapped to v1, cursor unmoved
		String[] first = { "e3000000010000", "c1000000010000", "f06b3343cf0000", "d06b3343cf0000", "80000000000000", "5f0102" };
		int[] types = { 0xE0, 0xC0, 0xE0, 0xC0, 0x80, 0x40 };
		for (int i = 0; i < first.length; i++)
		{
			PacketBuffer b = new PacketBuffer(hex(first[i]));
			assertEquals(types[i], Packet.peekHeaderType(b));
			// Peeking must leave the position at 0 so that the full parse can still read the first
			// byte.
			assertEquals(0, b.getPosition());
		}

		PacketBuffer rb = new PacketBuffer(hex(RETRY));
		// A Retry has no protected payload, so it parses without a TlsSession.
		RetryPacket retry = (RetryPacket)Packet.parse(rb, null);
		assertEquals(0, rb.remaining());
		assertArrayEquals(hex("f067a5502a4262b5"), retry.getSourceConnectionId());
		assertEquals("token", new String(retry.getToken()));
		assertArrayEquals(hex("04a265ba2eff4d829058fb3f0f2496ba"), retry.getIntegrityTag());
		// The pseudo packet is the Retry bytes up to, but not including, the 16-byte integrity
		// tag.
		assertArrayEquals(hex("ff000000010008f067a5502a4262b5746f6b656e"), retry.getPseudoPacket());

		// Version Negotiation
		PacketBuffer vb = new PacketBuffer(hex("8a000000000401020304040a0b0c0d6b3343cf00000001"));
		// Version Negotiation also parses without keys, and every byte after the connection IDs
		// must be taken as a version, leaving nothing behind.
		VersionNegotiationPacket vn = (VersionNegotiationPacket)Packet.parse(vb, null);
		assertArrayEquals(new long[] { 0x6b3343cfL, 1L }, vn.getSupportedVersions());
		assertEquals(0, vb.remaining());
	}

	@Test
	public void rfc9001InitialPackets() throws Exception
	{
		// The connection is built with null arguments only to reach its TlsSession; the Initial
		// keys come from the client's destination connection ID alone.
		TlsSession tls = new QuicConnection(null, null).getTlsSession();
		tls.deriveInitialKeys(hex("8394c8f03e515708"));

		// A.2: the client Initial, packet number 2, the CRYPTO frame padded to 1162 payload bytes
		byte[] crypto = hex("060040f1010000ed0303ebf8fa56f12939b9584a3896472ec40bb863cfd3e86804fe3a47f06a2b69484c"
				+ "00000413011302010000c000000010000e00000b6578616d706c652e636f6dff01000100000a00080006001d0017001800"
				+ "100007000504616c706e000500050100000000003300260024001d00209370b2c9caa47fbabaf4559fedba753de171fa71"
				+ "f50f1ce15d43e994ec74d748002b0003020304000d0010000e0403050306030203080408050806002d00020101001c0002"
				+ "4001003900320408ffffffffffffffff05048000ffff07048000ffff0801100104800075300901100f088394c8f03e5157"
				+ "0806048000ffff");
		InitialPacket ip = new InitialPacket(1);
		ip.setDestinationConnectionId(hex("8394c8f03e515708"));
		ip.setPacketNumber(2);
		// The vector's first four bytes are the CRYPTO frame header, so the frame is rebuilt from
		// the data after them at offset 0. The padding then fills the payload up to 1162 bytes,
		// given that the re-encoded header again takes four bytes.
		ip.addFrame(new CryptoFrame(0, Arrays.copyOfRange(crypto, 4, crypto.length)));
		ip.addFrame(new PaddingFrame(1162 - crypto.length));
		PacketBuffer b = new PacketBuffer(new byte[1500]);
		// reset comes before encode so that toArray yields only what encode writes, as the length
		// check below requires.
		b.reset();
		ip.encode(b, tls);
		byte[] out = b.toArray();
		// 22 header bytes, the 1162-byte payload and the 16-byte AEAD tag.
		assertEquals(22 + 1162 + 16, out.length);
		assertEquals(out.length, ip.getSize());
		// The first 32 bytes cover the protected header and the start of the encrypted payload,
		// and the last 16 are the tag, so both header protection and payload encryption are
		// checked.
		assertArrayEquals(hex("c000000001088394c8f03e5157080000449e7b9aec34d1b1c98dd7689fb8ec11"), Arrays.copyOf(out, 32));
		assertArrayEquals(hex("e221af44860018ab0856972e194cd934"), Arrays.copyOfRange(out, out.length - 16, out.length));

		// A.3: the server Initial (2-byte packet number 1) holds an ACK and a CRYPTO frame
		PacketBuffer sb = new PacketBuffer(hex("cf000000010008f067a5502a4262b5004075c0d95a482cd0991cd25b0aac406a5816b6394100"
				+ "f37a1c69797554780bb38cc5a99f5ede4cf73c3ec2493a1839b3dbcba3f6ea46c5b7684df3548e7ddeb9c3bf9c73cc3f3bd"
				+ "ed74b562bfb19fb84022f8ef4cdd93795d77d06edbb7aaf2f58891850abbdca3d20398c276456cbc42158407dd074ee"));
		// Parsing with the session removes header protection, recovers the two-byte packet number
		// and decrypts the payload into frames.
		InitialPacket sp = (InitialPacket)Packet.parse(sb, tls);
		assertEquals(0, sb.remaining());
		assertEquals(1, sp.getPacketNumber());
		assertArrayEquals(hex("f067a5502a4262b5"), sp.getSourceConnectionId());
		assertEquals(0, ((AckFrame)sp.getFrames().elementAt(0)).getLargest());
		CryptoFrame cf = (CryptoFrame)sp.getFrames().elementAt(1);
		assertEquals(90, cf.data.length);
		// Only the length and first bytes of the CRYPTO data are checked, which is enough to show
		// that decryption and frame splitting landed at the right offsets.
		assertArrayEquals(hex("02000056"), Arrays.copyOf(cf.data, 4));
	}
}
