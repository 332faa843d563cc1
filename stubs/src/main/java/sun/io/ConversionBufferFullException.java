// Stand-in for sun.io.ConversionBufferFullException, gone from the JDK.
package sun.io;

public class ConversionBufferFullException extends java.io.CharConversionException
{
	public ConversionBufferFullException()
	{
		super();
	}
}
