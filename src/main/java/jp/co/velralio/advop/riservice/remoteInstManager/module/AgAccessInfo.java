/*
 * Keeps the agent's current and previous access times in agentAccess.properties under the servlet
 * context's /WEB-INF/properties/ directory. The constructor resolves that directory, creates it if
 * absent, and loads both values. updateAccessTime moves the current value into the previous slot.
 * store then writes both values back over the file, so a caller persists a new access with
 * updateAccessTime followed by store on the same instance.
 */
package jp.co.velralio.advop.riservice.remoteInstManager.module;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import jp.co.velralio.advop.riservice.common.Home;
import jp.co.velralio.advop.riservice.remoteInstManager.BaseServletEx;

public class AgAccessInfo {
	// プロパティファイルパス
	private static final String AG_ACCESS_PATH   = "/WEB-INF/properties/";

	// プロパティファイル名
	private static final String AG_ACCESS_PROPS  = "agentAccess.properties";

	// 今回アクセス日時(プロパティKey)
	private static final String ACCESS           = "access";

	// 前回アクセス日時(プロパティKey)
	private static final String LAST_ACCESS      = "last_access";

	// エージェントアクセスプロパティ
	private String agprop     = "";
	
	private String path       = "";

	// 今回アクセス日時
	private String accessTime = "";

	// 前回アクセス日時
	private String lastAccessTime = "";

	/**
	 * 	プロパティファイルからの情報取得
	 */
	public AgAccessInfo(Context parent) {
		synchronized(this) {
			FileInputStream fin = null;
			try {
				path   = BaseServletEx.getConfig().getServletContext().getRealPath(AG_ACCESS_PATH);
				File dir = new File(path);
				// Creating the directory here lets a later store succeed on a first run, even
				// though the load below then fails for the missing file.
				if (!dir.exists()) {dir.mkdirs();}
				agprop = path + Home.FILE_SEPARATOR + AG_ACCESS_PROPS;
				Log.d("RIS:Srv:RemInstMrg", "path = " + agprop);
				Properties prop = new Properties();
				fin = new FileInputStream(agprop);
				prop.load(fin);
				// A key absent from the file yields null, not the empty-string default.
				accessTime      = prop.getProperty(ACCESS);
				lastAccessTime  = prop.getProperty(LAST_ACCESS);

			} catch (Exception e) {
				// Any failure, including a missing file, leaves both times at their initial
				// values; the error is only logged.
				Log.e("RIS:Srv:RemInstMrg", "Agent access property Load Error.");
			} finally {
				if (fin != null) {
					try {
						fin.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * @return accessTime
	 */
	public String getAccessTime() {
		return accessTime;
	}

	/**
	 * @return lastAccessTime
	 */
	public String getLastAccessTime() {
		return lastAccessTime;
	}

	/**
	 * プロパティファイルへ出力する
	 */
	public synchronized void store() {
		FileOutputStream fos = null;
		try {
			Properties prop = new Properties();
			// A null time makes setProperty throw before the output stream is opened, so the
			// existing file is left untouched and only the save error is logged.
			prop.setProperty(ACCESS,      accessTime);
			prop.setProperty(LAST_ACCESS, lastAccessTime);
			fos = new FileOutputStream(agprop);
			prop.store(fos, "Agent access property");
		} catch (Exception e) {
			Log.e("RIS:Srv:RemInstMrg", "Agent access property Save Error.");
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * アクセス日時の更新
	 * @param access アクセス日時
	 */
	public void updateAccessTime(String access) {
		// The old current time must be copied before it is overwritten: with current "A",
		// updateAccessTime("B") gives previous "A" and current "B".
		this.lastAccessTime = accessTime;
		this.accessTime     = access;
	}

}
