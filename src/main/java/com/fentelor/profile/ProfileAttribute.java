package com.fentelor.profile;

import com.fentelor.resource.DOMOperations;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A representation of one EMS profile attribute
 *
 *
 */
public class ProfileAttribute {


    // The value is held either as a String or as a
    // nested element.

    private String name;
    private String description;
    private String type;
    private String value;
    private String error;
    private Element valueElement;

    private final static DOMOperations ops =
        DOMOperations.getInstance();

    /* This is specifically for the convenience of the query format
     * response framework and is not intended as a general API.
     */
    ProfileAttribute (String name, String value) {
        this(name, null, null, value, null);
    }

    /* This is specifically for the convenience of the query format
     * profile framework and is not intended as a general API.
     */
    ProfileAttribute (String name, String description,
                      String type, String value,
                      String error)
    {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        this.name = name;
        this.description = description;
        this.type = type;
        this.value = value;
        this.error = error;
    }

    /* This is specifically for the convenience of the query format
     * profile framework and is not intended as a general API.
     */
    ProfileAttribute(String name, String description,
                     String type, Element valueElement,
                     String error)
    {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        this.name = name;
        this.description = description;
        this.type = type;
        this.valueElement = valueElement;
        this.error = error;
    }

    ProfileAttribute (Element att) {
        for (Element elt = ops.firstElementChild(att); elt != null;
                     elt = ops.nextElementSibling(elt))
        {
            if (ops.matchName(elt, ProfileConstants.NS_EMS, "Name"))
                name = ops.stringValueOfNode(elt);
            else if (ops.matchName(elt, ProfileConstants.NS_EMS, "Description"))
                description = ops.stringValueOfNode(elt);
            else if (ops.matchName(elt, ProfileConstants.NS_EMS, "Type"))
                type = ops.stringValueOfNode(elt);
            else if (ops.matchName(elt, ProfileConstants.NS_EMS, "Value")) {
                valueElement = ops.firstElementChild(elt);
                if (valueElement == null)
                    value = ops.stringValueOfNode(elt);
            }
            else if (ops.matchName(elt, ProfileConstants.NS_EMS, "Error"))
                error = ops.stringValueOfNode(elt);
        }
        if (name == null)
            throw new IllegalArgumentException("EMS:Name is not present");
    }

    /** Get the name of the Attribute.
     *
     *  @return the name.
     */
    public String getName () {
        return name;
    }

    /** Get the description of the Attribute.
     *
     *  @return the description;
     *  null if there is no description.
     */
    public String getDescription () {
        return description;
    }

    /** Return true if the value of this Attribute is an element.
     *
     *  @return true if there is a nested element value.
     *
     *  @see #getValueElement()
     *  @see #getValue()
     */
    public boolean hasValueElement () {
        return valueElement != null;
    }

    /** Get the value of this Attribute as a String.
     *
     *  @return the value;
     *  null if there is no value or there is a nested element
     *  value.
     */
    public String getValue () {
        return value;
    }

    /** get the value of as a possibly nested element.
     *
     *  @return the nested element value;
     *  null if there is no nested element value.
     *
     *  @see #getName()
     *  @see #hasValueElement()
     */
    public Element getValueElement () {
        return valueElement;
    }

    /** Get a String form for this attribute for debugging usefulness.
     *
     *  @return the String form.
     *
     *  @see #getName()
     *  @see #getDescription()
     *  @see #getValue()
     *  @see #getValueElement()
     */
    public String toString () {
        StringBuffer sb = new StringBuffer();
        sb.append("{Attribute name=");
        sb.append(name);
        if (description != null) {
            sb.append(" description=");
            sb.append(description);
        }
        if (type != null) {
            sb.append(" type=");
            sb.append(type);
        }
        if (value != null) {
            sb.append(" value=");
            sb.append(value);
        }
        sb.append("}");
        return sb.toString();
    }

    /* This is specifically for the convenience of the query format
     * profile framework and is not intended as a general API.
     */
    Element appendXMLEncodedForm(Node parent) {
        Document doc = ops.document(parent);
        String namespace = ProfileConstants.NS_EMS;
        Element attr = ops.appendElementByExpandedName(parent, namespace,
                                       "ems", "Attribute");

        Element e =
            ops.appendElementByExpandedName(attr, namespace, "ems", "Name");
        e.appendChild(doc.createTextNode(name));

        if (description != null) {
            e = ops.appendElementByExpandedName(attr, namespace,
                                "ems", "Description");
            e.appendChild(doc.createTextNode(description));
        }

        if (type != null) {
            e = ops.appendElementByExpandedName(attr, namespace,
                                "ems", "Type");
            e.appendChild(doc.createTextNode(type));
        }

        if (value != null) {
            e = ops.appendElementByExpandedName(attr, namespace,
                                "ems", "Value");
            e.appendChild(doc.createTextNode(value));
        }

        return attr;
    }


}
