package com.sun.xml.messaging.util;

import java.io.InputStream;

import org.apache.log4j.Category;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;

/**
 * Reads the XML configuration files of the client and the provider.
 */
public class XmlUtil {

    private static final Category logger = Category.getInstance("com.sun.xml.messaging.util.XmlUtil");

    /**
     * Parses the stream without validation. Any failure, a null stream included, is logged and
     * gives null.
     */
    public static Document parseConfig(InputStream is) {
        try {
            SAXBuilder builder = new SAXBuilder(false);
            return builder.build(is);
        } catch (Exception ex) {
            logger.error("Unable to parse configuration", ex);
            return null;
        }
    }
}
