package app.crypto.rsa;

import java.util.HashSet;
import java.util.Set;

/*
 * Defines the constants required for supported RSA cipher parameters:
 * <ul>
 *  <li>Transformations/Paddings</li>
 *  <li>Key Sizes</li>
 * </ul>
 */
public final class RsaParams {

  /**
   * Both sets are filled once in the static block below and never changed afterwards. That is why
   * the lookups take no lock.
   */
  private static Set<Integer> keySizes = new HashSet<>();
  private static Set<String> paddings = new HashSet<>();

  static {
    keySizes.add(1024);
    keySizes.add(2048);
    keySizes.add(3072);
    keySizes.add(4096);

    paddings.add("RSA/NONE/PKCS1Padding");
    paddings.add("RSA/NONE/OAEPPadding");
    paddings.add("RSA/ECB/PKCS1Padding");
    paddings.add("RSA/ECB/OAEPPadding");
  }

  /*
   * Returns a boolean value to represent whether or not
   * the specified key size is supported.
   *
   * @return boolean
   */
  public static boolean isKeySizeSupported(int keySize) {
    // Only the four listed sizes pass. For example, 2048 is accepted and 2000 is not.
    return keySizes.contains(keySize);
  }

  /*
   * Returns a boolean value to represent whether or not the
   * specified padding or transformation is supported.
   *
   * @return boolean
   */
  public static boolean isPaddingSupported(String padding) {
    // This is an exact, case-sensitive match against the four listed strings, and null returns
    // false.
    return paddings.contains(padding);
  }
}
