/*
 * Reads an XML application descriptor whose root element is <dalp> and fills a DalpInfo with its
 * attributes, per-locale information, resources, launch, install, update, display, shortcut,
 * home-screen and counter settings. parse builds the element tree and then calls the get* steps in
 * a fixed order. Those steps share three pieces of instance state: the root element, the DalpInfo
 * being built and the numeric spec version. getDalpAttrs must run first, because the spec it
 * stores decides how convertToShiftJIS decodes text. The spec also decides which elements later
 * steps read, through direct version comparisons and the DalpCapability bit masks. Invalid
 * required data raises DALPException, while most optional values fall back to fixed defaults.
 */
package jp.co.velralio.advop.riservice.dalp;

import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jp.co.velralio.advop.riservice.util.Causable;
import jp.co.velralio.advop.riservice.util.xml.XMLDoc;

/**
 * Keeps per-parse state in instance fields, so one instance serves one parse at a time through the
 * synchronized parse method.
 */
public class DALPParser {
	/**
	 * Prefix for the log lines this class writes to standard output.
	 */
	public static final String logPrefix = "[SDK_P_DALP_]";
	/**
	 * Root element of the document being parsed; parse sets it and every get* step reads it.
	 */
	XMLDoc.Element root;
	boolean debug = false;
	/**
	 * Result under construction; each parse replaces it, and parse sets it to null when the spec's
	 * leading digit is 4 or more.
	 */
	private DalpInfo dalpFile;
	/**
	 * Numeric spec version stored by getDalpAttrs. It stays 0.0 when the spec is absent or
	 * unparseable, and getSpecCapability maps 0.0 to the 1.x capability, which has no feature
	 * bits.
	 */
	private double dalpSpecVersion = 0.0;

	/**
	 * Platform values that resources entries are matched against by prefix in getResources.
	 */
	static String os = System.getProperty("os.name");
	static String arch = System.getProperty("os.arch");
	static String locale = Locale.getDefault().toString();

	static final int USBDEVICE_VENDERID_MIN = 1;
	static final int USBDEVICE_VENDERID_MAX = 65534;
	static final int USBDEVICE_PRODUCTID_MIN = 0;
	static final int USBDEVICE_PRODUCTID_MAX = 65535;

	static {
		// Fails class initialisation if any platform value is missing, since getResources calls
		// startsWith on all three. When several are missing, the message of the last check
		// (os.name) wins.
		String error_op = null;
		if (locale == null)
			error_op = "Default locale is null";
		if (arch == null)
			error_op = "System property os.arch is not set";
		if (os == null)
			error_op = "System property os.name is not set";

		if (error_op != null)
			throw new RuntimeException(error_op);
	}

	// prints a message to standard error
	private static void msg(String string) {
		System.err.println(string);
	}

	private void doneWith(XMLDoc.Element element) {

	}

	private static boolean isNumber(String type) {
		// True only for one or more ASCII digits, so signs, spaces and the empty string are
		// rejected before Integer.parseInt runs in getHomeScreen.
		return type.matches("[0-9]+");
	}

	/**
	 * Takes the single child with the given tag and returns its text, or null when that child is
	 * absent.
	 */
	private String textOnly(XMLDoc.Element element, String tagName) {
		XMLDoc.Element child = element.takeSolo(tagName);
		if (child == null) {
			return null;
		}
		String text = child.takeText();
		doneWith(child);
		return text;
	}

	/**
	 * Accepts a null element, so a missing optional child, such as takeSolo("dsdk") returning
	 * null, yields null instead of failing.
	 */
	public String attrOnly(XMLDoc.Element element, String attrName) {
		if (element == null) {
			return null;
		}
		String value = element.takeAttr(attrName);
		doneWith(element);
		return value;
	}

	/**
	 * Builds a CounterInfo for each <counter> under every <counter-info> and appends it to
	 * dalpFile.counterInfo. A document without <counter-info> is allowed, but each <counter-info>
	 * present must contain at least one <counter>.
	 */
	private void getAppCounter() throws DALPException {

		List counter_infoeElements = root.takeElements("counter-info");
		if (counter_infoeElements == null) {
			return;
		}
		for (Iterator it = counter_infoeElements.iterator(); it.hasNext();) {
			XMLDoc.Element counterinfoElement = (XMLDoc.Element) it.next();

			List counters = counterinfoElement.takeElements("counter");
			if (counters == null)
				throw new DALPException("Missing <counter>");
			for (Iterator itCounters = counters.iterator(); itCounters
					.hasNext();) {
				XMLDoc.Element counterElement = (XMLDoc.Element) itCounters
						.next();
				DalpInfo.CounterInfo counterInfo = new DalpInfo.CounterInfo();
				// get value of number
				int counterNum = -1;
				// A missing <number> child makes textOnly return null, and Integer.parseInt(null)
				// throws NumberFormatException, so it is reported as an invalid number like any
				// non-numeric text.
				try {
					counterNum = Integer.parseInt(textOnly(counterElement,
							"number"));
				} catch (NumberFormatException e) {
					throw new DALPException("(counter)number is invalid");
				}
				// The accepted range is 1 to 99 inclusive, so 0 and 100 are both rejected.
				if ((counterNum < 1) || (counterNum > 99)) {
					throw new DALPException("(counter)number is invalid:"
							+ counterNum);
				}

				// check duplicated number
				int counterInfoSize = dalpFile.counterInfo.size();
				// Compares against counters already stored, including those from earlier
				// <counter-info> blocks, so a number may appear only once in the whole document.
				for (int i = 0; i < counterInfoSize; i++) {
					DalpInfo.CounterInfo existing = (DalpInfo.CounterInfo) dalpFile.counterInfo.get(i);
					if (existing == null) {
						continue;
					}
					if (counterNum == existing.number) {
						throw new DALPException("(counter)duplicate number:"
								+ counterNum);
					}
				}

				// get value of number As common information
				counterInfo.number = counterNum;

				// get value of name
				List names = counterElement.takeElements("name");

				// Without any <name>, both names become empty strings. When names are present, a
				// language that is not given keeps the value CounterInfo starts with.
				if (names == null) {
					counterInfo.name_ja = "";
					counterInfo.name_en = "";
				} else {
					for (Iterator itNames = names.iterator(); itNames.hasNext();) {
						XMLDoc.Element name = (XMLDoc.Element) itNames.next();
						// The text is decoded by convertToShiftJIS according to the spec version
						// before its length is measured.
						String counterName = convertToShiftJIS(name.getText());
						String lang = name.takeAttr("lang");

						// check length value of name
						int byteLen = 0;
						// Empty or missing names are skipped without checking lang, but a
						// non-empty name must carry lang ja or en.
						if (counterName != null && !"".equals(counterName)) {
							try {
								// Length is counted in bytes of the target encoding. For ja, MS932
								// uses two bytes for most full-width characters, so ten such
								// characters give 20 bytes and pass, while eleven give 22 and
								// fail.
								if ("ja".equals(lang)) {
									byteLen = counterName.getBytes("MS932").length;
								} else if ("en".equals(lang)) {
									byteLen = counterName.getBytes("ISO8859_1").length;
								} else {
									throw new DALPException(
											"(counter)lang is invalid:"
													+ counterName);
								}
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								byteLen = counterName.getBytes().length;
							}
							if (byteLen > 20) {
								throw new DALPException(
										"(counter)name is invalid:"
												+ counterName);
							}

							// A later name in the same language overwrites an earlier one.
							if ("ja".equals(lang)) {
								counterInfo.name_ja = counterName;
							} else {
								counterInfo.name_en = counterName;
							}
						}
					}
				}

				// get value of base Lang
				String base_Lang = textOnly(counterElement, "baselang");
				// Any base language other than ja or en, including a missing or empty one, becomes
				// en.
				if (base_Lang == null || "".equals(base_Lang)) {
					base_Lang = "en";
				} else {
					if (!base_Lang.equals("ja") && !base_Lang.equals("en")) {
						base_Lang = "en";
					}
				}
				counterInfo.language = base_Lang;

				// store counter information
				dalpFile.counterInfo.add(counterInfo);
			}
		}
	}

	/**
	 * Moves spec, version, codebase and href out of the root attribute map into dalpFile and
	 * computes dalpSpecVersion. It must precede every step that consults the spec.
	 */
	private void getDalpAttrs() throws DALPException {
		Map map = this.root.getAttrMap();
		if (map == null)
			map = Collections.EMPTY_MAP;
		dalpFile.spec = (String) map.remove("spec");
		// The spec is kept as text and also converted to a number here, so later version checks
		// can use either form.
		dalpSpecVersion = getDoubleValueOfDalpSpec(dalpFile.spec);

		dalpFile.version = (String) map.remove("version");

		String codebase = (String) map.remove("codebase");
		// The directory of the descriptor's own URL is the default codebase: for a source URL
		// ending in /apps/app.dalp, the prefix ends in /apps/.
		String sourceURL = dalpFile.getSourceURL().toString();
		int ind = sourceURL.lastIndexOf('/');
		// A source URL without any slash is rejected, even when an explicit codebase is given.
		if (ind < 0)
			throw new DALPException("Malformed codebase URL: " + codebase);

		String prefix = sourceURL.substring(0, ind + 1);
		if (codebase != null) {
			// An explicit codebase gets a trailing slash so relative hrefs resolve below it, and
			// it must parse as a URL; the URL object is built only for that check.
			if (!codebase.endsWith("/"))
				codebase = codebase + "/";
			try {
				URL url = new URL(codebase);
			} catch (MalformedURLException e) {
				throw new DALPException("Malformed codebase URL: " + codebase);
			}
		} else {
			codebase = prefix;
		}

		dalpFile.codebase = codebase;

		dalpFile.href = (String) map.remove("href");
	}

	/**
	 * Parses every <information> block into a per-locale Properties map, then chooses one block
	 * for the current default locale and copies its values into dalpFile.
	 */
	private void getInformation() throws DALPException {
		List infoElements = root.takeElements("information");
		if (infoElements == null) {
			throw new DALPException("Missing <information>");
		}

		for (Iterator it = infoElements.iterator(); it.hasNext();) {
			XMLDoc.Element infoElement = (XMLDoc.Element) it.next();
			String locale = infoElement.takeAttr("locale");
			setInfo(infoElement, locale);
		}

		// product-id may come from the root or from any information block, but a non-empty value
		// must exist once all blocks are read.
		if (dalpFile.product_id == null || "".equals(dalpFile.product_id)) {
			throw new DALPException("Missing <product-id>");
		}

		Properties info = null;
		Locale lc = Locale.getDefault();
		// Lookup order is the full default locale string (for example ja_JP), then its language
		// alone (ja), then the block without a locale, then the first key the map's key set
		// yields.
		if (dalpFile.hmInformations.containsKey(lc.toString())) {
			dalpFile.info_local = lc.toString();
			info = (Properties) dalpFile.hmInformations.get(lc.toString());
		} else if (dalpFile.hmInformations.containsKey(lc.getLanguage())) {
			// info_local records the full default locale even though the match was on the language
			// only.
			dalpFile.info_local = lc.toString();
			info = (Properties) dalpFile.hmInformations.get(lc.getLanguage());
		} else if (dalpFile.hmInformations.containsKey("def_locale")) {
			dalpFile.info_local = null;
			info = (Properties) dalpFile.hmInformations.get("def_locale");
		} else {
			if (!dalpFile.hmInformations.isEmpty()) {
				Set st = dalpFile.hmInformations.keySet();
				String[] locales = (String[]) st.toArray(new String[st.size()]);
				if (locales != null) {
					dalpFile.info_local = locales[0];
					info = (Properties) dalpFile.hmInformations
							.get(locales[0]);
				}
			}
		}
		if (info == null) {
			throw new DALPException("No data <information>");
		}
		// Keys that setInfo never set leave the corresponding dalpFile fields null.
		dalpFile.title = info.getProperty("title");

		dalpFile.short_title = info.getProperty("short_title");

		dalpFile.apli_version = info.getProperty("apli_version");

		dalpFile.vendor = info.getProperty("vendor");

		dalpFile.outLineDescr = info.getProperty("outLineDescr");

		dalpFile.detailDescr = info.getProperty("detailDescr");

		dalpFile.abbreviation = info.getProperty("abbreviation");

		dalpFile.telephone = info.getProperty("telephone");

		dalpFile.fax = info.getProperty("fax");

		dalpFile.email = info.getProperty("email");

		dalpFile.icon.name = info.getProperty("icon_name");
		dalpFile.icon.href = info.getProperty("icon_href");
		dalpFile.icon.basePath = info.getProperty("icon_basePath");
		dalpFile.icon.location = info.getProperty("icon_location");
	}

	/**
	 * Reads one <information> block into a Properties object and stores it under its locale, or
	 * under def_locale when the block has none.
	 */
	private void setInfo(XMLDoc.Element informationElement, String locale)
			throws DALPException {
		String product_id = convertToShiftJIS(textOnly(informationElement,
				"product-id"));
		String title = convertToShiftJIS(textOnly(informationElement, "title"));

		// The first non-empty product-id is kept, and any later non-empty one must equal it;
		// blocks without a product-id are accepted.
		if (product_id != null && !"".equals(product_id)) {
			if (dalpFile.product_id != null && !"".equals(dalpFile.product_id)) {
				if (!product_id.equals(dalpFile.product_id)) {
					throw new DALPException("Mismatching of Product ID");
				}
			} else {
				dalpFile.product_id = product_id;
			}
		}
		// Every block needs a non-empty title, even if another locale already supplied one.
		if ("".equals(title) || title == null) {
			throw new DALPException("Missing <title>");
		}
		Properties info = new Properties();
		info.setProperty("title", title);

		// Must run after title is set, because short_title falls back to it.
		getShortTitle(informationElement, info);

		String vendor = convertToShiftJIS(textOnly(informationElement, "vendor"));
		if (vendor != null) {
			info.setProperty("vendor", vendor);
		}

		String abbreviation = convertToShiftJIS(textOnly(informationElement,
				"abbreviation"));
		if (abbreviation != null) {
			info.setProperty("abbreviation", abbreviation);
		}

		XMLDoc.Element iconElement = informationElement.takeSolo("icon");
		if (iconElement != null) {
			String icon_name = convertToShiftJIS(iconElement.takeText());
			if (icon_name != null) {
				info.setProperty("icon_name", icon_name);
			}

			String icon_href = convertToShiftJIS(iconElement.takeAttr("href"));
			if (icon_href != null) {
				info.setProperty("icon_href", icon_href);
			}

			String icon_location = convertToShiftJIS(iconElement
					.takeAttr("location"));
			if (icon_location != null) {
				info.setProperty("icon_location", icon_location);
			}

			// Only the basePath value current is kept; anything else, including a missing
			// attribute, becomes codebase.
			String basePath = convertToShiftJIS(iconElement.takeAttr("basePath"));
			if (!"current".equals(basePath)) {
				basePath = "codebase";
			}
			info.setProperty("icon_basePath", basePath);
		}
		String telephone = convertToShiftJIS(textOnly(informationElement,
				"telephone"));
		if (telephone != null) {
			info.setProperty("telephone", telephone);
		}

		String fax = convertToShiftJIS(textOnly(informationElement, "fax"));
		if (fax != null) {
			info.setProperty("fax", fax);
		}

		String mail = convertToShiftJIS(textOnly(informationElement, "e-mail"));
		if (mail != null) {
			info.setProperty("email", mail);
		}

		String apli_version = convertToShiftJIS(textOnly(informationElement,
				"application-ver"));
		if (apli_version != null) {
			info.setProperty("apli_version", apli_version);
		}

		List descriptionElement = informationElement
				.takeElements("description");
		if (descriptionElement != null) {
			int length = descriptionElement.size();
			for (int i = 0; i < length; i++) {
				XMLDoc.Element descElement = (XMLDoc.Element) descriptionElement
						.get(i);
				String type = descElement.takeAttr("type");
				String descroptionInfo = convertToShiftJIS(descElement
						.takeText());
				// A description without a type, or with type outline, fills outLineDescr; type
				// detail fills detailDescr; other types are dropped. A later description of the
				// same kind replaces an earlier one.
				if (descroptionInfo != null) {
					if (type == null) {
						info.setProperty("outLineDescr", descroptionInfo);
					} else if ("outline".equals(type)) {
						info.setProperty("outLineDescr", descroptionInfo);
					} else if ("detail".equals(type)) {
						info.setProperty("detailDescr", descroptionInfo);
					}
				}
				doneWith(descElement);
			}
		}
		doneWith(informationElement);
		// Only the first block without a locale is kept as def_locale, whereas a repeated explicit
		// locale replaces the earlier entry.
		if (locale == null || "".equals(locale)) {
			if (dalpFile.hmInformations.containsKey("def_locale")) {
				return;
			} else {
				dalpFile.hmInformations.put("def_locale", info);
				return;
			}
		}
		dalpFile.hmInformations.put(locale, info);
	}

	/**
	 * Reads the resource entries that match this platform and registers their jars, optional jars,
	 * extensions and apks in dalpFile. A document without <resources> registers nothing.
	 */
	private void getResources() throws DALPException {
		List resources = root.takeElements("resources");

		if (resources == null) {
			return;
		}

		List resourcesEx = root.takeElements("resourcesEx");

		// from spec 2.2 on, a resourcesEx matching the panel size replaces the resources
		if (dalpFile.spec != null && resourcesEx != null) {
			// The panel size comes from a system property. Without it, or when the spec text does
			// not parse, no resourcesEx is considered and the ordinary resources stay in effect.
			String dispSize = System.getProperty("dsdk.panel.panelsize");
			NumberFormat f = NumberFormat.getInstance(Locale.US);
			try {
				double spec = f.parse(dalpFile.spec).doubleValue();
				if (dispSize != null && spec >= 2.2) {
					for (Iterator itresourcesEx = resourcesEx.iterator(); itresourcesEx
							.hasNext();) {
						XMLDoc.Element resource = (XMLDoc.Element) itresourcesEx
								.next();
						// The first resourcesEx whose display-size equals the panel size becomes
						// the only entry processed below.
						if (dispSize.equals(resource.getAttr("display-size"))) {
							resources.clear();
							resources.add(resource);
							break;
						}
					}
				}
			} catch (ParseException p) {
			}
		}

		for (Iterator it = resources.iterator(); it.hasNext();) {
			XMLDoc.Element resource = (XMLDoc.Element) it.next();

			String res_os = resource.takeAttr("os");

			String res_arch = resource.takeAttr("arch");

			String res_locale = resource.takeAttr("locale");
			// Attributes match by prefix, so os Lin accepts os.name Linux. An absent attribute
			// matches anything, and a non-matching entry is skipped entirely.
			if ((res_os != null && !os.startsWith(res_os))
					|| (res_arch != null && !arch.startsWith(res_arch))
					|| (res_locale != null && !locale.startsWith(res_locale))) {
				continue;
			}

			// Each matching entry overwrites these two values, so the last match wins.
			dalpFile.dsdk_version = attrOnly(resource.takeSolo("dsdk"),
					"version");

			dalpFile.baseName = textOnly(resource, "encode-file");

			List jarElements = resource.takeElements("jar");
			if (jarElements != null) {
				for (Iterator it2 = jarElements.iterator(); it2.hasNext();) {
					XMLDoc.Element res_element = (XMLDoc.Element) it2.next();
					DalpInfo.Resource res = addResource(res_element,
							DalpInfo.Jar.class);
				}
			}

			List optionJarElements = resource.takeElements("option-jar");
			if (optionJarElements != null) {
				for (Iterator it2 = optionJarElements.iterator(); it2.hasNext();) {
					XMLDoc.Element res_element = (XMLDoc.Element) it2.next();
					DalpInfo.Resource res = addOptionResource(res_element,
							DalpInfo.Jar.class);
				}
			}

			// Extensions are read only when the textual spec parses to 2.1 or more; a spec that
			// does not parse skips them silently.
			if (dalpFile.spec != null) {
				NumberFormat f = NumberFormat.getInstance(Locale.US);
				try {
					double spec = f.parse(dalpFile.spec).doubleValue();
					if (spec >= 2.1) {
						List extension = resource.takeElements("extension");
						if (extension != null) {
							for (Iterator it3 = extension.iterator(); it3
									.hasNext();) {
								XMLDoc.Element ext_element = (XMLDoc.Element) it3
										.next();
								DalpInfo.Resource res = addExtensionResource(
										ext_element, DalpInfo.Extension.class);
							}
						}
					}
				} catch (ParseException p) {
				}
			}
			// Apk entries depend on the FNC_CRI bit, which the DalpCapability table sets for spec
			// 2.6 and above.
			if (isSupport(DalpCapability.FNC_CRI)) {
				List apks = resource.takeElements("apk");
				if (apks != null) {
					for (Iterator it2 = apks.iterator(); it2.hasNext();) {
						XMLDoc.Element res_element = (XMLDoc.Element) it2
								.next();
						DalpInfo.Resource res = addApkResource(res_element);
					}
				}
			}

			doneWith(resource);
		}
	}

	/**
	 * Creates a Resource of class k by reflection, fills it from the attributes and child elements
	 * of one <jar>, and appends it to dalpFile.resources. k needs an accessible no-argument
	 * constructor.
	 */
	private DalpInfo.Resource addResource(XMLDoc.Element e, Class k)
			throws DALPException {
		DalpInfo.Resource r;
		try {
			r = (DalpInfo.Resource) k.newInstance();
		} catch (InstantiationException x) {
			throw new Causable.RuntimeException(x);
		} catch (IllegalAccessException x) {
			throw new Causable.RuntimeException(x);
		}
		r.href = e.takeAttr("href");
		// For the main jar, the file name after the last slash becomes dalpFile.mainJar, so
		// lib/app.jar gives app.jar. If several jars are marked main, the last one wins.
		if ("true".equals(e.takeAttr("main"))) {
			if (r.href == null)
				throw new DALPException("Missing href of main jar");
			int ndx = r.href.lastIndexOf("/");
			if (ndx == -1)
				dalpFile.mainJar = r.href;
			else
				dalpFile.mainJar = r.href.substring(ndx + 1);
			r.main = true;
		} else {
			r.main = false;
		}
		r.version = e.takeAttr("version");
		r.basePath = e.takeAttr("basepath");
		if (e.takeAttr("icon") != null) {
			if ("true".equals(e.takeAttr("icon"))) {
				r.icon = true;
			} else {
				r.icon = false;
			}
		} else {
			r.icon = false;
		}
		// Any basepath other than current, including none, is normalised to codebase.
		if (!"current".equals(r.basePath)) {
			r.basePath = "codebase";
		}

		// exec-file and lib texts are collected in document order.
		List execFiles = e.takeElements("exec-file");
		if (execFiles != null) {
			for (Iterator it = execFiles.iterator(); it.hasNext();) {
				XMLDoc.Element execfile = (XMLDoc.Element) it.next();
				r.exec_Files.add(execfile.getText());
			}
		}

		if ("true".equals(e.takeAttr("spread"))) {
			r.spread = true;
		} else {
			r.spread = false;
		}

		if ("true".equals(e.takeAttr("spwrite"))) {
			r.spwrite = true;
		} else {
			r.spwrite = false;
		}

		List libs = e.takeElements("lib");
		if (libs != null) {
			for (Iterator it = libs.iterator(); it.hasNext();) {
				XMLDoc.Element lib = (XMLDoc.Element) it.next();
				r.libs.add(lib.getText());
			}
		}
		// store jar information
		dalpFile.resources.add(r);
		return r;
	}

	/**
	 * Works like addResource for an <option-jar>, but it does not set mainJar, icon, exec files or
	 * libs, and it stores the result in dalpFile.optionResources.
	 */
	private DalpInfo.Resource addOptionResource(XMLDoc.Element e, Class k)
			throws DALPException {
		DalpInfo.Resource r;

		try {
			r = (DalpInfo.Resource) k.newInstance();
		} catch (InstantiationException x) {
			throw new Causable.RuntimeException(x);
		} catch (IllegalAccessException x) {
			throw new Causable.RuntimeException(x);
		}

		r.href = e.takeAttr("href");

		if ("true".equals(e.takeAttr("main"))) {
			r.main = true;
		} else {
			r.main = false;
		}

		r.version = e.takeAttr("version");

		r.basePath = e.takeAttr("basepath");

		if (!"current".equals(r.basePath)) {
			r.basePath = "codebase";
		}

		dalpFile.optionResources.add(r);

		if ("true".equals(e.takeAttr("spread"))) {
			r.spread = true;
		} else {
			r.spread = false;
		}

		if ("true".equals(e.takeAttr("spwrite"))) {
			r.spwrite = true;
		} else {
			r.spwrite = false;
		}

		return r;
	}

	/**
	 * Builds an Extension from one <extension> element, applying a default for every missing
	 * attribute. It appends the result to dalpFile.extension unless the target-version rules
	 * exclude it, in which case it returns null.
	 */
	private DalpInfo.Resource addExtensionResource(XMLDoc.Element e, Class k)
			throws DALPException {
		DalpInfo.Extension r;

		try {
			r = (DalpInfo.Extension) k.newInstance();
		} catch (InstantiationException x) {
			throw new Causable.RuntimeException(x);
		} catch (IllegalAccessException x) {
			throw new Causable.RuntimeException(x);
		}

		// Type is C or J; anything else, or no type, becomes J.
		r.type = e.takeAttr("type");
		if (r.type == null) {
			r.type = "J";
		} else {
			if (!("C".equals(r.type) || "J".equals(r.type))) {
				r.type = "J";
			}
		}

		r.product_id = e.takeAttr("product-id");
		if (r.product_id == null) {
			r.product_id = "";
		}

		r.href = e.takeAttr("href");
		if (r.href == null) {
			r.href = "";
		}

		r.basepath = e.takeAttr("basepath");
		if (r.basepath == null || "".equals(r.basepath)) {
			r.basepath = "codebase";
		}

		r.source = e.takeAttr("source");
		if (r.source == null || "".equals(r.source)) {
			r.source = "sdcard";
		}

		r.destination = e.takeAttr("destination");

		if (r.destination == null || "".equals(r.destination)) {
			r.destination = "sdcard";
		}

		String ui_exist = e.takeAttr("ui_exist");

		// ui_exist is 0 or 1; any other text, or a missing attribute, gives 0.
		if (ui_exist == null || (!"0".equals(ui_exist) && !"1".equals(ui_exist)))
			r.ui_exist = 0;
		else {
			try {
				r.ui_exist = Integer.parseInt(ui_exist);
			} catch (Exception ee) {
				r.ui_exist = 0;
			}
		}

		// sub-app and arch are read only from spec 2.3; below that they keep their initial values.
		if (dalpSpecVersion >= 2.3) {
			r.sub_app = e.takeAttr("sub-app");

			if (r.sub_app == null || "".equals(r.sub_app)) {
				r.sub_app = "";
			}

			r.arch = e.takeAttr("arch");

			if (r.arch == null || "".equals(r.arch)) {
				r.arch = "";
			}
		}

		// Alternates and target-version apply only for spec from 2.62 up to but not including 3.0,
		// or from 3.02 up to but not including 4.0.
		if ((3.0 > dalpSpecVersion && dalpSpecVersion >= 2.6200000000000001D)
				|| (4.0 > dalpSpecVersion && dalpSpecVersion >= 3.02D)) {

			// Each <alternate> is parsed recursively as a full extension. The first one its own
			// target-version does not reject is added to the list by that recursive call and
			// returned in place of this element, which is then not added.
			List alternateElements = e.takeElements("alternate");
			if (alternateElements != null) {
				for (Iterator it = alternateElements.iterator(); it.hasNext();) {
					XMLDoc.Element alternateElement = (XMLDoc.Element) it.next();
					DalpInfo.Extension rAlternate = (DalpInfo.Extension) addExtensionResource(
							alternateElement, DalpInfo.Extension.class);
					if (rAlternate != null) {
						return rAlternate;
					}
				}
			}

			// With target-version, the extension is kept if it equals os.version or just its first
			// character. For os.version 4.4.2, target 4 or 4.4.2 is kept, while 4.4 is dropped.
			String targetVersion = e.takeAttr("target-version");
			if (targetVersion != null) {
				String osVersion = System.getProperty("os.version");
				if (osVersion.equals(targetVersion)) {
					dalpFile.extension.add(r);
					return r;
				} else if (osVersion.substring(0, 1).equals(targetVersion)) {
					dalpFile.extension.add(r);
					return r;
				} else {
					return null;
				}
			}
		}
		// Reached when no alternate was accepted and no target-version was given, or when the spec
		// is outside the ranges above.
		dalpFile.extension.add(r);

		return r;
	}

	/**
	 * Only the href is taken from an <apk> element.
	 */
	private DalpInfo.Resource addApkResource(XMLDoc.Element e) {
		DalpInfo.Apk r = new DalpInfo.Apk();
		r.href = e.takeAttr("href");
		dalpFile.apkResources.add(r);
		return r;
	}

	/**
	 * Reads the optional <install> element; without it, none of the install fields are touched.
	 */
	private void getInstall() throws DALPException {
		XMLDoc.Element install = root.takeSolo("install");
		if (install != null) {
			dalpFile.install_mode = install.takeAttr("mode");

			// Install mode is manual or enforce, otherwise auto.
			if (!"manual".equals(dalpFile.install_mode)
					&& !"enforce".equals(dalpFile.install_mode)) {
				dalpFile.install_mode = "auto";
			}

			// getFinalPath reads dalpFile.type, so getDesc must have run first.
			dalpFile.install_destination = getFinalPath(install
					.takeAttr("destination"));

			dalpFile.workDir = getFinalPath(install.takeAttr("workDir"));
			// reboot-req and start-before-reboot are read as raw strings, and only from spec 2.3.
			if (dalpSpecVersion >= 2.3) {
				dalpFile.reboot_req = install.takeAttr("reboot-req");

				dalpFile.start_before_reboot = install
						.takeAttr("start-before-reboot");
			}
		}
		doneWith(install);
	}

	/**
	 * Keeps the listed storage names as given. Any other value, including null, becomes sdcard for
	 * server applications and hdd otherwise.
	 */
	private String getFinalPath(String path) {
		if ("sdcard".equals(path) || "sdcard1".equals(path)
				|| "sdcard2".equals(path) || "sdcard3".equals(path)
				|| "sdcard4".equals(path) || "hdd".equals(path)) {
			// do nothing.
		} else {
			if (dalpFile.type.equals("server")) {
				path = "sdcard";
			} else {
				path = "hdd";
			}
		}
		return path;
	}

	/**
	 * Reads <application-desc> into the launch settings. Without it, the descriptor is accepted
	 * only when FNC_CRI is supported, and defaults are filled only if apk resources were found,
	 * which requires getResources to have run.
	 */
	private void getDesc() throws DALPException {
		XMLDoc.Element desc = root.takeSolo("application-desc");
		if (desc == null) {
			if (isSupport(DalpCapability.FNC_CRI)) {
				if (dalpFile.apkResources != null
						&& dalpFile.apkResources.size() > 0) {
					dalpFile.visible = "true";
					dalpFile.autoRun = false;
					dalpFile.type = "xlet";
					dalpFile.energySave = "destory";
				}
			} else {
				throw new DALPException("No application-desc");
			}
		} else {
			dalpFile.isApplication = true;
			dalpFile.mainClass = desc.takeAttr("main-class");
			dalpFile.visible = desc.takeAttr("visible");
			// visible is false only for the exact text false; any other value becomes true.
			if (!"false".equals(dalpFile.visible)) {
				dalpFile.visible = "true";
			}
			if ("true".equals(desc.takeAttr("auto-run"))) {
				dalpFile.autoRun = true;
			} else {
				dalpFile.autoRun = false;
			}
			dalpFile.type = desc.takeAttr("type");
			// Types other than stand-alone, test-xlet and server fall back to xlet.
			if (!"stand-alone".equals(dalpFile.type)
					&& !"test-xlet".equals(dalpFile.type)
					&& !"server".equals(dalpFile.type)) {
				dalpFile.type = "xlet";
			}

			dalpFile.energySave = textOnly(desc, "energy-saver");
			// An energy-saver value other than pause, active or destory falls back to destory.
			if (!"pause".equals(dalpFile.energySave)
					&& !"active".equals(dalpFile.energySave)
					&& !"destory".equals(dalpFile.energySave)) {
				dalpFile.energySave = "destory";
			}

			List args = desc.takeElements("argument");
			if (args != null) {
				// Arguments keep their document order.
				dalpFile.arguments = new String[args.size()];
				int i = 0;
				for (Iterator it = args.iterator(); it.hasNext();) {
					XMLDoc.Element arg = (XMLDoc.Element) it.next();
					dalpFile.arguments[i] = arg.getText();
					i++;
				}
			}
			XMLDoc.Element linkElement = desc.takeSolo("link");
			if (linkElement != null) {
				dalpFile.link = linkElement.getText();
			}
			doneWith(desc);
		}
	}

	private void getUpdate() throws DALPException {
		XMLDoc.Element updateElement = root.takeSolo("update");
		if (updateElement != null) {
			dalpFile.update_mode = updateElement.takeAttr("mode");

			// Update mode is manual or e-mail, otherwise auto; the notification address comes from
			// the <e-mail> child.
			if (!"manual".equals(dalpFile.update_mode)
					&& !"e-mail".equals(dalpFile.update_mode)) {
				dalpFile.update_mode = "auto";
			}
			dalpFile.update_mail = textOnly(updateElement, "e-mail");
		}
		doneWith(updateElement);
	}

	/**
	 * Collects the size and type of every <display-mode> into the parallel arrays dispSize and
	 * dispType, and into the list supportDisp of {size, type} pairs. From spec 2.4 it also records
	 * a DispMode for each element.
	 */
	private void getDispMode() {
		List dispElements = root.takeElements("display-mode");
		if (dispElements != null) {
			Iterator localIterator = dispElements.iterator();
			ArrayList<String> sizeList = new ArrayList();
			ArrayList<String> typeList = new ArrayList();

			// A missing or unparseable spec counts as 1.0 here, so no DispMode objects are built.
			double spec = 1.0D;
			if (dalpFile.spec != null) {
				NumberFormat f = NumberFormat.getInstance(Locale.US);
				try {
					spec = f.parse(dalpFile.spec).doubleValue();
				} catch (ParseException p) {
					p.printStackTrace();
				}
			}

			while (localIterator.hasNext()) {
				XMLDoc.Element dispModeElement = (XMLDoc.Element) localIterator.next();
				String size = dispModeElement.takeAttr("size");
				String type = dispModeElement.takeAttr("type");
				// Null sizes and types become empty strings, so both lists keep one entry per
				// element.
				if (size == null || size == "") {
					size = "";
				}
				sizeList.add(size);

				if (type == null || type == "") {
					type = "";
				}
				typeList.add(type);

				if (spec >= 2.4D) {
					DalpInfo.DispMode dispMode = new DalpInfo.DispMode();

					// size
					dispMode.size = size;
					// type
					dispMode.type = type;

					// scaledown
					String scaledown = dispModeElement
							.takeAttr("enforce-scaledown");
					// Boolean.valueOf gives true only for the text true in any letter case, so a
					// missing attribute means false.
					dispMode.scaledown = Boolean.valueOf(scaledown);

					// base-size
					String baseSize = dispModeElement.takeAttr("base-size");
					if (baseSize == null || baseSize.equals("")) {
						baseSize = "";
					}
					dispMode.baseSize = baseSize;

					// add dispMode
					dalpFile.dispMode.add(dispMode);
				}
			}

			if (sizeList.size() > 0) {
				dalpFile.dispSize = new String[sizeList.size()];
				for (int i = 0; i < sizeList.size(); i++) {
					dalpFile.dispSize[i] = ((String) sizeList.get(i));
				}
			}

			if (typeList.size() > 0) {
				dalpFile.dispType = new String[typeList.size()];
				for (int i = 0; i < sizeList.size(); i++) {
					dalpFile.dispType[i] = ((String) typeList.get(i));
				}
			}

			for (int i = 0; i < dalpFile.dispSize.length; i++) {
				String[] dispFile = { dalpFile.dispSize[i],
						dalpFile.dispType[i] };
				dalpFile.supportDisp.add(dispFile);
			}
		}
	}

	/**
	 * Stores each shortcut <name> under a locale key, keeping the first name given for each key.
	 */
	private void getShortcutName(DalpInfo.Shortcut shortcut,
			XMLDoc.Element shortcutElement) throws DALPException {
		List shortcutNames = shortcutElement.takeElements("name");
		if (shortcutNames != null) {
			for (Iterator iterator = shortcutNames.iterator(); iterator
					.hasNext();) {
				XMLDoc.Element shortcutName = (XMLDoc.Element) iterator.next();

				String lang = shortcutName.takeAttr("lang");

				Locale locale = null;
				// Known codes map to their Locale; zhCN, zhTW and ptBR carry a country, and pt
				// maps to Portugal. Missing or unknown codes fall back to en.
				if (lang != null) {
					if (lang.equals("ja")) {
						locale = new Locale("ja", "", "");
					} else if (lang.equals("en")) {
						locale = new Locale("en", "", "");
					} else if (lang.equals("ar")) {
						locale = new Locale("ar", "", ""); // Arabic
					} else if (lang.equals("ca")) {
						locale = new Locale("ca", "", ""); // Catalan
					} else if (lang.equals("cs")) {
						locale = new Locale("cs", "", ""); // Czech
					} else if (lang.equals("da")) {
						locale = new Locale("da", "", ""); // Danish
					} else if (lang.equals("de")) {
						locale = new Locale("de", "", ""); // German
					} else if (lang.equals("el")) {
						locale = new Locale("el", "", ""); // Greek
					} else if (lang.equals("es")) {
						locale = new Locale("es", "", ""); // Spanish
					} else if (lang.equals("eu")) {
						locale = new Locale("eu", "", ""); // Basque
					} else if (lang.equals("fi")) {
						locale = new Locale("fi", "", ""); // Finnish
					} else if (lang.equals("fr")) {
						locale = new Locale("fr", "", ""); // French
					} else if (lang.equals("hu")) {
						locale = new Locale("hu", "", ""); // Hungarian
					} else if (lang.equals("it")) {
						locale = new Locale("it", "", ""); // Italian
					} else if (lang.equals("iw")) {
						locale = new Locale("iw", "", ""); // Hebrew
					} else if (lang.equals("ko")) {
						locale = new Locale("ko", "", ""); // Korean
					} else if (lang.equals("nl")) {
						locale = new Locale("nl", "", ""); // Dutch
					} else if (lang.equals("no")) {
						locale = new Locale("no", "", ""); // Norwegian
					} else if (lang.equals("pl")) {
						locale = new Locale("pl", "", ""); // Polish
					} else if (lang.equals("pt")) {
						locale = new Locale("pt", "PT", ""); // Portugal
					} else if (lang.equals("ru")) {
						locale = new Locale("ru", "", ""); // Russian
					} else if (lang.equals("sv")) {
						locale = new Locale("sv", "", ""); // Swedish
					} else if (lang.equals("th")) {
						locale = new Locale("th", "", ""); // Thai
					} else if (lang.equals("tr")) {
						locale = new Locale("tr", "", ""); // Turkish
					} else if (lang.equals("zhCN")) {
						locale = new Locale("zh", "CN", ""); // Simple Chinese
					} else if (lang.equals("zhTW")) {
						locale = new Locale("zh", "TW", ""); // Traditional
																// Chinese
					} else if (lang.equals("ptBR")) {
						locale = new Locale("pt", "BR", ""); // Portuguese
																// (Brazil)
					} else {
						locale = new Locale("en", "", "");
					}
				} else {
					locale = new Locale("en", "", "");
				}

				String name = shortcutName.takeText();
				if (name != null && !name.equals("")) {
					try {
						// The text is re-read as UTF-8 from its ISO-8859-1 bytes, the same way
						// convertToShiftJIS decodes for spec 2.0 and later.
						name = new String(name.getBytes("ISO8859_1"), "UTF-8");
					} catch (UnsupportedEncodingException unsupportedencodingexception) {
						unsupportedencodingexception.printStackTrace();
					}
				}
				// Keys are Locale.toString values such as ja, zh_CN or pt_BR; a second name for
				// the same key is ignored.
				if (!shortcut.name.containsKey(locale.toString())) {
					shortcut.name.put(locale.toString(), name);
				}
			}
		}
	}

	/**
	 * Sets the home icon type of a shortcut, and for type original collects the valid <icon-image>
	 * entries. When no <home-icon> element exists the type is common, which also keeps the
	 * original branch from touching the null element.
	 */
	private void getHomeIcon(DalpInfo.Shortcut shortcut,
			XMLDoc.Element shortcutElement) throws DALPException {

		if (shortcutElement == null) {
			shortcut.homeIcon.type = "common";

		} else {
			String iconType = shortcutElement.takeAttr("type");
			if (iconType != null) {
				if (iconType.equals("common")) {
					shortcut.homeIcon.type = "common";
				} else if (iconType.equals("print")) {
					shortcut.homeIcon.type = "print";
				} else if (iconType.equals("scan")) {
					shortcut.homeIcon.type = "scan";
				} else if (iconType.equals("original")) {
					shortcut.homeIcon.type = "original";
				} else if (iconType.equals("SDK_1")) {
					shortcut.homeIcon.type = "SDK_1";
				} else if (iconType.equals("SDK_2")) {
					shortcut.homeIcon.type = "SDK_2";
				} else if (iconType.equals("SDK_3")) {
					shortcut.homeIcon.type = "SDK_3";
				} else if (iconType.equals("SDK_4")) {
					shortcut.homeIcon.type = "SDK_4";
				} else if (iconType.equals("SDK_5")) {
					shortcut.homeIcon.type = "SDK_5";
				} else if (iconType.equals("SDK_6")) {
					shortcut.homeIcon.type = "SDK_6";
				} else if (iconType.equals("SDK_7")) {
					shortcut.homeIcon.type = "SDK_7";
				} else if (iconType.equals("SDK_8")) {
					shortcut.homeIcon.type = "SDK_8";
				} else if (iconType.equals("SDK_9")) {
					shortcut.homeIcon.type = "SDK_9";
				} else {
					shortcut.homeIcon.type = "common";
				}
			} else {
				shortcut.homeIcon.type = "common";
			}
		}

		// An icon image is skipped if display-type is not WVGA or uWVGA, home-type is not normal
		// or easy, href is empty, or icon-type is not normal or inverse. It is also skipped if the
		// same display, home and icon type triple is already present. location falls back to file
		// and basepath to codebase.
		if (shortcut.homeIcon.type.equals("original")) {
			List<XMLDoc.Element> iconImages = shortcutElement.takeElements("icon-image");
			if (iconImages != null) {
				for (XMLDoc.Element iconImageElement : iconImages) {
					DalpInfo.IconImage iconImage = new DalpInfo.IconImage();

					String displayType = iconImageElement.takeAttr("display-type");
					if (displayType != null) {
						if (displayType.equals("WVGA")) {
							iconImage.displayType = "WVGA";
						} else if (displayType.equals("uWVGA")) {
							iconImage.displayType = "uWVGA";
						} else {
							continue;
						}
					} else {
						continue;
					}

					String homeType = iconImageElement.takeAttr("home-type");
					if (homeType != null) {
						if (homeType.equals("normal")) {
							iconImage.homeType = "normal";
						} else if (homeType.equals("easy")) {
							iconImage.homeType = "easy";
						} else {
							continue;
						}
					} else {
						continue;
					}

					String location = iconImageElement.takeAttr("location");
					if (location != null) {
						if (location.equals("file")) {
							iconImage.location = "file";
						} else if (location.equals("jar")) {
							iconImage.location = "jar";
						} else {
							iconImage.location = "file";
						}
					} else {
						iconImage.location = "file";
					}

					String href = iconImageElement.takeAttr("href");
					if (href != null && !href.equals("")) {
						iconImage.href = href;
					} else {
						continue;
					}

					String basepath = iconImageElement.takeAttr("basepath");
					if (basepath != null) {
						if (basepath.equals("codebase")) {
							iconImage.basepath = "codebase";
						} else if (basepath.equals("current")) {
							iconImage.basepath = "current";
						} else {
							iconImage.basepath = "codebase";
						}
					} else {
						iconImage.basepath = "codebase";
					}

					String path = iconImageElement.takeText();
					if (path != null && !path.equals("")) {
						iconImage.path = path;
					} else {
						iconImage.path = "";
					}

					String iconImageType = iconImageElement.takeAttr("icon-type");

					if ("normal".equals(iconImageType)) {
						iconImage.iconType = "normal";
					} else if ("inverse".equals(iconImageType)) {
						iconImage.iconType = "inverse";
					} else {
						System.out.println("iconType is invalid: " + iconImageType);
						continue;
					}

					if (isInIconImageList(shortcut, iconImage)) {
						System.out.println("iconImage is already in the list...");
						continue;
					}

					shortcut.homeIcon.iconImage.add(iconImage);
				}

				// If no icon image survives the checks, or none was given, the type reverts to
				// common.
				if (shortcut.homeIcon.iconImage.size() < 1) {
					System.out.println("IconImage does not exist.");
					shortcut.homeIcon.type = "common";
				}

			} else {
				shortcut.homeIcon.type = "common";
			}
		}
	}

	/**
	 * Reports true for null arguments so the caller skips the entry. Otherwise it reports true
	 * when an image with the same display type, home type and icon type is already stored.
	 */
	private boolean isInIconImageList(DalpInfo.Shortcut shortcut, DalpInfo.IconImage iconImage) {
		if (shortcut == null) {
			System.out.println("shortcut is null in isInIconImageList()...");
			return true;
		} else if (iconImage == null) {
			System.out.println("iconImage is null in isInIconImageList()...");
			return true;
		}

		ArrayList<DalpInfo.IconImage> array = shortcut.homeIcon.iconImage;
		int iconCount = array.size();
		for (int i = 0; i < iconCount; i++) {
			DalpInfo.IconImage element = array.get(i);
			if (element.displayType.equals(iconImage.displayType)
					&& element.homeType.equals(iconImage.homeType)
					&& element.iconType.equals(iconImage.iconType)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * From spec 2.4, reads each <shortcut> into dalpFile.shortcut. Below 2.4, a single default
	 * Shortcut is added instead and the elements are ignored.
	 */
	private void getShortcut() throws DALPException {
		double spec = 1.0;
		if (dalpFile.spec != null) {
			NumberFormat f = NumberFormat.getInstance(Locale.US);
			try {
				spec = f.parse(dalpFile.spec).doubleValue();
			} catch (ParseException p) {
				p.printStackTrace();
			}
		}

		if (spec < 2.4D) {
			DalpInfo.Shortcut shortcut = new DalpInfo.Shortcut();
			dalpFile.shortcut.add(shortcut);
		} else {
			List shortcutElements = root.takeElements("shortcut");
			if (shortcutElements != null) {
				for (XMLDoc.Element shortcutElement : (List<XMLDoc.Element>) shortcutElements) {
					DalpInfo.Shortcut shortcut = new DalpInfo.Shortcut();

					// Entries without a numeric id in the range 0 to 255 are skipped rather than
					// failing the parse.
					String idValue = shortcutElement.takeAttr("id");
					if (idValue == null) {
						System.out.println("id is null");
						continue;
					}

					try {
						shortcut.id = Integer.parseInt(idValue);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						continue;

					}

					if (shortcut.id < 0 || shortcut.id > 255) {
						System.out.println("id is invalid: " + shortcut.id);
						continue;
					}

					int shortcutCount = dalpFile.shortcut.size();
					boolean isExist = false;
					// A later shortcut with an id already stored is dropped, so the first one
					// wins.
					for (int i = 0; i < shortcutCount; i++) {
						DalpInfo.Shortcut get = (DalpInfo.Shortcut) dalpFile.shortcut.get(i);
						if (get == null) {
							continue;
						}
						if (shortcut.id == get.id) {
							isExist = true;
						}
					}
					if (isExist) {
						continue;
					}

					// Type is browser only for that exact text; otherwise it is xlet.
					String type = shortcutElement.takeAttr("type");
					if (type != null) {
						if (type.equals("xlet")) {
							shortcut.type = "xlet";
						} else if (type.equals("browser")) {
							shortcut.type = "browser";
						} else {
							shortcut.type = "xlet";
						}
					} else {
						shortcut.type = "xlet";
					}

					String hidden = shortcutElement.takeAttr("hidden");
					if (hidden != null) {
						shortcut.hidden = Boolean.valueOf(hidden);
					}

					XMLDoc.Element paramElement = shortcutElement.takeSolo("param");
					if (paramElement != null) {
						String param = paramElement.takeText();
						if (param == null || param == "") {
							param = "";
						}
						shortcut.param = param;
					}

					// The home icon comes from the single <home-icon> child, and getHomeIcon
					// handles a null element.
					getHomeIcon(shortcut, shortcutElement.takeSolo("home-icon"));
					getShortcutName(shortcut, shortcutElement);

					dalpFile.shortcut.add(shortcut);
				}
			}

		}
	}

	/**
	 * Always assigns a HomeScreen to dalpFile.homeScreen. Its shortcutId is set only when the spec
	 * is 2.4 or more and <shortcut-id> holds digits naming a number from 0 to 255 that matches an
	 * id getShortcut already parsed, so that step must run first.
	 */
	private void getHomeScreen() throws DALPException {
		double spec = 1.0;
		DalpInfo.HomeScreen homeScreen = new DalpInfo.HomeScreen();

		if (dalpFile.spec != null) {
			NumberFormat f = NumberFormat.getInstance(Locale.US);
			try {
				spec = f.parse(dalpFile.spec).doubleValue();
			} catch (ParseException p) {
				p.printStackTrace();
			}
		}
		if (spec < 2.4) {
			dalpFile.homeScreen = homeScreen;
			return;
		}

		XMLDoc.Element homeScreenElement = root.takeSolo("home-screen");
		if (homeScreenElement == null) {
			dalpFile.homeScreen = homeScreen;
			return;
		}

		XMLDoc.Element shortcutElement = homeScreenElement.takeSolo("shortcut-id");
		String shortcutId = shortcutElement == null ? null : shortcutElement.takeText();
		if (shortcutId == null) {
			System.out.println("shortcu-id is null");
			dalpFile.homeScreen = homeScreen;
			return;
		}

		if (!isNumber(shortcutId)) {
			System.out.println("is not number");
			dalpFile.homeScreen = homeScreen;
			return;
		}

		int id = Integer.parseInt(shortcutId);
		if (id < 0 || id > 255) {
			System.out.println("shortcut-id is invalid: " + shortcutId);
			dalpFile.homeScreen = homeScreen;
			return;
		}

		List<DalpInfo.Shortcut> shortcuts = dalpFile.shortcut;
		if (shortcuts == null || shortcuts.isEmpty()) {
			System.out.println("shortcut is null");
			dalpFile.homeScreen = homeScreen;
			return;
		}

		boolean flag = false;
		for (DalpInfo.Shortcut shortcut : shortcuts) {
			if (shortcut.id == id) {
				flag = true;
				break;
			}
		}

		if (flag) {
			homeScreen.shortcutId = id;
			dalpFile.homeScreen = homeScreen;
		} else {
			System.out.println("shortcut id not equals function id");
			dalpFile.homeScreen = homeScreen;
		}

	}

	/**
	 * Parses the leading number of the spec with a US-locale NumberFormat, so 2.4 gives 2.4 and
	 * text after the number is ignored. Null or unparseable text gives 0.0. It reads
	 * dalpFile.spec, which getDalpAttrs has just set to the same value as the argument.
	 */
	private double getDoubleValueOfDalpSpec(String spec) {
		double numericSpec = 0.0D;
		if (spec != null) {
			NumberFormat f = NumberFormat.getInstance(Locale.US);
			try {
				numericSpec = f.parse(dalpFile.spec).doubleValue();
			} catch (ParseException p) {
				System.out.println(logPrefix + "dalp spec is not correct.");
				p.printStackTrace();
			} catch (NumberFormatException e) {
				System.out.println(logPrefix + "dalp spec is not correct.");
				e.printStackTrace();

			}
		}
		return numericSpec;
	}

	/**
	 * Reads <apk_app_info>. Each flag becomes true only when its child's text is exactly true;
	 * otherwise it is left unchanged.
	 */
	private void getApkAppInfo() {
		XMLDoc.Element apkAppInfoElement = this.root
				.takeSolo("apk_app_info");
		if (apkAppInfoElement != null) {
			XMLDoc.Element needActivateElement = apkAppInfoElement
					.takeSolo("need_activate");
			if ((needActivateElement != null)
					&& ("true".equals(needActivateElement.getText()))) {
				this.dalpFile.needActivate = true;
			}
			XMLDoc.Element needRebootElement = apkAppInfoElement
					.takeSolo("need_reboot");
			if ((needRebootElement != null)
					&& ("true".equals(needRebootElement.getText())))
				this.dalpFile.needReboot = true;
		}
	}

	/**
	 * Maps a spec version to a bit mask of supported feature groups. Each 2.x level adds one bit
	 * to the previous level, and versions above the highest known level in their major range get
	 * every bit.
	 */
	public static final class DalpCapability {

		public static final int FNC_2_0 = 1;
		public static final int FNC_2_1 = 2;
		public static final int FNC_2_2 = 4;
		public static final int FNC_2_3 = 8;
		public static final int FNC_2_4 = 16;
		public static final int FNC_2_5 = 32;
		public static final int FNC_CRI = 64;

		private double version = 1.0;
		private int capability = 0;
		private static final DalpCapability CAPABILITY_1_x = new DalpCapability(1.0, 0);
		private static final DalpCapability CAPABILITY_2_0 = new DalpCapability(2.0, FNC_2_0);
		private static final DalpCapability CAPABILITY_2_1 = new DalpCapability(2.1,
				CAPABILITY_2_0.getCapability() | FNC_2_1);
		private static final DalpCapability CAPABILITY_2_2 = new DalpCapability(2.2,
				CAPABILITY_2_1.getCapability() | FNC_2_2);
		private static final DalpCapability CAPABILITY_2_3 = new DalpCapability(2.3,
				CAPABILITY_2_2.getCapability() | FNC_2_3);
		private static final DalpCapability CAPABILITY_2_4 = new DalpCapability(2.4,
				CAPABILITY_2_3.getCapability() | FNC_2_4);
		private static final DalpCapability CAPABILITY_2_5 = new DalpCapability(2.5,
				CAPABILITY_2_4.getCapability() | FNC_2_5);
		/**
		 * 2.6 adds FNC_CRI to the 2.5 mask of 63, giving 127; 3.0 is built the same way and also
		 * gives 127.
		 */
		private static final DalpCapability CAPABILITY_2_6 = new DalpCapability(2.6,
				CAPABILITY_2_5.getCapability() | FNC_CRI);
		private static final DalpCapability CAPABILITY_3_0 = new DalpCapability(3.0,
				CAPABILITY_2_5.getCapability() | FNC_CRI);
		private static final DalpCapability FULL_SUPPORT = new DalpCapability(
				99.0, -1);

		/**
		 * Ordered from the highest version down, which searchProperDalpCapability relies on to
		 * pick the first level not above the spec.
		 */
		private static List CAPABILITIES_2_X = new ArrayList(7);
		private static List CAPABILITIES_3_X;

		static {
			CAPABILITIES_2_X.add(CAPABILITY_2_6);
			CAPABILITIES_2_X.add(CAPABILITY_2_5);
			CAPABILITIES_2_X.add(CAPABILITY_2_4);
			CAPABILITIES_2_X.add(CAPABILITY_2_3);
			CAPABILITIES_2_X.add(CAPABILITY_2_2);
			CAPABILITIES_2_X.add(CAPABILITY_2_1);
			CAPABILITIES_2_X.add(CAPABILITY_2_0);

			CAPABILITIES_3_X = new ArrayList(1);
			CAPABILITIES_3_X.add(CAPABILITY_3_0);
		}

		/**
		 * A spec below 2.0 gives no bits and 4.0 or above gives FULL_SUPPORT, while the 2.x and
		 * 3.x ranges each search their own list.
		 */
		public static DalpCapability getSpecCapability(double dalpSpec) {
			DalpCapability result = null;
			if (dalpSpec < 2.0D)
				result = CAPABILITY_1_x;
			else if ((2.0D <= dalpSpec) && (dalpSpec < 3.0D))
				result = searchProperDalpCapability(dalpSpec,
						CAPABILITIES_2_X);
			else if ((3.0D <= dalpSpec) && (dalpSpec < 4.0D))
				result = searchProperDalpCapability(dalpSpec,
						CAPABILITIES_3_X);
			else {
				result = FULL_SUPPORT;
			}
			return result;
		}

		private static DalpCapability searchProperDalpCapability(
				double dalpSpec, List capability) {
			DalpCapability result = CAPABILITY_1_x;
			// A spec above the first (highest) listed version gets FULL_SUPPORT, so 2.7 or 3.02
			// support every feature. Otherwise the first entry at or below the spec wins: 2.45
			// picks 2.4, with mask 31.
			if ((capability.size() > 0)
					&& (((DalpCapability) capability.get(0)).getVersion() < dalpSpec)) {
				return FULL_SUPPORT;
			}
			for (Iterator it = capability.iterator(); it.hasNext();) {
				DalpCapability current_func = (DalpCapability) it.next();

				if (current_func.getVersion() <= dalpSpec) {
					result = current_func;
					break;
				}
			}
			return result;
		}

		private DalpCapability(double version, int capability) {
			this.version = version;
			this.capability = capability;
		}

		public double getVersion() {
			return this.version;
		}

		public int getCapability() {
			return this.capability;
		}

		public boolean isSupport(int function) {
			// FULL_SUPPORT holds -1, with all bits set, so it supports any function. For 2.5 (mask
			// 63), FNC_CRI (64) is not supported.
			boolean result = (function & capability) != 0 ? true : false;
			return result;
		}

	}

	/**
	 * Recomputes the capability from dalpSpecVersion on each call, so the result reflects the spec
	 * only after getDalpAttrs has run.
	 */
	private boolean isSupport(int function) {
		DalpCapability dalpCapability = DalpCapability
				.getSpecCapability(this.dalpSpecVersion);
		return dalpCapability.isSupport(function);
	}

	private void printUsbDeviceErrorLog(String vendorId, String productId) {
		System.out.println(logPrefix + "fail to parse usb-keyboard-device");
		System.out.println(logPrefix + "vendorID : " + vendorId + " productID : "
				+ productId);
	}

	/**
	 * Parses the whole descriptor. It returns null for a spec whose first character is a digit of
	 * 4 or more, and throws IOException or DALPException for unreadable or invalid input.
	 */
	public synchronized DalpInfo parse(Reader dalpReader, URL sourceURL)
			throws IOException, DALPException {
		this.root = new XMLDoc().parse(dalpReader);
		if (!this.root.getName().equals("dalp"))
			throw new DALPException("Missing <dalp>");
		else {
			// sourceURL supplies the default codebase in getDalpAttrs.
			this.dalpFile = new DalpInfo(sourceURL);

			// The root-level product-id is read before getInformation, so every information block
			// must agree with it.
			this.dalpFile.product_id = textOnly(this.root, "product-id");
			// Order matters: getDalpAttrs sets the spec the other steps use, getResources fills
			// the apk resources getDesc checks, getDesc sets the type getInstall uses, and
			// getShortcut fills the ids getHomeScreen checks.
			getDalpAttrs();
			getInformation();
			getResources();
			getDesc();
			getInstall();
			getUpdate();
			getDispMode();
			getShortcut();
			getHomeScreen();
			getAppCounter();

			doneWith(this.root);

			// Only the first character is inspected, so specs 4.0 or 5.1 return null; apk app info
			// is read only for kept specs.
			if ((this.dalpFile.spec != null)
					&& (Integer
							.parseInt(this.dalpFile.spec.substring(0, 1)) >= 4)) {
				dalpFile = null;
				return dalpFile;
			} else {
				getApkAppInfo();
				return dalpFile;
			}
		}
	}

	/**
	 * short-title is read only from spec 2.4. When it is absent, empty or not read, the title is
	 * used instead, so setInfo must store the title first.
	 */
	private void getShortTitle(XMLDoc.Element informationElement, Properties info)
			throws DALPException {
		double spec = 1.0;
		if (dalpFile.spec != null) {
			NumberFormat f = NumberFormat.getInstance(Locale.US);

			try {
				spec = f.parse(dalpFile.spec).doubleValue();
			} catch (ParseException p) {
				p.printStackTrace();
			}
		}

		String short_title = null;
		if (spec >= 2.4D) {
			short_title = convertToShiftJIS(textOnly(informationElement,
					"short-title"));
		}

		if (short_title == null || short_title.equals("")) {
			short_title = info.getProperty("title");
		}

		info.setProperty("short_title", short_title);
	}

	/**
	 * Re-decodes text whose characters hold raw bytes. Each character is taken as an ISO-8859-1
	 * byte, and the bytes are decoded as UTF-8 for spec 2.0 and above, or as MS932 when the spec
	 * is below 2.0 or absent.
	 */
	private String convertToShiftJIS(String string) {
		if (string == null) {
			return null;
		}
		String convertedString = string;

		// on an unsupported encoding the string is returned unconverted
		try {
			if (dalpFile.spec == null) {
				convertedString = new String(string.getBytes("ISO8859_1"),
						"MS932");
			} else {
				// A + in the spec becomes a space, which Float.parseFloat trims, so 2.4+ reads as
				// 2.4. Spec text that is not a float throws NumberFormatException from here.
				if (Float.parseFloat(dalpFile.spec.replace('+', ' ')) >= 2.0) {
					convertedString = new String(string.getBytes("ISO8859_1"),
							"UTF-8");
				} else {
					convertedString = new String(string.getBytes("ISO8859_1"),
							"MS932");
				}
			}
		} catch (UnsupportedEncodingException e) {
			convertedString = string;
		}
		return convertedString;
	}

	/**
	 * Checked exception for invalid descriptor content, optionally wrapping a cause.
	 */
	public static class DALPException extends Causable.Exception {

		public DALPException(String string, Throwable throwable) {
			super(string, throwable);
		}

		public DALPException(String string) {
			super(string);
		}
	}

}
