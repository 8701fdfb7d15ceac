package com.fentelor.xkms.client;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Extra process information of a register request.
 */
public interface XKMSProcessInfo
{
	/**
	 * Adds an XML representation of the ProcessInfo data to the specified XML tree
	 * @param doc The Document to be used to create the elements
	 * @param el The Element (new or existing) to which the ProcessInfo should be added
	 */
	public void setXML(Document doc, Element el);
}
