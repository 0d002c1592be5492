package jp.co.velralio.advop.riservice.auth;

public class UserAuthExcepton extends Exception {
  /** UID */
  private static final long serialVersionUID = 1L;
  
  /** messageId */
  private String messageId;
  
  /**
   * @param msg String of Exception message
   */
  public UserAuthExcepton(final String msg) {
    super(msg);
  }

  /**
   * @param origException Exception
   */
  public UserAuthExcepton(final Throwable origException) {
    super(origException);
  }

  public UserAuthExcepton() {
  }
}
