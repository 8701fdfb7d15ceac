/*
 * Pairs a DOM element with an id string; the element can be swapped later, but the id is fixed at
 * construction.
 */
package com.fentelor.xmlsig.util;

import org.w3c.dom.Element;

public class ElemId
{
    private String    id;
    private Element   element;

    public ElemId(Element element, String id)
    {
        this.element = element;
        this.id = id;
    }
    public Element getElement()
    {
        return this.element;
    }
    public void setElement(Element elem)
    {
        this.element = elem;
    }
    public String getId()
    {
        return this.id;
    }
}
