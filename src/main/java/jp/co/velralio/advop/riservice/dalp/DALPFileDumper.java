/*
 * Command-line tool that parses one DALP file and prints what it contains. main opens the file
 * named by the first argument, parses it with a DALPParser that has debug turned on, closes the
 * reader and hands the resulting DalpInfo to dump. dump prints the source, spec, localized
 * information, properties, security, each resource and the launch settings. dumpJar and
 * dumpExtension first print the common resource lines through dumpResource, then one field of
 * their own.
 */
package jp.co.velralio.advop.riservice.dalp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Locale;

public class DALPFileDumper {

	private static PrintStream out = System.out;

	private DalpInfo dalpFile;

	public static void main(String[] args) throws Exception {
		// Prints usage and exits with status 2 when no file name is given.
		if (args.length == 0) {
			System.err.println("Usage java DALPFileDumper <DALP file name>");
			System.exit(2);
		}

		File f = new File(args[0]);
		BufferedReader br = new BufferedReader(new FileReader(f));
		DALPParser parser = new DALPParser();
		parser.debug = true;
		DalpInfo dinfo = parser.parse(br, f.toURL());

		br.close();

		DALPFileDumper dumper = new DALPFileDumper(dinfo);
		dumper.dump();
	}

	public DALPFileDumper(DalpInfo dinfo) {
		this.dalpFile = dinfo;
	}

	public void dump() {

		System.out.println("----------------------------");
		System.out.println("Dump of JNLPFile object:");
		System.out.println("----------------------------");
		out.println("Source URL: " + dalpFile.getSourceURL());
		out.println("Spec: " + dalpFile.spec);
		out.println("Version: " + dalpFile.version);
		out.println("Code base: " + dalpFile.codebase);
		out.println("URL (href): " + dalpFile.href);
		out.println("---");

		out.println("Information:");
		// When no locale entry holds a key, getString returns the key itself, so a missing title
		// prints as "title".
		out.println("      Title: " + dalpFile.getString(Locale.getDefault(),"title"));
		out.println("      Vendor: " + dalpFile.getString(Locale.getDefault(),"vendor"));
		out.println("      Abbreviation: " + dalpFile.getString(Locale.getDefault(),"abbreviation"));
		out.println("      One line description: " + dalpFile.getString(Locale.getDefault(),"outLineDescr"));

		out.print("Properties:");
		if (dalpFile.properties == null) {
			out.println(" null");
		} else {
			out.println();
			// The property list is written to System.out directly, not to the out field.
			dalpFile.properties.list(System.out);
		}
		out.println("---");

		String securityString = "*unknown*";
		// Any value other than the three permission codes keeps the "*unknown*" label.
		switch (dalpFile.security) {
		case DalpInfo.NO_PERMISSIONS:
			securityString = "no-permissions";
			break;
		case DalpInfo.ALL_PERMISSIONS:
			securityString = "all-permissions";
			break;
		case DalpInfo.J2EE_APPLICATION_CLIENT_PERMISSIONS:
			securityString = "j2ee-application-client-permissions";
			break;
		}
		out.println("Security: " + securityString);
		out.println("---");

		out.println("Resources:");
		for (Iterator i = dalpFile.resources.iterator(); i.hasNext();) {
			DalpInfo.Resource r = (DalpInfo.Resource) i.next();
			// Jar and Extension both extend Resource directly, so the order of these tests does
			// not matter; any other subclass gets only the common lines.
			if (r instanceof DalpInfo.Jar) {
				dumpJar((DalpInfo.Jar) r);
			} else if (r instanceof DalpInfo.Extension) {
				dumpExtension((DalpInfo.Extension) r);
			} else {
				dumpResource(r);
			}
		}
		out.println("---");

		out.println("Is application: " + dalpFile.isApplication);
		out.println("Main class: " + dalpFile.mainClass);
		out.println("Base Name: " + dalpFile.baseName);
		out.print("Arguments:");
		String[] ss = dalpFile.arguments;
		if (ss == null) {
			out.println(" null");
		} else {
			out.println();
			for (int i = 0; i < ss.length; i++) {
				out.println("   " + ss[i]);
			}
		}
	}

	void dumpExtension(DalpInfo.Extension ext) {
		dumpResource(ext);
		out.println("      name: " + ext.name);
	}

	void dumpJar(DalpInfo.Jar jar) {
		dumpResource(jar);
		out.println("      main: " + jar.main);
	}

	void dumpResource(DalpInfo.Resource res) {
		// For a nested class the name looks like "...DalpInfo$Jar", so the text after '$' is
		// "Jar". With no '$', indexOf gives -1, the start becomes 0 and the whole name is kept.
		String s = res.getClass().getName();
		out.println("   " + s.substring(s.indexOf('$') + 1));
		// res.href is resolved by the static type Resource. For an Extension this shows the
		// inherited href, not the field of the same name that Extension declares.
		out.println("      href: " + res.href);
		out.println("      version: " + res.version);
	}
}
