package ValroLia;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Hashtable;

/**
 * Runs each part of the library as a caller would and prints what came back.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		catalogue();
		signer();
	}

	static void catalogue() {
		System.out.println("== Reckon table catalogue");
		for (String title : new String[] { "Items", "EmployeeStateTaxesDetail", "NoSuchTable" }) {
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
		byte[] sig = ed.signMessage(message, false, null);
		byte[] changed = sig.clone();
		changed[5] ^= 1;
		System.out.println("Ed25519 signature " + sig.length + " bytes: verifies="
				+ ed.verifyMessage(message, sig, false, null) + ", one byte changed: verifies="
				+ ed.verifyMessage(message, changed, false, null));
		EdDsaEngine ecdsa = new EdDsaEngine();
		ecdsa.setKeyFlag(EcKeyMaterial.CURVE_P256);
		ecdsa.copyKeyPair(true);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(message);
		byte[] rs = ecdsa.sign(hash);
		changed = rs.clone();
		changed[40] ^= 1;
		System.out.println("ECDSA P-256 signature (r||s) " + rs.length + " bytes: verifies="
				+ ecdsa.verify(hash, rs) + ", one byte changed: verifies=" + ecdsa.verify(hash, changed));
		System.out.println("Ed25519 signature of 63 bytes: verifies="
				+ ed.verifyMessage(message, Arrays.copyOf(sig, 63), false, null));
	}
}
