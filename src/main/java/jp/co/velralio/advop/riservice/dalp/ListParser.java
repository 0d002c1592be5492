/*
 * Reads an XML descriptor file into a new DalplistInfo. The root element must be named dalpList
 * and carry a pubDate attribute. Each dalp child becomes one Dalp, built from the text of its
 * name, location and publisher children and from its own pubDate attribute. The parsed root and
 * the result in progress live in fields, so parse is synchronized and one instance handles one
 * file at a time.
 */
package jp.co.velralio.advop.riservice.dalp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import jp.co.velralio.advop.riservice.util.Causable;
import jp.co.velralio.advop.riservice.util.xml.XMLDoc;
import jp.co.velralio.advop.riservice.util.xml.XMLDoc.Element;

public class ListParser
	{
	private static void msg(String msg)
		{
		System.err.println(msg);
		}
	
	public static class DALPException extends Causable.Exception
		{public DALPException(String msg)
			{super(msg);
			}
		public DALPException(String msg,Throwable cause)
			{super(msg,cause);
			}
		}
	
	Element root;
	private DalplistInfo listInfo = null;
	
	private void doneWith(Element e)
		{
		}
	
	private String textOnly(Element p,String childName)
		{
		Element e = p.takeSolo(childName);
		String ret = e == null ? null : e.takeText();
		if (e != null) doneWith(e);
		return ret;
		}
	
	public String attrOnly(Element e,String attrName)
		{
		String ret = e == null ? null : e.takeAttr(attrName);
		if (e != null) doneWith(e);
		return ret;
		}
	
	private void getDalp() throws DALPException
		{
		Iterator i = root.takeElements("dalp").iterator();
		while (i.hasNext())
			{
			Element e = (Element) i.next();
			// Dalp is an inner class, so it is created on listInfo, which parse sets before this
			// method runs.
			DalplistInfo.Dalp dp = listInfo.new Dalp();
			dp.name = textOnly(e,"name");
			dp.location = textOnly(e,"location");
			dp.pubDate = e.takeAttr("pubDate");
			dp.publisher = textOnly(e,"publisher");
			listInfo.dalps.add(dp);
			}
		}
	
	private void getDalpListAttrs() throws DALPException
		{
		Map attrMap = root.getAttrMap();
		// A root without attributes counts as empty, so it ends in the pubDate error below rather
		// than a NullPointerException.
		if (attrMap == null) attrMap = Collections.EMPTY_MAP;
		listInfo.pubDate = (String) attrMap.remove("pubDate");
		// Check well-formed...
		if (listInfo.pubDate == null) throw new DALPException("Malformed pubDate ");
		}
	
	public synchronized DalplistInfo parse(File descriptor) throws IOException,DALPException
		{
		BufferedReader r = new BufferedReader(new FileReader(descriptor));
		try
			{
			root = new XMLDoc().parse(r);    
			// Every exception raised in this block is wrapped again as DALPException("XML parser
			// exception") with the first one as its cause, including the DALPException thrown here
			// or by the steps below.
			if (!root.getName().equals("dalpList")) throw new DALPException("Missing <dalpList>");
			listInfo = new DalplistInfo();
			getDalpListAttrs();
			getDalp();
			doneWith(root);
			}
		catch (Exception ex)
			{throw new DALPException("XML parser exception",ex);
			}
		finally
			{try{if (r != null) r.close();} 
			catch(Exception e) {e.printStackTrace();}
			}
		return listInfo;
		}
	}
