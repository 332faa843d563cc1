/*
 * Contract for a startable, named trigger that is configured and attached to a parent.
 */
package com.renrorel.trigger;

import com.renrorel.RSInterface;

public interface rstTriggerInterface {
	void setConfig(Object config);
	Object getConfig();
	void setParent(RSInterface parent);
	RSInterface getParent();
	void start();
	String getName();
	void setName(String name);
}
