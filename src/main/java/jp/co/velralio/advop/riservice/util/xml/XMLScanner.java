/*
 * Reads XML from a Reader one character at a time and reports it to a DocHandler as startDocument,
 * startElement with an attribute map, text chunks of bounded size, endElement and endDocument.
 * scan is a state machine in which the current Mode decides how each character is handled. A list
 * used as a stack holds the mode to resume after a tag, entity or comment. A nesting counter ends
 * the scan once the outermost element closes. Line and column counters feed both the positions
 * given to startElement and ScanException messages, and the entity map and maximum text block are
 * instance state read during a scan.
 */
package jp.co.velralio.advop.riservice.util.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLScanner
{
    /**
     * Thrown for malformed input; exc builds its message with the line and column where the
     * problem was found.
     */
    public static class ScanException extends Exception 
    {
        public ScanException(String message) 
        {
            super(message);
        }
    }

    /**
     * scan calls startDocument first and, unless an exception ends the scan, endDocument last. In
     * text, the flag is true when the run ends there (before a tag or at the end of a CDATA
     * section) and false when the size limit cut the run and more of it follows.
     */
    public interface DocHandler 
    {
        void startDocument();
        void endDocument();
        void startElement(String elemName, java.util.Map attrs, int line, int column);
        void text(String str, boolean isEol);
        void endElement(String elemName);
    }

    /**
     * Always throws, so a caller that must assign a final variable still needs a value on that
     * path.
     */
    private static void exc(String msg, int line, int col) throws ScanException
    {
        throw new ScanException(msg + " near line " + line + ", column " + col);
    }
    
    /**
     * scan compares these states with ==, so each state must be one shared instance.
     */
    private static final class Mode extends jp.co.velralio.advop.riservice.util.Enum
    {
        /** シリアルVersionUID */
        private static final long serialVersionUID = -2695745056266693286L;
        
        private Mode(String s) { super(s); }
        public static final Mode TEXT             = new Mode("TEXT");
        public static final Mode ENTITY           = new Mode("ENTITY");
        public static final Mode OPEN_TAG         = new Mode("OPEN_TAG");
        public static final Mode CLOSE_TAG        = new Mode("CLOSE_TAG");
        public static final Mode START_TAG        = new Mode("START_TAG");
        public static final Mode ATTRIBUTE_LVALUE = new Mode("ATTRIBUTE_LVALUE");
        public static final Mode ATTRIBUTE_EQUAL  = new Mode("ATTRIBUTE_EQUAL");
        public static final Mode ATTRIBUTE_RVALUE = new Mode("ATTRIBUTE_RVALUE");
        public static final Mode QUOTE            = new Mode("QUOTE");
        public static final Mode IN_TAG           = new Mode("IN_TAG");
        public static final Mode SINGLE_TAG       = new Mode("SINGLE_TAG");
        public static final Mode COMMENT          = new Mode("COMMENT");
        public static final Mode DONE             = new Mode("DONE");
        public static final Mode DOCTYPE          = new Mode("DOCTYPE");
        public static final Mode PRE              = new Mode("PRE");
        public static final Mode CDATA            = new Mode("CDATA");
        public static final List VALUES = freezeEnum( Mode.class );
        public static Mode valueOf(String s) { return (Mode)getValueOf( s, VALUES ); }
        @Override
		public final List family(){ return VALUES; }
    }
    
    /**
     * An empty stack yields PRE, so a pop with nothing saved goes back to skipping characters
     * until the next '<'.
     */
    private static Mode popMode(List modes)
    {
        return modes.isEmpty() ? Mode.PRE : (Mode)modes.remove(modes.size() - 1);
    }
    
    /**
     * Null until setEntityMap or scan fills it; each scan replaces it with a copy that also holds
     * the five predefined entities.
     */
    private Map entityMap = null;
    public Map getEntityMap() { return Collections.unmodifiableMap(entityMap); }
    
    public static final int DEFAULT_MAX_TEXT_BLOCK = 2048;
    /**
     * Length at which scan hands buffered text to the handler early; setMaxTextBlock keeps it at
     * 10 or more.
     */
    private int maxTextBlock = DEFAULT_MAX_TEXT_BLOCK;
    public int getMaxTextblock() { return maxTextBlock; }

    /**
     * Returns once the outermost element closes or the input ends. After the root's end tag the
     * mode is DONE, and the next character read ends the loop, so nothing after the root is
     * parsed. End of input in any other mode raises "missing end tag".
     */
    public void scan( DocHandler doc_handler, Reader in ) throws ScanException, IOException
    {
        Mode mode = Mode.PRE;
        char quote = '"';
        // buf collects tag names, attribute names and values, or text, depending on the mode;
        // ent_buf holds only the name between '&' and ';'.
        StringBuffer buf = new StringBuffer();
        StringBuffer ent_buf = new StringBuffer();
        String tagName = null, attributeName = null;
        HashMap attr = null;
        List modes = new ArrayList();

        doc_handler.startDocument();

        // nl is the 1-based line and col the column, which is 0 right after a break. start_col is
        // the column of the first character after the '<' of the current tag.
        int col = 0, nl = 1, start_col = 0;
        boolean unread = false;
        
        // Copying leaves a map given to setEntityMap unchanged. The predefined entries are put
        // after the copy, so they replace any user entry of the same name.
        entityMap = (entityMap == null) ? new HashMap() : new HashMap(entityMap);
        entityMap.put("lt",   new Character('<'));
        entityMap.put("gt",   new Character('>'));
        entityMap.put("amp",  new Character('&'));
        entityMap.put("quot", new Character('"'));
        entityMap.put("apos", new Character('\''));
        
        // Rises when a start tag ends and falls at each end tag; reaching 0 again means the root
        // has closed.
        int nest = 0;
        for(;;)
        {
            int i = in.read();
            if( i < 0 )
            {
                if( mode == Mode.DONE ) doc_handler.endDocument();
                else exc("missing end tag", nl, col);
                return;
            }
            char c = (char)i;

            // CR LF is treated as a single line break
            if( unread )
            {
                unread = false;
                if( c == '\n' ) continue;
            }
            if( c == '\n' )
            {
                nl++;
                col = 0;
            }
            else if( c == '\r' )
            {
                c = '\n';
                nl++;
                col = 0;
                unread = true;
            }
            else col++;

            if( mode == Mode.DONE ) break;
            else if( mode == Mode.TEXT )
            {
                if( c == '<' )
                {
                    // START TAG
                    modes.add(mode);
                    mode = Mode.START_TAG;
                    // Pending text is sent with true before the tag, so the handler sees text and
                    // elements in document order.
                    if( buf.length() > 0 )
                    {
                        doc_handler.text( buf.toString(), true );
                        buf.setLength(0);
                    }
                }
                else if( c == '&' )
                {
                    // ENTITY
                    modes.add(mode);
                    mode = Mode.ENTITY;
                    ent_buf.setLength(0);
                }
                else 
                {
                    // Plain characters flush the whole buffer once it is full. With 2048, the
                    // 2049th character starts a new chunk after 2048 characters are sent with
                    // false.
                    if( buf.length() >= maxTextBlock )
                    {
                        doc_handler.text( buf.toString(), false );
                        buf.setLength(0);
                    }

                    buf.append(c);
                }
            }
            else if( mode == Mode.CLOSE_TAG )
            {
                // Everything between "</" and '>' is passed as the name. The pop returns to the
                // TEXT mode pushed at '<'.
                if( c == '>' )
                {
                    // TAG END
                    mode = popMode(modes);
                    String t = buf.toString();
                    buf.setLength(0);
                    doc_handler.endElement( t );
                    nest--;
                    if( nest == 0 )
                    {
                        mode = Mode.DONE;
                    }
                }
                else buf.append(c);
            }
            else if( mode == Mode.CDATA )
            {
                // The section ends only at a '>' right after "]]", so a lone "]]" or '>' stays in
                // the content. The trailing "]]" is cut off before the text is sent.
                if( c == '>' )
                {
                    String t = buf.toString();
                    if( t.endsWith("]]") )
                    {
                        doc_handler.text( t.substring(0, t.length()-2), true );
                        buf.setLength(0);

                        mode = popMode(modes);
                        continue;
                    }
                }
                
                // The last two characters are held back so that a "]]" split by a flush is still
                // found at the next '>'. With a limit of 2048, a full buffer sends 2046 characters
                // and keeps 2.
                if( buf.length() >= maxTextBlock )
                {
                    final String t = buf.toString();
                    final int pos = t.length()-2;
                    doc_handler.text( t.substring(0, pos), false );
                    buf.delete(0, pos);
                }

                buf.append(c);
            }
            else if( mode == Mode.COMMENT )
            {
                // buf still starts with the "!-" of the opening "<!--", so the test holds once
                // "--" precedes '>'. Comment text is discarded.
                if( c == '>' && buf.toString().endsWith("--") )
                {
                    buf.setLength(0);
                    mode = popMode(modes);
                }
                else buf.append(c);
            }
            else
            {
                // PRE skips everything before the first '<'. The TEXT pushed here is the mode
                // restored after the first start tag.
                if( mode == Mode.PRE )
                {
                    if( c == '<' )
                    {
                        modes.add(Mode.TEXT);
                        mode = Mode.START_TAG;
                    }
                }
                else if( mode == Mode.DOCTYPE )
                {
                    // A DOCTYPE or "<?" instruction ends at its first '>'. A restored TEXT becomes
                    // PRE, so characters between the prolog and the root element are skipped.
                    if( c == '>' )
                    {
                        mode = popMode(modes);
                        if( mode == Mode.TEXT )
                        {
                            mode = Mode.PRE;
                        }
                    }
                }
                else if( mode == Mode.START_TAG )
                {
                    // Removes the mode pushed at '<' and pushes it back for end and start tags, so
                    // their '>' returns to it. For "<?" it is not pushed back, so the
                    // instruction's '>' pops the entry below it, or PRE if there is none.
                    Mode old_mode = popMode(modes);
                    if( c == '/' ) 
                    {
                        mode = Mode.CLOSE_TAG;
                        modes.add(old_mode);
                        start_col = col;
                    }
                    else if( c == '?' )
                    {
                        mode = Mode.DOCTYPE;
                        start_col = col;
                    }
                    else
                    {
                        mode = Mode.OPEN_TAG;
                        modes.add(old_mode);
                        attr = new HashMap();
                        buf.append(c);
                        tagName = null;
                        start_col = col;
                    }
                }
                else if( mode == Mode.ENTITY )
                {
                    if( c == ';' )
                    {
                        // The popped mode is TEXT or QUOTE and decides whether the character joins
                        // element text or an attribute value.
                        Mode t = popMode(modes);
                        String em = ent_buf.toString();
                        ent_buf.setLength(0);

                        final char entc;
                        // "#65" parses in base 10 and "#x41" in base 16; both give 65, which is
                        // cast to char.
                        if( em.startsWith("#") )
                        {
                            int base = 10, prefixLength = 1;
                            if( em.startsWith("#x") )
                            {
                                base = 16;
                                prefixLength = 2;
                            }
                            entc = (char)Integer.parseInt( em.substring(prefixLength), base );
                        }
                        else
                        {
                            // Values are cast to Character, so every value passed to setEntityMap
                            // must be one.
                            Character character = (Character)entityMap.get(em);
                            if( character != null )
                            {
                                entc = character.charValue();
                            }
                            else
                            {
                                // Needed because entc is final and the compiler does not know that
                                // exc always throws.
                                entc = 0;
                                exc("Unknown entity: &" + em + ";", nl, col);
                            }
                        }

                        // Same size guard as in CDATA: all but the last two characters are
                        // flushed. An attribute value is kept whole.
                        if( t == Mode.TEXT && buf.length() >= maxTextBlock )
                        {
                            final String tmp = buf.toString();
                            final int pos = tmp.length() - 2;
                            doc_handler.text( tmp.substring(0, pos), false );
                            buf.delete(0, pos);
                        }
                        buf.append(entc);

                        mode = t;
                    }
                    else ent_buf.append(c);
                }
                else if( mode == Mode.SINGLE_TAG )
                {
                    // tagName is null when '/' follows the name directly, as in "<br/>", and the
                    // name is then still in buf.
                    if( tagName == null ) tagName = buf.toString();
                    if( c != '>' ) exc("Expected > for tag: <" + tagName + "/>", nl, col );
                    // Both events get the line of the '>' and the column where the name began.
                    doc_handler.startElement( tagName, attr, nl, start_col );
                    doc_handler.endElement(tagName);
                    // A self-closing root element, with nest still 0, completes the document at
                    // once.
                    if( nest == 0 )
                    {
                        doc_handler.endDocument();
                        return;
                    }
                    
                    buf.setLength(0);
                    // A new map for the next tag, so the handler may keep the one it was given.
                    attr = new HashMap();
                    mode = popMode(modes);
                    tagName = null;
                }
                else if( mode == Mode.OPEN_TAG )
                {
                    if( c == '>' )
                    {
                        // buf holds the name only when '>' follows it directly; after whitespace
                        // the name is already in tagName.
                        if( tagName == null ) tagName = buf.toString();
                        buf.setLength(0);
                        doc_handler.startElement( tagName, attr, nl, start_col );
                        attr = new HashMap();
                        mode = popMode(modes);
                        nest++;
                        tagName = null;
                    }
                    else if( c == '/' ) mode = Mode.SINGLE_TAG;
                    else if( c == '-' && buf.toString().equals("!-") )
                    {
                        mode = Mode.COMMENT;
                    }
                    else if( c == '[' && buf.toString().equals("![CDATA") )
                    {
                        mode = Mode.CDATA;
                        buf.setLength(0);
                    }
                    else if( c == 'E' && buf.toString().equals("!DOCTYP") )
                    {
                        buf.setLength(0);
                        mode = Mode.DOCTYPE;
                    }
                    else if( Character.isWhitespace(c) )
                    {
                        tagName = buf.toString();
                        buf.setLength(0);
                        mode = Mode.IN_TAG;
                    }
                    else buf.append(c);
                }
                else if( mode == Mode.QUOTE  )
                {
                    // Only the quote that opened the value ends it, so the other kind may appear
                    // inside. Space, line breaks and tabs in the value are stored as single
                    // spaces. A repeated attribute name replaces the earlier value.
                    if( c == quote )
                    {
                        String tmp = buf.toString();
                        buf.setLength(0);
                        attr.put( attributeName, tmp );
                        mode = Mode.IN_TAG;
                    }
                    else if( " \r\n\t".indexOf(c) >= 0 ) buf.append(' ');
                    else if( c == '&' )
                    {
                        // QUOTE is pushed, so the entity's character is appended to the value and
                        // scanning of the value resumes.
                        modes.add(mode);
                        mode = Mode.ENTITY;
                        ent_buf.setLength(0);
                    }
                    else buf.append(c);
                }
                else if( mode == Mode.ATTRIBUTE_RVALUE )
                {
                    // Whitespace between '=' and the opening quote is skipped; an unquoted value
                    // raises ScanException.
                    if( c == '"' || c == '\'' )
                    {
                        mode = Mode.QUOTE;
                        quote = c;
                    }
                    else if( Character.isWhitespace(c) ) ;
                    else exc("Error in attribute processing", nl, col);
                }
                else if( mode == Mode.ATTRIBUTE_LVALUE )
                {
                    // The name ends either at whitespace, after which ATTRIBUTE_EQUAL waits for
                    // '=', or directly at '='.
                    if( Character.isWhitespace(c) )
                    {
                        mode = Mode.ATTRIBUTE_EQUAL;
                        attributeName = buf.toString();
                        buf.setLength(0);
                    }
                    else if( c == '=' )
                    {
                        mode = Mode.ATTRIBUTE_RVALUE;
                        attributeName = buf.toString();
                        buf.setLength(0);
                    }
                    else buf.append(c);
                }
                else if( mode == Mode.ATTRIBUTE_EQUAL )
                {
                    if( c == '=' ) mode = Mode.ATTRIBUTE_RVALUE;
                    else if( Character.isWhitespace(c) ) ;
                    else exc("Error in attribute processing.", nl, col);
                }
                else if( mode == Mode.IN_TAG )
                {
                    // As in OPEN_TAG, the restored mode is the one saved at '<', and nest grows by
                    // one.
                    if( c == '>' )
                    {
                        mode = popMode(modes);
                        doc_handler.startElement( tagName, attr, nl, start_col );
                        attr = new HashMap();
                        nest++;
                        tagName = null;
                    }
                    else if( c == '/' ) mode = Mode.SINGLE_TAG;
                    else if( Character.isWhitespace(c) ) ;
                    else 
                    {
                        mode = Mode.ATTRIBUTE_LVALUE;
                        buf.append(c);
                    }
                }
            }
        }

        // Reached only through the break taken in DONE mode.
        doc_handler.endDocument();
    }

    /**
     * Stores a copy; scan copies it again and adds the predefined entries.
     */
    public void setEntityMap(java.util.Map map)
    {
        entityMap = new HashMap(map);
    }

    public void setMaxTextBlock(int max)
    {
        // Values below 10 become 10, so 5 gives 10. The two-character holdback in CDATA and entity
        // flushes then always leaves at least 8 characters to send.
        maxTextBlock = (max < 10) ? 10 : max;
    }
}
