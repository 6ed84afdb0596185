/*
 * Checked exception declared by DirectoryService.search, with an optional message.
 */
package org.zenbeto.aos.directoryservice;

public class QuerySyntaxException extends Exception
{
    public QuerySyntaxException() {
        super();
    }

    public QuerySyntaxException( String message )
    {
        super(message);
    }
}
