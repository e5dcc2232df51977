/*
 * Runs four demonstrations in turn and prints what each returns. The first looks up table
 * properties by title. The second checks key agreement and signatures. The third adds, updates and
 * reads items through an adapter pointed at a local stub server. The last sends two messages over
 * QUIC to a local echo server. In the QUIC part, the callbacks and the main thread share a map of
 * echoes and a latch, and the main thread waits on the latch before it prints.
 */
package ValroLia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs each part of the library as a caller would and prints what came back.
 */
public class Example {

	/**
	 * The sections run in sequence, so an exception thrown by one ends the run before the later
	 * ones.
	 */
	public static void main(String[] args) throws Exception {
		catalogue();
		signer();
		items();
		quic();
	}

	static void catalogue() {
		System.out.println("== Reckon table catalogue");
		for (String title : new String[] { "Items", "EmployeeStateTaxesDetail", "NoSuchTable" }) {
			// A null result marks an unknown title, which the "NoSuchTable" entry exercises; a
			// version is printed only when the properties hold "other:version".
			Hashtable<String, String> p = ReckonTableDefinitions.getTableProperties(title);
			if (p == null) {
				System.out.println(title + ": not found");
				continue;
			}
			System.out.println(title + ": " + p.get("kind") + ", \"" + p.get("description") + "\""
					+ (p.containsKey("other:version") ? ", version " + p.get("other:version") : "")
					+ ", insert=" + p.get("other:isInsertable") + " update=" + p.get("other:isUpdateable")
					+ " delete=" + p.get("other:isDeletable"));
		}
	}

	static void signer() throws Exception {
		System.out.println("== Signer");
		HexFormat hex = HexFormat.of();
		// For each curve, each side derives a secret from the other side's copied key material,
		// and both results are printed; equal=true shows that the two derivations agree.
		for (int type : new int[] { EcKeyMaterial.CURVE_X25519, EcKeyMaterial.CURVE_P256 }) {
			EdDsaEngine alice = new EdDsaEngine();
			EdDsaEngine bob = new EdDsaEngine();
			alice.setKeyFlag(type);
			bob.setKeyFlag(type);
			EcKeyMaterial alicePublic = alice.copyKeyPair(false);
			EcKeyMaterial bobPublic = bob.copyKeyPair(false);
			byte[] a = alice.deriveSecret(bobPublic, 99, null, null, null);
			byte[] b = bob.deriveSecret(alicePublic, 99, null, null, null);
			String name = type == EcKeyMaterial.CURVE_X25519 ? "X25519" : "P-256";
			System.out.println("ECDH " + name + " secret, alice: " + hex.formatHex(a));
			System.out.println("ECDH " + name + " secret, bob:   " + hex.formatHex(b) + " equal="
					+ Arrays.equals(a, b));
		}
		byte[] message = "Pay 10 to Bob".getBytes(StandardCharsets.UTF_8);
		EdDsaEngine ed = new EdDsaEngine();
		ed.setKeyFlag(EcKeyMaterial.CURVE_ED25519);
		ed.copyKeyPair(true);
		// The same signature is checked twice, as made and with bit 0 of byte 5 flipped, so the
		// second check shows whether a change is caught.
		byte[] sig = ed.signMessage(message, false, null);
		byte[] changed = sig.clone();
		changed[5] ^= 1;
		System.out.println("Ed25519 signature " + sig.length + " bytes: verifies="
				+ ed.verifyMessage(message, sig, false, null) + ", one byte changed: verifies="
				+ ed.verifyMessage(message, changed, false, null));
		EdDsaEngine ecdsa = new EdDsaEngine();
		ecdsa.setKeyFlag(EcKeyMaterial.CURVE_P256);
		ecdsa.copyKeyPair(true);
		// Unlike signMessage, sign and verify take a SHA-256 digest of the message rather than the
		// message itself.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(message);
		byte[] rs = ecdsa.sign(hash);
		changed = rs.clone();
		// With r and s taking 32 bytes each, index 40 falls inside s.
		changed[40] ^= 1;
		System.out.println("ECDSA P-256 signature (r||s) " + rs.length + " bytes: verifies="
				+ ecdsa.verify(hash, rs) + ", one byte changed: verifies=" + ecdsa.verify(hash, changed));
		// A copy cut to 63 bytes tests how a signature of the wrong length is handled.
		System.out.println("Ed25519 signature of 63 bytes: verifies="
				+ ed.verifyMessage(message, Arrays.copyOf(sig, 63), false, null));
	}

	static void items() throws Exception {
		System.out.println("== QuickBooks items");
		// The try-with-resources statement closes the stub server when this section ends,
		// including when it ends with an exception.
		try (QbxmlServerStub quickBooks = new QbxmlServerStub()) {
			ItemQbxmlAdapter adapter = new ItemQbxmlAdapter();
			adapter.setConnectorUrl(quickBooks.getUrl());
			String[] ids = new String[3];
			String[] services = { "Design", "Printing", "Binding" };
			// The prices come to 40, 50 and 60; each new id is read from the first row that add
			// leaves in its data object, and ids[0] (Design) is used later to delete that line.
			for (int i = 0; i < 3; i++) {
				QbxmlData service = new QbxmlData().setInput("type", "Service").setInput("name", services[i])
						.setInput("price", "" + (40 + 10 * i));
				adapter.add(service);
				ids[i] = service.getRows().get(0).get("id");
			}

			// The "#n" suffix pairs a line item's name with its quantity.
			QbxmlData group = new QbxmlData().setInput("type", "Group").setInput("name", "Brochure")
					.setInput("lineitemname#1", "Design").setInput("lineitemquantity#1", "1")
					.setInput("lineitemname#2", "Printing").setInput("lineitemquantity#2", "500");
			adapter.add(group);
			Map<String, String> added = group.getRows().get(0);
			System.out.println("added " + added.get("type") + " " + added.get("fullname") + " (id " + added.get("id")
					+ ", editsequence " + added.get("editsequence") + ") with " + added.get("itemcount") + " line items");

			// delete the Design line by its id, add a Binding line
			QbxmlData update = new QbxmlData()
					.setInput("lineitemid#1", ids[0]).setInput("item_behavior#1", "DELETE")
					.setInput("lineitemname#2", "Binding").setInput("lineitemquantity#2", "500")
					.setInput("item_behavior#2", "ADD");
			adapter.update(update, added.get("id"));
			System.out.println("updated: editsequence " + update.getRows().get(0).get("editsequence"));

			// Each row read back is printed with its "#1" line-item fields.
			QbxmlData read = new QbxmlData().setInput("outputitem", "lineitem");
			adapter.get(read, added.get("id"));
			for (Map<String, String> row : read.getRows())
				System.out.println("  " + row.get("fullname") + " line " + row.get("lineitemnumber#1") + ": "
						+ row.get("lineitemname#1") + " x " + row.get("lineitemquantity#1") + " (id " + row.get("lineitemid#1") + ")");

			QbxmlData assembly = new QbxmlData().setInput("type", "InventoryAssembly").setInput("name", "Boxed set")
					.setInput("lineitemname#1", "Printing").setInput("lineitemunitofmeasure#1", "Each");
			try {
				adapter.add(assembly);
			} catch (QbxmlRuntimeException e) {
				// The cast assumes that the runtime exception wraps a QbxmlException, whose code
				// and message are printed.
				QbxmlException cause = (QbxmlException) e.getCause();
				System.out.println("InventoryAssembly with a unit of measure: error " + cause.getCode() + ": "
						+ cause.getMessage());
			}
		}
	}

	static void quic() throws Exception {
		System.out.println("== QUIC");
		KwikEchoServer server = new KwikEchoServer();
		int port = server.start();
		// The map is written from the stream callbacks, and the latch counts down once per
		// finished stream, once for each of the two streams.
		Map<Long, String> echoes = new ConcurrentHashMap<>();
		CountDownLatch done = new CountDownLatch(2);
		QuicConnection conn = new QuicConnection(null, null) {
			@Override
			public void onCertificateCheck(byte[] chain, String protocol, String cipherSuite, String serverName,
					boolean[] valid) {
				valid[0] = true; // the test server's certificate is self-signed
			}

			@Override
			public void onStreamData(long id, byte[] buffer, int offset, int size) {
				// merge concatenates chunks, so data that arrives for a stream in several calls
				// collects in arrival order.
				echoes.merge(id, new String(buffer, offset, size, StandardCharsets.UTF_8), String::concat);
			}

			@Override
			public void onStreamFinished(long id) {
				done.countDown();
			}
		};
		conn.setVersion(0x1a2a3a4a); // a version the server does not speak: it answers with Version Negotiation
		conn.connect("127.0.0.1", port);
		// getVersion is read after connect, so it shows the version the connection ended on.
		System.out.println("connected to 127.0.0.1:" + port + ", started with QUIC version 0x1a2a3a4a, ended on "
				+ String.format("0x%08x", conn.getVersion()) + ", " + conn.config("SSLNegotiatedCipherSuite"));
		long[] ids = new long[2];
		String[] messages = { "hello over QUIC", "a second message on another stream" };
		for (int i = 0; i < 2; i++) {
			byte[] data = messages[i].getBytes(StandardCharsets.UTF_8);
			ids[i] = conn.openStream();
			conn.queueStreamData(ids[i], data, 0, data.length, true);
		}
		// The wait lasts at most 10 seconds; its result is ignored, so a stream with nothing
		// echoed prints null.
		done.await(10, TimeUnit.SECONDS);
		for (long id : ids)
			System.out.println("stream " + id + " echoed: " + echoes.get(id));
		conn.close();
		System.out.println("closed: connected=" + conn.isConnected());
		server.stop();
	}
}
