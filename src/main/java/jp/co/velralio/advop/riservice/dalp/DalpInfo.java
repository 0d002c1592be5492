/*
 * Holds the parsed contents of one DALP descriptor. Localized information lives in hmInformations
 * as one Properties object per locale key, such as "en_US", "en" or DEF_LOCALE, keyed by the INFO_
 * names. Resources, display modes, shortcuts and launch settings sit in public fields and nested
 * value classes. The getString and icon methods look up the most specific locale entry first and
 * fall back to broader keys. clone gives the copy its own versions of some collections and shares
 * the rest.
 */
package jp.co.velralio.advop.riservice.dalp;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import jp.co.velralio.advop.riservice.util.Causable;

public class DalpInfo implements Serializable, Cloneable {

	public static final long serialVersionUID = -3730120824448111244L;

	
	/**
	 * Key in hmInformations for the entry used when neither the full locale nor its language
	 * matches.
	 */
	protected static final String DEF_LOCALE = "def_locale";

	/**
	 * Used only by the three-argument getString, which turns a bare "es" into es_ES before lookup.
	 */
	private static final Locale ES = new Locale("es", "ES");

	/**
	 * Used the same way for a bare "pt", which becomes pt_PT.
	 */
	private static final Locale PT = new Locale("pt", "PT");

	public static final String TRUE = "true";

	public static final String FALSE = "false";

	public static final String AUTO = "auto";

	public static final String MANUAL = "manual";

	public static final String NONE = "none";

	public static final String MEDIA_HDD = "HDD";

	public static final String MEDIA_NAND = "NAND";

	public static final String MEDIA_WEB = "WEB";

	public static final String MEDIA_SD1 = "SD1";

	public static final String MEDIA_SD2 = "SD2";

	public static final String MEDIA_SD3 = "SD3";

	public static final String MEDIA_SD4 = "SD4";
	
	public static final String MEDIA_IC_CARD = "IC_CARD";

	public static final String MEDIA_ETC = "ETC";

	/**
	 * Maps a locale key to a Properties object of information strings; each lookup method below
	 * reads it.
	 */
	protected HashMap hmInformations = new HashMap();

	private static final String Tag = "RIS:dinfo";
	/**
	 * One Icon reused by getIconInfo. Every call overwrites and returns this same object, so a
	 * caller that keeps it sees later changes.
	 */
	private Icon picon = new Icon();

	/**
	 * NO_PERMISSIONS, ALL_PERMISSIONS and J2EE_APPLICATION_CLIENT_PERMISSIONS are the values the
	 * security field takes.
	 */
	protected static final int NO_PERMISSIONS = 0;

	protected static final int ALL_PERMISSIONS = 1;

	protected static final int J2EE_APPLICATION_CLIENT_PERMISSIONS = 2;

	public boolean isSystem = false;

	public String title = null;

	public String vendor = null;

	public String abbreviation = null;

	public String short_title = null;

	public String outLineDescr = null;

	public String detailDescr = null;

	public String info_local = null;

	public String email = null;

	public String telephone = null;

	public String fax = null;

	public String update_mode = null;

	public String update_mail = null;

	public String visible = null;

	public String install_mode = null;

	public String install_destination = null;

	public String reboot_req = null;

	public boolean needReboot = false;

	public boolean needActivate = false;

	public Icon icon = new Icon();

	public List resources = new ArrayList();

	public List optionResources = new ArrayList();
	
	public List apkResources =new ArrayList();
	
	public List extension = new ArrayList();

	public String href;

	protected boolean isApplication;

	public ArrayList supportDisp = new ArrayList();

	/**
	 * dispSize and dispType start as one-element arrays holding an empty string, not as empty
	 * arrays.
	 */
	public String[] dispSize = { "" };

	public String[] dispType = { "" };

	public ArrayList dispMode = new ArrayList();

	public ArrayList shortcut = new ArrayList();

	protected Properties properties = new Properties();

	protected int security = NO_PERMISSIONS;

	public String baseName;

	public String link = null;

	public String workDir;

	public String workDir_path;

	public String energySave;

	public String product_id;

	public ArrayList usbKeyboardDevice_VendorId = new ArrayList();

	public ArrayList usbKeyboardDevice_ProductId = new ArrayList();

	public ArrayList counterInfo = new ArrayList();

	public String codebase;

	public String spec;

	public String version;

	public String type;

	public String start_before_reboot;

	public String mainJar;

	public String mainClass;

	public String[] arguments;

	public HomeScreen homeScreen;

	public boolean autoRun;

	private URL sourceURL;

	public DalpInfo(URL sourceURL) {
		this.sourceURL = sourceURL;
	}

	public static class Icon implements Serializable, Cloneable {

		private static final long serialVersionUID = -8207228369449700609L;

		public String name;
		public String location = IconImage.LOCATION_FILE;
		public String href;
		public String basePath = IconImage.BASEPATH_CODEBASE;
	}

	public static class Resource implements Serializable, Cloneable {

		private static final long serialVersionUID = -2697637610564693025L;
		public boolean main;
		public boolean icon;
		public String version;
		public boolean spread;
		public boolean spwrite;
		public String href;
		public String basePath;

		public List exec_Files = new ArrayList();
		public List libs = new ArrayList();
	}

	public static class Jar extends Resource {

		private static final long serialVersionUID = -2215354684197945212L;

	}
	public static class Apk extends Resource {

		private static final long serialVersionUID = -1294177472531737629L;

	}
	protected static class NativeLib extends Resource {

		private static final long serialVersionUID = -359305366784363912L;

	}

	/**
	 * Extension declares its own href, which hides Resource.href. Code that reaches an Extension
	 * through the Resource type reads the inherited field, not this one.
	 */
	public static class Extension extends Resource {
		private static final long serialVersionUID = 771169506795266352L;
		String name;
		
		public static final int UIEXIST_UNUSE = 0;
		public static final int UIEXIST_USE  = 1;

		public static final String TYPE_J = "J";
		public static final String TYPE_C = "C";
		public static final String X86 = "x86";
		public static final String MIPS = "mips";
		
		public String type = TYPE_J;
		public String product_id = "";
		public String href = "";
		public String basepath = IconImage.BASEPATH_CODEBASE;
		public String source = "sdcard";
		public String destination = "";
		public int ui_exist = UIEXIST_UNUSE;
		public String sub_app = "";
		public String arch = "";
	}

	public static class Shortcut implements Serializable, Cloneable {

		private static final long serialVersionUID = -6838147115125419252L;
		public int id = 0;
		public String type = TYPE_XLET;
		public boolean hidden = false;
		public HomeIcon homeIcon = new HomeIcon();

		public String param = "";

		/**
		 * Maps a locale key to a display name; getName reads it.
		 */
		protected HashMap name = new HashMap();

		@Override
		public Object clone() {
			// super.clone copies fields shallowly. The name map is copied so that changes to the
			// clone's names leave the original alone, while homeIcon stays shared.
			try {
				Shortcut sc = (Shortcut) super.clone();
				sc.name = new HashMap(name);
				return sc;
			} catch (CloneNotSupportedException e) {
				throw new Causable.RuntimeException(e);
			}
		}

		/**
		 * Tries the full locale string, such as "ja_JP", then the language, "ja", then "en".
		 * Returns null if none of the three is present.
		 */
		public String getName(Locale locale) {

			String dispname = (String) name.get(locale.toString());
			if (dispname == null) {
				dispname = (String) name.get(locale.getLanguage());
			}

			if (dispname == null) {
				dispname = (String) name.get(new Locale("en", "", "")
						.toString());
			}
			return dispname;
		}

		public static final String TYPE_XLET = "xlet";

		public static final String TYPE_BROWSER = "browser";

	}

	public static class HomeIcon implements Serializable, Cloneable {

		private static final long serialVersionUID = -4819741647166277863L;

		public String type = TYPE_COMMON;

		public static final String TYPE_PRINT = "print";

		public static final String TYPE_SCAN = "scan";

		public static final String TYPE_COMMON = "common";

		public static final String TYPE_ORIGINAL = "original";

		public static final String TYPE_SDK1 = "SDK_1";

		public static final String TYPE_SDK2 = "SDK_2";

		public static final String TYPE_SDK3 = "SDK_3";

		public static final String TYPE_SDK4 = "SDK_4";

		public static final String TYPE_SDK5 = "SDK_5";

		public static final String TYPE_SDK6 = "SDK_6";

		public static final String TYPE_SDK7 = "SDK_7";

		public static final String TYPE_SDK8 = "SDK_8";

		public static final String TYPE_SDK9 = "SDK_9";

		public ArrayList iconImage = new ArrayList();

		@Override
		public Object clone() {
			// The list is copied, but the IconImage objects in it are shared with the original.
			try {
				HomeIcon icon = (HomeIcon) super.clone();
				icon.iconImage = new ArrayList(iconImage);
				return icon;
			} catch (CloneNotSupportedException e) {
				throw new Causable.RuntimeException(e);
			}
		}
	}

	public static class IconImage implements Serializable {

		private static final long serialVersionUID = 1534473718102724263L;

		public static final String HOMETYPE_NORMAL = "normal";

		public static final String HOMETYPE_EASY = "easy";

		public static final String DISPTYPE_WVGA = "WVGA";

		public static final String DISPTYPE_UWVGA = "uWVGA";

		public static final String ICONTYPE_NORMAL = "normal";

		public static final String ICONTYPE_INVERSE = "inverse";

		public static final String LOCATION_FILE = "file";

		public static final String LOCATION_JAR = "jar";

		public String displayType = DISPTYPE_WVGA;

		public String homeType = HOMETYPE_NORMAL;

		public String iconType = ICONTYPE_NORMAL;

		public String location = LOCATION_FILE;

		public String href = "";

		public static final String BASEPATH_CODEBASE = "codebase";

		public String basepath = BASEPATH_CODEBASE;

		public static final String BASEPATH_CURRENT = "current";

		public String path = "";
	}

	public static class DispMode implements Serializable {

		private static final long serialVersionUID = -1138279497245242499L;

		public String size = "";

		public String type = "";

		public boolean scaledown = false;

		public String baseSize = "";
	}

	public static class HomeScreen implements Serializable, Cloneable {

		public static final int DEFAULT_FUNCTION_NUM = 0;

		public static final int INVALID_SHORTCUT_NUM = -1;

		private static final long serialVersionUID = 955579568343182862L;

		public int shortcutId = INVALID_SHORTCUT_NUM;

		@Override
		public Object clone() {
			try {
				return super.clone();
			} catch (CloneNotSupportedException e) {
				throw new Causable.RuntimeException(e);
			}
		}
	}

	public static class CounterInfo implements Serializable {

		static final long serialVersionUID = -4917471896733735693L;

		public static final String LANGUAGE_EN = "en";

		public static final String LANGUAGE_JA = "ja";

		public int number;

		public String name_ja = "";

		public String name_en = "";

		public String language = LANGUAGE_EN;

	}

	public Collection getAllIconInfo() {
		ArrayList v = new ArrayList();

		// Builds one Icon for each locale entry, including DEF_LOCALE, in HashMap order, which is
		// not defined. A missing property leaves that field null, replacing the Icon default.
		if (!hmInformations.isEmpty()) {
			Iterator it = hmInformations.keySet().iterator();
			while (it.hasNext()) {
				String key_language = (String) it.next();
				Properties pro = (Properties) (hmInformations.get(key_language));
				Icon icon = new Icon();
				icon.name = pro.getProperty("icon_name");
				icon.location = pro.getProperty("icon_location");
				icon.href = pro.getProperty("icon_href");
				icon.basePath = pro.getProperty("icon_basePath");
				v.add(icon);
			}
		}
		return v;
	}

	// Finds the information whose key starts with the given language (e.g. "en" matches "en_GB")
	private Properties getInformationsByLanguage(String key_language) {
		Log.d(Tag, "getInformationsByLanguage() key_language=" + key_language);
		Properties prop = null;

		// Keys are split on "_" and only the first token is compared, so "def_locale" counts as
		// language "def". When several keys share a language, the first one in HashMap order wins,
		// and any key whose handling throws is skipped.
		if ((key_language != null) && (!hmInformations.isEmpty())) {
			Iterator it = hmInformations.keySet().iterator();
			while (it.hasNext()) {
				try {
					String key = (String) it.next();
					String delims = "_";
					String[] tokens = key.split(delims);
					String elementLangu = tokens[0];
					if (key_language.equals(elementLangu)) {
						prop = (Properties) hmInformations.get(key);
						Log.d(Tag, "return " + key);
						break;
					}
				} catch (Throwable t) {
					continue;
				}
			}
		}
		return prop;

	}

	public static final double DALP_SPEC_BEGAN_SUPPORT_NAND = 2.5;

	public String dsdk_version;

	public String apli_version;

	/**
	 * Parses spec with US number format, so "2.5" reads as 2.5 whatever the default locale is. A
	 * null or unparsable spec gives 0.0. NumberFormat.parse reads only a leading number, so "2.5a"
	 * also gives 2.5.
	 */
	public double getDalpSpec() {

		double val = 0.0;
		if (spec != null) {
			NumberFormat formatter = NumberFormat.getInstance(Locale.US);
			try {
				val = formatter.parse(spec).doubleValue();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return val;
	}

	/**
	 * Looks up the full locale, then the language, then DEF_LOCALE, and copies the icon properties
	 * into picon. If nothing matches, picon keeps its earlier values.
	 */
	public Icon getIconInfo(Locale locale) {
		Properties ret = null;

		ret = (Properties) hmInformations.get(locale.toString());
		if (ret == null) {
			ret = (Properties) hmInformations.get(locale.getLanguage());
		}
		if (ret == null) {
			ret = (Properties) hmInformations.get(DalpInfo.DEF_LOCALE);
		}

		if (ret != null) {
			picon.name = ret.getProperty("icon_name");
			picon.location = ret.getProperty("icon_location");
			picon.href = ret.getProperty("icon_href");
			picon.basePath = ret.getProperty("icon_basePath");
		}
		return picon;
	}



	public URL getSourceURL() {
		return sourceURL;
	}


	/**
	 * Uses the same lookup chain as getIconInfo. If no entry holds the key, the key itself is
	 * returned, so a missing "vendor" gives "vendor".
	 */
	public String getString(Locale locale, String key) {
		Properties ret = null;

		ret = (Properties) hmInformations.get(locale.toString());
		if (ret == null) {
			ret = (Properties) hmInformations.get(locale.getLanguage());
		}
		if (ret == null) {
			ret = (Properties) hmInformations.get(DalpInfo.DEF_LOCALE);
		}

		if (ret != null) {
			String val;
			if ((val = ret.getProperty(key)) != null) {
				return val;
			}
		}
		return key;
	}

	public String getString(Locale locale, String key, String distincter) {
		Properties ret = null;
		// Bare language locales are given a country first, so "en" becomes en_US. The lookup then
		// tries "en_US", "en", any key starting "en_" such as "en_GB", and finally DEF_LOCALE. If
		// none holds the key, distincter is returned.
		if ("en".equals(locale.toString())) {
			locale = Locale.US;
		} else if ("es".equals(locale.toString())) {
			locale = ES;
		} else if ("pt".equals(locale.toString())) {
			locale = PT;
		}

		ret = (Properties) hmInformations.get(locale.toString());
		if (ret == null) {
			ret = (Properties) hmInformations.get(locale.getLanguage());
		}
		if (ret == null) {
			ret = getInformationsByLanguage(locale.getLanguage());
		}
		if (ret == null) {
			ret = (Properties) hmInformations.get(DalpInfo.DEF_LOCALE);
		}

		if (ret != null) {
			String val;
			if ((val = ret.getProperty(key)) != null) {
				return val;
			}
		}
		return distincter;
	}


	/**
	 * Returns MEDIA_ETC whatever the path. sourceURL must be non-null, because toPath calls
	 * getPath on it, and an IOException from resolving the path is only printed.
	 */
	public String getSupplyMedia() {

		try {
			toPath(getSourceURL());
		} catch (IOException e) {
			e.printStackTrace();
		}


		return MEDIA_ETC;
	}

	private String toPath(URL url) throws IOException {
		// getCanonicalPath resolves "." and ".." segments and works against the file system, which
		// is why it can throw IOException.
		return new File(url.getPath()).getCanonicalPath();
	}

	public Object clone() {
		try {
			// The copy starts shallow. resources, dispMode and shortcut get new lists, but their
			// elements are shared, as are collections not listed here, such as hmInformations,
			// optionResources and apkResources.
			DalpInfo clone = (DalpInfo) super.clone();

			clone.resources = new ArrayList(resources);

			// arguments and homeScreen must both be non-null here, since their members are read
			// directly.
			String[] argCopy = new String[arguments.length];
			System.arraycopy(arguments, 0, argCopy, 0, arguments.length);
			clone.arguments = argCopy;

			clone.properties = (Properties) properties.clone();
			clone.dispMode = new ArrayList(dispMode);
			clone.shortcut = new ArrayList(shortcut);
			clone.homeScreen = (HomeScreen) homeScreen.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new Causable.RuntimeException(e);
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<DALPFile@");
		sb.append(Integer.toString(hashCode(), 16));
		sb.append(": ");
		// The title is read through getString, so an entry without a title shows the literal
		// "title".
		sb.append(getString(Locale.getDefault(), INFO_TITLE));
		sb.append(">");
		return sb.toString();
	}

	public static final String INFO_TITLE = "title";

	public static final String INFO_SHORT_TITLE = "short_title";

	public static final String INFO_VENDOR = "vendor";

	public static final String INFO_ABBREVIATION = "abbreviation";

	public static final String INFO_OUTLINEDESCR = "outLineDescr";

	public static final String INFO_DETAILDESCR = "detailDescr";

	public static final String INFO_EMAIL = "email";

	public static final String INFO_TELEPHONE = "telephone";

	public static final String INFO_FAX = "fax";

	public static final String INFO_APLI_VERSION = "apli_version";

	/**
	 * The four INFO_ICON_ keys are the property names that getIconInfo and getAllIconInfo read for
	 * an icon.
	 */
	protected static final String INFO_ICON_NAME = "icon_name";

	protected static final String INFO_ICON_LOCATION = "icon_location";

	protected static final String INFO_ICON_HREF = "icon_href";

	protected static final String INFO_ICON_BASEPATH = "icon_basePath";

}
