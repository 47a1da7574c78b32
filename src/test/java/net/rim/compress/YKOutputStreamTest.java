/*
 * Tests YKOutputStream both directly over in-memory ByteArrayOutputStreams and through its main
 * method, whose printed output is captured by swapping System.out. Helpers build repeatable word
 * text from seeds, write files into a JUnit temporary directory, and compress a buffer with a
 * fresh stream so that other tests can compare output byte for byte. The tests cover the exact
 * code stream and statistics for a tiny input, independence from write sizes, closing, codec
 * version, the prompt, reset and static grammar behaviours, side data and context maps. The native
 * library is loaded once before any test runs.
 */
package net.rim.compress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of YKOutputStream, its command line and the native YK encoder behind them.
 */
public class YKOutputStreamTest
{
    /**
     * JUnit fills this with a temporary directory, and file() writes every test input and output
     * file there.
     */
    @TempDir
    Path _dir;

    @BeforeAll
    static void loadLibrary()
    {
        // System.loadLibrary maps the name to the platform's file name and searches
        // java.library.path. If it fails, every test in the class fails.
        System.loadLibrary( "yk" );
    }

    /**
     * @return nWords words of varied text, the same for the same seed.
     */
    private static byte[] words( int nWords, long lSeed )
    {
        // The vocabulary generator always uses seed 0, so every call shares the same 2000 words
        // and only their order depends on lSeed. Texts from different seeds therefore overlap,
        // which the side data and context map tests rely on.
        Random rndVocabulary = new Random( 0 ), rnd = new Random( lSeed );
        String[] saWord = new String[2000];
        StringBuilder sb = new StringBuilder();

        for ( int n = 0 ; n < saWord.length ; n++ )
        {
            // Each word has 2 to 9 lowercase letters: nextInt(8) gives 0 to 7, plus 2, and the
            // letter bound 'z' + 1 is exclusive.
            saWord[n] = rndVocabulary.ints( 2 + rndVocabulary.nextInt( 8 ), 'a', 'z' + 1 )
                .collect( StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append ).toString();
        }
        for ( int n = 0 ; n < nWords ; n++ )
        {
            // Every twelfth word (n = 11, 23, ...) ends with ".\n" instead of a space, which gives
            // the text line structure.
            sb.append( saWord[rnd.nextInt( saWord.length )] ).append( n % 12 == 11 ? ".\n" : " " );
        }
        return sb.toString().getBytes( StandardCharsets.US_ASCII );
    }

    /**
     * @return What a new stream writes for baData and a flush.
     */
    private static byte[] compress( byte[] baData ) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        YKOutputStream yko = new YKOutputStream( bos );

        yko.write( baData );
        // The flush is part of the reference output, so callers compare against a stream that has
        // also been flushed.
        yko.flush();
        return bos.toByteArray();
    }

    /**
     * @return What YKOutputStream.main printed for args.
     */
    private static String run( String... args ) throws IOException
    {
        PrintStream psOut = System.out;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        // The PrintStream autoflushes, so everything main prints reaches bos before it is read
        // back.
        System.setOut( new PrintStream( bos, true ) );
        try
        {
            YKOutputStream.main( args );
        }
        finally
        {
            // Restoring System.out in finally keeps a throwing main from leaving later tests'
            // output redirected.
            System.setOut( psOut );
        }
        return bos.toString();
    }

    private String file( String sName, byte[] baData ) throws IOException
    {
        // Files.write creates or truncates the file and returns its path, whose string form is
        // passed as a command line argument.
        return Files.write( _dir.resolve( sName ), baData ).toString();
    }

    private static void assertCause( Class<?> clsCause, Executable exec )
    {
        // The cause's class must equal clsCause exactly, so a subclass fails the check. If there
        // is no cause, getCause() returns null and the test errors out.
        assertEquals( clsCause, assertThrows( IOException.class, exec ).getCause().getClass() );
    }

    @Test
    void commandLineCompressesAndPassesThrough() throws IOException
    {
        // 45 bytes repeated 200 times gives 9000 bytes, so the check below requires fewer than 900
        // compressed bytes.
        byte[] baText = "the quick brown fox jumps over the lazy dog. ".repeat( 200 ).getBytes( StandardCharsets.US_ASCII );
        byte[] baRaw = new byte[1000];
        new Random( 1 ).nextBytes( baRaw );
        String sOut = file( "out.yk", new byte[0] ), sText = file( "in.txt", baText );

        // The options run in order and all append to the single -o file: compress the text, pass
        // the random bytes through, compress the text again, then print statistics.
        String sPrinted = run( "-o", sOut, "-c", sText, "-p", file( "raw.bin", baRaw ), "-c", sText, "-s" );

        byte[] baOut = Files.readAllBytes( Path.of( sOut ) ), baFirst = compress( baText );
        // The first segment must match a fresh stream's output after a flush, with the raw bytes
        // following it unchanged.
        assertArrayEquals( baFirst, Arrays.copyOf( baOut, baFirst.length ) );
        assertArrayEquals( baRaw, Arrays.copyOfRange( baOut, baFirst.length, baFirst.length + baRaw.length ) );
        assertTrue( baFirst.length < baText.length / 10 );
        assertTrue( sPrinted.contains( "Passthrough byte count: " + baRaw.length + System.lineSeparator() ) );
    }

    @Test
    void commandLineUsage() throws IOException
    {
        // Usage errors are printed rather than thrown, so run returns normally and its text is
        // searched.
        assertTrue( run( "-c", "in.txt" ).contains( "-o must be specified before -c or -p." ) );
        assertTrue( run( "-o" ).contains( "-o file name missing." ) );
        assertTrue( run( "-x" ).contains( "Unknown option -x." ) );
    }

    @Test
    void codeStreamAndStatistics() throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        YKOutputStream yko = new YKOutputStream( bos );

        yko.write( "abababab".getBytes( StandardCharsets.US_ASCII ) );
        yko.flush();

        // The expected stream is 12 bytes long, which matches the output byte count checked below.
        assertArrayEquals( new byte[] { 0x59, 0x4b, 0x01, 0x30, (byte) 0x98, (byte) 0x8c, 0x26, 0x28, 0x0c, 0x06, 0, 0 },
                           bos.toByteArray() );
        YKStatistics stats = yko.getStatistics();
        assertEquals( 2, stats.getSymbolCount() );
        assertEquals( 2, stats.getStartSymbolLength() );
        assertEquals( 2, stats.getStartSymbolNullCount() );
        assertEquals( 2, stats.getShortestSymbolLength() );
        assertEquals( 4, stats.getLongestSymbolLength() );
        // Two symbols with lengths 2 and 4 give a mean of (2 + 4) / 2 = 3.0.
        assertEquals( 3.0f, stats.getMeanSymbolLength() );
        assertEquals( 8, stats.getInputByteCount() );
        assertEquals( 12, stats.getOutputByteCount() );
        // dispose releases the statistics object, and stats is not used after this call.
        stats.dispose();
    }

    @Test
    void outputDoesNotDependOnWriteSizes() throws IOException
    {
        byte[] baText = words( 3000, 2 );
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        YKOutputStream yko = new YKOutputStream( bos );

        for ( byte b : baText )
        {
            // Writing byte by byte must yield exactly what a single write of the whole buffer
            // yields.
            yko.write( b );
        }
        yko.flush();
        assertArrayEquals( compress( baText ), bos.toByteArray() );
    }

    @Test
    void closedStreamAndBadArguments() throws IOException
    {
        // A one-element array lets the anonymous subclass record the close, because a captured
        // local must be effectively final.
        boolean[] baClosed = new boolean[1];
        ByteArrayOutputStream bos = new ByteArrayOutputStream()
        {
            @Override
            public void close()
            {
                baClosed[0] = true;
            }
        };
        YKOutputStream yko = new YKOutputStream( bos );

        // 2 + Integer.MAX_VALUE overflows to -2147483647, and the range must still be rejected
        // with IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> yko.write( new byte[4], 2, Integer.MAX_VALUE ) );
        yko.write( 'a' );
        // close(false) leaves the underlying stream open, yet one written byte still produces 6
        // bytes of output.
        yko.close( false );
        assertFalse( baClosed[0] );
        assertEquals( 6, bos.size() );
        // Once closed, both writing and a second close throw IOException.
        assertThrows( IOException.class, () -> yko.write( 'a' ) );
        assertThrows( IOException.class, () -> yko.close() );
    }

    @Test
    void codecVersion()
    {
        YKOutputStream yko = new YKOutputStream( new ByteArrayOutputStream() );

        assertEquals( 1, yko.getCodecVersion() );
        assertTrue( yko.setCodecVersion( 1 ) );
        // Only version 1 is accepted; asking for 2 returns false instead of throwing.
        assertFalse( yko.setCodecVersion( 2 ) );
    }

    @Test
    void promptModeRefusesTheWriteThatPassesTheLimit() throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        YKOutputStream yko = new YKOutputStream( bos );
        // In prompt mode with a memory limit of 2, the test expects the stream to raise an
        // interrupt instead of growing the grammar past the limit.
        yko.setEncodeOption( new YKEncodeOption( YKEncodeOption.YK_OPT_GMODE, YKEncodeOption.YK_GMODE_PROMPT ) );
        yko.setEncodeOption( new YKEncodeOption( YKEncodeOption.YK_OPT_MAXMEM, 2 ) );
        byte[] baChunk = null;
        int nSize = 0, nInput = 0;

        for ( int n = 0 ; n < 100 && !yko.isGrammarInterrupt() ; n++ )
        {
            // The size and input count are saved before each write so that, once interrupted, the
            // test can check that the refused write emitted nothing and counted nothing. The loop
            // stops after 100 chunks at most.
            nSize = bos.size();
            nInput = yko.getStatistics().getInputByteCount();
            baChunk = words( 40, n );
            yko.write( baChunk );
        }

        assertTrue( yko.isGrammarInterrupt() );
        assertEquals( nSize, bos.size() );
        assertEquals( nInput, yko.getStatistics().getInputByteCount() );
        // After resetGrammar clears the interrupt, writing the refused chunk again is accepted and
        // counted in full.
        yko.resetGrammar();
        yko.write( baChunk );
        assertFalse( yko.isGrammarInterrupt() );
        assertEquals( nInput + baChunk.length, yko.getStatistics().getInputByteCount() );
    }

    @Test
    void resetModeKeepsTheGrammarBounded() throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        YKOutputStream yko = new YKOutputStream( bos );
        // No grammar mode is set here, so the default applies. With a limit of 1, each write must
        // still emit bytes while the symbol count stays below 256.
        yko.setEncodeOption( new YKEncodeOption( YKEncodeOption.YK_OPT_MAXMEM, 1 ) );

        for ( int n = 0 ; n < 50 ; n++ )
        {
            int nSize = bos.size();
            yko.write( words( 200, n ) );
            assertTrue( bos.size() > nSize );
            assertTrue( yko.getStatistics().getSymbolCount() < 256 );
        }
    }

    @Test
    void staticGrammarStopsGrowing() throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Both streams share bos, so each check looks only at growth. ykoMode reaches a static
        // grammar through the mode option, while ykoCall reaches it by calling useStaticGrammar
        // after learning the same text.
        YKOutputStream ykoMode = new YKOutputStream( bos ), ykoCall = new YKOutputStream( bos );
        ykoMode.setEncodeOption( new YKEncodeOption( YKEncodeOption.YK_OPT_GMODE, YKEncodeOption.YK_GMODE_STATIC ) );
        ykoMode.setEncodeOption( new YKEncodeOption( YKEncodeOption.YK_OPT_MAXMEM, 1 ) );
        ykoMode.write( words( 2000, 1 ) );
        ykoCall.write( words( 2000, 1 ) );
        ykoCall.useStaticGrammar();

        for ( YKOutputStream yko : new YKOutputStream[] { ykoMode, ykoCall } )
        {
            int nSymbols = yko.getStatistics().getSymbolCount(), nSize = bos.size();
            yko.write( words( 2000, 2 ) );
            assertTrue( bos.size() > nSize );
            // Writing new text still emits bytes but adds no symbols.
            assertEquals( nSymbols, yko.getStatistics().getSymbolCount() );
        }

        YKOutputStream ykoEmpty = new YKOutputStream( bos );
        ykoEmpty.useStaticGrammar();
        // A static grammar with nothing learned makes the first write fail with a side data
        // underflow cause.
        assertCause( YKSideDataUnderflowException.class, () -> ykoEmpty.write( 'a' ) );
    }

    @Test
    void commandLineResetsTheGrammarOnInterrupt() throws IOException
    {
        byte[] baText = words( 200000, 3 );
        String sOut = file( "out.yk", new byte[0] );

        // 200000 words force the grammar limit during the run. The printed input count must still
        // equal the full text length, and the output must stay below three quarters of it.
        String sPrinted = run( "-o", sOut, "-c", file( "in.txt", baText ), "-s" );

        assertTrue( sPrinted.contains( "Input byte count: " + baText.length + System.lineSeparator() ) );
        assertTrue( Files.size( Path.of( sOut ) ) < baText.length * 3 / 4 );
    }

    @Test
    void commandLineSideData() throws IOException
    {
        byte[] baText = words( 3000, 4 );
        String sText = file( "in.txt", baText ), sPlain = file( "plain.yk", new byte[0] ), sSide = file( "side.yk", new byte[0] );

        run( "-o", sPlain, "-c", sText );
        // -t loads side.txt as side data before compressing. Because it is the same text, the
        // output must be under three quarters of the plain size.
        run( "-o", sSide, "-t", file( "side.txt", baText ), "-c", sText );

        assertTrue( Files.size( Path.of( sSide ) ) < Files.size( Path.of( sPlain ) ) * 3 / 4 );
    }

    @Test
    void sideDataErrors() throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        YKOutputStream yko = new YKOutputStream( bos ), ykoSmall = new YKOutputStream( bos ), ykoStatic = new YKOutputStream( bos );
        byte[] baSide = words( 2000, 5 );

        yko.write( 'a' );
        // Side data is refused with an interactive-not-allowed cause after a write and before a
        // flush. After the flush it is accepted and counted as side info bytes.
        assertCause( YKInteractiveNotAllowedException.class, () -> yko.loadSideData( new ByteArrayInputStream( baSide ) ) );
        yko.flush();
        yko.loadSideData( new ByteArrayInputStream( baSide ) );
        assertEquals( baSide.length, yko.getStatistics().getSideInfoByteCount() );

        ykoSmall.setEncodeOption( new YKEncodeOption( YKEncodeOption.YK_OPT_MAXMEM, 1 ) );
        // A memory limit of 1 cannot hold the side data, and a static grammar rejects it as
        // invalid.
        assertCause( YKSideDataOverflowException.class, () -> ykoSmall.loadSideData( new ByteArrayInputStream( baSide ) ) );

        ykoStatic.useStaticGrammar();
        assertCause( YKInvalidSideDataException.class, () -> ykoStatic.loadSideData( new ByteArrayInputStream( baSide ) ) );
    }

    @Test
    void contextMapContinuesAnotherStream() throws IOException
    {
        byte[] baData = words( 3000, 6 ), baNext = words( 1000, 7 );
        ByteArrayOutputStream bos = new ByteArrayOutputStream(), bosExpected = new ByteArrayOutputStream();
        YKOutputStream yko = new YKOutputStream( bos );
        yko.write( baData );
        yko.flush();
        byte[] baFirst = bos.toByteArray();
        yko.write( baNext );
        yko.flush();
        byte[] baWhole = bos.toByteArray();
        // The expected output is the whole stream's first three bytes followed by what the second
        // write and flush produced.
        bosExpected.write( baWhole, 0, 3 );
        bosExpected.write( baWhole, baFirst.length, baWhole.length - baFirst.length );

        for ( boolean bIsSimpleData : new boolean[] { false, true } )
        {
            bos.reset();
            YKOutputStream ykoLoaded = new YKOutputStream( bos );
            // The context can be given as raw data (true) or as an encoded stream (false), and
            // both must continue identically to the original stream.
            ykoLoaded.loadContextMap( bIsSimpleData ? baData : baFirst, bIsSimpleData );
            ykoLoaded.write( baNext );
            ykoLoaded.flush();
            assertArrayEquals( bosExpected.toByteArray(), bos.toByteArray() );
        }

        // Past a FLUSH inside the context, replay goes on at the byte boundary.
        YKOutputStream ykoWhole = new YKOutputStream( bos );
        ykoWhole.loadContextMap( baWhole, false );
        // The replayed grammar must match the original stream's symbol count and start symbol
        // length.
        assertEquals( yko.getStatistics().getSymbolCount(), ykoWhole.getStatistics().getSymbolCount() );
        assertEquals( yko.getStatistics().getStartSymbolLength(), ykoWhole.getStatistics().getStartSymbolLength() );
    }

    @Test
    void badContextMaps()
    {
        YKOutputStream yko = new YKOutputStream( new ByteArrayOutputStream() );

        // A short four-byte array and an empty array must both be rejected with a
        // YKContextException cause.
        assertCause( YKContextException.class, () -> yko.loadContextMap( new byte[] { 'Y', 'K', 2, 0 }, false ) );
        assertCause( YKContextException.class, () -> yko.loadContextMap( new byte[0], false ) );
    }
}
