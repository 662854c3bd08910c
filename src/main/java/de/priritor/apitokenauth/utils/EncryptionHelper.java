/*
 * Encrypts a string to the holder of an OpenPGP public key given as text and returns the result
 * framed as a PGP message. encryptWithPgpPublicKey registers the BouncyCastle provider if needed,
 * then gets the first unrevoked encryption key through readPublicKeyFromString, which delegates to
 * readPublicKey. It writes the bytes through a literal-data packet nested in an AES-256 encrypted
 * packet with an integrity check. The whole packet stream is Base64-encoded between begin and end
 * lines.
 */
package de.priritor.apitokenauth.utils;

import de.priritor.apitokenauth.exceptions.EncryptionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;
import org.springframework.lang.NonNull;

public class EncryptionHelper {

  private static final String PGP_MESSAGE_HEADER = "-----BEGIN PGP MESSAGE-----\n\n";
  private static final String PGP_MESSAGE_FOOTER = "\n\n-----END PGP MESSAGE-----";

  private EncryptionHelper() {}

  static PGPPublicKey readPublicKey(InputStream inputStream)
      throws IOException, PGPException, EncryptionException {
    // PGPUtil.getDecoderStream accepts both armored and binary key input, and the collection may
    // hold several key rings, which are scanned in order.
    PGPPublicKeyRingCollection pgpPub =
        new PGPPublicKeyRingCollection(
            PGPUtil.getDecoderStream(inputStream), new JcaKeyFingerprintCalculator());

    Iterator<PGPPublicKeyRing> keyRingIter = pgpPub.getKeyRings();
    while (keyRingIter.hasNext()) {
      PGPPublicKeyRing keyRing = keyRingIter.next();

      Iterator<PGPPublicKey> keyIter = keyRing.getPublicKeys();
      while (keyIter.hasNext()) {
        PGPPublicKey key = keyIter.next();

        // Signing-only and revoked keys are skipped; if no ring has a usable key, control falls
        // through to the exception below.
        if (key.isEncryptionKey() && !key.hasRevocation()) {
          return key; // Return the first valid encryption key found (an OpenPGP key can have
          // multiple subkeys).
        }
      }
    }

    throw new EncryptionException("This doesn't seem to be a valid OpenPGP public key.");
  }

  static PGPPublicKey readPublicKeyFromString(@NonNull String pgpPublicKey)
      throws PGPException, IOException, EncryptionException {

    // getBytes uses the platform default charset; the stream is closed once the key has been
    // parsed.
    try (InputStream inputStream = new ByteArrayInputStream(pgpPublicKey.getBytes())) {
      return readPublicKey(inputStream);
    }
  }

  public static String encryptWithPgpPublicKey(
      String pgpPublicKeyAsString, String dataToBeEncryptedAsString)
      throws PGPException, IOException, EncryptionException {
    // Required!
    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider()); // Use BouncyCastle JCE provider
    }

    PGPPublicKey pgpPublicKey = readPublicKeyFromString(pgpPublicKeyAsString);
    // Builds the symmetric layer: an AES-256 session key, an integrity packet, and a fresh
    // SecureRandom, all through the provider registered above.
    PGPEncryptedDataGenerator encGen =
        new PGPEncryptedDataGenerator(
            new JcePGPDataEncryptorBuilder(PGPEncryptedData.AES_256)
                .setWithIntegrityPacket(true)
                .setSecureRandom(new SecureRandom())
                .setProvider("BC"));

    // The session key is encrypted to the chosen public key, so only the matching private key can
    // open the message.
    encGen.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(pgpPublicKey).setProvider("BC"));

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    // Passing a 4096-byte buffer (1 << 12) makes the generator write partial-length packets, so
    // the total length is not needed in advance.
    OutputStream outputStream = encGen.open(byteArrayOutputStream, new byte[1 << 12]);

    PGPLiteralDataGenerator pgpLiteralDataGenerator = new PGPLiteralDataGenerator();
    // The literal packet is marked binary, named "_CONSOLE" and stamped with the current time; its
    // declared length must match the bytes written, and both come from the same getBytes call.
    try (OutputStream literalDataOutputStream =
        pgpLiteralDataGenerator.open(
            outputStream,
            PGPLiteralData.BINARY,
            "_CONSOLE",
            dataToBeEncryptedAsString.getBytes().length,
            new Date())) {
      literalDataOutputStream.write(dataToBeEncryptedAsString.getBytes());
    }
    // The literal data stream must be closed before the encrypted stream.
    outputStream.close();

    // encodeBase64String from commons-codec writes one unbroken line; the header's blank line
    // separates it from the begin marker.
    return PGP_MESSAGE_HEADER
        + Base64.encodeBase64String(
            byteArrayOutputStream.toByteArray())
        + PGP_MESSAGE_FOOTER;
  }
}
