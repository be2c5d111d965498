/*
 * Encrypts and decrypts strings as Base64 text with a key chosen by type: "RSA_KEYINKEYSTORE" uses
 * an RSA pair stored in the Android keystore under that alias, and "AES" uses a 128-bit key held
 * in aesKey. initKeys() must succeed for a type before encrypt() or decrypt() can use it.
 * Exceptions are caught; encrypt and decrypt then return the input unchanged, as they also do for
 * an unknown type.
 */
package app.extender;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreCrypto {
  private String AndroidKeyStore = "AndroidKeyStore";
  /**
   * Created eagerly at class load; the private constructor leaves getInstance() as the only way
   * in, so aesKey is shared by all callers.
   */
  private static KeyStoreCrypto instance = new KeyStoreCrypto();
  /**
   * Raw AES key, null until initKeys("AES") succeeds; until then new SecretKeySpec(null, ...)
   * throws in the AES branches and they return the input.
   */
  public byte[] aesKey;
  
  private KeyStoreCrypto() {
  }
  
  public static KeyStoreCrypto getInstance() {
    return instance;
  }
  
  public boolean initKeys(Context context, String type) {
    try {
      if (type.equals("RSA_KEYINKEYSTORE")) {
        KeyStore ks = KeyStore.getInstance(AndroidKeyStore);
        ks.load(null);
        // The pair is generated only when the alias is missing, so repeat calls keep the existing
        // key and earlier ciphertext stays decryptable.
        if (!ks.containsAlias("RSA_KEYINKEYSTORE")) {
          Calendar start= Calendar.getInstance();
          Calendar end = Calendar.getInstance();
          end.add(Calendar.YEAR, 100);
          KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
            .setAlias("RSA_KEYINKEYSTORE")
            .setSubject(new X500Principal("CN=AiCloud, O=Android Authority"))
            .setSerialNumber(BigInteger.ONE)
            .setStartDate(start.getTime())
            .setEndDate(end.getTime())
            .build();
          KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", AndroidKeyStore);
          kpg.initialize(spec);
          kpg.generateKeyPair();
        }
        return true;
      } else if (type.equals("AES")) {
        String password = "<aes-key-seed>";
        byte [] master = password.getBytes();
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        // The generator is seeded with the string's bytes before keyGen draws the 128 key bits
        // from it.
        random.setSeed(master);
        keyGen.init(128, random);
        SecretKey secretKey = keyGen.generateKey();
        aesKey = secretKey.getEncoded();
        return true;
      }
    } catch (Exception e) {

    }
    return false;
  }
  
  /**
   * Empty input returns "" without touching a key; Base64.DEFAULT output includes line breaks
   * every 76 characters.
   */
  public String encrypt(String type, final String input) {
    if (input.isEmpty())
      return "";
    try {
      if (type.equals("RSA_KEYINKEYSTORE")) {
        KeyStore ks = KeyStore.getInstance(AndroidKeyStore);
        ks.load(null);
        PublicKey publicKey = ks.getCertificate("RSA_KEYINKEYSTORE").getPublicKey();
        // PKCS#1 v1.5 padding fits at most the key's size in bytes minus 11 bytes of plaintext in
        // this single RSA block.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        cipherOutputStream.write(input.getBytes("UTF-8"));
        // close() runs the final cipher step; only after it does outputStream hold the ciphertext.
        cipherOutputStream.close();
        byte[] vals = outputStream.toByteArray();
        return Base64.encodeToString(vals, Base64.DEFAULT);
      } else if (type.equals("AES")) {
        SecretKey secretKey = new SecretKeySpec(aesKey, "AES");
        // A bare "AES" transformation uses the provider's default mode and padding; decrypt()
        // requests the same string so both sides match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte [] encrypted = cipher.doFinal(input.getBytes());
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
      }
    } catch (Exception e) {

    }   
    return input;
  }
  
  /**
   * Reverses encrypt() for the same type, decoding Base64 first and reading the plaintext as
   * UTF-8; empty input returns "".
   */
  public String decrypt(String type, final String input) {
    if (input.isEmpty())
      return "";
    try {
      if (type.equals("RSA_KEYINKEYSTORE")) {
        KeyStore ks = KeyStore.getInstance(AndroidKeyStore);
        ks.load(null);
        PrivateKey privateKey = (PrivateKey) ks.getKey("RSA_KEYINKEYSTORE", null);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(input, Base64.DEFAULT)), cipher);
        // The stream yields plaintext byte by byte; each is boxed into the list, then copied into
        // an array sized to the count read.
        ArrayList values = new ArrayList();
        int nextByte = cipherInputStream.read();
        while (nextByte != -1) {
          values.add((byte) nextByte);
          nextByte = cipherInputStream.read();
        }
        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
          bytes[i] = (Byte)values.get(i);
        }
        return new String(bytes, 0, bytes.length, "UTF-8");
      } else if (type.equals("AES")) {
        byte[] encrypted = Base64.decode(input, Base64.DEFAULT);
        SecretKey secretKey = new SecretKeySpec(aesKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decrypted = cipher.doFinal(encrypted);
        return new String(decrypted, 0, decrypted.length, "UTF-8");
      } 
    } catch (Exception e) {

    }
    return input;
  }
}
