/*
 * Tests DALPParser and DALPFileDumper on DALP XML built in memory or written to a temporary file.
 * It checks the dumper's printed fields, the exact DALPException messages for a wrong root element
 * or a missing title, and which spec versions yield apk resources.
 */
package jp.co.velralio.advop.riservice.dalp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DALPParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Wraps the given information children and trailing elements in a dalp root with the given
     * spec. The product-id is always 12345678 and comes before the given information content.
     */
    private static String dalp(String spec, String information, String rest) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dalp spec=\"" + spec + "\" version=\"1.0\">"
                + "<information><product-id>12345678</product-id>" + information + "</information>" + rest + "</dalp>";
    }

    private static DalpInfo parse(String xml) throws Exception {
        // The URL names app.dalp only as the document's location. The XML itself comes from the
        // reader, so no such file needs to exist.
        return new DALPParser().parse(new StringReader(xml), new File("app.dalp").toURI().toURL());
    }

    @Test
    public void dumperPrintsTheFields() throws Exception {
        File file = folder.newFile("app.dalp");
        Files.write(file.toPath(), dalp("2.6", "<title>Sample Title</title><vendor>Sample Vendor</vendor>",
                "<resources><jar href=\"one.jar\"/><jar href=\"two.jar\"/></resources>").getBytes("UTF-8"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // System.out is swapped for a buffer so the dumper's output can be read. It is restored in
        // finally, even when main throws.
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            DALPFileDumper.main(new String[] {file.getPath()});
        } finally {
            System.setOut(out);
        }
        String dump = bytes.toString("UTF-8");
        assertTrue(dump, dump.contains("Title: Sample Title"));
        assertTrue(dump, dump.contains("Vendor: Sample Vendor"));
        // Matching from the Resources heading on checks that both hrefs appear after it, one.jar
        // before two.jar. Without the heading, indexOf gives -1 and substring throws.
        String resources = dump.substring(dump.indexOf("Resources:"));
        assertTrue(dump, resources.matches("(?s).*href: one\\.jar.*href: two\\.jar.*"));
    }

    @Test
    public void rejectsAnotherRootAndAMissingTitle() {
        DALPParser.DALPException other = assertThrows(DALPParser.DALPException.class,
                () -> parse("<jnlp spec=\"2.6\"><information><title>T</title></information></jnlp>"));
        assertEquals("Missing <dalp>", other.getMessage());
        DALPParser.DALPException untitled = assertThrows(DALPParser.DALPException.class,
                () -> parse(dalp("2.6", "<vendor>V</vendor>", "")));
        assertEquals("Missing <title>", untitled.getMessage());
    }

    @Test
    public void readsApkOnlyFromSpec26() throws Exception {
        // The apk is the only resource, so the count is either 0 or 1.
        String apk = "<resources><apk href=\"app.apk\"/></resources><application-desc main-class=\"a.Main\"/>";
        assertEquals(0, parse(dalp("2.5", "<title>T</title>", apk)).apkResources.size());
        assertEquals(1, parse(dalp("2.6", "<title>T</title>", apk)).apkResources.size());
    }
}
