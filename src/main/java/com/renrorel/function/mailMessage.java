/*
 * Plain holder of five public String fields, all null by default.
 */
package com.renrorel.function;

/**
* mailMessage
*/
public class mailMessage {
  public String from;
  public String subject;
  public String recipients;
  public String body;
  public String attachments;
}
