package net.rim.compress;

/**
 * An exception thrown like an IOException when the side data contains a syntax
 * error.
 * <p>
 * For internal use only.
 * </p>
 */
public class YKInvalidSideDataException extends Exception
{
    /**
     * Checked, so loadSideData callers must handle it. YKOutputStream rethrows it as the cause of
     * an IOException.
     */
    public YKInvalidSideDataException()
    {
        super();
    }

    public YKInvalidSideDataException( String sMsg )
    {
        super( sMsg );
    }
}
