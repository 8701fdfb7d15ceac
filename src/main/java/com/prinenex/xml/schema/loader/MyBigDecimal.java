/*
 * A BigDecimal whose equality ignores scale: equals uses compareTo, and hashCode strips trailing
 * zeros, so 1.0 and 1.00 are equal and hash alike.
 */
package com.prinenex.xml.schema.loader;

import java.math.BigDecimal;
import java.math.BigInteger;

class MyBigDecimal extends BigDecimal {

    MyBigDecimal(BigInteger val) {

        super(val) ;
    }

    MyBigDecimal(String val) {

        super(val) ;
    }

    public boolean equals(Object object) {

        return object instanceof BigDecimal && compareTo((BigDecimal) object) == 0 ;
    }

    public int hashCode() {

        return stripTrailingZeros().hashCode() ;
    }
}
