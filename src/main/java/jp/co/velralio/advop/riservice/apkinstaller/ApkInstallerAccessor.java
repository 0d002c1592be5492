/*
 * Sends install, uninstall, license activate and deactivate, and app-list requests to another
 * component as broadcasts, then blocks the calling thread until a matching result broadcast
 * arrives or a timeout passes. Each public operation takes the singleton's lock and registers a
 * fresh ApkInstallerResultReceiver for its result action on the application context. It then sends
 * the request as an ordered broadcast that carries the request kind in the "id" extra, waits on
 * that receiver, and unregisters it in a finally block. Install and activate read a file stored
 * earlier through ApkInstallerTemporaryStorage and discard it afterwards. The list operations have
 * the other side write an XML file, which is parsed and then deleted.
 */
package jp.co.velralio.advop.riservice.apkinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jp.co.velralio.advop.riservice.apkinstaller.util.ApkComponentListFileParser;
import jp.co.velralio.advop.riservice.apkinstaller.util.ApkInstallerTemporaryStorage;
import jp.co.velralio.advop.riservice.apkinstaller.util.ApkInstallerUtil;
import jp.co.velralio.advop.riservice.util.ExternalStrageException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Callers must stay off the main thread. Both receivers are registered without a handler, so their
 * onReceive calls run there, while getResult blocks the caller. A main-thread caller could
 * therefore only be released by the timeout.
 */
public class ApkInstallerAccessor {
    /**
     * When true, the list methods parse the file at DUMMY_APP_LIST_PATH instead of the file named
     * in the request, and they leave list files on disk instead of deleting them.
     */
    private static boolean stubMode = false;
    private static final String DUMMY_APP_LIST_PATH = "/mnt/sd1/dummyAppList";
    public static final String SysOcsReady = null;

    /** インストール実行 */
    public static final String ACTION_RIS_REQ_REMOTE_INSTALL = "jp.co.velralio.advop.installer.REMOTE_INSTALL";
    /** アンインストール実行 */
    public static final String ACTION_RIS_REQ_REMOTE_UNINSTALL = "jp.co.velralio.advop.installer.REMOTE_UNINSTALL";
    /** ライセンスファイル登録 */
    public static final String ACTION_RIS_REQ_REMOTE_ACTIVATE = "jp.co.velralio.advop.installer.REMOTE_ACTIVATE";
    /** ライセンスファイル削除 */
    public static final String ACTION_RIS_REQ_REMOTE_DEACTIVATE = "jp.co.velralio.advop.installer.REMOTE_DEACTIVATE";
    /** アプリケーション一覧取得リクエスト */
    public static final String ACTION_RIS_REQ_REMOTE_GETLIST = "jp.co.velralio.advop.installer.REMOTE_GETLIST";
    /** インストール結果 */
    public static final String ACTION_RIS_RES_REMOTE_INSTALL_RESULT = "jp.co.velralio.advop.installer.REMOTE_INSTALL_RESULT";
    /** アンインストール結果 */
    public static final String ACTION_RIS_RES_REMOTE_UNINSTALL_RESULT = "jp.co.velralio.advop.installer.REMOTE_UNINSTALL_RESULT";
    /** ライセンスファイル登録結果 */
    public static final String ACTION_RIS_RES_REMOTE_ACTIVATE_RESULT = "jp.co.velralio.advop.installer.REMOTE_ACTIVATE_RESULT";
    /** ライセンスファイル削除結果 */
    public static final String ACTION_RIS_RES_REMOTE_DEACTIVATE_RESULT = "jp.co.velralio.advop.installer.REMOTE_DEACTIVATE_RESULT";
    /** アプリケーション一覧取得結果 */
    public static final String ACTION_RIS_RES_REMOTE_GETLIST_RESULT = "jp.co.velralio.advop.installer.REMOTE_GETLIST_RESULT";


    /**
     * Every operation synchronizes on this lock, so at most one request is outstanding at a time.
     * A holder can keep other callers waiting for its whole result wait, up to 600 seconds with
     * the default.
     */
    private Object apkInstallerLock = new Object();

    /**
     * Wraps one result code: SUCCESS is zero and most failure codes are negative. A result built
     * from a reply broadcast holds zero, a negative code sent by the other side, or
     * INTERNAL_ERROR, because onReceive maps every positive code to INTERNAL_ERROR.
     */
    public static class AccessResult {
        public static final long SUCCESS = 0L;
        public static final long INTERNAL_ERROR = -15L;
        public static final long APPLICATION_COMPONENT_ERROR = -3L;
        public static final long MLP_PREPARATION = -5L;
        public static final long MLP_STOP_FAILED = -31L;
        public static final long NO_SPACE_LEFT_ON_MLP = -51L;        // MLPに空きがありません
        public static final long NOT_UNINSTALLABLE = -71L;           // アンインストールできません(プリインストールアプリ)
        public static final long NEED_REBOOT = -101L;                // 機器の再起動を行ってください
        public static final long UNSUPPORTED_REMOTE_INSTALL = 52L;   // このアプリケーションは遠隔インストールできません
        public static final long DEVICE_BUSY = -27L;                 // ローカルエンジンが処理中(変倍中,プリント中,スキャン中或いはスキャン完了後の未読データあり)のため加筆きませんでした。
        public static final long DEVICE_MODE_SETTING_ERROR = -50L;   // モード未定、武装保護：に失敗しました。
        final long code;
        /**
         * Package-private, so code outside this package can read result codes but cannot create
         * results.
         */
        AccessResult(long code) {
            this.code = code;
        }

        public long getResultCode() {
            return code;
        }
    }

	/**
	 * Holder idiom: the JVM initializes InstanceHolder, and so builds the single instance, on the
	 * first getInstance call. Class initialization runs only once, even when several threads make
	 * that first call together.
	 */
	private static class InstanceHolder {
		public static final ApkInstallerAccessor instance = new ApkInstallerAccessor();
	}

	public static final ApkInstallerAccessor getInstance() {
		return InstanceHolder.instance;
	}
	private ApkInstallerAccessor() {
	}

    /**
     * Defaults silence to true, and the request carries that value as the "offline" extra.
     */
    public AccessResult uninstall(Context context, String cmpId) {
        return uninstall(context, cmpId, true);
    }

    /**
     * Passes a null entryId, which the four-argument form only writes to the log.
     */
    public AccessResult uninstall(Context context, String cmpId, boolean silence) {
        return uninstall(context, cmpId, null, silence);
    }

    /**
     * アンインストール。
     *
     * @param context Context
     * @param componentId アンインストールするApkComponentのcomponentId
     * @param entryId
     * @param silence サイレントモード
     */

    public AccessResult uninstall(Context context, String componentId, String entryId, boolean silence) {
        synchronized (apkInstallerLock) {
            ApkInstallerUtil.log("uninstall apk start pid=" + componentId + ", entryId=" + entryId);
            int kind = ApkInstallerResultReceiver.REQUEST_KIND_UNINSTALL;
            ApkInstallerResultReceiver receiver = new ApkInstallerResultReceiver(kind);
            ApkInstallerReqResultReceiver recvReqResult = new ApkInstallerReqResultReceiver();

            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction(ACTION_RIS_RES_REMOTE_UNINSTALL_RESULT);
            // The result receiver is registered before the request goes out, so a reply that comes
            // back quickly is not lost. It is registered on the application context, and the
            // finally block unregisters it from that same context.
            context.getApplicationContext().registerReceiver(receiver, intentfilter);

            try{

                Intent intent = new Intent();
                intent.setAction( ACTION_RIS_REQ_REMOTE_UNINSTALL);
                // The kind travels as "id" so that the result receiver can drop replies meant for
                // other request kinds.
                intent.putExtra("id", kind);
                intent.putExtra("product_id", componentId);
                intent.putExtra("offline", silence);
                // Sent as an ordered broadcast with no permission, the default scheduler,
                // recvReqResult as the final receiver and an initial result code of 0.
                // recvReqResult therefore records true unless a receiver of the request sets a
                // nonzero code.
                context.sendOrderedBroadcast(intent, null, recvReqResult, null, 0, null, null);
                ApkInstallerUtil.log("uninstall apk request pid=" + componentId);

                // Blocks for up to the default 600 one-second waits. A timeout yields
                // INTERNAL_ERROR, so the returned result is not null.
                AccessResult accessResult = receiver.getResult();
                ApkInstallerUtil.log("uninstall apk finish pid=" + componentId);
                return accessResult;
            }finally{
                context.getApplicationContext().unregisterReceiver(receiver);
            }
        }
    }

    /**
     * 結果通知のためのBroadcastReceiver.
     */
    private static class ApkInstallerResultReceiver extends BroadcastReceiver {
        /**
         * Request kinds. onReceive accepts a reply only when the reply's "id" extra equals the
         * kind given to the constructor.
         */
        public static final int REQUEST_KIND_INSTALL = 0;
        public static final int REQUEST_KIND_UNINSTALL = 1;
        public static final int REQUEST_KIND_ACTIVATE = 2;
        public static final int REQUEST_KIND_DEACTIVATE = 3;
        public static final int REQUEST_KIND_GET_LIST = 4;
        private final int requestId;

        /**
         * コンストラクタ.
         */
        ApkInstallerResultReceiver(int requestKind){
            requestId = requestKind;
            ApkInstallerUtil.log("SDK_SYS_CHEETAH_APP_MNG_RESULT waiting... requestId=" + requestKind);
        }

        /**
         * Called from onReceive, which already holds waitObj; Java monitors are reentrant.
         * notifyAll wakes the thread in getResult, which resumes once the lock is released.
         */
        private void setResult(long resultCode){
            AccessResult accessResult = new AccessResult(resultCode);
            synchronized (waitObj) {
                result = accessResult;
                waitObj.notifyAll();
            }
        }

        /**
         * 最大待ち時間をセットする
         *
         * @param waitSec 最大待ち時間(秒)
         */
        private void setWaitSecond(int waitSec) {
            // The list methods set 15 here (30 / 2). getResult treats this value as a count of
            // waits of up to one second each.
            waitSecond = waitSec;
        }

        /**
         * Stays null until a matching reply or a timeout sets it. It is written and read only
         * while holding waitObj.
         */
        private AccessResult result = null;
        private Object waitObj = new Object();
        /**
         * The default of 600 allows roughly ten minutes of one-second waits.
         */
        private int waitSecond = 600;

        /**
         * 結果待ち.
         * @return 要求の結果
         */

        public AccessResult getResult(){
            AccessResult accessResult = null;
            synchronized(waitObj){
                // Example with waitSecond 15: iterations 0 to 14 each wait up to one second. If
                // nothing has arrived by then, iteration 15 stores INTERNAL_ERROR (-15). A reply
                // ends the loop early through the null check. An early wakeup or an interrupt
                // still uses up one iteration, so the total wait can be shorter than waitSecond
                // seconds.
                for (int i = 0; (result == null) && i <= waitSecond; i++) {
                    if (i == waitSecond){
                        result = new AccessResult(AccessResult.INTERNAL_ERROR);
                        break;
                    }
                    // An interrupt is caught and ignored, and the loop keeps counting.
                    try {
                        waitObj.wait(1000);
                    }
                    catch (InterruptedException e){ }
                }
                Log.d("RIS:Srv:ApkInstaller", "ApkInstallerResultReceiver: getResult() resultCode :" + result );
                accessResult = result;
            }

            return accessResult;
        }

        /**
         * 結果受信
         */
        @Override
        public void onReceive(Context context, Intent intent){
            Log.d("RIS:Srv:ApkInstaller", "ApkInstallerResultReceiver: onReceive intent:" + intent.toString());
            synchronized(waitObj){
                // A missing "id" extra reads as REQUEST_KIND_INSTALL (0). An install wait
                // therefore accepts a result broadcast that carries no id.
                int id = intent.getIntExtra("id", REQUEST_KIND_INSTALL);
                ApkInstallerUtil.log("SDK_SYS_CHEETAH_APP_MNG_RESULT received... kind=" + id);
                // Replies for another kind are ignored, and the waiting thread keeps waiting.
                if (id == requestId){
                    // A missing "result" extra defaults to 1. Every positive code becomes
                    // INTERNAL_ERROR, zero becomes SUCCESS, and negative codes pass through
                    // unchanged. Examples: 52 gives -15, and -71 stays -71.
                    int reqResultCode = intent.getIntExtra("result", 1);
                    Log.d("RIS:Srv:ApkInstaller", "ApkInstallerResultReceiver: onReceive resultCode :" + reqResultCode );
                    if (reqResultCode > 0){
                        reqResultCode = (int)AccessResult.INTERNAL_ERROR;
                    }
                    setResult(reqResultCode);
                }
            }
        }
    }

    /**
     * Final receiver of each ordered request broadcast. It records whether the broadcast finished
     * with result code 0.
     */
    private static class ApkInstallerReqResultReceiver extends BroadcastReceiver {

        private Boolean result = null;
        private Object lockObj = new Object();

        public ApkInstallerReqResultReceiver() {

        }

        /**
         * Polls up to 100 times with 100 ms waits, about ten seconds in all. It returns false if
         * no outcome has been recorded by then.
         */
        public Boolean getResult() {
            synchronized (lockObj) {
                for (int i = 0; i < 100; i++) {
                    if (result != null) {
                        return result;
                    }
                    try {
                        lockObj.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
            }
            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("RIS:Srv:ApkInstaller", "ApkInstallerReqResultReceiver: onReceive intent:" + intent.toString());
            synchronized (lockObj) {
                // Calling notifyAll before the assignment still works. The woken thread cannot
                // return from wait until this block releases lockObj, and by then result is set.
                lockObj.notifyAll();
                // Reads the ordered broadcast's current result code. It is 0 as sent, unless a
                // receiver of the request changed it.
                int resultCode = getResultCode();
                if (resultCode == 0) {
                    result = true;
                }
                else {
                    result = false;
                }
            }
        }

    }

    /**
     * APKコンポーネントおよびファームの一覧取得
     * 引数 ・ Context context
     */
    public List getApkApplicationAndFirmList(Context context) {
        // Runs the same exchange as getApkApplicationList, but returns firmware entries followed
        // by application entries.
        synchronized (apkInstallerLock) {
            ApkInstallerUtil.log("getApkApplicationList start");

            int kind = ApkInstallerResultReceiver.REQUEST_KIND_GET_LIST;
            ApkInstallerResultReceiver receiver = new ApkInstallerResultReceiver(kind);
            // Uses a 15-second wait instead of the 600-second default.
            receiver.setWaitSecond(30 / 2);
            StringBuffer apkApplicationListFilename = new StringBuffer();
            // If storage cannot supply a file name, null is returned before any receiver is
            // registered or any request is sent.
            try {
                apkApplicationListFilename.append(
                        ApkInstallerTemporaryStorage.getInstance().createStoreAppListFileName(context));
            } catch (ExternalStrageException e) {
                e.printStackTrace();
                return null;
            }
            String sendPath = apkApplicationListFilename.toString();
            File sendDir = new File(sendPath).getParentFile();
            // Creates the parent directory so the list file can be written into it. A failed
            // mkdirs is only logged.
            if( !sendDir.exists() ){
                boolean result = sendDir.mkdirs();
                ApkInstallerUtil.log(sendDir.getAbsolutePath() + " mkdirs() = " + result);
            }
            ApkInstallerReqResultReceiver recvReqResult = new ApkInstallerReqResultReceiver();
            IntentFilter intentfilter = new IntentFilter();
            List appList = null;
            // Starts as sendPath, so the finally block deletes the requested file even when the
            // request fails or parsing throws.
            String apkAppliationListFileDistPath = sendPath;
            try {
                intentfilter.addAction(ACTION_RIS_RES_REMOTE_GETLIST_RESULT);
                context.getApplicationContext().registerReceiver(receiver, intentfilter);

                Intent intent = new Intent();
                intent.setAction(ACTION_RIS_REQ_REMOTE_GETLIST);
                intent.putExtra("id", kind);
                intent.putExtra("path", sendPath);
                context.sendOrderedBroadcast(intent, null, recvReqResult, null, 0, null, null);


                // getResult does not return null with this wait, so a timeout simply makes result
                // false.
                boolean result = (receiver.getResult().getResultCode() == AccessResult.SUCCESS);
                if( result ){
                    // In stub mode the parser reads the dummy file, whatever the other side wrote
                    // at sendPath.
                    if( stubMode ){
                        apkAppliationListFileDistPath = DUMMY_APP_LIST_PATH;
                        ApkInstallerUtil.log("StubMode: apkAppliationListFile distPath = " + apkAppliationListFileDistPath);
                    }else{
                        apkAppliationListFileDistPath = sendPath;
                    }
                    ApkComponentListFileParser parser = new ApkComponentListFileParser();
                    parser.parse(apkAppliationListFileDistPath);
                    appList = parser.getAppList();
                    // The application entries are appended to the list the parser returned for
                    // firmware. Firmware comes first in the result, for example two firmware
                    // entries, then three apps, in a list of five.
                    List firmList = parser.getFirmwareList();
                    firmList.addAll(appList);
                    return firmList;
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                context.getApplicationContext().unregisterReceiver(receiver);
                // In stub mode nothing is deleted, neither the dummy file nor any file written at
                // sendPath.
                if( apkAppliationListFileDistPath != null && !"".equals(apkAppliationListFileDistPath) ){
                    if( stubMode ){
                        ApkInstallerUtil.log("StubMode: remain apkAppliationListFile");
                    }else{
                        File listFile = new File(apkAppliationListFileDistPath);
                        if (listFile.exists() == true) {
                            boolean result = listFile.delete();
                            if (result == false) {
                                ApkInstallerUtil.log("Failed to delete apkApplicationList.");
                            }
                        }
                    }
                }
            }
            // Reached only when the result code was not SUCCESS.
            return null;
        }
    }

    /**
     * ローカルにセットされたApkComponentをインストールする.
     */
    public AccessResult install(Context context, String cmpId) {
        // Defaults silence to true, and the request carries that value as the "offline" extra.
        return install(context, cmpId, true);
    }

    /**
     * ローカルにセットされたApkComponentをインストールする.
     * ライセンスキーの登録、アクティベーションまでは行わない
     */
    public AccessResult install(Context context, String cmpId, boolean silence) {
        // Passes a null entryId, which the four-argument form only writes to the log.
        return install(context, cmpId, null, silence);
    }

    /**
     * ローカルにセットされたApkComponentをインストールする.
     * ライセンスキーの登録、アクティベーションまでは行わない
     */

    public AccessResult install(Context context, String cmpId, String entryId, boolean silence) {
        synchronized (apkInstallerLock) {
            ApkInstallerUtil.log("install apk start pid=" + cmpId + ", entryId=" + entryId);

            ApkInstallerResultReceiver receiver = null;
            // The storage lookups sit inside the try so that the finally block discards the stored
            // component even when the method returns early.
            try{
                // 永続ストレージからApkコンポーネントデータを読み込む位置を取得
                String apkComponentFileSrcStoredPath =
                        ApkInstallerTemporaryStorage.getInstance().getApkComponentStoredPath(cmpId);
                // A component path that is missing, or a file that no longer exists, fails with
                // APPLICATION_COMPONENT_ERROR (-3). Neither case registers a receiver or sends a
                // broadcast.
                if (apkComponentFileSrcStoredPath == null) {
                    return new AccessResult(AccessResult.APPLICATION_COMPONENT_ERROR);
                }

                if (!(new File(apkComponentFileSrcStoredPath).exists())){
                    return new AccessResult(AccessResult.APPLICATION_COMPONENT_ERROR);
                }

                int kind = ApkInstallerResultReceiver.REQUEST_KIND_INSTALL;
                receiver = new ApkInstallerResultReceiver(kind);

                ApkInstallerReqResultReceiver recvReqResult = new ApkInstallerReqResultReceiver();

                IntentFilter intentfilter = new IntentFilter();
                intentfilter.addAction(ACTION_RIS_RES_REMOTE_INSTALL_RESULT );
                context.getApplicationContext().registerReceiver(receiver, intentfilter);

                Intent intent = new Intent();
                intent.setAction( ACTION_RIS_REQ_REMOTE_INSTALL);
                intent.putExtra("id", kind);
                // The other side is given the stored component file's path and reads the component
                // from there.
                intent.putExtra("path", apkComponentFileSrcStoredPath);
                intent.putExtra("offline", silence);
                intent.putExtra("product_id", cmpId);
                context.sendOrderedBroadcast(intent, null, recvReqResult, null, 0, null, null);
                ApkInstallerUtil.log("install apk request pid=" + cmpId);

                // Blocks for up to 600 seconds; a timeout gives INTERNAL_ERROR.
                AccessResult accessResult = receiver.getResult();

                ApkInstallerUtil.log("install apk finish pid=" + cmpId);

                return accessResult;
            }finally{
                // レシーバー生成前に終了した場合は登録解除しない
                if (receiver != null) {
                    context.getApplicationContext().unregisterReceiver(receiver);
                }
                // 永続ストレージにある使用済みファイルは破棄する.
                try {
                    // Runs after every outcome: success, failure, timeout or an early return. An
                    // IOException here does not change the returned result.
                    ApkInstallerTemporaryStorage.getInstance().deleteApkComponent(context, cmpId);
                } catch (IOException e) {
                    // 一時ファイルの削除に失敗しても持続に影響はない
                }
            }
        }
    }

    /**
     * ライセンスキーを登録しアクティベーションする.
     */
    public AccessResult activate(Context context, String cmpId) {
        // Follows the same flow as install, but sends the stored license file's path with no
        // "offline" extra, and discards the license file afterwards.
        synchronized (apkInstallerLock) {
            ApkInstallerUtil.log("activate apk start pid=" + cmpId);
            ApkInstallerResultReceiver receiver = null;

            try {
                String ingredientStoredPath = ApkInstallerTemporaryStorage.getInstance().getLicenseStoredPath(cmpId);

                // A license path that is missing, or a file that does not exist, gives
                // APPLICATION_COMPONENT_ERROR (-3) before any broadcast is sent.
                if (ingredientStoredPath == null) {
                    return new AccessResult(AccessResult.APPLICATION_COMPONENT_ERROR);
                }

                File ingredientFileSrcPath = new File(ingredientStoredPath);
                if (!ingredientFileSrcPath.exists()) {
                    return new AccessResult(AccessResult.APPLICATION_COMPONENT_ERROR);
                }

                int kind = ApkInstallerResultReceiver.REQUEST_KIND_ACTIVATE;
                receiver = new ApkInstallerResultReceiver(kind);

                IntentFilter intentfilter = new IntentFilter();
                intentfilter.addAction(ACTION_RIS_RES_REMOTE_ACTIVATE_RESULT);
                context.getApplicationContext().registerReceiver(receiver, intentfilter);

                ApkInstallerReqResultReceiver recvReqResult = new ApkInstallerReqResultReceiver();
                Intent intent = new Intent();
                intent.setAction(ACTION_RIS_REQ_REMOTE_ACTIVATE);
                intent.putExtra("id", kind);
                intent.putExtra("path", ingredientStoredPath);
                intent.putExtra("product_id", cmpId);
                context.sendOrderedBroadcast(intent, null, recvReqResult, null, 0, null, null);
                ApkInstallerUtil.log("activate apk request pid=" + cmpId);

                AccessResult accessResult = receiver.getResult();
                ApkInstallerUtil.log("activate apk finish pid=" + cmpId);

                return accessResult;
            } finally {
                // レシーバー生成前に終了した場合は登録解除しない
                if (receiver != null) {
                    context.getApplicationContext().unregisterReceiver(receiver);
                }
                // 永続ストレージにある使用済みファイルは破棄する.
                try {
                    // The stored license is discarded after every outcome, including the early
                    // returns above.
                    ApkInstallerTemporaryStorage.getInstance().deleteLicense(context, cmpId);
                } catch (IOException e) {
                    // 一時ファイルの削除に失敗しても持続に影響はない
                }
            }
        }
    }

    /**
     * ライセンスキーを削除する.
     */
    public AccessResult deactivate(Context context, String cmpId) {
        // Sends only the kind and the product id, because no stored file is involved. The receiver
        // is created before the try, so the finally block always unregisters it.
        synchronized (apkInstallerLock) {
            ApkInstallerUtil.log("deactivate apk start pid=" + cmpId);
            int kind = ApkInstallerResultReceiver.REQUEST_KIND_DEACTIVATE;
            ApkInstallerResultReceiver receiver = new ApkInstallerResultReceiver(kind);

            try {
                ApkInstallerReqResultReceiver recvReqResult = new ApkInstallerReqResultReceiver();
                IntentFilter intentfilter = new IntentFilter();
                intentfilter.addAction(ACTION_RIS_RES_REMOTE_DEACTIVATE_RESULT);
                context.getApplicationContext().registerReceiver(receiver, intentfilter);

                Intent intent = new Intent();
                intent.setAction(ACTION_RIS_REQ_REMOTE_DEACTIVATE);
                intent.putExtra("id", kind);
                intent.putExtra("product_id", cmpId);
                context.sendOrderedBroadcast(intent, null, recvReqResult, null, 0, null, null);
                ApkInstallerUtil.log("deactivate apk request pid=" + cmpId);

                AccessResult accessResult = receiver.getResult();
                ApkInstallerUtil.log("deactivate apk finish pid=" + cmpId);

                return accessResult;
            } finally{
                context.getApplicationContext().unregisterReceiver(receiver);
            }
        }
    }


    /**
     * APKアプリケーションの一覧を取得する.
     * 引数 ・ Context context
     */
    public List getApkApplicationList(Context context) {
 		// Runs the same list exchange as getApkApplicationAndFirmList, but returns only the
 		// parser's application list, without firmware entries.
 		synchronized (apkInstallerLock) {
 			ApkInstallerUtil.log("getApkApplicationList start");

 			StringBuffer apkApplicationListFilename = new StringBuffer();
	        try {
	        	apkApplicationListFilename.append(
	        			ApkInstallerTemporaryStorage.getInstance().createStoreAppListFileName(context));
			} catch (ExternalStrageException e) {
				e.printStackTrace();
				// If storage cannot supply a file name, null is returned before any receiver
				// exists.
				return null;
			}
	        String sendPath = apkApplicationListFilename.toString();
 	        File sendDir = new File(sendPath).getParentFile();
	        if( !sendDir.exists() ){
		        boolean result = sendDir.mkdirs();
		        ApkInstallerUtil.log(sendDir.getAbsolutePath() + " mkdirs() = " + result);
		    }

 			int kind = ApkInstallerResultReceiver.REQUEST_KIND_GET_LIST;
 			ApkInstallerResultReceiver receiver = new ApkInstallerResultReceiver(kind);
 			// Uses a 15-second wait instead of the 600-second default.
 			receiver.setWaitSecond(30/2);

 			ApkInstallerReqResultReceiver recvReqResult = new ApkInstallerReqResultReceiver();

	        IntentFilter intentfilter = new IntentFilter();
	        // Starts as sendPath, so the finally block removes the list file even after a failed
	        // request or a parse error.
	        String apkAppliationListFileDistPath = sendPath;

	        try {
	        	intentfilter.addAction(ACTION_RIS_RES_REMOTE_GETLIST_RESULT);
	            context.getApplicationContext().registerReceiver(receiver, intentfilter);

	            Intent intent = new Intent();
	            intent.setAction( ACTION_RIS_REQ_REMOTE_GETLIST);
	            intent.putExtra("id", kind);
	            intent.putExtra("path", sendPath);
	            context.sendOrderedBroadcast(intent, null, recvReqResult, null, 0, null, null);


	            boolean result = (receiver.getResult().getResultCode() == AccessResult.SUCCESS);
	            if( result ){
	                if( stubMode ){
	                    apkAppliationListFileDistPath = DUMMY_APP_LIST_PATH;
	                    ApkInstallerUtil.log("StubMode: apkAppliationListFile distPath = " + apkAppliationListFileDistPath);
	                }else{
	                    apkAppliationListFileDistPath = sendPath;
	                }
	                ApkComponentListFileParser parser = new ApkComponentListFileParser();
		            parser.parse(apkAppliationListFileDistPath);
		            // Returned after parsing. The finally block still runs and deletes the file
		            // unless stub mode is on.
		            return parser.getAppList();
	            }
 		    } catch (XmlPullParserException e) {
 		    	e.printStackTrace();
				return null;
			} catch (IOException e) {
		    	e.printStackTrace();
				return null;
			} finally {
	 			context.getApplicationContext().unregisterReceiver(receiver);
				// In stub mode the list file stays on disk, whether it is the dummy file or one
				// written at sendPath.
				if( apkAppliationListFileDistPath != null && !"".equals(apkAppliationListFileDistPath) ){
				    if( stubMode ){
	                    ApkInstallerUtil.log("StubMode: remain apkAppliationListFile");
	                }else{
	                    File listFile = new File(apkAppliationListFileDistPath);
	    	            if (listFile.exists() == true) {
	    	            	boolean result = listFile.delete();
	    	            	if (result ==false) {
	    	            		ApkInstallerUtil.log("Failed to delete apkApplicationList.");
	    	        		}
	    	            }
	                }
				}
			}
	        // Reached only when the result code was not SUCCESS, including a timeout.
	        return null;
 		}
    }

}
