package net.rim.compress;

/**
 * An exception thrown like an IllegalStateException when side data is needed
 * but not provided.
 * <p>
 * For internal use only.
 * </p>
 */
public class YKSideDataUnderflowException extends IllegalStateException
{
    /**
     * Unchecked, but declared by YKEncode.encode. YKOutputStream's write methods turn it into the
     * cause of an IOException.
     */
    public YKSideDataUnderflowException()
    {
        super();
    }

    public YKSideDataUnderflowException( String sMsg )
    {
        super( sMsg );
    }
}
