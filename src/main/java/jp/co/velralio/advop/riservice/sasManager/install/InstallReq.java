/*
 * Describes one install request: the DALP info, its source, the stored zip file name, an entry id
 * and a lock flag, read by InstallManager when it runs the install.
 */
package jp.co.velralio.advop.riservice.sasManager.install;

import jp.co.velralio.advop.riservice.dalp.DalpInfo;

public class InstallReq {

	/**
	 * All-null placeholder that InstallManager holds while idle.
	 */
	public static final InstallReq TRIGGER = new InstallReq(null, null, null, null, false);
	private DalpInfo dalp;
	private String source;
	private String zip_filename;
	private String entryId = "0";
	private boolean lockFlg = true;

	public InstallReq(DalpInfo dalp, String source,
			String zip_filename, String entryId , boolean lockFlg) {
		this.dalp = dalp;
		this.entryId = entryId;
		this.source = source;
		this.zip_filename = zip_filename;
		this.lockFlg = lockFlg;
	}

	public DalpInfo getDalpInfo() {
		return dalp;
	}

	public String getEntryId() {
		return entryId;
	}
	public String getFilename(){
		return zip_filename;
}
	public String getSource() {return source;}

	public boolean isLockFlg() {
		return lockFlg;
}

	/**
	 * Delegates to Object, so two requests are equal only when they are the same instance.
	 */
	@Override
	public boolean equals(Object o) {
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

}
