/*
 * Mutable context passed to function methods. Callers fill the public input fields, and the called
 * method reads them, stores its output in result and returns an int code that tells how to read
 * result.
 */
package com.renrorel.function;

import com.renrorel.connector.rscConnectorInterface;
import com.renrorel.entry.Entry;
import com.renrorel.rsLog;
import com.renrorel.rscTask;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * rscFunction is a connector function configuration. A rscFunction object will hold
 * all configuration information necessary to run a function.
 *
 */

public class rscFunction {

  public String attributeName;

  public rscTask task;
  public rscConnectorInterface connector;
  public Entry sourceEntry;
  public Entry destEntry;
  /**
   * The call's arguments; nho_mail casts each element to String.
   */
  public ArrayList values;

  public String params;
  public ArrayList params2;

  public rsLog log;

  public Method call;
  public Object library;

  public Entry attributes;

  // Return value
  public Object result;

  public String getAttributeName() {
    return attributeName;
  }

  public ArrayList getValues() {
    return values;
  }

  /**
   * Return codes for function methods; nho_mail pairs RET_ARRAYLIST with an ArrayList in result,
   * and RET_EXCEPTION matches EF_EXCEPTION at -1.
   */
  public static final int RET_EXCEPTION = -1;
  public static final int RET_NULL = 0;
  public static final int RET_STRING = 1;
  public static final int RET_STRINGLIST = 2;
  public static final int RET_ATTRIBUTE = 3;
  public static final int RET_ATTRIBUTES = 4;
  public static final int RET_SKIP = 5;
  public static final int RET_ARRAYLIST = 6;
  public static final int RET_TRUE = 7;
  public static final int RET_FALSE = 8;

}
