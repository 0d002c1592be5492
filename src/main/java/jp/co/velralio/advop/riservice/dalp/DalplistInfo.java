/*
 * Result of parsing a dalp list: the list's pubDate plus a raw ArrayList of Dalp entries, which
 * compare and hash by name and pubDate only, with null matching null.
 */
package jp.co.velralio.advop.riservice.dalp;

import java.util.ArrayList;

public class DalplistInfo
{
	public class Dalp
		{public String name;
		public String location;
		public String pubDate;
		public String publisher;
		
		public boolean equals(Object o)
			{if (!(o instanceof Dalp)) return false;
			else
				{Dalp d = (Dalp) o;
				return (d.name == null ? name == null : d.name.equals(name))
					&& (d.pubDate == null ? pubDate == null : d.pubDate.equals(pubDate));
				}
			}
		
		public int hashCode()
			{return java.util.Objects.hash(name, pubDate);
			}
		}
	
	public String pubDate = null;
	public ArrayList dalps = new ArrayList();
}
