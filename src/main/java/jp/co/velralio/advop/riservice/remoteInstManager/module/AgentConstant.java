/*
 * Collects the property-file location, property keys and numeric result codes used by the remote
 * install manager. The codes are grouped by thousands, with RES_SUCCESS as 0 and RES_ERROR as the
 * code that AgentCommonException carries when none is given.
 */
package jp.co.velralio.advop.riservice.remoteInstManager.module;

/**
 * 	RemoteInstallManagerで使用する定数
 *
 */
public class AgentConstant {
	/** プロパティファイル名 */ 
	public static final String AG_PROPS_PATH            = "/jp/co/velralio/dsdk/osgi/service/remInstManager/agent.properties";
	public static final String AG_PN_HTTPDISABLED       = "rinstHttpDisabled";
	
	public static final String AG_VER_MAJOR             = "version.major";
	public static final String AG_VER_MINOR             = "version.minor";

	public static final String BOOTSCR_FILENAME         = "bootscript";
	public static final String BOOTSCR_FILEEXT          = "bootscr";
	
	/** システムの正常終了 */
	public static final int RES_SUCCESS     = 0;
	/** システムのエラー終了 */
	public static final int RES_ERROR       = 9000;

	/**
	 * The 1000 series covers parameter checks, and 1001 to 1003 refine the generic 1000 into too
	 * many, too few and unrecognised parameters.
	 */
	public static final int RES_PARAM_ERR            = 1000;
	public static final int RES_PARAM_TOO_MANY       = 1001;
	public static final int RES_PARAM_TOO_FEW        = 1002;
	public static final int RES_PARAM_UNKNOWN        = 1003;

	public static final int RES_MEMORY_ERR           = 2000;

	public static final int RES_IO_ERR               = 3000;
	
	public static final int RES_NETWORK_ERR          = 4000;
	public static final int RES_NETWORK_SASMGR_ERR   = 4001;

	public static final int RES_INST_ERR             = 5000;
	public static final int RES_UNINST_ERR           = 6000;
	
	public static final int RES_UPLOAD_ERR           = 7000;
	/**
	 * The 71xx codes cover the boot script, its name and its arguments, while 7001 and 7002 cover
	 * the uploaded zip file; all of them sit under the 7000 upload group.
	 */
	public static final int RES_NOTFOUND_BOOTSCR     = 7101;
	public static final int RES_CANTGET_REGNAME      = 7102;
	public static final int RES_NOTFOUND_ARGS        = 7103;
	public static final int RES_BOOTSCR_WRITE_ERR    = 7104;
	public static final int RES_UPLOAD_ZIPFILE_ERR   = 7001;
	public static final int RES_UPLOAD_UNZIP_ERR     = 7002;

	public static final int RES_CHGPWD_CURRENT_PWD_ERR      = 8000;
	public static final int RES_CHGPWD_PWDFILE_ERR      = 8001;
	
	/**
	 * The reboot and offline codes lie above RES_ERROR (9000) and outside the thousand-step
	 * grouping used by the codes before them.
	 */
	public static final int RES_REBOOT_FORBIDDEN        = 10001;
	public static final int RES_OFFLINE_FAILURE         = 10002;
	public static final int RES_REBOOT_PROCESSING       = 10003;
	public static final int RES_UNKNOWN_ERR 			= 10004;

	public static final String RES_NETWORK_SASMGR_ERRMSG = "Cannot access SasManagerService.";

	/** データなしを示す文字列 */
	public static final String NO_DATA = "NoData";
}
