/*
 * Reads a whole file into a String using the platform default charset, with the buffer sized from
 * the file length.
 */
package com.renrorel.util;

import java.io.File;
import java.io.FileInputStream;

public class FileUtils
{
	public FileUtils()
	{
		
	}
	public static String loadFile(String filename) throws Exception
	{
		File file=new File(filename);
		return loadFile(file);
	}
	public static String loadFile(File file)  throws Exception
	{
		FileInputStream fi=new FileInputStream(file);
		// The length is cast to int, so files of 2 GB or more do not fit.
		byte[] buffer=new byte[(int)file.length()];
		fi.read(buffer);
		fi.close();
		return new String(buffer);
	}
}
