/*
 * Abstract base that requires each concrete subclass to supply its own toString.
 */
package com.prinenex.xpath.evaluator;

abstract public class Evaluator {
  abstract public String toString();
}
