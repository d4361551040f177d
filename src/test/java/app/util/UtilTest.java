/*
 * Tests small utilities on Robolectric: RSA license checking through LicenseVerifier, LogWriter's
 * line buffering into the Android log, and the Pair, ObjectsCompat, Preconditions and
 * ObjectStrings helpers, each against exact expected results.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import app.wallpaper.hearts.LicenseVerifier;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

  /**
   * Signs the data's UTF-8 bytes with SHA1withRSA and returns the signature as standard Base64,
   * the form verifyLicense takes.
   */
  static String sign(KeyPair keys, String data) throws Exception {
    Signature signature = Signature.getInstance("SHA1withRSA");
    signature.initSign(keys.getPrivate());
    signature.update(data.getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(signature.sign());
  }

  @Test
  public void aLicenseVerifiesOnlyWithTheSignersKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(1024);
    KeyPair keys = generator.generateKeyPair();
    // A fresh key pair each run, handed over as Base64 of the public key's encoded form.
    String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    String data = "0|12|com.example|1|user|1700000000000";
    String signature = sign(keys, data);

    assertTrue(LicenseVerifier.verifyLicense(publicKey, data, signature));
    // Each failing case changes one input: altered data, a signature from another key pair, an
    // empty signature, an empty key; each must give false rather than throw.
    assertFalse(LicenseVerifier.verifyLicense(publicKey, data.replace("|1|", "|2|"), signature));
    assertFalse(LicenseVerifier.verifyLicense(publicKey, data, sign(generator.generateKeyPair(), data)));
    assertFalse(LicenseVerifier.verifyLicense(publicKey, data, ""));
    assertFalse(LicenseVerifier.verifyLicense("", data, signature));
  }

  @Test
  public void logWriterLogsALinePerNewlineAndTheRestOnFlush() throws Exception {
    LogWriter writer = new LogWriter("hearts");
    // Sixteen chars: first and second each end at a newline and are logged at once, while thi
    // stays buffered.
    writer.write("first\nsecond\nthi".toCharArray(), 0, 16);
    // The String overload appends rd to the buffer; nothing more is logged until flush emits
    // third.
    writer.write("rd", 0, 2);
    assertEquals(List.of("first", "second"), messages());
    writer.flush();
    writer.close();
    assertEquals(List.of("first", "second", "third"), messages());
  }

  /**
   * Reads back, in order, the messages Robolectric's ShadowLog captured under the hearts tag.
   */
  static List<String> messages() {
    return ShadowLog.getLogsForTag("hearts").stream().map(log -> log.msg).collect(Collectors.toList());
  }

  @Test
  public void utilitiesCompareCheckAndName() {
    assertEquals(Pair.create("a", 1), new Pair<>("a", 1));
    assertEquals(Pair.create("a", null).hashCode(), new Pair<>("a", null).hashCode());
    assertNotEquals(Pair.create("a", 1), Pair.create("a", 2));
    assertTrue(ObjectsCompat.equal(null, null));

    try {
      Preconditions.checkNotNull(null, "no value");
      fail();
    } catch (NullPointerException e) {
      assertEquals("no value", e.getMessage());
    }

    Object object = new Object();
    StringBuilder name = new StringBuilder();
    ObjectStrings.appendObjectName(object, name);
    // The name is the simple class name, an opening brace and the identity hash in hex, with no
    // closing brace.
    assertEquals("Object{" + Integer.toHexString(System.identityHashCode(object)), name.toString());
  }
}
