/*
 * Trigger functions fill f.result and return an EF_ code; an exception is caught, stored in
 * f.result and reported as EF_EXCEPTION, so callers must check the code before casting result.
 */
package com.renrorel.function;

import com.renrorel.connector.rscSmtp;
import com.renrorel.entry.Entry;
import com.renrorel.parser.rspCSVParser;

/**
 * Functions supporting events.
 *
 */
public class eventFunctions {

  public static final int EF_EXCEPTION = -1;
  public static final int EF_RUNTASK = 1;
  public static final int EF_REMOTECONNECT = 2;

  public int runTask(rscFunction f) {

    try {
      f.result = new Entry();
      ((Entry)f.result).setAttribute("runAL","smtp");
      return EF_RUNTASK;
    } catch (Exception e) {
      f.result = e;
      return EF_EXCEPTION;
    }

  }

  public int simpleTrigger(rscFunction f) {

    try {
      f.result = f.connector.getNextEntry();
      return EF_RUNTASK;
    } catch (Exception e) {
      f.result = e;
      return EF_EXCEPTION;
    }

  }


  /**
   * Casts the connector to rscSmtp and installs a new CSV parser before each read; a connector of
   * another type or a null entry ends in EF_EXCEPTION.
   */
  public int smtpTrigger(rscFunction f) {

    try {
      ((rscSmtp)f.connector).setParser(new rspCSVParser());
      f.result = f.connector.getNextEntry();
      ((Entry)f.result).setAttribute("runAL","smtp");
      return EF_RUNTASK;
    } catch (Exception e) {
      f.result = e;
      return EF_EXCEPTION;
    }

  }


  /**
   * Leaves f untouched, so result keeps whatever value it already had.
   */
  public int connectorTrigger(rscFunction f) {

    return EF_REMOTECONNECT;
  }

}
