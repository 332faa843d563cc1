/*
 * Gives indexed access to the parts of a MIME message. The constructor reads the content once and
 * keeps it when it is a MimeMultipart. A non-multipart message acts as a single part: the count is
 * 1, any index returns the message's own content type, and getBodyPart returns null.
 */
package com.renrorel.util;

import java.io.IOException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class EMail
{
	private MimeMessage message;
	private Object parts;
	private MimeMultipart multipart;
	public EMail(MimeMessage msg) throws IOException, MessagingException
	{
		message=msg;
		parts=message.getContent();
		if (parts instanceof MimeMultipart)
		{
			multipart=(MimeMultipart)parts;
		}
		else
		{
			multipart=null;
		}
	}
	public int getBodyPartCount() throws MessagingException
	{
		if (multipart != null)
		{
			return multipart.getCount();
		}
		else
		{
			return 1;
		}
	}
	public String getContentType(int index) throws MessagingException
	{
		if (multipart==null)
		{
			return message.getContentType();
		}
		else
		{
			// The index is zero-based, as in MimeMultipart.
			return multipart.getBodyPart(index).getContentType();
		}
	}
	public BodyPart getBodyPart(int index) throws MessagingException
	{
		if (multipart==null)
		{
			return null;
		}
		else
		{
			return multipart.getBodyPart(index);
		}
	}
}
