package jp.co.velralio.advop.riservice.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;

public class UserAuthManager {
  /** TAG String */
  private static final String TAG = "RIS:Srv:UserAuthReq";
  
  /** RIS Authentication request String */
  private static final String ACTION_RISERVICE_REQ_AUTH = "jp.co.velralio.advop.riservice.REQ_AUTH";

  /** RIS Authentication response String */
  private static final String ACTION_RISERVICE_RES_AUTH = "jp.co.velralio.advop.riservice.RES_AUTH";
  
  /** RIS Authentication request param:pwd String */
  private static final String ACTION_RISERVICE_REQ_AUTH_PARAM_PWD = "PASSWORD";
  
  /** RIS Authentication request param:id String */
  private static final String ACTION_RISERVICE_REQ_AUTH_PARAM_UID = "USER_ID";
  
  /** RIS Authentication response param:msg String */
  private static final String ACTION_RISERVICE_RES_AUTH_PARAM_MSG = "MESSAGE";
 
  /** RIS Authentication response param:msgId String */
  private static final String ACTION_RISERVICE_RES_AUTH_PARAM_MSG_ID = "MESSAGE_ID";
  
  /** RIS Authentication response param:ex String */
  private static final String ACTION_RISERVICE_RES_AUTH_PARAM_EX = "EXCEPTION";
  
  /** RIS Authentication response param:error String */
  private static final String ACTION_RISERVICE_RES_AUTH_PARAM_ERR_SYS_BUSY = "error.system_busy";
  
  /** RIS Authentication response param:msg:busy String */
  private static final String ACTION_RISERVICE_RES_AUTH_PARAM_ERR_LOGIN_BUSY = "user_login_busy";

  /** RIS Authentication response param:type String */
  private static final String ACTION_RISERVICE_RES_AUTH_PARAM_ROLE_TYPE = "ROLE_TYPE";
  
  /** Android context */
  private Context context;
  
  /**
   * @param context Android's context
   */
  public UserAuthManager(Context context) {
    this.context = context;
  }
  
  /**
   * @param userId User Id
   * @param password User password
   * @return True:if user is Adminstrator
   * @throws UserAuthExcepton Error occerd
   * @throws UserAuthSystemBusyExcepton Error occerd system busy
   */
  public boolean checkMachineAdministrator(final String userId, final String password) throws UserAuthExcepton,
      UserAuthSystemBusyExcepton {
    Log.d(TAG, "checkMachineAdministrator() userId=" + userId);

    UserAuthResultReceiver authReceiver = new UserAuthResultReceiver();

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_RISERVICE_RES_AUTH);
    context.getApplicationContext().registerReceiver(authReceiver, intentFilter);

    Intent intentRequest = new Intent();
    intentRequest.setAction(ACTION_RISERVICE_REQ_AUTH);
    intentRequest.putExtra(ACTION_RISERVICE_REQ_AUTH_PARAM_UID, userId);
    intentRequest.putExtra(ACTION_RISERVICE_REQ_AUTH_PARAM_PWD, password);
    context.sendBroadcast(intentRequest);

    Intent authResIntent = authReceiver.getResultIntent();
    context.getApplicationContext().unregisterReceiver(authReceiver);
    if (null == authResIntent) {
      throw new UserAuthExcepton("UserAuthManager timeout.");
    }

    String exceptionName = authResIntent.getStringExtra(ACTION_RISERVICE_RES_AUTH_PARAM_EX);
    if (null == exceptionName) {
      ArrayList<String> typeList = authResIntent.getStringArrayListExtra(ACTION_RISERVICE_RES_AUTH_PARAM_ROLE_TYPE);
      for (String type : typeList) {
        if (type.equals("machine_administrator")) {
          return true;
        }
      }
      return false;
    }

    if (exceptionName.equals("InvalidResponseException")) {
      String messageId = authResIntent.getStringExtra(ACTION_RISERVICE_RES_AUTH_PARAM_MSG_ID);
      String message = authResIntent.getStringExtra(ACTION_RISERVICE_RES_AUTH_PARAM_MSG);
      if (messageId.equals(ACTION_RISERVICE_RES_AUTH_PARAM_ERR_SYS_BUSY)
          && message.equals(ACTION_RISERVICE_RES_AUTH_PARAM_ERR_LOGIN_BUSY)) {
        throw new UserAuthSystemBusyExcepton();
      } else {
        throw new UserAuthExcepton("messageId=" + messageId + ", message=" + message);
      }
    } else {
      throw new UserAuthExcepton("unknown err");
    }
  }

  /**
   * Receives the authentication result broadcast.
   */
  private static class UserAuthResultReceiver extends BroadcastReceiver {
    
    /**
     * Wait auth intent lock object.
     */
    private Object lockObj = new Object();
    
    /**
     * Result auth intent.
     */
    private Intent intent;
    
    /**
     * @return result intent.
     */
    public Intent getResultIntent() {
      synchronized (lockObj) {
        final int size10s = 10 * 60;
        for (int i = 0; i < size10s; i++) {
          if (intent != null) {
            return intent;
          }
          try {
            lockObj.wait(500);
          } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return null;
          }
        }
        return null;
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(TAG, "onReceive intent:" + intent.toString());
      synchronized (lockObj) {
        this.intent = intent;
        lockObj.notifyAll();
      }
    }
  }

}
