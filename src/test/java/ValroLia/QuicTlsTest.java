/*
 * Checks TlsSession's QUIC packet protection against fixed expected bytes: Initial key derivation,
 * header protection masks and AEAD sealing and opening for versions 1 and 0x6b3343cf, ChaCha20
 * keys, Retry integrity tags, and the transport parameters carried in the ClientHello. Each
 * session comes from a fresh QuicConnection whose version is set before the session is fetched,
 * because the version selects the Initial salt and labels. One check rebuilds the client's AES-GCM
 * seal with the JDK Cipher and compares it with encryptPayload.
 */
package ValroLia;

import static ValroLia.QuicWireTest.hex;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import tech.kwik.agent15.engine.TlsMessageParser;
import tech.kwik.agent15.extension.ApplicationLayerProtocolNegotiationExtension;
import tech.kwik.agent15.extension.Extension;
import tech.kwik.agent15.extension.UnknownExtension;
import tech.kwik.agent15.handshake.ClientHello;

class QuicTlsTest
{
	/**
	 * The destination connection id for every Initial key derivation. It is also the plaintext in
	 * the AES-GCM comparison.
	 */
	static final byte[] DCID = hex("8394c8f03e515708");

	static TlsSession session(int version)
	{
		QuicConnection conn = new QuicConnection(null, null);
		conn.setVersion(version);
		return conn.getTlsSession();
	}

	@Test
	void initialKeysFollowRfc9001AppendixA() throws Exception
	{
		TlsSession tls = session(1);
		// No Initial keys exist until deriveInitialKeys runs.
		assertFalse(tls.hasKeys(0));
		tls.deriveInitialKeys(DCID);

		// A.2 and A.3: header protection masks from the client and the server hp keys
		assertArrayEquals(hex("437b9aec36"), tls.headerProtectionMask(0, hex("d1b1c98dd7689fb8ec11d242b123dc9b"), true));
		assertArrayEquals(hex("2ec0d8356a"), tls.headerProtectionMask(0, hex("2cd0991cd25b0aac406a5816b6394100"), false));

		// A.3: the server's Initial opens with the server key and iv
		byte[] header = hex("c1000000010008f067a5502a4262b50040750001");
		byte[] sealed = hex("5a482cd0991cd25b0aac406a5816b6394100f37a1c69797554780bb38cc5a99f5ede4cf73c3ec2493a1839b3"
				+ "dbcba3f6ea46c5b7684df3548e7ddeb9c3bf9c73cc3f3bded74b562bfb19fb84022f8ef4cdd93795d77d06edbb7aaf2f"
				+ "58891850abbdca3d20398c276456cbc42158407dd074ee");
		assertArrayEquals(hex("02000000000600405a020000560303eefce7f7b37ba1d1632e96677825ddf73988cfc79825df566dc5430b9a"
				+ "045a1200130100002e00330024001d00209d3c940d89690b84d08a60993c144eca684d1081287c834d5311bcf32bb9da1a"
				+ "002b00020304"), tls.decryptPayload(0, 1, header, sealed));
		// Flipping one ciphertext byte must make authentication fail. Opening with level 1, whose
		// keys were never set, must throw as well.
		sealed[5] ^= 1;
		assertThrows(Exception.class, () -> tls.decryptPayload(0, 1, header, sealed));
		assertThrows(Exception.class, () -> tls.decryptPayload(1, 1, header, sealed));

		// A.1: client key fa04...5c and iv, packet number 2 in the nonce
		byte[] clientHeader = hex("c300000001088394c8f03e5157080000449e00000002");
		// The expected bytes are built independently as AES-GCM with a 128-bit tag, the header as
		// AAD and a nonce equal to the client iv XOR packet number 2, which encryptPayload has to
		// form from its own derived keys.
		Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("1f5618da7f60945e5304e2d190aad669"), "AES"),
				new GCMParameterSpec(128, hex("fa044b2f42a3fd3b46fb255e")));
		aes.updateAAD(clientHeader);
		assertArrayEquals(aes.doFinal(DCID), tls.encryptPayload(0, 2, clientHeader, DCID));

		// RFC 9369 A.3: QUIC v2 salt and "quicv2 hp" label
		TlsSession v2 = session(0x6b3343cf);
		v2.deriveInitialKeys(DCID);
		assertArrayEquals(hex("4dd92e91ea"), v2.headerProtectionMask(0, hex("6f05d8a4398c47089698baeea26b91eb"), false));
	}

	@Test
	void chachaProtectionFollowsRfc9001AppendixA5() throws Exception
	{
		TlsSession tls = session(1);
		byte[] secret = hex("9ac4f4f22615332042d6502614826c1a4790c5e18f2d44d01703159bc6ce7ff1");
		// The same secret serves both directions at level 2, so one session can seal a packet and
		// also compute its own mask.
		tls.setKeys(2, tech.kwik.agent15.TlsConstants.CipherSuite.TLS_CHACHA20_POLY1305_SHA256, secret, secret);
		assertTrue(tls.hasAppKeys());
		// Packet number 654360564 needs several bytes, so the nonce XOR reaches beyond the iv's
		// last byte.
		assertArrayEquals(hex("655e5cd55c41f69080575d7999c25a5bfb"), tls.encryptPayload(2, 654360564, hex("4200bff4"), hex("01")));
		assertArrayEquals(hex("aefefe7d03"), tls.headerProtectionMask(2, hex("5e5cd55c41f69080575d7999c25a5bfb"), true));
	}

	@Test
	void retryIntegrityTagFollowsRfc9001And9369()
	{
		byte[] tag = session(1).computeRetryIntegrityTag(DCID, hex("ff000000010008f067a5502a4262b5746f6b656e"));
		assertArrayEquals(hex("04a265ba2eff4d829058fb3f0f2496ba"), tag);
		assertArrayEquals(hex("c8646ce8bfe33952d955543665dcc7b6"),
				session(0x6b3343cf).computeRetryIntegrityTag(DCID, hex("cf6b3343cf0008f067a5502a4262b5746f6b656e")));

		// how QuicConnection compares the tags
		byte[] other = tag.clone();
		assertTrue(CryptoUtil.bytesEqual(tag, other));
		// bytesEqual returns false for a one-bit difference, for null and for a shorter array, not
		// only for arrays of equal length.
		other[15] ^= 1;
		assertFalse(CryptoUtil.bytesEqual(tag, other));
		assertFalse(CryptoUtil.bytesEqual(tag, null));
		assertFalse(CryptoUtil.bytesEqual(tag, new byte[15]));
	}

	@Test
	void transportParametersTravelInTheClientHello() throws Exception
	{
		QuicConnection conn = new QuicConnection(null, null);
		conn.setServerName("localhost");
		TlsSession tls = conn.getTlsSession();
		TransportParams local = new TransportParams();
		local.idleTimeout = 30000;
		local.initialMaxStreamsUni = 7;
		local.initialSourceConnectionId = DCID;

		byte[] hello = tls.encodeTransportParams(local);
		// A second call returns the same array object, so a ClientHello sent again after a Retry
		// is identical.
		assertSame(hello, tls.encodeTransportParams(local)); // again after a Retry
		// The bytes parse as a TLS ClientHello. Extension type 0x39 carries the QUIC transport
		// parameters.
		ClientHello ch = (ClientHello)new TlsMessageParser().parseHandshakeMessage(ByteBuffer.wrap(hello));
		byte[] tp = null;
		for (Extension ext : ch.getExtensions())
		{
			if (ext instanceof UnknownExtension && ((UnknownExtension)ext).getType() == 0x39)
				tp = ((UnknownExtension)ext).getData(); // type, length, parameters
			if (ext instanceof ApplicationLayerProtocolNegotiationExtension)
				assertEquals(List.of("hq-interop"), ((ApplicationLayerProtocolNegotiationExtension)ext).getProtocols());
		}

		// a reserved parameter (id 27) is skipped
		byte[] withGrease = ByteBuffer.allocate(tp.length - 1).put(hex("1b0100")).put(tp, 4, tp.length - 4).array();
		TransportParams decoded = TransportParams.decode(withGrease);
		// Equal toString output shows that each decoded field matches the encoded one.
		assertEquals(local.toString(), decoded.toString());
		assertArrayEquals(DCID, decoded.initialSourceConnectionId);

		// before EncryptedExtensions the peer's limits are the RFC defaults
		TransportParams none = tls.getPeerTransportParams();
		// The sum is 0 only if all three limits are 0.
		assertEquals(0, none.initialMaxData + none.initialMaxStreamsBidi + none.initialMaxStreamDataBidiRemote);
		assertEquals(25, none.maxAckDelay);
	}
}
