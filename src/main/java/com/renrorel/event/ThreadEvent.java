package com.renrorel.event;

import java.awt.event.ActionEvent;

/**
 * Start, stop and message events of AssemblyLines and EventHandlers (see rsMonitor).
 * Codes: 1 AssemblyLine started, 2 EventHandler started, 3 AssemblyLine stopped,
 * 4 EventHandler stopped, 5 message.
 */
public class ThreadEvent extends ActionEvent
{
	private static final String[] texts = { "", "AssemblyLine started", "EventHandler started",
		"AssemblyLine stopped", "EventHandler stopped", "message" };

	private int code;
	private String message;
	private Exception exception;

	public ThreadEvent(Object source, int code, String message, Exception e)
	{
		super(source, ACTION_PERFORMED, code > 0 && code < texts.length ? texts[code] : "");
		this.code = code;
		this.message = message;
		this.exception = e;
	}

	public int getThreadEvent() { return code; }
	public String getThreadText() { return message; }
	public String getThreadEventText() { return getActionCommand(); }
	public boolean normalTermination() { return exception == null; }
	public Exception getThreadException() { return exception; }
}
