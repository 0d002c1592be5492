/*
 * Builds an in-memory element tree from XML by acting as the handler for XMLScanner: parse creates
 * a scanner, which calls startDocument, startElement, text, endElement and endDocument in document
 * order. Open elements sit on a stack whose bottom is a nameless placeholder, and each new element
 * is added to its parent's child map under its tag name. endDocument takes the placeholder's first
 * child as the root. Validation, turned on by setTagInfo before parsing, keeps a parallel stack of
 * TagInfo entries and rejects unknown tags, tags not allowed in their parent and undeclared
 * attributes, all as unchecked exceptions.
 */
package jp.co.velralio.advop.riservice.util.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.velralio.advop.riservice.util.Causable;

public class XMLDoc implements XMLScanner.DocHandler {
	public static final int DEFAULT_MAX_TEXT_SIZE = 4096;
	private static final boolean sourceImage = true;
	private static final String lineSeparator = System.getProperty("line.separator");
	private static Method sourceImageMethod = null;
	private static boolean sourceImageMissing = false;
	/**
	 * Passed to the scanner as its text block limit; text the scanner reports as incomplete makes
	 * parsing fail.
	 */
	private int maxTextSize = DEFAULT_MAX_TEXT_SIZE;
	/**
	 * Null until setTagInfo is called, and null means no validation.
	 */
	private Map tagInfos = null;
	private List infoStack;
	private TagInfo currentInfo;
	private XMLScanner scanner;
	/**
	 * Exists only during a parse: startDocument creates it and endDocument drops it.
	 */
	private List elementStack;
	private Element root;

	/**
	 * Children are grouped by tag name, each list in document order, so the order between children
	 * with different names is not kept. The take methods remove what they return, so after a
	 * consumer has taken everything it handles, unprocessedMessage can report what is left.
	 */
	public static class Element implements Cloneable {
		private String name;
		private int line;
		private int column;
		private Map attributes;
		private Map elements;
		private List text;

		public Element(String elementName, int lineNumber, int columnNumber) {
			name = elementName;
			line = lineNumber;
			column = columnNumber;
		}
		/**
		 * Returns null when the name is absent and fails when it occurs more than once.
		 */
		private Element ensureSolo(String elementName, Object elements) {
			if (elements == null) {
				return null;
			}
			else {
				List list = (List) elements;
				if (list.size() > 1) {
					exc("Element \"" + elementName + "\" occurs more than once");
				}
				return (Element) list.get(0);
			}
		}
		public static String getAttr(Element elem, String name) {
			//	Static version to use with an element possibly absent
			return elem == null ? null : elem.getAttr(name);
		}
		public static String takeAttr(Element elem, String name) {
			return elem == null ? null : elem.takeAttr(name);
		}
		/**
		 * Deep copy: the attribute map and text list are copied, and every child element is cloned
		 * recursively into new lists, so changing the clone's tree leaves the original unchanged.
		 */
		public Object clone() {
			Element elem = new Element(getName(), line, column);
			if (attributes != null) {
				elem.attributes = new HashMap(attributes);
			}
			if (text != null) {
				elem.text = new ArrayList(text);
			}
			if (elements != null) {
				elem.elements = new HashMap(elements);
				//	Clone child elements as well
				for (Iterator it = elem.elements.entrySet().iterator(); it.hasNext();) {
					Map.Entry me = (Map.Entry) it.next();
					List elements = new ArrayList((List) me.getValue());
					me.setValue(elements);
					//	Clone the list element by element
					for (int i = elements.size(); --i >= 0;) {
						elements.set(i, ((Element) elements.get(i)).clone());
					}
				}
			}
			return elem;
		}
		/**
		 * Joins the text chunks in order, sizing the buffer first from their total length; no text
		 * gives the empty string.
		 */
		public String getAllText() {
			if (text != null) {
				int n = text.size();
				int len = 0;
				for (int i = n; --i >= 0;) {
					len += ((String) text.get(i)).length();
				}
				StringBuffer sb = new StringBuffer(len);
				for (int i = 0; i < n; i++) {
					sb.append(text.get(i));
				}
				return sb.toString();
			}
			else {
				return "";
			}
		}
		public String getAttr(String attr) {
			return attributes == null ? null : (String) attributes.get(attr);
		}
		public Map getAttrMap() {
			return attributes;
		}
		public int getColumn() {
			return this.column;
		}
		public Map getElementMap() {
			return elements;
		}
		public List getElements(String name) {
			return elements == null ? null : (List) elements.get(name);
		}
		public int getLine() {
			return this.line;
		}
		public String getName() {
			return name;
		}
		public Element getSolo(String name) {
			return ensureSolo(name, getElements(name));
		}
		/**
		 * Like getAllText but trimmed, so whitespace and newlines around the content are dropped.
		 */
		public String getText() {
			String ret = getAllText();
			return ret == null ? null : ret.trim();
		}
		public List getTextList() {
			return text;
		}
		public String takeAllText() {
			String ret = getAllText();
			text = null;
			return ret;
		}
		public String takeAttr(String attr) {
			return attributes == null ? null : (String) attributes.remove(attr);
		}
		public List takeElements(String name) {
			return elements == null ? null : (List) elements.remove(name);
		}
		public Element takeSolo(String name) {
			return ensureSolo(name, takeElements(name));
		}
		public String takeText() {
			String ret = getText();
			text = null;
			return ret;
		}
		public List takeTextList() {
			List ret = text;
			text = null;
			return ret;
		}
		/**
		 * Returns null when no attributes or child elements remain and the text is absent or only
		 * whitespace; otherwise it returns a report with the position, the sorted remaining
		 * attribute and element names, and the trimmed text.
		 */
		public String unprocessedMessage() {
			boolean isEmpty = true;
			if (text == null) {
				isEmpty = true;
			}
			else {
				List list = text;
				for (Iterator it = list.iterator(); it.hasNext();) {
					String string = (String) it.next();
					for (int j = string.length(); --j >= 0;) {
						if (!Character.isWhitespace(string.charAt(j))) {
							isEmpty = false;
							break;
						}
					}
				}
			}
			if ((attributes == null || attributes.isEmpty()) && (elements == null || elements.isEmpty()) && isEmpty) {
				return null;
			}
			else {
				StringBuffer sb = new StringBuffer();
				sb.append("Unprocessed items in ").append(getName()).append(" element (line ").append(line).append(", column ").append(column).append("):").append(lineSeparator);
				if (attributes != null && !attributes.isEmpty()) {
					sb.append("Attributes:");
					List names = new ArrayList(attributes.keySet());
					Collections.sort(names);
					for (Iterator it = names.iterator(); it.hasNext();) {
						sb.append(' ').append(it.next());
					}
					sb.append(lineSeparator);
				}
				if (elements != null && !elements.isEmpty()) {
					sb.append("Elements:");
					List names = new ArrayList(elements.keySet());
					Collections.sort(names);
					for (Iterator it = names.iterator(); it.hasNext();) {
						sb.append(' ').append(it.next());
					}
					sb.append(lineSeparator);
				}
				if (!isEmpty) {
					String txt = getText();
					// Long text is cut to 57 characters plus "...", 60 in all.
					if (txt.length() > 60) {
						txt = txt.substring(0, 57) + "...";
					}
					sb.append("Non-empty text: ").append(txt).append(lineSeparator);
				}
				return sb.toString();
			}
		}
	}

	/**
	 * Validation rule for one tag: its permitted attribute names and the tag names permitted as
	 * its children.
	 */
	public static class TagInfo {
		private String tagName;
		private Set attributes;
		private Set allowedTags;
		public TagInfo(String tag, String[] attrs, String[] allowed) {
			tagName = tag;
			attributes = new HashSet(Arrays.asList(attrs));
			allowedTags = new HashSet(Arrays.asList(allowed));
		}
	}

	public static class DocException extends Causable.Exception {
		public DocException(String msg) {
			super(msg);
		}
		public DocException(String msg, Throwable t) {
			super(msg, t);
		}

	}

	private static void exc(String msg) {
		throw new RuntimeException(msg);
	}

	/**
	 * Parses the file named after any -s flags and dumps the tree unless -s was given.
	 */
	public static void main(String[] args) throws Exception {
		boolean s = false;
		int i = 0;
		while (i < args.length && args[i].equals("-s")) {
			i++;
			s = true;
		}
		File file = new File(args[i]);
		XMLDoc doc = new XMLDoc();
		Element elem = doc.parse(file);
		if (!s) {
			XMLDocDumper.dump(elem);
		}
	}

	/**
	 * Appends to the list under the key, creating the list on first use, so repeated tags keep
	 * their order.
	 */
	private static void multiPut(Map map, Object key, Object value) {
		List list = (List) map.get(key);
		if (list == null) {
			map.put(key, list = new ArrayList());
		}
		list.add(value);
	}

	/**
	 * Removes the top element and checks that it matches the end tag. With validation on, it also
	 * drops that element's TagInfo and makes the one below current, or none after the root.
	 */
	private Element pop(String name) {
		Element elem = (Element) elementStack.remove(elementStack.size() - 1);
		String elemName = elem.name;
		if (!name.equals(elemName)) {
			exc("End tag " + name + " does not match start tag " + elemName);
		}
		if (tagInfos != null) {
			infoStack.remove(infoStack.size() - 1);
			currentInfo = infoStack.isEmpty() ? null : (TagInfo) infoStack.get(infoStack.size() - 1);
		}
		return elem;
	}

	/**
	 * With validation on, an unknown tag fails here; the root has no parent rule, so this is the
	 * only check it gets.
	 */
	private void push(Element elem) {
		if (tagInfos != null) {
			String tag = elem.getName();
			TagInfo ti = (TagInfo) tagInfos.get(tag);
			if (ti == null) {
				exc("Invalid tag name: " + tag);
			}
			infoStack.add(currentInfo = ti);
		}
		elementStack.add(elem);
	}

	private static String sourceImage(Object obj) {
		String ret;
		try {
			if (sourceImageMethod == null) {
				//	This may throw ClassNotFoundException or NoSuchMethodException or IllegalAccessException
				if (sourceImageMissing) {
					return obj.toString();
				}
				else {
					sourceImageMethod = Class.forName("bobalex.util.SourceX").getDeclaredMethod("image", new Class[] { Object.class });
				}
			}
			ret = (String) sourceImageMethod.invoke(null, new Object[] { obj });
		}
		catch (ClassNotFoundException e) {
			sourceImageMissing = true;
			return obj.toString();
		}
		catch (NoSuchMethodException e) {
			sourceImageMissing = true;
			return obj.toString();
		}
		catch (IllegalAccessException e) {
			sourceImageMissing = true;
			return obj.toString();
		}
		catch (InvocationTargetException e) {
			throw new Causable.RuntimeException(e.getTargetException());
		}
		return ret;
	}

	private Element top() {
		return (Element) elementStack.get(elementStack.size() - 1);
	}

	/**
	 * The placeholder's first child list holds the document element as its first entry.
	 */
	public void endDocument() {
		root = (Element) ((List) ((Element) elementStack.get(0)).elements.values().iterator().next()).get(0);
		elementStack = null;
	}

	public void endElement(String tag) {
		pop(tag);
	}

	public int getMaxTextSize() {
		return maxTextSize;
	}

	public Element getRoot() {
		return root;
	}

	public Element parse(File file) throws IOException {
		Reader rd = new BufferedReader(new FileReader(file));
		try {
			parse(rd);
		}
		finally {
			rd.close();
		}
		return root;
	}

	/**
	 * A ScanException is rethrown unchecked with its message, like the other parse errors.
	 */
	public Element parse(Reader rd) throws IOException {
		try {
			(scanner = new XMLScanner()).setMaxTextBlock(maxTextSize);
			scanner.scan(this, rd);
		}
		catch (XMLScanner.ScanException e) {
			throw new Causable.RuntimeException(e.getMessage(), e);
		}
		return root;
	}

	public void setMaxTextSize(int size) {
		maxTextSize = size;
	}

	public void setTagInfo(TagInfo[] tinfos) {
		// The array is walked from the end, so when two entries share a tag name the one with the
		// lower index wins; infoStack starts empty for the next parse.
		Map map = tagInfos = new HashMap(tinfos.length * 3 / 2);
		for (int i = tinfos.length; --i >= 0;) {
			TagInfo ti = tinfos[i];
			map.put(ti.tagName, ti);
		}
		infoStack = new ArrayList();
	}

	public void startDocument() {
		elementStack = new ArrayList();
		// Nameless placeholder at line and column 0 that collects the top-level element, so
		// startElement always finds a parent.
		Element elem = new Element(null, 0, 0);
		elementStack.add(elem);
	}

	/**
	 * The tag is checked against the current parent (the root has none), added to the parent's
	 * list for that name, then pushed. Pushing first makes currentInfo refer to the new tag when
	 * its attributes are checked.
	 */
	public void startElement(String tag, Map attrs, int line, int column) {
		if (tagInfos != null && currentInfo != null && !currentInfo.allowedTags.contains(tag)) {
			exc("Tag \"" + tag + "\" not allowed in a \"" + currentInfo.tagName + "\"");
		}
		Element parent = top();
		Element element = new Element(tag, line, column);
		Map elements;
		if ((elements = parent.elements) == null) {
			elements = parent.elements = new HashMap();
		}
		multiPut(elements, tag, element);
		push(element);
		if (!attrs.isEmpty()) {
			Map attributes = element.attributes = new HashMap();
			for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
				Map.Entry me = (Map.Entry) it.next();
				Object attr = me.getKey();
				// currentInfo now refers to this element's own TagInfo, since push ran first.
				if (tagInfos != null && !currentInfo.attributes.contains(attr)) {
					exc("Tag \"" + tag + "\" has no attribute \"" + attr + "\"");
				}
				attributes.put(attr, me.getValue());
			}
		}
	}

	/**
	 * Adjacent text chunks stay separate entries, and getAllText joins them.
	 */
	public void text(String text, boolean complete) {
		if (!complete) {
			exc("Text too long");
		}
		Element element = top();
		List list;
		if ((list = element.text) == null) {
			list = element.text = new ArrayList();
		}
		list.add(text);
	}
}
