/*
 * Gathers device and installed-app information for remote installation and finds .dalp entries
 * inside zip archives. The device configuration is read once through DeviceConfigManager and
 * cached in a static field that getMachineInfo and addMlpInfoTo share. A failed read leaves the
 * cache null, so a later call tries again and callers must handle null. addMlpInfoTo sets display
 * defaults, replaces them from the configuration when it is available, and then appends one bundle
 * per map in the APK installer's list. lockObj is a shared monitor that StartServlet passes to
 * lock and unlock.
 */
package jp.co.velralio.advop.riservice.remoteInstManager;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import jp.co.velralio.advop.riservice.apkinstaller.ApkInstallerAccessor;
import jp.co.velralio.advop.riservice.remoteInstManager.module.MachineInfo;
import jp.co.velralio.advop.riservice.remoteInstManager.module.MachineInfoBundle;
import jp.co.velralio.advop.riservice.util.DeviceConfigExcepton;
import jp.co.velralio.advop.riservice.util.DeviceConfigManager;
import jp.co.velralio.advop.riservice.util.DeviceConfigSystemBusyExcepton;
import jp.co.velralio.advop.riservice.util.DeviceConfiguration;

/**
 * 遠隔インストールで共通的なユーティリティクラス
 */
public class RemoteInstallUtil {

	/**
	 * 同期制御用固定オブジェクト
	 */
	public static final Object lockObj = new Object();


	/**
	 * DeviceConfiguration
	 */
	private static DeviceConfiguration dc = null;

	/**
	 * DeviceConfigurationを取得する
	 * 
	 * @param context
	 * @return DeviceConfiguration
	 */
	public synchronized static DeviceConfiguration getDeviceConfiguration(Context context) {
		// The method is synchronized, so only one thread runs the first read and fills the cache.
		if (dc == null) {
			try {
				// If this throws, dc stays null and the next call repeats the read.
				dc = new DeviceConfigManager(context).getDeviceConfiguration();
			} catch (Throwable e) {
				//DeviceConfigManagerのメソッド呼び出しに失敗した場合は無し。
				e.printStackTrace();
			}
		}
		return dc;
	}

	/**
	 * 合体アプリ情報を追加する
	 * (APKInstaller)
	 * @param info
	 *        MachineInfo
	 */
	private static void addMlpAppInfosTo(MachineInfo info, Context ctx) {
		// A null list adds no bundles, and the display fields set by the caller stay as they are.
		List<Map> appList = ApkInstallerAccessor.getInstance().getApkApplicationList(ctx);
		if(appList != null) {
			for(Map app : appList) {
				// Each value is cast to String, so a map holding a non-String under one of these
				// keys throws ClassCastException and stops the loop.
				String pdid = (String)app.get("productId");
				MachineInfoBundle bundleInfo = new MachineInfoBundle();
				bundleInfo.setPdid(pdid);
				bundleInfo.setVersion((String)app.get("version"));
				bundleInfo.setPath("");
				bundleInfo.setSize((String)app.get("fileSize"));
				bundleInfo.setExpirationdate("");
				bundleInfo.setName((String)app.get("title"));
				bundleInfo.setAutorun(true);
				bundleInfo.setType("mlp");

				// アンインストール可否
				String limitUninstall = (String)app.get("limitUninstall");
				// For example "TRUE" becomes "true", while "yes" or a missing key (null) becomes
				// "false".
				limitUninstall = Boolean.toString(Boolean.parseBoolean(limitUninstall)); // trueかfalseか以外は、falseにする
				bundleInfo.setLimitUninstall(limitUninstall);

				info.addBundleInfo(bundleInfo);
			}
		}
	}

	/**
	 * 合体アプリ情報を追加する
	 * (APKInstaller)
	 * @param info
	 *        MachineInfo
	 */
	public static void addMlpInfoTo(MachineInfo info, Context ctx) {

		// These defaults stay in place only when no device configuration could be read.
		info.setDisplayKind("MLPanelG2");
		info.setDisplaySize("WSVGA");

		DeviceConfiguration dconf = getDeviceConfiguration(ctx);
		if(dconf != null) {
			info.setDisplayKind(dconf.getDisplayKind());
			info.setDisplaySize(dconf.getDisplaySize());
		}

		addMlpAppInfosTo(info, ctx);
	}

	/**
	 * サーバエージェントバージョンを取得する
	 * 
	 * @return String バージョン情報
	 */
	public static String getAgentVersion() {
		return Constant.AGENT_VERSION;
	}

	/**
	 * 機種情報収集
	 * 
	 * @return MachineInfo
	 * @throws DeviceConfigExcepton
	 * @throws DeviceConfigSystemBusyExcepton
	 */
	public static MachineInfo getMachineInfo(Context ctx)
			throws DeviceConfigSystemBusyExcepton, DeviceConfigExcepton {
		MachineInfo ddRecord = new MachineInfo();

		DeviceConfiguration dconf = getDeviceConfiguration(ctx);

		// Without a configuration, the serial number and model fields are never set, and only the
		// version and type fields are filled.
		if (dconf != null) {
			ddRecord.setMachineSerialNo(dconf.getSerialNumber());
			ddRecord.setMachineModelName(dconf.getModelName());
			ddRecord.setMachineModelNumber(dconf.getModelNumber());
		}
		ddRecord.setServerAgentVer(getAgentVersion());
		ddRecord.setAgentType(Constant.AGENT_TYPE);
		// The RIService version is a fixed literal here, unlike the agent version and type, which
		// come from Constant.
		ddRecord.setRiserviceVer("1.00.11c");
		return ddRecord;
	}

	/**
	 * Zipファイルから.dalpファイルを取得する
	 * @param zipPath  zipピファイルパス
	 * @return .dalpファイルのファイルパス
	 */
	public static String getDalpFileFromZipFile(String zipPath) {
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			while(e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				if(entry.isDirectory())
					continue;
				String fileName = entry.getName();
				if(fileName == null)
					continue;
				// The match ignores case, so "dir/App.DALP" matches, and the full entry name
				// including its directory part is returned; only the first match in entry order is
				// returned.
				if(fileName.toLowerCase().endsWith(".dalp"))
					return fileName;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (ZipException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The finally block closes the archive on every path, including the early return of a
			// match.
			if(zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// When no .dalp entry exists, the result is null, which is the same result as an open or
		// read error.
		return null;
	}

	/**
	 * Zipファイルからすべて.dalpファイルの名前を取得する
	 * @param zipPath  zipピファイルパス
	 * @return .dalpファイルのファイルパス
	 */
	public static ArrayList getAllDalpFileFromZipFile(String zipPath) {
		// The raw list holds the entry names as Strings, in archive order.
		ArrayList ret = new ArrayList();
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> e = zipFile.entries();
			while(e.hasMoreElements()) {
				ZipEntry entry = e.nextElement();
				if(entry.isDirectory())
					continue;
				String fileName = entry.getName();
				if(fileName == null)
					continue;
				if(fileName.toLowerCase().endsWith(".dalp"))
				ret.add(fileName);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// On an error the result is null, while an archive with no .dalp entries yields an
			// empty list, so callers can tell the two cases apart.
			return null;
		} catch (ZipException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if(zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
}
