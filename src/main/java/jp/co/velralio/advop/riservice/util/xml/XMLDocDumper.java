/*
 * Writes an XMLDoc tree to standard output and is used by XMLDoc.main. Indentation grows by ".  "
 * per level, and attributes and child groups appear in the iteration order of the element's maps.
 */
package jp.co.velralio.advop.riservice.util.xml;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Prints an element tree depth first: each element's name, then its attributes, child elements and
 * text one level deeper. quote formats a string as a Java-style literal.
 */
public class XMLDocDumper {
	/**
	 * Padding source: 4 - hex.length() of these zeros are taken, for example 3 for a one-digit
	 * code.
	 */
	private static final char[] zeros = "000".toCharArray();

	public static void dump(XMLDoc.Element root) {
		dump(root, "");
	}

	/**
	 * Each text chunk is printed quoted on its own line, so whitespace-only chunks stay visible.
	 */
	private static void dump(XMLDoc.Element root, String indent) {
		String newIndent = indent + ".  ";
		System.out.println(indent + root.getName());
		Map map = root.getAttrMap();
		if (map != null) {
			for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				System.out.println(newIndent + entry.getKey() + "=" + quote((String) entry.getValue()));
			}
		}
		if ((map = root.getElementMap()) != null) {
			for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry) it.next();
				List nodes = (List) entry.getValue();
				int n = nodes.size();
				for (int i = 0; i < n; i++) {
					dump((XMLDoc.Element) nodes.get(i), newIndent);
				}
			}
		}
		List texts = root.getTextList();
		if (texts != null) {
			for (Iterator it = texts.iterator(); it.hasNext();) {
				System.out.println(newIndent + quote((String) it.next()));
			}
		}
	}

	public static String quote(String s) {
		String ret;
		if (s == null) {
			ret = "null";
		}
		else {
			int len = s.length();
			StringBuffer sb = new StringBuffer(len + 16).append('"');
			for (int i = 0; i < len; i++) {
				char ch = s.charAt(i);
				if (' ' <= ch && ch < 127) {
					if (ch == '\"' || ch == '\\') {
						sb.append('\\');
					}
					sb.append(ch);
				}
				else {
					// The two strings are parallel: index 0 maps newline to n, 1 maps tab to t,
					// and so on.
					int index = "\n\t\b\r\f".indexOf(ch);
					if (index >= 0) {
						sb.append('\\').append("ntbrf".charAt(index));
					}
					else {
						String hex = Integer.toString(ch, 16);
						sb.append("\\u").append(zeros, 0, 4 - hex.length()).append(hex);
					}
				}
			}
			ret = sb.append('\"').toString();
		}
		return ret;
	}
}
