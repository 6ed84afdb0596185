package org.zenbeto.aos.directoryservice;

/**
 * General exception to identify problems of the directory service
 */
public class DirectoryServiceException extends Exception
{

	/**
	 * Checked, so every record or entry change in DirectoryService must handle it.
	 */
	public DirectoryServiceException(String s)
	{
		super(s);
	}

}
