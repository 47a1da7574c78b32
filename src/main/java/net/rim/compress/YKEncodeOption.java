package net.rim.compress;

/**
 * Available options for YKEncode.
 * <p>
 * For internal use only.
 * </p>
 */
public final class YKEncodeOption
{
    /**
     * The ID for the max memory usage option.
     */
    public static final int YK_OPT_MAXMEM = 0;
    
    /**
     * The ID for the grammar mode option. 
     */
    public static final int YK_OPT_GMODE = 1;

     /**
     * Grammar mode values.
     */
    public static final int YK_GMODE_RESET = 0;
    /**
     * Values for YK_OPT_GMODE only. They overlap numerically with the option IDs, so pass them as
     * the value and never as the option.
     */
    public static final int YK_GMODE_STATIC = 1;
    public static final int YK_GMODE_PROMPT = 2;

    /**
     * Construct a YKEncodeOption object. 
     *
     * @param nOption The option id from the YKEncodeOption constants
     * @param nValue The option value.
     */
    public YKEncodeOption( int nOption, int nValue )
    {
        // Option and value are stored without checks. An unknown pair is passed straight to
        // YKEncode.setEncodeOption.
        m_nOption = nOption;
        m_nValue = nValue;
    }


    /**
     * Get nOption.
     *
     * @return int
     */
    public int getOption()
    { 
        return m_nOption;
    }


    /**
     * Get nValue.
     *
     * @return int
     */
    public int getValue()
    {
         return m_nValue;
    }

    private int m_nOption;  //!< option id
    private int m_nValue;   //!< option value
}
