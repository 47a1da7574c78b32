package net.rim.compress;

/**
 * An exception thrown like an IllegalStateException when side data is loaded
 * with a negative interactive value without flush()ing.
 * <p>
 * For internal use only.
 * </p>
 */
public class YKInteractiveNotAllowedException extends IllegalStateException
{
    /**
     * Unchecked, being an IllegalStateException, so YKOutputStream.loadSideData catches it
     * explicitly to rethrow it as an IOException.
     */
    public YKInteractiveNotAllowedException()
    {
        super();
    }

    public YKInteractiveNotAllowedException( String sMsg )
    {
        super( sMsg );
    }
}
