/*
 * A term that matches by a namespace constraint and has a process-contents mode.
 */
package com.prinenex.xml.schema;

import java.util.Set;

public interface Wildcard extends Term {

        public short getProcessContentsMode();

        public short getNamespaceConstraintMode(); 

        public String getNotNamespaceURI();  

        public Set getNamespaceSet();  
}
