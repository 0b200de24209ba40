/*
 * Returns the SHA-256 digest of a byte array as lowercase hex text, using Commons Codec.
 */
package net.dratenix.nojs.rest.helper;

import org.apache.commons.codec.digest.DigestUtils;

public class Hashes {

  private Hashes() {
  }

  public static String sha256(byte[] data) {
    return DigestUtils.sha256Hex(data);
  }

}
