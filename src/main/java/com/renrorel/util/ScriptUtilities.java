/*
 * Loads script sources from URLs or local paths and runs them in a scriptEngine. includeScript
 * takes one source name per line and executes each in order. A failing load or exec throws and
 * skips the remaining names.
 */
package com.renrorel.util;

import com.renrorel.script.scriptEngine;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;

public class ScriptUtilities
{
	public static void includeScript(scriptEngine engine,String files) throws Exception
	{
		// Both CR and LF are delimiters, so CRLF and LF lists split alike, and blank lines yield
		// no tokens.
		StringTokenizer stk= new StringTokenizer(files,"\r\n");
		while (stk.hasMoreTokens())
		{
			engine.exec(loadFile(stk.nextToken()));
		}
	}
	// tries the name as a URL first, then falls back to a local file
	public static String loadFile(String name) throws Exception
	{
		BufferedReader br=null;
		StringBuffer data=new StringBuffer();
		try
		{
			URLConnection ucnn= (new URL(name)).openConnection();
			br=new BufferedReader(new InputStreamReader(ucnn.getInputStream()));
		}
		catch(Exception e)
		{
		}
		// Any failure on the URL path, such as a plain path that is not a valid URL, leaves br
		// null and falls back to FileReader.
		if (br == null) br=new BufferedReader(new FileReader(name));
		String line;
		try
		{
			while((line=br.readLine()) != null)
			{
				data.append(line);
				// Every line ends with "\n", so CRLF input comes out with LF endings and a
				// trailing newline.
				data.append("\n");
			}
		}
		finally
		{
			br.close();
		}
		return data.toString();
	}
}
