package com.renrorel.script;

/**
 * The "result" bean of a script: status 1 go on, 2 skip the entry, 3 abort.
 */
public class scriptExitCode
{
	private int status = 1;
	private String message = "";

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
}
