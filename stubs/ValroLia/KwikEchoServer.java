package ValroLia;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import tech.kwik.core.QuicConnection.QuicVersion;
import tech.kwik.core.QuicStream;
import tech.kwik.core.log.NullLogger;
import tech.kwik.core.server.ApplicationProtocolConnection;
import tech.kwik.core.server.ServerConnectionConfig;
import tech.kwik.core.server.ServerConnector;

/**
 * Stand-in peer for the tests and the example: starts the real Kwik QUIC server (tech.kwik:kwik) on
 * 127.0.0.1 at a free port, with a self-signed EC certificate made at run time (CN and DNS name
 * "localhost", IP address 127.0.0.1), QUIC v1 and v2, optionally requiring Retry (address
 * validation), and an echo protocol under one ALPN (default "hq-interop"). Every stream a client
 * opens is echoed back: a bidirectional one on the same stream, with FIN once the client's FIN
 * arrives; a unidirectional one on a new server unidirectional stream.
 */
public class KwikEchoServer
{
	private static final char[] PASSWORD = "secret".toCharArray();

	private final String alpn;
	private final boolean requireRetry;
	private ServerConnector connector;

	public KwikEchoServer()
	{
		this("hq-interop", false);
	}

	public KwikEchoServer(String alpn, boolean requireRetry)
	{
		this.alpn = alpn;
		this.requireRetry = requireRetry;
	}

	/**
	 * Starts the server and returns its UDP port on 127.0.0.1.
	 */
	public int start() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(256);
		KeyPair kp = kpg.generateKeyPair();

		X500Name name = new X500Name("CN=localhost");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now),
				new Date(now - 60000), new Date(now + 86400000L), name, kp.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
				new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		X509Certificate cert = new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("server", kp.getPrivate(), PASSWORD, new Certificate[] { cert });

		ServerConnectionConfig config = ServerConnectionConfig.builder()
				.maxIdleTimeoutInSeconds(30)
				.maxConnectionBufferSize(1024 * 1024)
				.maxBidirectionalStreamBufferSize(256 * 1024)
				.maxUnidirectionalStreamBufferSize(256 * 1024)
				.maxOpenPeerInitiatedBidirectionalStreams(100)
				.maxOpenPeerInitiatedUnidirectionalStreams(100)
				.retryRequired(requireRetry)
				.build();

		DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		connector = ServerConnector.builder()
				.withSocket(socket)
				.withKeyStore(keyStore, "server", PASSWORD, "secp256r1")
				.withSupportedVersions(List.of(QuicVersion.V1, QuicVersion.V2))
				.withConfiguration(config)
				.withLogger(new NullLogger())
				.build();

		connector.registerApplicationProtocol(alpn, (protocol, conn) -> new ApplicationProtocolConnection()
		{
			@Override
			public void acceptPeerInitiatedStream(QuicStream stream)
			{
				Thread t = new Thread(() -> echo(conn, stream), "echo-" + stream.getStreamId());
				t.setDaemon(true);
				t.start();
			}
		});
		connector.start();

		return socket.getLocalPort();
	}

	public void stop()
	{
		if (connector != null)
			connector.close();

		connector = null;
	}

	private static void echo(tech.kwik.core.QuicConnection conn, QuicStream stream)
	{
		try
		{
			QuicStream out = stream.isBidirectional() ? stream : conn.createStream(false);
			InputStream in = stream.getInputStream();
			OutputStream os = out.getOutputStream();

			byte[] buffer = new byte[16384];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				os.write(buffer, 0, n);
				os.flush();
			}

			os.close();
		}
		catch (Exception e)
		{
			// the client reset the stream or closed the connection
		}
	}
}
