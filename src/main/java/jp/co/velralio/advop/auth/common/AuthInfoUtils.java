package jp.co.velralio.advop.auth.common;

import jp.co.velralio.advop.cats.resources.AuthInfo;

/**
 * This class includes common utility used for Auth Info.
 *
 */
public class AuthInfoUtils {

  /**
   * Bit flags tested against authInfo.getAdmin(). Each is a distinct power of two, so they combine
   * with OR.
   */
  private static final int BIT_LIMIT_FUNC_ADMIN_MACHINE = 1;
  private static final int BIT_LIMIT_FUNC_ADMIN_USER = 2;
  private static final int BIT_LIMIT_FUNC_ADMIN_DOCUMENT = 4;
  private static final int BIT_LIMIT_FUNC_ADMIN_NETWORK = 8;
  //security
  private static final int BIT_LIMIT_FUNC_CERTIFICATE_USER = 16;
  private static final int BIT_LIMIT_FUNC_SUPERVISOR = 32;
  private static final int BIT_LIMIT_FUNC_SERVICE = 64;

  //cheetah
  private static final int BIT_LIMIT_FUNC_CHEETAH_SERVICE = 128;
  private static final int BIT_LIMIT_FUNC_CHEETAH_DESIGNER = 256;

  /**
   * Check Now User authentication management is set.
   * @param authInfo authentication information
   * @return  true, Use is authentication management is set.
   */
  public static boolean nowUserAuthManagement(AuthInfo authInfo) {
    boolean result = false;

    if (authInfo != null) {
      // Both bits are required: the mask is 18. An admin value of 18 or 19 gives true; 16 or 2
      // gives false.
      int checkbit = BIT_LIMIT_FUNC_CERTIFICATE_USER | BIT_LIMIT_FUNC_ADMIN_USER;

      if ((authInfo.getAdmin() & checkbit) == checkbit) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Check Now Admin authentication management is set.
   * @param authInfo authentication information
   * @return  true, Admin is authentication management is set.
   */
  public static boolean nowAdminAuthManagement(AuthInfo authInfo) {
    boolean result = false;

    if (authInfo != null) {
      // User management takes precedence. When it holds, this returns false even if admin bits are
      // set.
      if (!nowUserAuthManagement(authInfo)) {
        int checkbit = BIT_LIMIT_FUNC_ADMIN_MACHINE | BIT_LIMIT_FUNC_ADMIN_USER
            | BIT_LIMIT_FUNC_ADMIN_DOCUMENT | BIT_LIMIT_FUNC_ADMIN_NETWORK;

        // Any one of the four bits is enough (mask 15). For example, an admin value of 4 gives
        // true and 16 gives false.
        if ((authInfo.getAdmin() & checkbit) > 0) {
          result = true;
        }
      }
    }

    return result;
  }

  /**
   * check if option SKB input is enabled.
   * @param authInfo authentication information
   * @return true: option SKB input is enabled.
   *          false: option SKB input is not enabled.
   */
  public static boolean isEnabledOptionSkb(AuthInfo authInfo) {
    boolean result = false;

    if (authInfo != null) {
      // Only exactly 1 counts as enabled; any other value is false.
      if (authInfo.getOption_input_skb() == 1) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Check if PIN attribute is Alpha.

   * @param authInfo authentication information
   * @return true: PIN is Alpha.<br>
   *          false: PIN is not Alpha.
   */
  public static boolean isPinAlpha(AuthInfo authInfo) {
    boolean result = false;
    if (authInfo != null) {
      // Any nonzero value counts as alpha.
      if (authInfo.getPin_alph() != 0) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Check machine administrator authentication is enabled.
   * @param authInfo authentication information
   * @return true: machine administrator authentication is enabled.
   *          false: machine administrator authentication is not enabled.
   */
  public static boolean isMachineAdminAuthEnabled(AuthInfo authInfo) {
    boolean result = false;

    if (authInfo != null) {
      int checkbit = BIT_LIMIT_FUNC_ADMIN_MACHINE;

      if ((authInfo.getAdmin() & checkbit) == checkbit) {
        result = true;
      }
    }

    return result;
  }

  /**
   * Check user administrator authentication is enabled.
   * @param authInfo authentication information
   * @return true: user administrator authentication is enabled.
   *          false: user administrator authentication is not enabled.
   */
  public static boolean isUserAdminAuthEnabled(AuthInfo authInfo) {
    boolean result = false;

    if (authInfo != null) {
      int checkbit = BIT_LIMIT_FUNC_ADMIN_USER;

      if ((authInfo.getAdmin() & checkbit) == checkbit) {
        result = true;
      }
    }

    return result;
  }
}
