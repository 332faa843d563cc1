/*
 * Checked exception that also keeps the name of the missing parameter and reports it in toString.
 */
package com.renrorel.exceptions;

/**
 * MissingConfigurationException
 */
public class MissingConfigurationException extends Exception {

  private String missingParamName;

  public MissingConfigurationException(String s,String paramName) {
    super(s);    
    missingParamName = paramName;
  }

  /**
   * For example, paramName "host" appends " [parameter name = host]".
   */
  public String toString() {
    return super.toString()+" [parameter name = "+missingParamName+"]";
  }

}
