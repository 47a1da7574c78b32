package net.rim.compress;

/**
 * An error thrown when there is an internal YK codec error.
 * <p>
 * For internal use only.
 * </p>
 */
public class YKInternalError extends Error
{
    /**
     * An Error, not an Exception, so ordinary catch (Exception) blocks let it through and none of
     * the stream methods wrap it.
     */
    public YKInternalError()
    {
        super();
    }

    public YKInternalError( String sMsg )
    {
        super( sMsg );
    }
}
