/*
 * A checked exception with no message or cause; only its type carries meaning.
 */
package jp.co.velralio.advop.riservice.auth;

public class UserAuthSystemBusyExcepton extends Exception {
  /** UID */
  private static final long serialVersionUID = 1L;

  public UserAuthSystemBusyExcepton() {
  }
}
