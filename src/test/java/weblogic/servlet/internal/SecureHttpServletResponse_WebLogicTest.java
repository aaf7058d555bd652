/*
 * Tests SecureHttpServletResponse_WebLogic over a Mockito response whose writer collects
 * everything into sent. Most tests build a wrapper through wrapper(), print PAGE and call
 * flushBuffer. They then check that the plain head tags come first, followed by the header script
 * and a script block whose clientenc decrypts, through BouncyCastle, back to the page. conf is
 * read at construction, so a test that changes it must do so beforehand. The variants cover secure
 * mode with a nonce, a pms with iver "100", vf "21", the cipher choice, compression, and
 * delegation of other calls.
 */
package weblogic.servlet.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Before;
import org.junit.Test;

public class SecureHttpServletResponse_WebLogicTest {
	/**
	 * Sixteen bytes, the key length SEED and AES-128 take. Tests hand it to the wrapper
	 * Base64-encoded.
	 */
	static final byte[] KEY = "0123456789abcdef".getBytes();
	/**
	 * Sixteen bytes, one cipher block. decrypt uses it for every key source except iver "100",
	 * where the IV is derived instead.
	 */
	static final byte[] IV = "INITECH PLUGIN..".getBytes();
	/**
	 * The transformation expected when conf names no DataEncryptAlg.
	 */
	static final String SEED = "SEED/CBC/PKCS5Padding";
	/**
	 * The tags the wrapper must send in plain form, in page order, each followed by a newline.
	 */
	static final String TAGS = "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n"
			+ "<link rel=\"stylesheet\" href=\"a.css\">\n<script src=\"a.js\"></script>\n";
	// the inline script is no plain tag, though a src stands before and after it; a repeated tag goes out once
	static final String PAGE = "<html><head>\n" + TAGS + "</head><body><script>go();</script>"
			+ "<img src=\"b.png\"><script src=\"a.js\"></script>secret text</body></html>";
	/**
	 * The form the header script path /js/decrypt.js takes in the output.
	 */
	static final String HEADER_SCRIPT = "<script language=\"javascript\" src=\"/js/decrypt.js\"></script>\n";

	StringWriter sent = new StringWriter();
	HttpServletResponse wrapped = mock(HttpServletResponse.class);
	Properties conf = new Properties();

	@Before
	public void setUp() throws IOException {
		// The same writer is returned on every call, so all wrapper output lands in sent in the
		// order it was written.
		when(wrapped.getWriter()).thenReturn(new PrintWriter(sent));
	}

	/**
	 * The ninth argument, true, is the same for every test.
	 */
	SecureHttpServletResponse_WebLogic wrapper(boolean deflater, String vf, boolean secureMode, byte[] nonce,
			Properties client, byte[] pms, String iver) {
		return new SecureHttpServletResponse_WebLogic(wrapped, new String[] { "/js/decrypt.js" }, deflater, vf,
				secureMode, nonce, client, conf, pms, true, iver);
	}

	// vf "10" with client_sessionkey given
	SecureHttpServletResponse_WebLogic withKey(boolean deflater) {
		return wrapper(deflater, "10", false, null, client("client_sessionkey", b64(KEY)), null, null);
	}

	static Properties client(String name, byte[] value) {
		Properties p = new Properties();
		p.put(name, value);
		return p;
	}

	static byte[] b64(byte[] bytes) {
		return Base64.getEncoder().encode(bytes);
	}

	/**
	 * Returns everything the mock received so far. sent is never cleared within a test, so earlier
	 * output would be included too.
	 */
	String flush(SecureHttpServletResponse_WebLogic r) throws IOException {
		r.getWriter().print(PAGE);
		r.flushBuffer();
		return sent.toString();
	}

	// clientenc of the script block, decrypted; checks r= + 16 random bytes + &dt= and returns what follows
	static byte[] decrypt(String out, String alg, byte[] key, byte[] iv) throws Exception {
		Matcher m = Pattern.compile("clientenc \\+=\"(.*?)\";").matcher(out);
		assertTrue(out, m.find());
		Cipher c = Cipher.getInstance(alg, new BouncyCastleProvider());
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, alg.split("/")[0]), new IvParameterSpec(iv));
		// The output holds literal backslash-n escapes between lines of Base64. These must be
		// removed before decoding.
		byte[] plain = c.doFinal(Base64.getDecoder().decode(m.group(1).replace("\\n", "")));
		assertEquals("r=", new String(plain, 0, 2));
		assertEquals("&dt=", new String(plain, 18, 4));
		// The offsets work out as follows: "r=" is bytes 0 to 1, the random bytes are 2 to 17, and
		// "&dt=" is 18 to 21, so the page starts at 22. For example, a 100-byte plaintext yields
		// 78 page bytes.
		return Arrays.copyOfRange(plain, 22, plain.length);
	}

	void assertPageSent(String out) throws Exception {
		// startsWith fixes the order: the tags, then one blank line, then the header script, then
		// the clientenc declaration.
		assertTrue(out, out.startsWith(TAGS + "\n" + HEADER_SCRIPT + "<script language=\"javascript\">\nvar clientenc=\"\";\n"));
		assertTrue(out.contains("document.write(Idecrypt(clientenc));\n</script>"));
		assertEquals(PAGE, new String(decrypt(out, SEED, KEY, IV)));
		// The flush must also reach the wrapped response.
		verify(wrapped).flushBuffer();
	}

	@Test
	public void pageWrittenWithWriterGoesOutAsPlainTagsThenEncryptedScript() throws Exception {
		assertPageSent(flush(withKey(false)));
	}

	@Test
	public void pageWrittenWithOutputStreamGoesOutTheSameWay() throws Exception {
		SecureHttpServletResponse_WebLogic r = withKey(false);
		// print() and write() mixed keep their order
		r.getOutputStream().print(PAGE.substring(0, 6));
		// The split falls right after "<html>", so both writes must be joined before the tags are
		// scanned.
		r.getOutputStream().write(PAGE.substring(6).getBytes());
		r.flushBuffer();
		assertPageSent(sent.toString());
	}

	// a tag right after another's '>', tags after a 'ß' (which toUpperCase() makes two letters),
	// and a tag left open at the end, which must not make the scan go round forever
	@Test(timeout = 10000)
	public void plainTagsAreFoundWhereverTheyStand() throws Exception {
		SecureHttpServletResponse_WebLogic r = withKey(false);
		r.getWriter().print("<title>Straße</title><link href=\"a.css\"><link href=\"b.css\"><script src=\"c.js\"");
		r.flushBuffer();
		// Only the two links are taken. The title is not a plain tag, and the unclosed script src
		// is dropped, so the blank line and the header script follow directly.
		assertTrue(sent.toString(), sent.toString().startsWith("<link href=\"a.css\">\n<link href=\"b.css\">\n\n" + HEADER_SCRIPT));
	}

	@Test
	public void secureModeXorsClientSessionKeyWithNonce() throws Exception {
		// b64(KEY) is 24 characters, as long as the nonce, so every byte is XORed. The wrapper
		// must XOR again with the same nonce to get back the Base64 text of KEY.
		byte[] nonce = "nonce-secret-key-24bytes".getBytes();
		byte[] sessionKey = b64(KEY);
		for (int i = 0; i < sessionKey.length; i++)
			sessionKey[i] ^= nonce[i];
		String out = flush(wrapper(false, "10", true, nonce, client("client_sessionkey", sessionKey), null, ""));
		assertEquals(PAGE, new String(decrypt(out, SEED, KEY, IV)));
	}

	@Test
	public void secureModeWithoutClientSessionKeyFails() throws Exception {
		try {
			// Secure mode with no client_sessionkey at all must throw IOException from the flush
			// instead of sending anything.
			flush(wrapper(false, "10", true, new byte[24], new Properties(), null, null));
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("CLIENT SESSIONKEY is null."));
		}
	}

	// key and IV from SHA-256 of the 64 seed bytes each XORed with 0xFF
	static byte[] derived(byte[] seed, int from) throws Exception {
		byte[] flipped = new byte[64];
		for (int i = 0; i < 64; i++)
			flipped[i] = (byte) (seed[i] ^ 0xFF);
		// With from 0 this gives the key, bytes 0 to 15 of the 32-byte hash. With from 16 it gives
		// the IV, bytes 16 to 31.
		return Arrays.copyOfRange(MessageDigest.getInstance("SHA-256").digest(flipped), from, from + 16);
	}

	@Test
	public void iver100DerivesKeyAndIvFromPms() throws Exception {
		byte[] pms = new byte[64];
		// Every byte is 7, which becomes 0xF8 after the flip.
		Arrays.fill(pms, (byte) 7);
		// There is no client key here, so the pms alone must supply both the key and the IV.
		String out = flush(wrapper(false, "10", false, null, new Properties(), pms, "100"));
		assertEquals(PAGE, new String(decrypt(out, SEED, derived(pms, 0), derived(pms, 16))));
	}

	@Test
	public void dataEncryptAlgChoosesTheCipher() throws Exception {
		conf.setProperty("DataEncryptAlg", "AES/CBC/PKCS5Padding");
		String out = flush(withKey(false));
		assertEquals(PAGE, new String(decrypt(out, "AES/CBC/PKCS5Padding", KEY, IV)));
	}

	@Test
	public void deflaterCompressesThePageForIdecryptWithGunzip() throws Exception {
		String out = flush(withKey(true));
		assertTrue(out.contains("document.write(IdecryptWithGunzip(clientenc));"));
		// The decrypted bytes are compressed, and gunzip must restore PAGE exactly.
		assertEquals(PAGE, new String(new Compress().gunzip(decrypt(out, SEED, KEY, IV))));
	}

	@Test
	public void vf21SendsClientRNServerRAsRandomKey() throws Exception {
		String out = flush(wrapper(false, "21", false, null, client("ClientRNServerR", b64(KEY)), null, null));
		// For vf "21", the Base64 text goes out as randomkey and is passed to the decrypt call.
		// The cipher key is still the decoded value, KEY.
		assertTrue(out, out.contains("randomkey +=\"" + new String(b64(KEY)) + "\\n\";\n"
				+ "document.write(vf21forIdecrypt(clientenc, randomkey));"));
		assertEquals(PAGE, new String(decrypt(out, SEED, KEY, IV)));
	}

	@Test
	public void vf21WithIver100DerivesKeyFromClientRNServerR() throws Exception {
		byte[] rn = new byte[64];
		Arrays.fill(rn, (byte) 3);
		// 64 bytes encode to 88 characters, so the MIME encoder breaks the line once, after 64
		// characters. randomkey must carry the text without that break, while the derivation uses
		// the decoded 64 bytes.
		byte[] text = Base64.getMimeEncoder(64, "\n".getBytes()).encode(rn);
		String out = flush(wrapper(false, "21", false, null, client("ClientRNServerR", text), null, "100"));
		assertTrue(out, out.contains("randomkey +=\"" + new String(text).replace("\n", "") + "\\n\";"));
		assertEquals(PAGE, new String(decrypt(out, SEED, derived(rn, 0), derived(rn, 16))));
	}

	@Test
	public void headerScriptsComeWithTheFirstResponseOnly() throws Exception {
		SecureHttpServletResponse_WebLogic r = withKey(false);
		// encryptResponse can be called directly and returns the text. Only the first call on a
		// wrapper carries the header script.
		assertTrue(r.encryptResponse("one".getBytes()).startsWith(HEADER_SCRIPT));
		assertFalse(r.encryptResponse("two".getBytes()).contains("/js/decrypt.js"));
	}

	@Test
	public void otherCallsReachTheWrappedResponse() throws Exception {
		// No client key is needed here, since nothing is encrypted or flushed.
		SecureHttpServletResponse_WebLogic r = wrapper(false, "10", false, null, new Properties(), null, null);
		r.setHeader("X-Test", "1");
		r.sendRedirect("/next");
		verify(wrapped).setHeader("X-Test", "1");
		verify(wrapped).sendRedirect("/next");
	}
}
