package net.rim.compress;

/**
 * An exception thrown like an IOException when the context is invalid or
 * belongs to a different codec.
 * <p>
 * For internal use only.
 * </p>
 */
public class YKContextException extends Exception
{
    /**
     * Checked exception, so callers of YKEncode.loadContextMap must catch or declare it;
     * YKOutputStream wraps it as the cause of an IOException.
     */
    public YKContextException()
    {
        super();
    }

    public YKContextException( String sMsg )
    {
        super( sMsg );
    }
}
