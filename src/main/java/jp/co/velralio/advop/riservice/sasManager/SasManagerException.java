/*
 * Checked exception carrying a numeric error code, a message, and a string built from both by
 * SasManagerUtil.createErrStr at construction, which toString returns. The class also holds the
 * error code table, grouped by the phase or component its comments name. ListAppsImpl passes
 * INSTALL_ERROR_APP_LOCKED from this table to SasManagerUtil.printErr.
 */
package jp.co.velralio.advop.riservice.sasManager;

/** Exception carrying a SasManager error code and message. */
public class SasManagerException extends Exception {
        /**
         * Fixed so that the serialized form does not depend on a computed default.
         */
        private static final long serialVersionUID = 1452298605592015716L;
        private int errno;
        private String errmsg;
        private String data;
        
        /**
         * No message is passed to Exception, so getMessage returns null; callers read getErrMsg
         * and getErrNo instead. The error string is computed once here and never updated.
         */
        public SasManagerException(int errno,String errmsg){
            this.errno = errno;
            this.errmsg = errmsg;
            this.data = SasManagerUtil.createErrStr(errno, errmsg);
        }
        public String getErrMsg(){
            return this.errmsg;
        }
        public int getErrNo(){
            return this.errno;
        }
        /**
         * Replaces Throwable's class-name-and-message form, so printStackTrace output also shows
         * the createErrStr result.
         */
        @Override
        public String toString(){
            return this.data;
        }
        // 共通のエラーコード
        public final static int INSTALL_OK                          = 200;    // 正常終了
        /**
         * Values in this class are not in numeric order, and each is distinct; scan the whole
         * table before adding one. ListAppsImpl passes these codes and SasEvent.Code values to the
         * same printErr. Values such as 200, 204 and 301 appear in both tables, so a number alone
         * does not tell which table it came from.
         */
        public final static int INSTALL_ERROR_SERVER_TIME_OUT       = 102;    // サーバ側タイムアウト
        public final static int INSTALL_ERROR_JAR_HASH_NG           = 201;    // ハッシュ生成エラー
        public final static int INSTALL_ERROR_MACHINE_NO_NG         = 202;    // システム機番ファイルが存在しない
        public final static int UNINSTALL_ADDRESS_CLEAR_FAILED      = 803;    // クロスバー情報のクリア失敗
        public final static int INSTALL_ERROR_FILE_COPY_NG          = 204;    // フォルダコピーに失敗した
        public final static int INSTALL_ERROR_REGISTRY_NG           = 207;    // DB登録に失敗した
        public final static int UNINSTALL_OK                        = 208;   
        public final static int INSTALL_ERROR_SAS_ACCESS_ERROR      = 214;
        public final static int INSTALL_ERROR_MAX_APPCOUNT_NG       = 215;    // MAX limit to the number of applications
        public final static int INSTALL_ERROR_EXAPPL_MAX_COUNT_NG   = 216;    // MAX limit to the number of external applications
        public final static int INSTALL_ERROR_EXAPPL_NOT_FOUND      = 217;    // There is no available extention ID. 
        public final static int INSTALL_ERROR_DALP_EXTENSION_NG     = 218;    // DALP extention duplicated.
        public final static int INSTALL_ERROR_SP_CONTROL_NG         = 226;    // SW sec error.
    
        // DSDKC IOP call
        public final static int INSTALL_ERROR_INSTALL_SDKC_APPL_NG            = 210;    // DSDKC Application Enabler NG
        public final static int INSTALL_ERROR_INSTALL_SDKC_REGISTRY_NG        = 211;    // DSDKC registry NG
        public final static int INSTALL_ERROR_INSTALL_SDKC_PROPERTY_NG        = 212;    // DSDKC property NG
        public final static int INSTALL_ERROR_INSTALL_SDKC_NG                 = 213;    // SDKC公開ライセンスクラス    
    
        // SC処置
        public final static int INSTALL_ERROR_UCS_LOCK_NG        = 306;    // UCSライブラリApp ロック失敗
        /**
         * This group runs from 301 to 306; the HOMEICON codes 307 and 308 follow below.
         */
        public final static int INSTALL_ERROR_APP_STOP_NG        = 305;    // アプリ停止に失敗した
        public final static int INSTALL_ERROR_EXCEPTION_OCCUR    = 301;    // 例外発生
    
        public final static int INSTALL_ERROR_MAX_HOMEICON_NG    = 307;    // HOMEICON登録数MAX
    
        public final static int INSTALL_ERROR_HOMEICON_NG        = 308;    // HOMEICON登録失敗
    
        // Martketアプリインストール/アンインストール：MLP側のエラーコード
        public final static int MLP_ERROR_TEMPFIME_STORE_ERROR = 242;         // アプリの一時保存に失敗した（一時ファイル書き込み失敗時）     
        /**
         * The MLP codes span 240 to 242, 110 to 115, and 810 to 811.
         */
        public final static int MLP_ERROR_NO_SPACE_LEFT_ON_MLP = 241;         // アプリの一時保存に失敗した（一時ファイル書き込み失敗時）     
        public final static int MLP_ERROR_APPLICATION_COMPONENT = 240;        // 不正なアプリケーションをインストール   
   
        public final static int MLP_ERROR_UNSUPPORTED_REMOTE_INSTALL = 114; // インストールが許可されていない機種
        public final static int MLP_ERROR_DEVICE_MODE_SETTING_ERROR  = 113; // 複合機がアプリインストールできるモードでない
        public final static int MLP_ERROR_DEVICE_BUSY                = 112; // 複合機が稼動中→インストール不可
        public final static int MLP_ERROR_MLP_PREPARATION            = 111; // インストールの準備ができていない状態→猶予時間を開けてリトライしてもらう
        public final static int MLP_ERROR_INTERNAL_ERROR             = 110; // MLP処理で予期せぬ異常発生→インストール失敗
        public final static int MLP_ERROR_UNKNOWN_ERROR              = 115;
        public final static int MLP_ERROR_NOT_UNINSTALLABLE          = 811;
        public final static int MLP_ERROR_MLP_STOP_FAILED            = 810; // MLP停止エラー
        
        // Martketアプリインストール/アンインストール：RserviceStop対応
        public final static int UNINSTALL_ERROR_DELETE_HOMEICON_NG   = 800;        // HOME Icon情報が存在しない
        /**
         * The uninstall codes 800 to 802 continue with UNINSTALL_ADDRESS_CLEAR_FAILED at 803 in
         * the common block above.
         */
        public final static int UNINSTALL_ERROR_EXCEPTION_OCCUR      = 801;        // 例外発生
        public final static int UNINSTALL_ERROR_SP_CONTROL_FAILED    = 802;       // Security Plugin連携制御で失敗した（SPとの連携する前の処理が失敗したとき）

        /**
         * Sent by ListAppsImpl when InstallManager reports the app locked.
         */
        public final static int INSTALL_ERROR_APP_LOCKED             = 108;

        public final static int INSTALL_ERROR_CIPHER_STRENGTH_NG     = 225;
        // S/W認証完了後の処理管理クラスエラーコード
        public final static int START_ERROR_DALP_EXTENSION_NG          = 518;        // DALP拡張子エラー
        /**
         * Some start codes pair with install codes of the same name: file copy 204 and 504,
         * registry 207 and 507, DALP extension 218 and 518.
         */
        public final static int START_ERROR_LICENSE_EXPIRED            = 503;        // ライセンス期限切れ
        public final static int START_ERROR_FILE_COPY_NG               = 504;        // フォルダコピーに失敗した
        public final static int START_ERROR_REGISTRY_NG                = 507;        // DB登録に失敗した
        public final static int START_ERROR_JAR_HASH_NG                = 508;        // ハッシュ生成エラー
        public final static int START_ERROR_EXCEPTION_OCCUR            = 501;        // 例外発生
        public final static int INSTALL_ERROR_BUNDLE_INSTALL_NG       = 220;
    
        public final static int START_ERROR_BUNDLE_START_NG           = 522;
        public final static int START_ERROR_SERVLETAPP_USE_FUNCTION   = 523;        // SERVLETappが、既存アプリ機能を使用しようとした場合。
        public final static int INSTALL_ERROR_UNSUPPORTED_APP         = 243;
        public final static int INSTALL_ERROR_UNSUPPORTED_SOURCE      = 244;
    }
