/*
 * Tests XMLDoc's command-line dump, its optional tag validation and text size limit, and
 * XMLScanner's error messages. run writes the XML to a temporary file and returns what XMLDoc.main
 * prints for it.
 */
package jp.co.velralio.advop.riservice.util.xml;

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

public class XMLDocTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String run(String xml, String... flags) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), xml.getBytes("UTF-8"));
        // Flags go first and the file path last, so run(xml, "-s") calls main with -s and then the
        // path.
        String[] args = new String[flags.length + 1];
        System.arraycopy(flags, 0, args, 0, flags.length);
        args[flags.length] = file.getPath();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            XMLDoc.main(args);
        } finally {
            System.setOut(out);
        }
        return bytes.toString("UTF-8");
    }

    @Test
    public void dumpsTheTreeUnlessSilent() throws Exception {
        String xml = "<?xml version=\"1.0\"?>\n<root id=\"7\"><item>a &amp; b</item></root>";
        // \R splits on any line break, so the checks hold whatever separator println writes.
        String[] lines = run(xml).split("\\R");
        assertEquals("root", lines[0]);
        // Each nesting level adds a dot and two spaces. Attributes print before children, and text
        // is quoted with &amp; already decoded to &.
        assertEquals(".  id=\"7\"", lines[1]);
        assertEquals(".  item", lines[2]);
        assertEquals(".  .  \"a & b\"", lines[3]);
        // With -s, the file is parsed but nothing is printed.
        assertEquals("", run(xml, "-s"));
    }

    @Test
    public void malformedFileEndsInItsParseError() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> run("<a><b></a>", "-s"));
        assertEquals("End tag a does not match start tag b", e.getMessage());
        RuntimeException truncated = assertThrows(RuntimeException.class, () -> run("<a><b/></a", "-s"));
        assertTrue(truncated.getMessage(), truncated.getMessage().startsWith("missing end tag near line 1"));
    }

    @Test
    public void validatesTagsFromTheRootToItsEnd() throws Exception {
        XMLDoc doc = new XMLDoc();
        // Each TagInfo gives a tag name, its allowed attributes and its allowed child tags. item
        // allows no children, so an item nested in an item is refused.
        doc.setTagInfo(new XMLDoc.TagInfo[] {
            new XMLDoc.TagInfo("root", new String[] {"id"}, new String[] {"item"}),
            new XMLDoc.TagInfo("item", new String[0], new String[0]),
        });
        assertEquals("root", doc.parse(new StringReader("<root id=\"7\"><item>x</item></root>")).getName());
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> doc.parse(new StringReader("<root><item><item/></item></root>")));
        assertEquals("Tag \"item\" not allowed in a \"item\"", e.getMessage());
    }

    @Test
    public void keepsAnAttributeWithAnEntityWholePastTheTextBlock() throws Exception {
        XMLDoc doc = new XMLDoc();
        // The attribute value is 12 characters once &amp; becomes &, more than the limit of 10,
        // yet it comes back whole, and the element text t is unaffected.
        doc.setMaxTextSize(10);
        XMLDoc.Element root = doc.parse(new StringReader("<a b=\"0123456789&amp;x\">t</a>"));
        assertEquals("0123456789&x", root.getAttr("b"));
        assertEquals("t", root.getAllText());
    }

    @Test
    public void scannerRejectsBrokenDocuments() {
        String[][] cases = {
            {"<a><b/></a", "missing end tag"},
            {"<a>&nope;</a>", "Unknown entity: &nope;"},
            {"<a/ x>", "Expected > for tag: <a/>"},
            {"<a b=c/>", "Error in attribute processing"},
        };
        for (String[] c : cases) {
            XMLScanner.ScanException e = assertThrows(c[0], XMLScanner.ScanException.class,
                    () -> new XMLScanner().scan(new XMLDoc(), new StringReader(c[0])));
            assertTrue(e.getMessage(), e.getMessage().startsWith(c[1] + " near line 1"));
        }
    }
}
