package com.fentelor.xkms.client;

import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * VerisignProcessInfo class.
 */
public class VerisignProcessInfo implements XKMSProcessInfo
{
	static final String XMLNS_VERISIGN = "http://www.fentelor.com/xkms/2001/01";
	Hashtable attributes = null;

	/**
	 * Ctor VerisignProcessInfo
	 * @param attribs A Hashtable containing name-value pairs of attributes for the request
	 */

	public VerisignProcessInfo(Hashtable attribs)
	{
		attributes = attribs;
	}

	/**
	 * public void setXML
	 * Adds an XML representation of the ProcessInfo data to the specified XML tree
	 * @param doc The Document to be used to create the elements
	 * @param el The Element (new or existing) to which the ProcessInfo should be added
	 */
	public void setXML(Document doc, Element el)
	{
		Element procinfo = doc.createElement("ProcessInfo");
		procinfo.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns",XMLNS_VERISIGN);
		el.appendChild(procinfo);
		if (attributes != null)
		{
			Enumeration atts = attributes.keys();
			while (atts.hasMoreElements())
			{
				String name = (String)atts.nextElement();
				String value = (String)attributes.get(name);
				Element telem = doc.createElement(name);
				telem.appendChild(doc.createTextNode(value));
				procinfo.appendChild(telem);
			}
		}
	}
}
