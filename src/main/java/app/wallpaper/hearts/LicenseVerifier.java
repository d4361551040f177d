/*
 * Checks that license data carries a valid RSA signature. verifyLicense rejects empty inputs,
 * parses the Base64 X.509 public key with parsePublicKey and passes it to verifySignature.
 * verifySignature Base64-decodes the signature and verifies it with SHA1withRSA over the data's
 * bytes.
 */
package app.wallpaper.hearts;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class LicenseVerifier {
    public static PublicKey parsePublicKey(String publicKey) throws IOException
    {
        try {
            byte[] decodedKey = Base64.decode(publicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        } catch (InvalidKeySpecException ex) {
            // A key that decodes but is not a valid X.509 RSA key surfaces as an IOException.
            String msg = "Invalid key specification: " + ex;
            throw new IOException(msg);
        }
    }

    public static boolean verifySignature(PublicKey key, String data, String sig) {
        byte[] sigBytes;
        try
        {
            sigBytes = Base64.decode(sig, Base64.DEFAULT);
        }
        catch (IllegalArgumentException e)
        {
            // Malformed Base64 in the signature makes verification fail instead of throwing.
            return false;
        }

        try {
            Signature sig1 = Signature.getInstance("SHA1withRSA");
            sig1.initVerify(key);
            // getBytes uses the platform default charset, so the signer must encode the data the
            // same way.
            sig1.update(data.getBytes());
            if (!sig1.verify(sigBytes))
            {
                return false;
            }
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        } catch (InvalidKeyException ex) {
            return false;
        } catch (SignatureException ex) {
            return false;
        }

        return true;
    }

    public static boolean verifyLicense(String publicKey, String licenseData, String signatureData) throws IOException {
        // TextUtils.isEmpty is true for null as well as for an empty string, so any missing input
        // yields false before the key is parsed.
        if (TextUtils.isEmpty(licenseData) || TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signatureData))
        {
            return false;
        }
        PublicKey key = parsePublicKey(publicKey);
        return verifySignature(key, licenseData, signatureData);
    }
}
