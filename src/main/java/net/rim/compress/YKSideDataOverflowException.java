package net.rim.compress;

/**
 * An exception thrown like an IllegalStateException when side data exceeds the
 * YK codec capacity (e.g. maximum number symbols). In non-interactive mode,
 * no more side data can be loaded. In interactive mode, flush() must be called
 * before more side data is loaded.
 * <p>
 * For internal use only.
 * </p>
 */
public class YKSideDataOverflowException extends IllegalStateException
{
    /**
     * Unchecked. Per the class comment, recovery depends on mode: flush() in interactive mode, no
     * more side data in non-interactive mode.
     */
    public YKSideDataOverflowException()
    {
        super();
    }

    public YKSideDataOverflowException( String sMsg )
    {
        super( sMsg );
    }
}
