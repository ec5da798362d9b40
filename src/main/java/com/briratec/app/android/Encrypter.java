package com.briratec.app.android;

import android.util.Base64;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption keyed from a user password.
 */
public class Encrypter {
  private AlgorithmParameterSpec spec;
  private final Cipher cipher;
  private final SecretKeySpec key;
  private static final String MY_PIECE = "lemur";
  
  /**
   * @param userPass the user password the key is derived from
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public Encrypter(final String userPass) throws IOException, GeneralSecurityException {
    final MessageDigest digest = MessageDigest.getInstance("SHA-256");

    // Need to construct a key that is exactly 256 bits long (32 bytes).
    // Do this by hashing a combination of MY_PIECE and the user password, and
    // using all 256 bits for a key.  (SHA-256 produces 256 bit hashes.)
    digest.update((MY_PIECE + userPass).getBytes("UTF-8"));
    final byte[] cipherKeyData = new byte[32];  // 32 bytes * 8 bits/byte = 256 bits
    System.arraycopy(digest.digest(), 0, cipherKeyData, 0, cipherKeyData.length);

    cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    key = new SecretKeySpec(cipherKeyData, "AES");
    
    spec = this.getIV();
  }
  
  private AlgorithmParameterSpec getIV() {
    final byte[] iv = new byte[16];
    Arrays.fill(iv, (byte)0x00);
    return new IvParameterSpec(iv);
  }
  
  /**
   * decrypt encrypted data
   * @param encrypted - base64-encoded data
   * @return String representing the decrypted value
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public String decrypt(final String encrypted) throws IOException, GeneralSecurityException {
    cipher.init(Cipher.DECRYPT_MODE, this.key, this.spec);
    final byte[] cipherData = Base64.decode(encrypted, Base64.DEFAULT);
    final byte[] clearData= cipher.doFinal(cipherData);
    return new String(clearData, "UTF-8");
  }
  
  /**
   * @param clear the text to encrypt
   * @return - base64-encoded String representing encrypted version of clear parameter
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public String encrypt(final String clear) throws IOException, GeneralSecurityException {
    cipher.init(Cipher.ENCRYPT_MODE, this.key, this.spec);
    final byte[] clearData = clear.getBytes("UTF-8");
    final byte[] cipherData = cipher.doFinal(clearData);
    final byte[] base64Encoded = Base64.encode(cipherData, Base64.DEFAULT);
    return new String(base64Encoded, "UTF-8");
  }
}
