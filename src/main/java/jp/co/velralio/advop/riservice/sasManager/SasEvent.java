/*
 * Event value holding an integer code and a details map keyed by the Key strings; Code lists the
 * code values. getDetail looks keys up in the map given at construction. sameTarget decides from
 * the source, product ID and filename details whether two events concern the same install target.
 */
package jp.co.velralio.advop.riservice.sasManager;

import java.util.HashMap;

public class SasEvent {
    private int code;
    /**
     * Kept as given, not copied; getDetails returns this same object, so changes made through it
     * show in getDetail.
     */
    private HashMap details;
    
    public SasEvent(int code, HashMap details){
        this.code = code;
        this.details = details;
    }
    public int getCode(){
        return this.code;
    }
    public Object getDetail(Object key){
        return this.details.get(key);
    }
    public HashMap getDetails(){
        return this.details;
    }
    /**
     * Two events match when neither has a source and their product IDs and filenames are equal, or
     * when both sources and product IDs are equal. A source on only one side gives false. A
     * missing product ID or filename, or a null details map, raises NullPointerException, which
     * also gives false. Example: both with no source, productid A and filename f gives true.
     */
    public boolean sameTarget(SasEvent comEvent){
        try{
            if( this.getDetail(Key.SOURCE)==null &&
                comEvent.getDetail(Key.SOURCE)==null){
                if(comEvent.getDetail(Key.PRODUCT_ID).equals(this.getDetail(Key.PRODUCT_ID)) && 
                   this.getDetail(Key.FILENAME).equals(comEvent.getDetail(Key.FILENAME))){
                    return true;
                }
            }else{
                if( this.getDetail(Key.SOURCE).equals(comEvent.getDetail(Key.SOURCE)) &&
                    comEvent.getDetail(Key.PRODUCT_ID).equals(this.getDetail(Key.PRODUCT_ID))){
                    return true;
                }
            }
            return false;
        }catch ( NullPointerException p ){
            return false;
        }
    }
    
    /**
     * Request codes are in the 100s, install-state and error notices in the 200s, and result
     * responses in the 300s; ListAppsImpl passes ERROR and RESPONSE_NG to printErr.
     */
    public static class Code{
        // 基本コード
        public final static int INSTALL_REQ            = 100;    // アプリインストールリクエスト
        public final static int CANCEL_REQ             = 101;    // アプリインストールキャンセルリクエスト
        public final static int RESULT_REQ             = 102;    // アプリインストール結果取得リクエスト

        public final static int INSTALL_FINISH         = 202;    // アプリインストール終了受信
        public final static int UN_CANCEL_ABLE         = 201;    // アプリインストールキャンセル不可
        public final static int CANCEL_ABLE            = 200;    // アプリインストールキャンセル可能
        public final static int CANCEL_FINISH          = 203;    // アプリインストールキャンセル終了通知
        public final static int FINISH_INST_SERVLET    = 206;    // インストールサーブレット処理終了
        public final static int ERROR                  = 204;    // エラー発生
        public final static int TIMEOUT                = 205;    // タイムアウト発生
        public final static int RESPONSE_OK            = 300;    // 結果取得応答(OK)
        public final static int RESPONSE_NG            = 301;    // 結果取得応答(NG)
        public final static int RESPONSE_STATE         = 302;    // 状態(状態取得リクエスト送信中)
    }
    
    /**
     * Detail map keys. Several equal the request parameter names that ListAppsImpl reads: cmd,
     * filename and productid.
     */
    public static class Key{
        public final static String SOURCE           = "source";                 // 送信元区分
        public final static String DESTINATION      = "destination";            // 送信先区分
        public final static String COMMAND          = "cmd";                    // リクエストコマンド
        public final static String ENTRY_ID         = "entryid";                // AplicationID
        public final static String FILENAME         = "filename";               // インストール対象ファイルの絶対パス
        public final static String PRODUCT_ID       = "productid";              // ProductID
        public final static String IS_SSL           = "isSecure";               // SSLの有無
        public final static String OVERWRTE         = "overwrite";              // 上書き可否の設定値
        public final static String AUTO_RUN         = "autorun";                // AutoRunの設定値
        public final static String INSTALL_MODE     = "install_mode";           // InstallMode
        public final static String STATE            = "state";                  // State
        public final static String DEBUG            = "debug_point";            // DebugPoint
        public final static String RESPONSE_ERROR_CODE = "response_errCode";    // ResponseErrorCode
        public final static String RESPONSE_ERROR_MESSAGE = "response_message"; // ResponseErrorMessage
        public final static String RESPONSE_RESULT = "result";                  // result
    }
    
}
