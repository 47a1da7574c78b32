package net.rim.compress;

/**
 * Java wrapper for the YK encoder.
 * <p>
 * For internal use only.
 * </p>
 */
public final class YKEncode
{
    /**
     * When released the codec must free memory and handles that are
     * allocated in the JNI.
     */
    @Override
    @SuppressWarnings("deprecation")
	protected void finalize() 
    {
        // The flush bytes uninit returns are dropped here, because no stream is reachable from the
        // finalizer. Call YKOutputStream.close to keep them.
        uninit();
    }

    /**
     * Get the loaded codec version.
     *
     * @return int The codec version.
     */
    public static native int getCodecVersion();


    /**
     * Set the encode codec version.
     *
     * @param nCodecVersion The codec version to use.
     *
     * @return nonzero If successfully set.
     * @return 0       Otherwise.
     */
    public native int setCodecVersion( int nCodecVersion );


    /**
     * Set an encoder option.
     *
     * @param nOption An option identifier from the YKEncodeOption constants, 
     *  e.g. YKEncodeOption.YK_OPT_MAXMEM.
     *
     * @param nValue The new option value.
     */
    public native void setEncodeOption( int nOption, int nValue );


    /**
     * Reset the encoder grammar to zero symbols.
     */
    public native void resetGrammar();


    /**
     * Freeze the existing encoder grammar, count and other stats. Use the
     * existing grammar during encoding.
     */
    public native void useStaticGrammar();


    /**
     * Encode all but the last block of data. Encode the last block if
     * the YK codec core is non-interactive. Pass through any non-YK
     * encoded data.
     *
     * @param baInData The array containing the data to encode.
     * @param nOffset The offset of the data to encode.
     * @param nLength The length of the data to encode.
     *
     * @return byte[]  If encoder flush required.
     * @return null    Otherwise.
     */
    public native byte[] encode( byte[] baInData, int nOffset, int nLength )
        throws YKSideDataUnderflowException;


    /**
     * Encode all remaining data. Insure that all data up to this point
     * is non-interactively encoded. Flush the shift register. Pass through
     * any non-YK encoded data.
     *
     * @return byte[]  If encoder flush required.
     * @return null    Otherwise.
     */
    public native byte[] flush();


    /**
     * Terminates the encoder. Frees all internal encoder memory.
     *
     * @return byte[]  If encoder flush required.
     * @return null    Otherwise.
     */
    public native byte[] uninit();


    /**
     * Set the encoder context to be non-interactive relative to an existing
     * encoder context or simple data array. All data written before
     * this is not encoded non-interactively. This state allows side information
     * to be loaded into the encoder without transmission to the decoder.
     *
     * @param baContext Byte array containing a codec-encoded or simple data
     * array.
     * @param bIsSimpleData True if the byte array is a simple data array.
     *
     * @throws YKContextException If baContext doesn't contain a valid encoder
     * context or simple data array.
     */
    public native void loadContextMap( byte[] baContext, boolean bIsSimpleData )
        throws YKContextException;


    /**
     * Preloads side information into the encoder dictionary.
     * This may be called until the grammar is advanced, either by encoding
     * too much data or by the encoder detecting an internal grammar limit.
     *
     * @param baInData The array containing the data to encode.
     * @param nOffset The offset of the data to encode.
     * @param nLength The length of the data to encode.
     *
     * @throws YKSideDataOverflowException The side data loading exceeded the
     *  grammar symbol limit and the encoder is in interactive mode.
     *  Further calls to loadSideData must be preceded by a call to flush().
     * @throws YKSideDataOverflowException The side data loading exceeded the
     *  grammar symbol limit and the encoder is in non-interactive mode.
     *  Further calls to loadSideData must be preceded by a call to resetGrammar().
     * @throws YKInvalidSideDataException The side data loading failed
     *  or the side data was corrupt.
     * @throws YKInteractiveNotAllowedException The side data loading
     *  failed due to the data being sent inbetween flushes in interactive mode.
     */

    public native void loadSideData( byte[] baInData, int nOffset, int nLength )
        throws YKSideDataOverflowException,
               YKInteractiveNotAllowedException,
               YKInvalidSideDataException;

	/**
	 * Return the statistics gathered for the encoded data.
	 * <p />
	 * 
     * @return A reference to a YKStatistics object indicating the 
     * statistics for the encoder.
     */
    public native YKStatistics getStatistics();

    /**
     * Get the state of the pass through mode.
     */

    public boolean getPassthroughMode()
    {
      // Plain Java field, not passed to any native method here. YKOutputStream flushes the encoder
      // before changing it.
      return m_bPassthroughMode;
    };

    /**
     * Set the pass through mode.
     */

    public void setPassthroughMode(boolean bEnabled)
    {
      // Setting this does not flush. Callers that switch modes mid-stream should call flush()
      // first and write its bytes, as YKOutputStream.setPassthroughMode does.
      m_bPassthroughMode = bEnabled;
    };

    /**
     * Check for grammar interrupt.
     */

    public boolean getGrammarInterrupt()
    {
      // Nothing in Java writes this field, so any true value comes from outside Java code. When it
      // is true the last chunk was refused and must be written again after a grammar reset.
      return m_bGrammarInterrupt;
    };

    /**
     * A long representation of a pointer to the memory in the codec.
     */
    private long m_lContext = 0;

    /**
     * Dictates whether or not the encoder is hard passing through.
     */
    private boolean m_bPassthroughMode = false;

    /**
     * If the encoder runs out of symbols, you have this flag which is set true.
     */
    private boolean m_bGrammarInterrupt = false;
}
