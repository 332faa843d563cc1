/*
 * Exposes a parser slot so callers can read or replace a parser.
 */
package com.renrorel.connector;

import com.renrorel.parser.rspParserInterface;

import java.io.IOException;

public interface rscPPInterface {
	void setParser(rspParserInterface theParser) throws IOException;
	rspParserInterface getParser();
}
