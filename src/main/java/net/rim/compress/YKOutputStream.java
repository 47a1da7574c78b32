package net.rim.compress;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An OutputStream that applies YK compression to the given output data.
 * <p>
 * For internal use only.
 * </p>
 */
public class YKOutputStream extends OutputStream
{
    /**
     * Leaves _outputStream null, so every checked method reports the stream as closed until a
     * subclass assigns it.
     */
    protected YKOutputStream()
    {
      _encoder = new YKEncode();
    }

    /**
     * Constructs an YKOutputStream that communicates with outputStream.
     *
     * @param os The output stream.
     */
    public YKOutputStream( OutputStream os )
    {
        // A null stream is refused up front because _outputStream == null is the stream's only
        // closed marker.
        if ( os == null )
        {
            throw new IllegalArgumentException();
        }

        _outputStream = os;
        _encoder = new YKEncode();
    }

    /**
     * Set one encoder option.
     *
     * @param opt The option to set.
     */
    public void setEncodeOption( YKEncodeOption opt )
          throws IOException
    {
      if (_outputStream == null)
      {
        throw new IOException("setEncodeOption error (closed)");
      }
      // opt is not null-checked, so a null option throws NullPointerException after the closed
      // check.
      _encoder.setEncodeOption(opt.getOption(), opt.getValue());
      return;
    }

    /**
     * Get the encoder codec version.
     */
    public int getCodecVersion()
    {
      return YKEncode.getCodecVersion();
    };

    /**
     * Set the encoder codec version.
     *
     * @param nCodecVersion the codec version to use
     *
     * @return true if the version was set, false otherwise
     */
    public boolean setCodecVersion( int nCodecVersion )
    {
      return (_encoder.setCodecVersion(nCodecVersion) != 0);
    };

    /**
     * Compress a byte with the YK compressor and write any encoded output
     * to the underlying stream.
     *
     * @param b The byte to compress.
     *
     * @throws IOException If this stream is closed or the underlying YK
     * codec requires side data for the data passed to it.
     */
    @Override
     public synchronized void write( int b )
           throws IOException
    {
      if (_outputStream == null)
      {
        throw new IOException("Write error (closed)");
      }

      try
      {
        byte[] ba = new byte[1];

        ba[0] = (byte) b;

        byte[] baout = _encoder.encode( ba, 0, 1 );
        if ( baout != null )
        {
          _outputStream.write( baout );
        }
      }
      catch (YKSideDataUnderflowException sdue)
      {
        // The exception is unchecked, but it is still wrapped so callers of write see IOException
        // as OutputStream callers expect. initCause returns Throwable, hence the cast.
        throw (IOException) new IOException().initCause(sdue);
      }

      return;
    }


    /**
     * Compress a byte array with the YK compressor and write any encoded
     * output to the underlying stream.
     *
     * @param ba The bytes to compress.
     * @param offset The offset at which the data starts
     * @param length The amount of data to compress starting at offset
     *
     * @throws IOException If this stream is closed or the underlying YK
     * codec requires side data for the data passed to it.
     */
    @Override
    public synchronized void write( byte[] ba, int offset, int length )
             throws IOException
    {
        if (ba == null)
        {
            throw new NullPointerException();
        }
        else if ((offset < 0) || (length < 0) || (length > ba.length - offset))
        {
            throw new IllegalArgumentException();
        }

        if (_outputStream == null)
        {
          throw new IOException("Write error (closed)");
        }

        // Zero-length writes return after the closed check, so writing an empty array to a closed
        // stream still throws.
        if ( length == 0 )
        {
            return;
        }

        try
        {
            byte[] baout = _encoder.encode( ba, offset, length );
            if ( baout != null )
            {
                _outputStream.write( baout );
            }
        }
        catch (YKSideDataUnderflowException sdue)
        {
          throw (IOException) new IOException().initCause(sdue);
        }

        return;
    }


    /**
     * @return true if the compressor refused to compress the last chunk of
     * data because it ran out of symbols.
     *
     * @throws IOException If this stream is closed.
     */
     public boolean isGrammarInterrupt()
            throws IOException
    {
      // Not synchronized, so a concurrent write may change the flag between this read and the
      // caller's reaction.
      if (_outputStream == null)
      {
        throw new IOException("isGrammarInterrupt error (closed)");
      }

      return _encoder.getGrammarInterrupt();
    }

    /**
     * Reset the encoder grammar to zero symbols.
     */

    public synchronized void resetGrammar()
           throws IOException
    {
      if (_outputStream == null)
      {
        throw new IOException("resetGrammar error (closed)");
      }

      _encoder.resetGrammar();
    }

    /**
     * Freeze the existing encoder grammar, count and other stats. Use the
     * existing grammar during encoding.
     */

    public synchronized void useStaticGrammar()
           throws IOException
    {
      if (_outputStream == null)
      {
        throw new IOException("useStaticGrammar error (closed)");
      }

      _encoder.useStaticGrammar();
    }

    /**
     * Get the pass through mode.
     */

    public boolean getPassthroughMode()
           throws IOException
    {
      if (_outputStream == null)
      {
        throw new IOException("getPassthroughMode error (closed)");
      }

      return _encoder.getPassthroughMode();
    }

    /**
     * Set the pass through mode. This determines if data given to
     * the write methods is passed through to the underlying stream
     * unmodified or not.
     */

    public void setPassthroughMode( boolean bPassthroughMode )
          throws IOException
    {
      if (_outputStream == null)
      {
        throw new IOException("setPassthroughMode error (closed)");
      }

      // Only a real mode change flushes the encoder. This keeps bytes encoded under one mode from
      // being emitted after data of the other. Setting the same mode again is a no-op.
      if (_encoder.getPassthroughMode() != bPassthroughMode)
      {
        byte[] baout = _encoder.flush();
        if (baout != null)
        {
          _outputStream.write(baout);
        }

        _encoder.setPassthroughMode(bPassthroughMode);
      }
    }

    /**
     * Load a context map into the encoder.
     */

    public synchronized void loadContextMap(byte[] baContext, boolean bIsSimpleData)
           throws IOException
    {
      if (_outputStream == null)
      {
        throw new IOException("loadContextMap error (closed)");
      }

      try
      {
        _encoder.loadContextMap(baContext, bIsSimpleData);
      }
      catch (YKContextException e)
      {
        throw (IOException) new IOException().initCause(e);
      }
    }

    /**
     * Uses the side data passed in in an InputStream to seed the internal
     * dictionary without transferring the data to the decompressing side.
     *
     * @param sin The input stream from which the side data is read from.
     *
     * @throws IOException If the side data cannot be loaded. Reasons
     * include that the YK codec cannot accept the amount of side data
     * passed to it or that the side data was intended for interactive mode,
     * but the non-interactive mode is being used.
     */

    public synchronized void loadSideData(InputStream sin)
           throws IOException
    {
      if (_outputStream == null)
      {
        throw new IOException("loadSideData error (closed)");
      }

      try
      {
        byte[] byteSideDataBuffer = new byte[4096];
        // Reads up to 4096 bytes at a time until end of stream (-1). A zero-length read is
        // skipped, not passed to the encoder. sin is never closed here.
        int nInSideDataLength = sin.read( byteSideDataBuffer );
        while ( nInSideDataLength >= 0 )
        {
          if ( nInSideDataLength > 0 )
          {
            _encoder.loadSideData( byteSideDataBuffer, 0, nInSideDataLength );
          }

          nInSideDataLength = sin.read( byteSideDataBuffer );
        }
      }
      catch (YKInteractiveNotAllowedException inae)
      {
        throw (IOException) new IOException().initCause(inae);
      }
      catch (YKSideDataOverflowException sdoe)
      {
        throw (IOException) new IOException().initCause(sdoe);
      }
      catch (YKInvalidSideDataException isde)
      {
        throw (IOException) new IOException().initCause(isde);
      }

      return;
    }


    /**
     * Flushes the encoder of interactive data and the underlying output
     * stream of any stored bytes.
     *
     * @throws IOException If this stream is closed or writing fails.
     */
    @Override
    public void flush()
         throws IOException
    {
      if (_outputStream == null)
      {
        throw new IOException("Flush error (closed)");
      }

      // Encoder output must be written before the underlying flush, or the last encoded bytes
      // would stay unwritten.
      byte[] baout = _encoder.flush();
      if ( baout != null )
      {
        _outputStream.write( baout );
      }

      _outputStream.flush();
    }


    /**
     * Closes the underlying compressor, freeing any encoder data.
     *
     * Any bytes remaining in the encoder are written to the underlying
     * stream, which is closed if closeUnderlying is true.
     *
     * isGrammarInterrupt() is ignored by close().
     *
     * @throws IOException If this stream is already closed or writing fails.
     */
     public void close(boolean closeUnderlying)
           throws IOException
    {
      if (_outputStream == null)
      {
        throw new IOException("close error (closed)");
      }

      // uninit frees native memory and returns the final bytes. _encoder and _outputStream are
      // nulled before the write, so if the write throws, later calls see a closed stream.
      byte[] baout = _encoder.uninit();
      _encoder = null;
      OutputStream os = _outputStream;
      _outputStream = null;
      try
      {
        if (baout != null)
        {
          os.write(baout);
        }
      }
      finally
      {
        // close(false) lets the caller keep using the underlying stream. Otherwise it is closed
        // even if the write fails.
        if (closeUnderlying == true)
        {
          os.close();
        }
      }
    }

    /**
     * See close(boolean).
     */

    @Override
    public void close()
           throws IOException
    {
      close(true);
    }

    /**
     * Return the statistics gathered for the compressed data.
     * <p />
     * 
     * @return A reference to a YKStatistics object indicating the 
     * statistics for the encoder.
     *
     * @throws IOException If this stream is closed.
     */
     public YKStatistics getStatistics()
            throws IOException
    {
      if (_outputStream == null)
      {
        throw new IOException("getStatistics error (closed)");
      }

      return _encoder.getStatistics();
    }

    /**
     * Display a synopsis of the command line options.
     */

    private static void usage()
    {
      System.out.println("YKOutputStream -o outfilename [-t sidedatafilename] [-c|-p infilename]+ [-s]");
      System.out.println("  -c - compress infilename");
      System.out.println("  -p - pass infilename through unchanged");
    }

   /**
    *
    * Command exerciser for YKOutputStream objects.
    *
    * Usage: YKOutputStream -o outfilename [-t sidedatafilename] [-c|-p infilename]+ [-s]
    */

    public static void main(String[] args)
           throws IOException
    {
      YKOutputStream yko = null;

      // 30000000 / 2500 = 12000-byte read buffer.
      final int nIoBufferSize = 30000000 / 2500;

      boolean bShowStats = false;

      // The native methods of YKEncode and YKStatistics need library "yk" loaded before any
      // encoder is created.
      System.loadLibrary( "yk" );

      try
      {

        for ( int n = 0 ; n < args.length ; n++ )
        {

          if ( args[n].equals( "-c" ) )
          {
        
            n++;

            if ( n >= args.length )
            {
              System.out.println("-c file name missing.");
              usage();
              return;
            }

            if ( yko == null )
            {
              System.out.println("-o must be specified before -c or -p.");
              usage();
              return;
            }

            yko.setPassthroughMode(false);
        
            byte[] baBufIn = new byte[nIoBufferSize];

            FileInputStream fis = new FileInputStream( args[n] );

            int nBufferLen = fis.read(baBufIn);
        
            while (nBufferLen >= 0)
            {
              // After end of stream nBufferLen is -1 and the loop exits. A 0 from read would reach
              // write, which returns at once.
              yko.write(baBufIn, 0, nBufferLen);

              // Out of symbols: start a fresh grammar and re-encode the chunk
              while (yko.isGrammarInterrupt() == true)
              {
                // Each retry re-encodes the same buffer contents. If a chunk cannot fit even in an
                // empty grammar, this loop would not end.
                yko.resetGrammar();
                yko.write(baBufIn, 0, nBufferLen);
              }

              nBufferLen = fis.read(baBufIn);
            }
            fis.close();
          }
          else if ( args[n].equals( "-p" ) )
          {

            n++;

            if ( n >= args.length )
            {
              System.out.println("-p file name missing.");
              usage();
              return;
            }

            if ( yko == null )
            {
              System.out.println("-o must be specified before -c or -p.");
              usage();
              return;
            }

            yko.setPassthroughMode(true);
        
            byte[] baBufIn = new byte[nIoBufferSize];

            FileInputStream fis = new FileInputStream( args[n] );

            int nBufferLen = fis.read(baBufIn);
        
            while (nBufferLen >= 0)
            {
              yko.write(baBufIn, 0, nBufferLen);

              nBufferLen = fis.read(baBufIn);
            }
            fis.close();
          }
          else if ( args[n].equals( "-o" )) 
          {

            n++;

            if ( n >= args.length )
            {
              System.out.println("-o file name missing.");
              usage();
              return;
            }

            if ( yko != null )
            {
              System.out.println("-o may only be specified once.");
              usage();
              return;
            }

            FileOutputStream fos = new FileOutputStream( args[n] );
        
            yko = new YKOutputStream( fos );

            // Prompt grammar mode and a max-memory option value of 256 are set before any data is
            // written.
            yko.setEncodeOption( new YKEncodeOption( YKEncodeOption.YK_OPT_GMODE,
                                                     YKEncodeOption.YK_GMODE_PROMPT ) );
            yko.setEncodeOption( new YKEncodeOption( YKEncodeOption.YK_OPT_MAXMEM, 256 ) );
          }
          else if ( args[n].equals( "-t" ))
          {

            n++;

            if ( n >= args.length )
            {
              System.out.println("-t file name missing.");
              usage();
              return;
            }

            if ( yko == null )
            {
              System.out.println("-o must be specified before -t.");
              usage();
              return;
            }

            FileInputStream fis = new FileInputStream( args[n] );

            yko.loadSideData(fis);
            fis.close();
          }
          else if ( args[n].equals( "-s" ))
          {
            bShowStats = true;
          }
          else
          {
            System.out.println("Unknown option " + args[n] + ".");
            usage();
            return;
          }
        }

        // The opposite mode is set here, so any data written after this point would be handled in
        // the other mode.
        if ( ( yko != null ) && ( bShowStats == true ) )
        {
          // Toggling the mode flushes pending encoder output before reading stats
          yko.setPassthroughMode(!yko.getPassthroughMode());
    
          YKStatistics stats = yko.getStatistics();
    
          if ( stats != null )
          {
    
            try
            {
              System.out.println( "S0 (start symbol) length: " + stats.getStartSymbolLength() );
              System.out.println( "S0 (start symbol) null count: " + stats.getStartSymbolNullCount());
              System.out.println( "Symbol count: " + stats.getSymbolCount() );
              System.out.println( "Shortest symbol length: " + stats.getShortestSymbolLength() );
              System.out.println( "Longest symbol length: " + stats.getLongestSymbolLength() );
              System.out.println( "Mean symbol length: " + stats.getMeanSymbolLength() );
              System.out.println( "Input byte count: " + stats.getInputByteCount() );
              System.out.println( "Output byte count: " + stats.getOutputByteCount() );
              System.out.println( "YK encoded input byte count: " + (stats.getInputByteCount() - stats.getPassthroughByteCount() ) );
              System.out.println( "YK encoded output byte count: " + stats.getYKEncodedByteCount() );
              System.out.println( "Passthrough byte count: " + stats.getPassthroughByteCount() );
            }
            finally
            {
              // Frees the native statistics even if a print throws. The finalizer would otherwise
              // call dispose a second time.
              stats.dispose();
            }
          }
          else
          {
            System.out.println( "No statistics available" );
          }
        }
      }
      finally
      {
        if ( yko != null )
        {
          // close() closes the file stream too, and throws if the stream was already closed.
          yko.close();
        }
      }

      return;
    }

    /**
     * Null means closed. Every checked method tests this field rather than _encoder.
     */
    protected OutputStream _outputStream;
/**
 * The encoder to use.
 */
    protected YKEncode _encoder;
}
