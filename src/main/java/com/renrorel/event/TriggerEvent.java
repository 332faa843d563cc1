/*
 * ActionEvent with id 0 and a null command that carries named parameters in a Hashtable, stored
 * and read by key.
 */
package com.renrorel.event;

import java.awt.event.ActionEvent;
import java.util.Hashtable;

/**
* TriggerEvent
 */

public class TriggerEvent extends ActionEvent {

  private Hashtable params;

  public TriggerEvent(Object source) {
    super(source,0,null);
    params = new Hashtable();
  }

  /**
   * Hashtable throws NullPointerException for a null name or value.
   */
  public void setParam(Object name, Object value) {
    params.put(name,value);
  }

  public Object getParam(Object name) {
    return params.get(name);
  }

}
