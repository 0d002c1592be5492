/*
 * Holds a device's information report as strings and lists. The fields are filled either through
 * setters or by parse, which builds a kXML DOM from an XmlPullParser and copies attributes into
 * fields by element name. write and toXmlString go the other way: they build a smaller information
 * document with only machine and server elements, plus one bundle child for each stored
 * MachineInfoBundle. The two directions are not symmetric, since parse fills fields that write
 * never emits, and write's modelname comes from the model number field, which parse does not set.
 * Both lists only grow; nothing here clears them.
 */
package jp.co.velralio.advop.riservice.remoteInstManager.module;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MachineInfo {
	/** 情報のバージョン */
	private String informationVer       = "2.01";

	/** 機器のシリアル */
	private String machineSerialNo      = "";

	/** 機器の機種名 */
	private String machineModelName     = "";

	/** 機器の機種番号 */
	private String machineModelNumber   = "";

	/** コントローラーバージョン */
	private String controllerVer        = "";

	/** CVM バージョン */
	private String cvmVer               = "";

	/** ブートプログラム バージョン */
	private String bootProgramVer       = "";

	/** サーバプログラム バージョン */
	private String serverVer            = "";

	/** フルバージョン */
	private String fullVer              = "";

	/** 保守バージョン */
	private String spVer                = "";

	/** エージェントバージョン */
	private String agentVer             = "";

	/** RIserviceバージョン */
	private String riserviceVer         = "";

	/** インストール媒体 */
	private String installedMedia       = "";

	/** インストールパス */
	private String installedPath       = "";

	/** ヒープサイズ設定 */
	private String heapSetting         = "";

	/** スタックサイズ設定 */
	private String stackSetting        = "";

	/** VM Total Size */
	private String totalVm             = "";

	/** VM Free Size */
	private String freeVm              = "";

	/** Heap Total Size */
	private String totalHeap           = "";

	/** Heap Free Size */
	private String freeHeap            = "";

	/** SP バージョン */
	private String simplePanelVer       = "";

	/** ステータス */
	private String status               = "";

	/** 最終アップデート日 */
	private String lastUpdate           = "";

	/** メッセージ */
	private String message              = "";

	/** メディアリスト */
	private ArrayList mediaList;

	/** アプリケーションリスト */
	private ArrayList bundleList;

	/** ディスプレイ種別 */
	private String displayKind          = "";

	/** ディスプレイサイズ */
	private String displaySize          = "";
	
	/** エージェントの種別 */
	private String agentType            = "";
	
	/**
	 * The first two characters are dropped, then leading zeros. An empty remainder becomes "0".
	 * For example, "AB00123" gives "123", and both "AB000" and "AB" give "0". null, and input
	 * shorter than two characters such as the unset "", give null.
	 */
	private String getModelNum(String mn) {
		String modelNum;
		if (mn == null || mn.length() < 2) {
			modelNum = null;
		} else {
			// The ^0+ pattern strips only the leading run of zeros, so inner zeros stay; "AB1020"
			// gives "1020".
			modelNum = mn.substring(2).replaceFirst("^0+","");
			if ("".equals(modelNum)) {
				modelNum = "0";
			}
		}
		return modelNum;
	}

	/**
	 * Every attribute that write sets passes through here, so fields left null, for example by a
	 * parse that met missing attributes, are written as empty strings.
	 */
	private String nullToBlank(String s) {
		return (s == null) ? "" : s;
	}
	
	/**
	 * Scans only the direct children of the server element. getElement returns null for text and
	 * other non-element children, and the null check skips them; children not named bundle are
	 * ignored.
	 */
	private void parseBundle(Element ci) {
		for (int i = 0; i < ci.getChildCount(); i++) {
			Element bundle = ci.getElement(i);
			if (bundle != null) {
				if (bundle.getName().equals("bundle")) {
					MachineInfoBundle mib;
					mib = new MachineInfoBundle();
					mib.setPdid(bundle.getAttributeValue("", "pdid"));
					mib.setVersion(bundle.getAttributeValue("", "version"));
					mib.setPath(bundle.getAttributeValue("", "path"));
					mib.setSize(bundle.getAttributeValue("", "size"));
					mib.setExpirationdate(bundle.getAttributeValue("", "expirationdate"));
					mib.setName(bundle.getAttributeValue("", "name"));
					// parseBoolean is true only for "true" in any letter case, so a missing or
					// different autorun value becomes false.
					mib.setAutorun(Boolean.parseBoolean(bundle.getAttributeValue("", "autorun")));
					mib.setType(bundle.getAttributeValue("", "type"));
					// limitUninstall and mlpApplication are not read from the XML, so bundles
					// parsed here get no limitUninstall attribute in write unless a caller sets
					// one later.
					addBundleInfo(mib);
				}
			}
		}
	}

	/**
	 * Uses the same child scan as parseBundle, applied to media elements under machine; each one
	 * becomes a Media built from its name, mount and freespace attribute values.
	 */
	private void parseMedia(Element ci) {
		for (int i = 0; i < ci.getChildCount(); i++) {
			Element media = ci.getElement(i);
			if (media != null) {
				if (media.getName().equals("media")) {
					addMediaInfo(new Media(media.getAttributeValue("", "name"), media.getAttributeValue("", "mount"), media.getAttributeValue("", "freespace")));
				}
			}
		}
	}

	/**
	 * This is an inner, non-static class, so each Media holds a reference to its MachineInfo.
	 * freeSpace defaults to the empty string while name and mount default to null, and only the
	 * three-argument constructor sets freeSpace.
	 */
	class Media {
		String name      = null;
		String mount     = null;
		String freeSpace = "";
		
		Media() {}

		Media(String n, String m) {
			name  = n;
			mount = m;
		}
		
		Media(String n, String m, String fs) {
			name      = n;
			mount     = m;
			freeSpace = fs;
		}
	}

	/**
	 * Both lists are created here and never reassigned, so every adder, counter and iterator
	 * relies on this constructor having run.
	 */
	public MachineInfo() {
		mediaList  = new ArrayList();
		bundleList = new ArrayList();
	}

	public void addBundleInfo(MachineInfoBundle bundleInfo) {
		bundleList.add(bundleInfo);
	}

	public void addMediaInfo(String name, String mount) {
		mediaList.add(new Media(name, mount));
	}
	
	public void addMediaInfo(String name, String mount, String freeSpace) {
		mediaList.add(new Media(name, mount, freeSpace));
	}
	
	public void addMediaInfo(Media mediaInfo) {
		mediaList.add(mediaInfo);
	}

	public String getAgentType() {
		return agentType;
	}

	public String getAgentVer() {
		return agentVer;
	}
	
	/**
	 * @return bootProgramVer
	 */
	public String getBootProgramVer() {
		return bootProgramVer;
	}

	/**
	 * Iterates the live list in insertion order and hands back the stored bundle objects
	 * themselves.
	 */
	public Iterator getBundleInfoIterator() {
		return bundleList.iterator();
	}

	/**
	 * @return controllerVer
	 */
	public String getControllerVer() {
		return controllerVer;
	}

	/**
	 * @return cvmVer
	 */
	public String getCvmVer() {
		return cvmVer;
	}

	/**
	 * @return displayKind
	 */
	public String getDisplayKind() {
		return displayKind;
	}

	/**
	 * @return displaySize
	 */
	public String getDisplaySize() {
		return displaySize;
	}

	public String getFreeHeap() {
		return freeHeap;
	}
	
	public String getFreeVm() {
		return freeVm;
	}

	public String getFullVer() {
		return fullVer;
	}

	public String getHeapSetting() {
		return heapSetting;
	}

	/**
	 * @return informationVer
	 */
	public String getInformationVer() {
		return informationVer;
	}

	public String getInstalledMedia() {
		return installedMedia;
	}
	
	public String getInstalledPath() {
		return installedPath;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	/**
	 * @return machineModelName
	 */
	public String getMachineModelName() {
		return machineModelName;
	}

	/**
	 * @return machineModelNumber
	 */
	public String getMachineModelNumber() {
		return machineModelNumber;
	}

	/**
	 * @return machineSerialNo
	 */
	public String getMachineSerialNo() {
		return machineSerialNo;
	}

	/**
	 * Counts every Media added, duplicates included, since entries are never removed.
	 */
	public int getMediaCount() {
		return mediaList.size();
	}
	
	public Iterator getMediaInfoIterator() {
		return mediaList.iterator();
	}
	
	public String getMessage() {
		return message;
	}

	public String getRiserviceVer() {
		return riserviceVer;
	}

	public String getSimplePanelVer () {
		return simplePanelVer;
	}
	
	public String getSpVer() {
		return spVer;
	}

	public String getStackSetting() {
		return stackSetting;
	}

	public String getStatus() {
		return status;
	}

	public String getTotalHeap() {
		return totalHeap;
	}

	public String getTotalVm() {
		return totalVm;
	}

	/**
	 * @return serverVer
	 */
	public String getVer() {
		return serverVer;
	}
	
	/**
	 * restName(information)配下のXMLをパースし、MachineInfoオブジェクトに結果をセットする。
	 * 
	 * @param xmlPp XMLをパースするためのクラスのインスタンス
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	public void parse(XmlPullParser xmlPp) throws IOException, XmlPullParserException {
		// The whole document is built into a DOM before any field changes, so a parse error is
		// thrown before any setter runs.
		Document          doc;
		doc = new Document();
		doc.parse(xmlPp);
		Element restName = doc.getRootElement();
		// This overwrites the 2.01 default; a missing version attribute leaves null, because
		// getAttributeValue returns null for an absent attribute.
		setInformationVer(restName.getAttributeValue("", "version"));
		// Only direct children of the root are examined, dispatched by element name, and unknown
		// names are skipped. If a name repeats, the later element overwrites the scalar fields,
		// while media and bundles from both elements accumulate.
		for (int i = 0; i < restName.getChildCount(); i++) {
			Element ci = restName.getElement(i);
			if (ci != null) {
				if (ci.getName().equals("machine")) {
					// The modelname attribute goes into machineModelName; machineModelNumber,
					// which write uses for its own modelname, is left unchanged.
					setMachineModelName(ci.getAttributeValue("", "modelname"));
					setMachineSerialNo(ci.getAttributeValue("", "serialno"));
					parseMedia(ci);
				} else if (ci.getName().equals("controller")) {
					setControllerVer(ci.getAttributeValue("", "version"));
				} else if (ci.getName().equals("cvm")) {
					setCvmVer(ci.getAttributeValue("", "version"));
				} else if (ci.getName().equals("bootprogram")) {
					setBootProgramVer(ci.getAttributeValue("", "version"));
				} else if (ci.getName().equals("server")) {
					setServerVer(ci.getAttributeValue("", "version"));
					// The customcode attribute is stored as spVer and the agentversion attribute
					// as agentVer.
					setServerSpVer(ci.getAttributeValue("", "customcode"));
					setServerAgentVer(ci.getAttributeValue("", "agentversion"));
					setFullVer(ci.getAttributeValue("", "fullversion"));
					setServerInstalledMedia(ci.getAttributeValue("", "installedmedia"));
					setServerInstalledPath(ci.getAttributeValue("", "installedpath"));
					setServerHeapSetting(ci.getAttributeValue("", "heapsetting"));
					setServerStackSetting(ci.getAttributeValue("", "stacksetting"));
					setServerTotalVm(ci.getAttributeValue("", "totalvm"));
					setServerFreeVm(ci.getAttributeValue("", "freevm"));
					setServerTotalHeap(ci.getAttributeValue("", "totalheap"));
					setServerFreeHeap(ci.getAttributeValue("", "freeheap"));
					setSimplePanelVer(ci.getAttributeValue("", "simplepanelversion"));
					parseBundle(ci);
				} else if (ci.getName().equals("vm-update-status")) {
					// last-update fills lastUpdate; write emits none of these three status values.
					setStatus(ci.getAttributeValue("", "status"));
					setLastUpdate(ci.getAttributeValue("", "last-update"));
					setMessage(ci.getAttributeValue("", "message"));
				}
			}
		}
	}
	
	/**
	 * @param agentType セットする agentType
	 */
	public void setAgentType(String agentType) {
		this.agentType = agentType;
	}

	public void setBootProgramVer(String bootProgramVer) {
		this.bootProgramVer = bootProgramVer;
	}
	
	public void setControllerVer(String controllerVer) {
		this.controllerVer = controllerVer;
	}

	
	public void setCvmVer(String cvmVer) {
		this.cvmVer = cvmVer;
	}

	/**
	 * @param displayKind セットする displayKind
	 */
	public void setDisplayKind(String displayKind) {
		this.displayKind = displayKind;
	}

	/**
	 * @param displaySize セットする displaySize
	 */
	public void setDisplaySize(String displaySize) {
		this.displaySize = displaySize;
	}

	public void setFullVer(String fullVer) {
		this.fullVer = fullVer;
	}

	/**
	 * @param informationVer セットする informationVer
	 */
	public void setInformationVer(String informationVer) {
		this.informationVer = informationVer;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	/**
	 * @param machineModelName セットする machineModelName
	 */
	public void setMachineModelName(String machineModelName) {
		this.machineModelName = machineModelName;
	}

	/**
	 * @param machineModelNumber セットする machineModelNumber
	 */
	public void setMachineModelNumber(String machineModelNumber) {
		this.machineModelNumber = machineModelNumber;
	}

	/**
	 * @param machineSerialNo セットする machineSerialNo
	 */
	public void setMachineSerialNo(String machineSerialNo) {
		this.machineSerialNo = machineSerialNo;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setRiserviceVer(String riserviceVer) {
		this.riserviceVer = riserviceVer;
	}

	public void setServerAgentVer(String agentVer) {
		this.agentVer = agentVer;
	}

	public void setServerFreeHeap(String freeHeap) {
		this.freeHeap = freeHeap;
	}

	public void setServerFreeVm(String freeVm) {
		this.freeVm = freeVm;
	}

	public void setServerHeapSetting(String heapSetting) {
		this.heapSetting = heapSetting;
	}

	public void setServerInstalledMedia(String installedMedia) {
		this.installedMedia = installedMedia;
	}

	public void setServerInstalledPath(String installedPath) {
		this.installedPath = installedPath;
	}

	public void setServerSpVer(String spVer) {
		this.spVer = spVer;
	}

	public void setServerStackSetting(String stackSetting) {
		this.stackSetting = stackSetting;
	}

	public void setServerTotalHeap(String totalHeap) {
		this.totalHeap = totalHeap;
	}

	public void setServerTotalVm(String totalVm) {
		this.totalVm = totalVm;
	}

	public void setServerVer(String serverVer) {
		this.serverVer = serverVer;
	}

	public void setSimplePanelVer (String simpleVer) {
		this.simplePanelVer = simpleVer;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The PrintWriter encodes with the platform default charset and toString decodes with that
	 * same charset, whatever encoding write declares in the document.
	 */
	public String toXmlString() throws IOException {
		XmlSerializer xs;
		OutputStream bos = null;
		xs  = new KXmlSerializer();
		try {
			bos = new ByteArrayOutputStream();
			xs.setOutput(new PrintWriter(bos));
			write(xs);
			return bos.toString();
		} finally {
			// Closing a ByteArrayOutputStream has no effect; this close runs after the return
			// value has been built.
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds a fresh DOM on each call, so repeated calls produce the same output while the fields
	 * are unchanged. The result goes to the caller's serializer, which toXmlString supplies.
	 */
	public void write(XmlSerializer xs) throws IOException {
		Document                   xml;
		xml = new Document();
		xml.setEncoding("UTF-8");
		Element restName           = xml.createElement("", "information");
		xml.addChild(Node.ELEMENT, restName);
		Element machine            = restName.createElement("", "machine");
		machine.setAttribute ("", "serialno",   nullToBlank(getMachineSerialNo()));
		// For example, a model number of "AB00123" is written as modelname "123", while the unset
		// model number "" makes getModelNum return null and the attribute is written empty.
		machine.setAttribute ("", "modelname",  nullToBlank(getModelNum(getMachineModelNumber())));
		// displayKind and displaySize are optional and are added only when their value is neither
		// null nor empty; limitUninstall below follows the same rule.
		if (getDisplayKind() != null && !"".equals(getDisplayKind())) {
			machine.setAttribute ("", "displayKind",  nullToBlank(getDisplayKind()));
		}
		if (getDisplaySize() != null && !"".equals(getDisplaySize())) {
			machine.setAttribute ("", "displaySize",  nullToBlank(getDisplaySize()));
		}

		restName.addChild(Node.ELEMENT, machine);
		Element server             = restName.createElement("", "server");
		// The server element carries only these three attributes; the versions and memory sizes
		// held in the other fields are not written.
		server.setAttribute ("", "agentversion", nullToBlank(getAgentVer()));
		server.setAttribute ("", "agenttype", nullToBlank(getAgentType()));
		server.setAttribute ("", "riserviceVer", nullToBlank(getRiserviceVer()));
		// Writes one bundle element per stored bundle, in the order the bundles were added; the
		// cast holds because addBundleInfo accepts only MachineInfoBundle.
		Iterator iter              = bundleList.iterator();
		while (iter.hasNext()) {
			MachineInfoBundle    bundle        = (MachineInfoBundle)iter.next();
			Element              elementBundle = server.createElement("", "bundle");
			elementBundle.setAttribute("", "pdid",           nullToBlank(bundle.getPdid()));
			elementBundle.setAttribute("", "version",        nullToBlank(bundle.getVersion()));
			elementBundle.setAttribute("", "path",           nullToBlank(bundle.getPath()));
			elementBundle.setAttribute("", "size",           nullToBlank(bundle.getSize()));
			elementBundle.setAttribute("", "expirationdate", nullToBlank(bundle.getExpirationdate()));
			elementBundle.setAttribute("", "name",           nullToBlank(bundle.getName()));
			// String.valueOf on a boolean always gives "true" or "false", so nullToBlank never
			// changes this value.
			elementBundle.setAttribute("", "autorun",        nullToBlank(String.valueOf(bundle.isAutorun())));
			elementBundle.setAttribute("", "type",           nullToBlank(bundle.getType()));
			if (bundle.getLimitUninstall() != null && !"".equals(bundle.getLimitUninstall())) {
				elementBundle.setAttribute("", "limitUninstall",  nullToBlank(bundle.getLimitUninstall()));
			}
			server.addChild(Node.ELEMENT, elementBundle);
		}
		restName.addChild(Node.ELEMENT, server);
		// Serialisation happens only here, after the whole tree is assembled; serializer failures
		// propagate as IOException.
		xml.write(xs);
	}

}
