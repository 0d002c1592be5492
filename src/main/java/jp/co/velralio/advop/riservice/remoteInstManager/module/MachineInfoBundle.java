package jp.co.velralio.advop.riservice.remoteInstManager.module;

/**
 * MachineInfoをセットするためのクラス。（アプリケーション１つに対応）
 *
 */
public class MachineInfoBundle {
	/** プログラム識別子（Program Identification）	 */
	private String pdid;
	
	/** インストール済みパス */
	private String path;
	
	/** 名称 */
	private String name;
	
	/** バージョン */
	private String version; 
	
	/** サイズ */
	private String size; 

	/** インストール有効期限 */
	private String expirationdate; 
	
	/** 自動起動 */
	private boolean autorun;

	/** プログラム種類 */
	private String type;
	
	/** 退避の制限 */
	private String limitUninstall;

	/** MLPアプリ識別子（MLPのみ）	 */
	private String mlpApplication;
	
	/**
	 * @return expirationdate
	 */
	public String getExpirationdate() {
		// Every field is null until it is set, and autorun is false until then. MachineInfo.write
		// outputs null values as "".
		return expirationdate;
	}

	
	/**
	 * @return limitUninstall
	 */
	public String getLimitUninstall() {
		// MachineInfo.parse never fills this. MachineInfo.write outputs it only when it is
		// non-null and non-empty.
		return limitUninstall;
	}


	/**
	 * @return mlpApplication
	 */
	public String getMlpApplication() {
		// MachineInfo neither parses nor writes this value.
		return mlpApplication;
	}


	/**
	 * @return name
	 */
	public String getName() {
		return name;
	}

	
	/**
	 * @return path
	 */
	public String getPath() {
		return path;
	}


	/**
	 * @return pdid
	 */
	public String getPdid() {
		return pdid;
	}


	/**
	 * @return size
	 */
	public String getSize() {
		// size and expirationdate are kept as strings exactly as given. They are not parsed or
		// range-checked.
		return size;
	}
	

	/**
	 * @return type
	 */
	public String getType() {
		return type;
	}


	/**
	 * @return version
	 */
	public String getVersion() {
		return version;
	}


	/**
	 * @return autorun
	 */
	public boolean isAutorun() {
		// false is also what MachineInfo.parse yields for a missing autorun attribute, or for any
		// value other than "true".
		return autorun;
	}


	/**
	 * @param autorun セットする autorun
	 */
	public void setAutorun(boolean autorun) {
		this.autorun = autorun;
	}


	/**
	 * @param expirationdate セットする expirationdate
	 */
	public void setExpirationdate(String expirationdate) {
		this.expirationdate = expirationdate;
	}


	/**
	 * limitUninstall をセットします.
	 * @param limitUninstall
	 */
	public void setLimitUninstall(String limitUninstall) {
		this.limitUninstall = limitUninstall;
	}


	/**
	 * @param mlpApplication セットする mlpApplication
	 */
	public void setMlpApplication(String mlpApplication) {
		this.mlpApplication = mlpApplication;
	}


	/**
	 * @param name セットする name
	 */
	public void setName(String name) {
		this.name = name;
	}

	
	/**
	 * @param path セットする path
	 */
	public void setPath(String path) {
		this.path = path;
	}


	/**
	 * @param pdid セットする pdid
	 */
	public void setPdid(String pdid) {
		this.pdid = pdid;
	}


	/**
	 * @param size セットする size
	 */
	public void setSize(String size) {
		this.size = size;
	}


	/**
	 * @param type セットする type
	 */
	public void setType(String type) {
		this.type = type;
	}


	/**
	 * @param version セットする version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
}
