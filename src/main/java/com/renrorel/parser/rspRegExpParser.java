package com.renrorel.parser;

import com.renrorel.entry.Attribute;
import com.renrorel.entry.Entry;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

import java.io.BufferedWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * rspRegExpParser is used by input/output providers which need to 
 * extract/insert attributes by using regular expressions. 
 */
public class rspRegExpParser extends rspParser {
    
    private static final String PARAM_REG_EXPR = "regularExpression";
    private static final String PARAM_ATTR_NAMES = "attributeNames";
    private static final String ATTR_NAMES_TOKEN = ";";
    private static final String DEFAULT_ATTR_NAME_PREFIX = "ATTR_NAME_";
    
    private RE mRegExp;
    private Vector mAttributeNames;
    private Vector mFullAttributeNames;
    
    /** Creates new rspRegExpParser */
    public rspRegExpParser() {
	super();
    }
    
    /** 
     * Initializes parser by getting regular expression
     * and attribute names from parameters
     */
    public void initParser() throws Exception {
	
	String regExpPattern = getParam(PARAM_REG_EXPR);
	if (regExpPattern == null) {
	    regExpPattern = "";
	}
        mRegExp = new RE(regExpPattern);
	
	// Get "attributeNames" parameter (attr1;attr2;attr3; ...)
	mAttributeNames = new Vector();
	String attrNames = getParam(PARAM_ATTR_NAMES);
	if (attrNames != null) {
	    // StringTokenizer skips empty tokens, so "a;;b" yields two names, not three.
	    StringTokenizer st = new StringTokenizer(attrNames, ATTR_NAMES_TOKEN);
	    while (st.hasMoreTokens()) {
		mAttributeNames.add(st.nextToken());
	    }
	}

	// Calculate number of missing attrib. names and add extra ones
	mFullAttributeNames = (Vector)mAttributeNames.clone();
	// Every capture group needs a name, so unnamed groups get numbered defaults. For example, 3
	// groups with names "a;b" adds ATTR_NAME_0 for the third group.
	int missingAttrNum = mRegExp.getNumSubs() - mFullAttributeNames.size();
	for (int i = 0; i < missingAttrNum; i++ ) {
	    mFullAttributeNames.add(DEFAULT_ATTR_NAME_PREFIX + i);
	}

    }
    
    /** Reads a line and extract attribute values from it */
    public Entry readEntry() throws Exception {
    
	String line = getReader().readLine();
    	if (line == null) {
	    return null;
	}
	
	Entry entry = new Entry();
		
	// A non-matching line still yields an empty entry; null means only end of input.
	if (mRegExp.isMatch(line)) {
	    REMatch match = mRegExp.getMatch(line);
	    // Group 0 is the whole match, so groups start at 1 and map to name i-1.
	    for (int i = 1; i <= mRegExp.getNumSubs(); i++) {
		String attrValue = match.toString(i);
		entry.addAttributeValue((String)mFullAttributeNames.elementAt(i-1), attrValue);
	    }
	}
	
	return entry;
	
    }
    
    /** Writes an entry's concatinated value into a line */
    public void writeEntry(Entry entry) throws Exception {

	String line = "";
	// Only explicitly named attributes are joined, in parameter order; absent ones are skipped.
	for (int i = 0; i < mAttributeNames.size(); i++) {
	    Attribute attr = entry.getAttribute((String)mAttributeNames.elementAt(i));
	    if (attr != null) {
		line += attr.getValue();
	    }
	}

	// A joined line that fails the expression is only logged, never written.
	if (mRegExp.isMatch(line)) {
	    BufferedWriter out = getWriter();
	    out.write(line);
	    out.newLine();
	} else {
	    debug("Entry (" + line + ") did not match the regular expression.");
	}
    }
    
    public String getVersion() {
	String revision = "$Revision: 1.4 $";
	String date = "$Date: 2001/09/21 11:34:43 $";
	return revision+"\n"+date;
    }
    
}
