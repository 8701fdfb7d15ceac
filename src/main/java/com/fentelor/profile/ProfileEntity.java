package com.fentelor.profile;

import com.fentelor.digsig.encode.Base64;
import com.fentelor.resource.DOMOperations;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** ProfileEntity is an EMS profile entity composed of mappings from
 *  String to byte[] or String.
 *
 *  @see ProfilePrincipal
 *
 *
 */
public class ProfileEntity
extends ProfilePrincipal {

    private final static DOMOperations ops = DOMOperations.getInstance();

    private Map pairs = new HashMap();  // key String -> value String

    private ProfileEntity() {
    }

    /** Create a ProfileEntity with a single key/value pair.
     *
     * @param key the attribute key.
     * @param value the attribute value.
     *    This is stored as a String.
     *    If value is a byte[], it is converted using Base64.
     */
    public ProfileEntity(String key, Object value) {
        this();
        addPair(key, value);
    }

    /** Create a ProfileEntity with a Map of String to Object pairs.
     *
     * @param pairs the Map of attributes.
     * The key is a String attribute key; the value is an Object holding
     * either a String or a byte[].
     */
    public ProfileEntity(Map pairs) {
        this();
        if (pairs == null)
            throw new IllegalArgumentException("pairs is null");
        Iterator it = pairs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String key = (String) e.getKey();
            Object value = e.getValue();
            addPair(key, value);
        }
        if (this.pairs.isEmpty())
            throw new IllegalArgumentException("pairs is empty");
    }

    private void addPair(String key, Object value) {
        if (key == null)
            throw new NullPointerException("key is null");
        if (value == null)
            throw new NullPointerException("value is null");
        String svalue;
        if (value instanceof String)
            svalue = (String) value;
        else if (value instanceof byte[])
            svalue = Base64.encode(
                                   (byte[]) value, Integer.MAX_VALUE, "");
        else
            throw new ClassCastException("Unsupported value type: " +
                value.getClass().getName());
        pairs.put(key, svalue);
    }

    public String getName () {
        return "[ProfileEntity: " + pairs.toString() + "]";
    }

    public int hashCode () {
        return pairs.hashCode() + 1;
    }

    public boolean equals (Object obj) {
        return obj != null && obj instanceof ProfileEntity
            && equals((ProfileEntity) obj);
    }

    public boolean equals (ProfileEntity obj) {
        return pairs.equals(obj.pairs);
    }

    /* This is specifically for the convenience of the query format
     * profile framework and is not intended as a general API.
     */
    Element appendXMLEncodedForm (Node node) {
        Document doc = ops.document(node);
        Element ent = ops.appendElementByExpandedName(node,
                                     ProfileConstants.NS_EMS, "ems", "Entity");
        Iterator it = pairs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String key = (String) e.getKey();
            String value = (String) e.getValue();
            Element qk = ops.appendElementByExpandedName(ent, ProfileConstants.NS_EMS,
                                             "ems", "QueryKey");
            ops.setAttributeByExpandedName(qk, null, null, "name", key);
            qk.appendChild(doc.createTextNode(value));
        }
        return ent;
    }

}
