package net.rim.compress;

/**
 * Return statistics for compressed data.
 * <p>
 * For internal use only.
 * </p>
 */
public final class YKStatistics
{
  /**
   * When released the codec must free memory and handles that are
   * allocated in the JNI.
   */
  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() 
  {
    // Runs even after an explicit dispose(), so dispose is called twice for the same context.
    // Whether that is harmless depends on the native side.
    dispose();
  }

  /**
   * Construct a YKStatistics object for the opaque pointer passed in.
   *
   * @param lContext An opaque pointer returned by the JNI that
   * represents a YK statistics object.
   */
  public YKStatistics( long lContext )
  {
    // The handle is stored as given. Every native getter relies on it, and dispose ends its
    // lifetime, so no getter may be called after dispose.
    m_lContext = lContext;
  }

  /**
   * Release any resources associated with this object, i.e. end the
   * lifetime of this object.
   */
  public native void dispose();

  /**
   * Return the start symbol length.
   *
   * @return The S0 symbol length.
   */
  public native int getStartSymbolLength();

  /**
   * A count of null symbols in the start symbol, S0. Null symbols
   * are in S0 until they are populated with actual data, which
   * occurs when there are no other symbol locations to encode data
   * in the stream.
   *
   * @return The number of null symbols in the start symbol, S0.
   */
  public native int getStartSymbolNullCount();

  /**
   * Return the count of all non-terminal symbols, excluding S0,
   * in the grammar.
   *
   * @return The symbol count.
   */
  public native int getSymbolCount();

  /**
   * Get the length of the shortest symbol, excluding S0. S0 is only a
   * non-terminal symbol until it is expanded into terminal symbols,
   * which may occur after the grammar is frozen.
   *
   * @return The shortest symbol length.
   */
  public native int getShortestSymbolLength();

  /**
   * Get the length of the longest symbol, excluding S0. S0 is only a
   * non-terminal symbol until it is expanded into terminal symbols,
   * which may occur after the grammar is frozen.
   *
   * @return The longest symbol length.
   */
  public native int getLongestSymbolLength();

  /**
   * Get the mean symbol length.
   *
   * @return The mean length of all symbols in the grammar, excluding S0.
   */
  public native float getMeanSymbolLength();

  /**
   * Get the uncompressed stream byte count. This may include passthrough
   * data.
   *
   * @return The number of bytes in the uncompressed data.
   */
  public native int getInputByteCount();

  /**
   * Get the compressed stream byte count. This may include passthrough
   * data.
   *
   * @return The number of bytes in the compressed stream.
   */
  public native int getOutputByteCount();

  /**
   * The length of the compressed data. This amount does not
   * include passthrough data.
   *
   * @return The number of bytes in the compressed data.
   */
  public native int getYKEncodedByteCount();

  /**
   * Get the number of passthrough bytes in the stream.
   *
   * @return The number of passthrough bytes in the stream.
   */
  public native int getPassthroughByteCount();

  /**
   * Get the number of internal side bytes in the stream.
   *
   * @return The number of internal side bytes in the stream.
   */
  public native int getSideInfoByteCount();

  /**
   * Get the number of bytes in the context map.
   *
   * @return The number of bytes in the context map.
   */
  public native int getContextMapByteCount();

  /**
   * Opaque native handle, read only by the native methods.
   */
  private long m_lContext;
}
