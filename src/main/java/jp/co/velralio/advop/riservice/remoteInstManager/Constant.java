package jp.co.velralio.advop.riservice.remoteInstManager;

/**
 * Shared values for remote install: log tag, agent identity, temporary directory and servlet
 * paths.
 */
public class Constant {

    //=========================================================================
    //
    //||
    //|| [ログ文字列パーツ]
    //||
    //||-----------------------------------------------------------------------
    //||  logPrefix              ログ文字列 プレフィックス        [RIS:Srv:RemInstMrg]
    //||-----------------------------------------------------------------------
    //
    public static final String logPrefix = "RIS:Srv:RemInstMrg";


    //=========================================================================
    //
    //||
    //|| [RemotaInstall Agent JarServlet情報]
    //||
    //||-----------------------------------------------------------------------
    //||  AGENT_TYPE             Agent Type                      [MLP]
    //||  AGENT_VERSION          Agent Version                   [12.00]
    //||-----------------------------------------------------------------------
    //
    public static final String AGENT_TYPE = "MLP";
    /**
     * Kept as a string, so its text stays exactly "12.00".
     */
    public static final String AGENT_VERSION = "12.00";


    //=========================================================================
    //
    //||
    //|| [ディレクトリ関連情報定義]
    //||
    //||-----------------------------------------------------------------------
    //||  DIR_TEMP_APPL          テンポラリディレクトリ           [/inst]
    //||-----------------------------------------------------------------------
    //
    public static final String DIR_TEMP_APPL = "/inst";

    //=========================================================================
    //
    //||
    //|| [各サーブレットエイリアス定義]
    //||
    //||-----------------------------------------------------------------------
    //||  ALIAS_ROOT                     サーブレットエイリアス、ルート  [/dsdk]
    //||  ALIAS_START                    サーブレットエイリアス スタート [/dsdk/StartServlet]
    //||  ALIAS_ABORT                    サーブレットエイリアス 強制終了 [/dsdk/AbortServlet]
    //||  ALIAS_END                      サーブレットエイリアス エンド   [/dsdk/EndServlet]
    //||  ALIAS_PWREL                    サーブレットエイリアス PW解除   [/dsdk/PwReleaseServlet]
    //||  ALIAS_INST_SERV                サーブレットエイリアス インストール [/dsdk/InstallServlet]
    //||  ALIAS_GETINFO                  サーブレットエイリアス 情報取得 [/dsdk/GetInfoServlet]
    //||  ALIAS_CHG_PASSWORD             サーブレットエイリアス パスワード変更 [/dsdk/ChangePwdServlet]
    //||  ALIAS_VMCNFG                   サーブレットエイリアス Java VM設定用 [/dsdk/javavmconfig]
    //||  ALIAS_FILEPUT                  サーブレットエイリアス ファイル転送 [/dsdk/FilePutServlet]
    //||  ALIAS_FILEUP                   サーブレットエイリアス ファイルアップロード(ファイル分割) [/dsdk/FileUploadServlet]
    //||  ALIAS_UNINST_SERV              サーブレットエイリアス MLPアンインストール [/dsdk/UninstallServlet]
    //||-----------------------------------------------------------------------
    //
    public static final String ALIAS_ROOT = "/dsdk";
    /**
     * Every path is built on ALIAS_ROOT, so changing it moves every endpoint. For example, this
     * one is "/dsdk/StartServlet".
     */
    public static final String ALIAS_START = (ALIAS_ROOT + "/StartServlet");
    public static final String ALIAS_ABORT = (ALIAS_ROOT + "/AbortServlet");
    public static final String ALIAS_END = (ALIAS_ROOT + "/EndServlet");
    public static final String ALIAS_PWREL = (ALIAS_ROOT + "/PwReleaseServlet");
    public static final String ALIAS_INST_SERV = (ALIAS_ROOT + "/InstallServlet");
    public static final String ALIAS_GETINFO = (ALIAS_ROOT + "/GetInfoServlet");
    public static final String ALIAS_CHG_PASSWORD = (ALIAS_ROOT + "/ChangePwdServlet");
    /**
     * Unlike the other paths it does not end in "Servlet"; clients must use "/dsdk/javavmconfig"
     * exactly.
     */
    public static final String ALIAS_VMCNFG = (ALIAS_ROOT + "/javavmconfig");
    public static final String ALIAS_FILEPUT = (ALIAS_ROOT + "/FilePutServlet");
    public static final String ALIAS_FILEUP = (ALIAS_ROOT + "/FileUploadServlet");
    public static final String ALIAS_UNINST_SERV = (ALIAS_ROOT + "/UninstallServlet");

}
