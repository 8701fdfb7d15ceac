/*
 * A callable function that receives the evaluation context and its argument list.
 */
package com.prinenex.xpath;

import java.util.List;

public interface Function {
public Object       evaluate(Context c, List args);
}
