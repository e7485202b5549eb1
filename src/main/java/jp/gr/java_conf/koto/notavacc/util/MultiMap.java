/*
 * Maps each key to an insertion-ordered set of values, creating that set on the first add or
 * addAll for the key, so a value repeated under one key is stored once.
 */
package jp.gr.java_conf.koto.notavacc.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class MultiMap extends LinkedHashMap {

  public boolean add(Object key, Object value) {
    Set valueSet = (Set) get(key);
    if (valueSet == null) {
      valueSet = new LinkedHashSet();
      put(key, valueSet);
    }
    return valueSet.add(value);
  }

  public boolean addAll(Object key, Collection values) {
    Set valueSet = (Set) get(key);
    if (valueSet == null) {
      valueSet = new LinkedHashSet();
      put(key, valueSet);
    }
    return valueSet.addAll(values);
  }

  /**
   * Returns null for a key never added to.
   */
  public Set getValueSet(Object key) {
    return (Set) get(key);
  }

}
