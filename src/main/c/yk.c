/*
 * The native library "yk" behind YKEncode and YKStatistics.
 *
 * A grammar-based (Yang-Kieffer) encoder: the input is parsed greedily into
 * the symbols of an irreducible grammar, each symbol is written as one code,
 * and each symbol is appended to the start symbol s0, which keeps the grammar
 * growing with what it has seen.
 */

#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#include "net_rim_compress_YKEncode.h"
#include "net_rim_compress_YKStatistics.h"

#define YK_CLASS( sName )  "net/rim/compress/" sName

#define YK_CODEC_VERSION   1
#define YK_ESCAPE          256    /* the code that a 2-bit control follows */
#define YK_FLUSH           0
#define YK_RESET           1
#define YK_STATIC          2

#define YK_OPT_MAXMEM      0      /* as in YKEncodeOption */
#define YK_OPT_GMODE       1
#define YK_GMODE_RESET     0
#define YK_GMODE_STATIC    1
#define YK_GMODE_PROMPT    2

#define YK_S0_GUARD        -1     /* guard symbol of s0; the rule of variable k has -2 - k */
#define YK_SYMBOL_BYTES    4      /* memory counted for each symbol and each variable */
#define YK_HASH_BITS       16

/**
 * The figures of YKStatistics, the counts first.
 */
enum
{
    YK_STAT_INPUT, YK_STAT_OUTPUT, YK_STAT_ENCODED, YK_STAT_PASSTHROUGH, YK_STAT_SIDEINFO,
    YK_STAT_CONTEXTMAP, YK_STAT_S0LENGTH, YK_STAT_S0NULLS, YK_STAT_SYMBOLS, YK_STAT_SHORTEST,
    YK_STAT_LONGEST, YK_STATS
};

/**
 * One symbol of a rule. A rule is a circular list that starts and ends at its guard.
 */
typedef struct
{
    int m_nSym;         /* byte value, 256 + k for variable k, or a guard symbol */
    int m_nPrev;
    int m_nNext;
    int m_nHashNext;    /* next node whose digram has the same hash */
    int m_nSlot;        /* index in the array of s0, or -1 outside s0 */
} YKNode;

/**
 * One variable slot.
 */
typedef struct
{
    int m_nRule;        /* guard node of its right side, or -1 if the slot is free */
    int m_nCount;       /* occurrences in the grammar */
    int m_nLength;      /* expansion length in bytes */
    int m_nHead;        /* first two bytes of the expansion */
    int m_nBucketNext;  /* next variable with the same head, longer ones first */
} YKVar;

/**
 * The encoder state behind YKEncode.m_lContext.
 */
typedef struct
{
    YKNode *m_pNodes;
    int m_nNodeCap, m_nNodeUsed, m_nNodeFree;
    YKVar *m_pVars;
    int m_nVarCap, m_nVarTop, m_nVarFree, m_nVarLow;   /* top: 1 + highest slot in use */
    int *m_pnS0;                                       /* node of each slot of s0, -1 if null */
    int m_nS0Alloc, m_nS0Cap, m_nS0Slots, m_nS0Length;
    unsigned char *m_pbHeld;                           /* bytes not parsed yet */
    int m_nHeldCap, m_nHeld;
    unsigned char *m_pbOut;                            /* complete bytes not returned yet */
    int m_nOutCap, m_nOut;
    uint64_t m_lBits;                                  /* shift register */
    int m_nBitCount;
    int m_nSymbols, m_nVars, m_nLongest;
    int m_nMaxMem, m_nGrammarMode;
    int m_bFrozen, m_bNonInteractive, m_bHeader, m_bCoded;
    int m_naCount[YK_STAT_S0LENGTH];
    int m_naDigram[1 << YK_HASH_BITS];                 /* digram hash chains */
    int m_naBucket[1 << 16];                           /* variables by head */
} YKContext;

/**
 * A copy of the figures behind YKStatistics.m_lContext.
 */
typedef struct
{
    int m_naFigure[YK_STATS];
    float m_fMean;
} YKStats;

static void ykThrow( JNIEnv *pEnv, const char *sClass, const char *sMessage )
{
    (*pEnv)->ThrowNew( pEnv, (*pEnv)->FindClass( pEnv, sClass ), sMessage );
}

static jfieldID ykField( JNIEnv *pEnv, jobject oThis, const char *sName, const char *sSig )
{
    return (*pEnv)->GetFieldID( pEnv, (*pEnv)->GetObjectClass( pEnv, oThis ), sName, sSig );
}

/**
 * Grows an array to hold at least nNeed elements.
 *
 * @return 0 if memory ran out, the array being left as it was.
 */
static int ykGrow( void *ppv, int *pnCap, int nNeed, size_t nSize )
{
    void *pv;
    int nCap = *pnCap;

    if ( *(void **) ppv != NULL && nNeed <= nCap )
    {
        return 1;
    }
    do
    {
        nCap = 2 * nCap + 64;
    }
    while ( nCap < nNeed );
    pv = realloc( *(void **) ppv, (size_t) nCap * nSize );
    if ( pv == NULL )
    {
        return 0;
    }
    *(void **) ppv = pv;
    *pnCap = nCap;
    return 1;
}

/**
 * Makes room for parsing nBytes more bytes, so that nothing runs out of memory
 * half way through a grammar update. Each parsed byte gives at most one symbol,
 * which takes at most four nodes, one variable, two slots of s0 as the array
 * doubles, and nine output bytes with a control after it.
 */
static int ykReserve( JNIEnv *pEnv, YKContext *pCtx, int nBytes )
{
    if ( ykGrow( &pCtx->m_pNodes, &pCtx->m_nNodeCap, pCtx->m_nNodeUsed + 4 * nBytes + 1, sizeof( YKNode ) )
      && ykGrow( &pCtx->m_pVars, &pCtx->m_nVarCap, pCtx->m_nVarTop + nBytes, sizeof( YKVar ) )
      && ykGrow( &pCtx->m_pnS0, &pCtx->m_nS0Alloc, pCtx->m_nS0Cap + 2 * ( pCtx->m_nS0Slots + nBytes ), sizeof( int ) )
      && ykGrow( &pCtx->m_pbHeld, &pCtx->m_nHeldCap, pCtx->m_nHeld + nBytes, 1 )
      && ykGrow( &pCtx->m_pbOut, &pCtx->m_nOutCap, pCtx->m_nOut + 9 * nBytes + 16, 1 ) )
    {
        return 1;
    }
    ykThrow( pEnv, YK_CLASS( "YKInternalError" ), "out of memory" );
    return 0;
}

static void ykRelease( YKContext *pCtx, int bWhole )
{
    free( pCtx->m_pNodes );
    free( pCtx->m_pVars );
    free( pCtx->m_pnS0 );
    free( pCtx->m_pbHeld );
    free( pCtx->m_pbOut );
    if ( bWhole )
    {
        free( pCtx );
    }
}

static void *ykCopy( const void *pv, size_t nSize )
{
    void *pvCopy = malloc( nSize );

    if ( pvCopy != NULL )
    {
        memcpy( pvCopy, pv, nSize );
    }
    return pvCopy;
}

/**
 * Copies the whole encoder state, so that a refused encode call can be undone.
 */
static YKContext *ykClone( JNIEnv *pEnv, YKContext *pCtx )
{
    YKContext *pCopy = ykCopy( pCtx, sizeof( YKContext ) );

    if ( pCopy != NULL )
    {
        pCopy->m_pNodes = ykCopy( pCtx->m_pNodes, pCtx->m_nNodeCap * sizeof( YKNode ) );
        pCopy->m_pVars = ykCopy( pCtx->m_pVars, pCtx->m_nVarCap * sizeof( YKVar ) );
        pCopy->m_pnS0 = ykCopy( pCtx->m_pnS0, pCtx->m_nS0Alloc * sizeof( int ) );
        pCopy->m_pbHeld = ykCopy( pCtx->m_pbHeld, pCtx->m_nHeldCap );
        pCopy->m_pbOut = ykCopy( pCtx->m_pbOut, pCtx->m_nOutCap );
        if ( pCopy->m_pNodes && pCopy->m_pVars && pCopy->m_pnS0 && pCopy->m_pbHeld && pCopy->m_pbOut )
        {
            return pCopy;
        }
        ykRelease( pCopy, 1 );
    }
    ykThrow( pEnv, YK_CLASS( "YKInternalError" ), "out of memory" );
    return NULL;
}

static int ykLength( YKContext *pCtx, int nSym )
{
    return nSym < 256 ? 1 : pCtx->m_pVars[nSym - 256].m_nLength;
}

static int ykFirstByte( YKContext *pCtx, int nSym )
{
    return nSym < 256 ? nSym : pCtx->m_pVars[nSym - 256].m_nHead >> 8;
}

static void ykCount( YKContext *pCtx, int nSym, int nDelta )
{
    if ( nSym >= 256 )
    {
        pCtx->m_pVars[nSym - 256].m_nCount += nDelta;
    }
}

/**
 * Is the grammar, grown by nMore symbols and variables, over its memory limit?
 * A frozen grammar never is, as it no longer grows.
 */
static int ykOverLimit( YKContext *pCtx, int nMore )
{
    return !pCtx->m_bFrozen
        && (long long) YK_SYMBOL_BYTES * ( pCtx->m_nSymbols + pCtx->m_nVars + nMore ) > 1024LL * pCtx->m_nMaxMem;
}

static void ykLink( YKNode *pN, int nLeft, int nRight )
{
    pN[nLeft].m_nNext = nRight;
    pN[nRight].m_nPrev = nLeft;
}

static int ykNewNode( YKContext *pCtx, int nSym )
{
    YKNode *pN = pCtx->m_pNodes;
    int nNode = pCtx->m_nNodeFree;

    if ( nNode >= 0 )
    {
        pCtx->m_nNodeFree = pN[nNode].m_nNext;
    }
    else
    {
        nNode = pCtx->m_nNodeUsed++;
    }
    pN[nNode].m_nSym = nSym;
    pN[nNode].m_nSlot = -1;
    if ( nSym >= 0 )
    {
        pCtx->m_nSymbols++;
        ykCount( pCtx, nSym, 1 );
    }
    return nNode;
}

static void ykFreeNode( YKContext *pCtx, int nNode )
{
    if ( pCtx->m_pNodes[nNode].m_nSym >= 0 )
    {
        pCtx->m_nSymbols--;
    }
    pCtx->m_pNodes[nNode].m_nNext = pCtx->m_nNodeFree;
    pCtx->m_nNodeFree = nNode;
}

static int ykHash( int nFirst, int nSecond )
{
    return (int) ( ( (uint32_t) nFirst * 0x9E3779B1u + (uint32_t) nSecond ) * 0x85EBCA6Bu >> ( 32 - YK_HASH_BITS ) );
}

/**
 * @return The node that starts the indexed digram nFirst nSecond, or -1.
 */
static int ykFind( YKContext *pCtx, int nFirst, int nSecond )
{
    YKNode *pN = pCtx->m_pNodes;
    int nNode;

    for ( nNode = pCtx->m_naDigram[ykHash( nFirst, nSecond )]; nNode >= 0; nNode = pN[nNode].m_nHashNext )
    {
        if ( pN[nNode].m_nSym == nFirst && pN[pN[nNode].m_nNext].m_nSym == nSecond )
        {
            return nNode;
        }
    }
    return -1;
}

/**
 * Indexes the digram that starts at nNode, unless it has no second symbol or
 * is indexed already.
 */
static void ykIndex( YKContext *pCtx, int nNode )
{
    YKNode *pN = pCtx->m_pNodes;
    int nFirst = pN[nNode].m_nSym, nSecond = pN[pN[nNode].m_nNext].m_nSym, nHash;

    if ( nFirst >= 0 && nSecond >= 0 && ykFind( pCtx, nFirst, nSecond ) < 0 )
    {
        nHash = ykHash( nFirst, nSecond );
        pN[nNode].m_nHashNext = pCtx->m_naDigram[nHash];
        pCtx->m_naDigram[nHash] = nNode;
    }
}

/**
 * Takes the digram that starts at nNode out of the index, if it is indexed there.
 */
static void ykUnindex( YKContext *pCtx, int nNode )
{
    YKNode *pN = pCtx->m_pNodes;
    int nNext = pN[nNode].m_nNext, *pnLink;

    if ( pN[nNode].m_nSym < 0 || pN[nNext].m_nSym < 0 )
    {
        return;
    }
    for ( pnLink = &pCtx->m_naDigram[ykHash( pN[nNode].m_nSym, pN[nNext].m_nSym )]; *pnLink >= 0;
          pnLink = &pN[*pnLink].m_nHashNext )
    {
        if ( *pnLink == nNode )
        {
            *pnLink = pN[nNode].m_nHashNext;
            /* In a run such as a a a the overlapping digram after this one takes its place. */
            if ( pN[nNext].m_nSym == pN[nNode].m_nSym && pN[pN[nNext].m_nNext].m_nSym == pN[nNode].m_nSym )
            {
                ykIndex( pCtx, nNext );
            }
            return;
        }
    }
}

/**
 * Takes the lowest free variable slot for a new variable nFirst nSecond.
 *
 * @return The new variable's symbol.
 */
static int ykNewVar( YKContext *pCtx, int nFirst, int nSecond )
{
    YKNode *pN = pCtx->m_pNodes;
    YKVar *pV = pCtx->m_pVars;
    int nVar, nGuard, *pnLink;

    if ( pCtx->m_nVarFree == 0 )
    {
        nVar = pCtx->m_nVarTop++;
    }
    else
    {
        for ( nVar = pCtx->m_nVarLow; pV[nVar].m_nRule >= 0; nVar++ )
        {
        }
        pCtx->m_nVarFree--;
    }
    pCtx->m_nVarLow = nVar + 1;
    pCtx->m_nVars++;
    pV[nVar].m_nCount = 0;
    pV[nVar].m_nLength = ykLength( pCtx, nFirst ) + ykLength( pCtx, nSecond );
    pV[nVar].m_nHead = nFirst >= 256 ? pV[nFirst - 256].m_nHead : nFirst << 8 | ykFirstByte( pCtx, nSecond );
    if ( pV[nVar].m_nLength > pCtx->m_nLongest )
    {
        pCtx->m_nLongest = pV[nVar].m_nLength;
    }
    for ( pnLink = &pCtx->m_naBucket[pV[nVar].m_nHead];
          *pnLink >= 0 && pV[*pnLink].m_nLength > pV[nVar].m_nLength; pnLink = &pV[*pnLink].m_nBucketNext )
    {
    }
    pV[nVar].m_nBucketNext = *pnLink;
    *pnLink = nVar;

    nGuard = ykNewNode( pCtx, -2 - nVar );
    pV[nVar].m_nRule = nGuard;
    ykLink( pN, nGuard, ykNewNode( pCtx, nFirst ) );
    ykLink( pN, pN[nGuard].m_nNext, ykNewNode( pCtx, nSecond ) );
    ykLink( pN, pN[pN[nGuard].m_nNext].m_nNext, nGuard );
    return 256 + nVar;
}

static void ykFreeVar( YKContext *pCtx, int nVar )
{
    YKVar *pV = pCtx->m_pVars;
    int *pnLink, n;

    for ( pnLink = &pCtx->m_naBucket[pV[nVar].m_nHead]; *pnLink != nVar; pnLink = &pV[*pnLink].m_nBucketNext )
    {
    }
    *pnLink = pV[nVar].m_nBucketNext;
    pV[nVar].m_nRule = -1;
    pCtx->m_nVars--;
    pCtx->m_nVarFree++;
    while ( pCtx->m_nVarTop > 0 && pV[pCtx->m_nVarTop - 1].m_nRule < 0 )
    {
        pCtx->m_nVarTop--;
        pCtx->m_nVarFree--;
    }
    if ( nVar < pCtx->m_nVarLow )
    {
        pCtx->m_nVarLow = nVar;
    }
    if ( pV[nVar].m_nLength == pCtx->m_nLongest )
    {
        for ( pCtx->m_nLongest = 0, n = 0; n < pCtx->m_nVarTop; n++ )
        {
            if ( pV[n].m_nRule >= 0 && pV[n].m_nLength > pCtx->m_nLongest )
            {
                pCtx->m_nLongest = pV[n].m_nLength;
            }
        }
    }
}

/**
 * Replaces the digram that starts at nNode with the symbol nSym.
 */
static void ykReplace( YKContext *pCtx, int nNode, int nSym )
{
    YKNode *pN = pCtx->m_pNodes;
    int nNext = pN[nNode].m_nNext;

    ykUnindex( pCtx, pN[nNode].m_nPrev );
    ykUnindex( pCtx, nNode );
    ykUnindex( pCtx, nNext );
    ykCount( pCtx, pN[nNode].m_nSym, -1 );
    ykCount( pCtx, pN[nNext].m_nSym, -1 );
    ykCount( pCtx, nSym, 1 );
    pN[nNode].m_nSym = nSym;
    ykLink( pN, nNode, pN[nNext].m_nNext );
    if ( pN[nNext].m_nSlot >= 0 )
    {
        /* Inside s0 the second slot is left null; at the end of s0 it is dropped. */
        if ( pN[nNode].m_nNext == 0 )
        {
            pCtx->m_nS0Slots = pN[nNode].m_nSlot + 1;
        }
        else
        {
            pCtx->m_pnS0[pN[nNext].m_nSlot] = -1;
        }
        pCtx->m_nS0Length--;
    }
    ykFreeNode( pCtx, nNext );
    ykIndex( pCtx, pN[nNode].m_nPrev );
    ykIndex( pCtx, nNode );
}

/**
 * Removes the variable at nNode if that is its only occurrence, putting its right side in its place.
 */
static void ykUtility( YKContext *pCtx, int nNode )
{
    YKNode *pN = pCtx->m_pNodes;
    int nVar = pN[nNode].m_nSym - 256, nGuard, nFirst, nLast;

    if ( nVar < 0 || pCtx->m_pVars[nVar].m_nCount != 1 )
    {
        return;
    }
    nGuard = pCtx->m_pVars[nVar].m_nRule;
    nFirst = pN[nGuard].m_nNext;
    nLast = pN[nGuard].m_nPrev;
    ykUnindex( pCtx, pN[nNode].m_nPrev );
    ykUnindex( pCtx, nNode );
    ykLink( pN, pN[nNode].m_nPrev, nFirst );
    ykLink( pN, nLast, pN[nNode].m_nNext );
    ykFreeNode( pCtx, nNode );
    ykFreeNode( pCtx, nGuard );
    ykFreeVar( pCtx, nVar );
    ykIndex( pCtx, pN[nFirst].m_nPrev );
    ykIndex( pCtx, nLast );
}

/**
 * Keeps the grammar irreducible after the trailing digram of s0, which starts at nNode, was formed.
 */
static void ykCheck( YKContext *pCtx, int nNode )
{
    YKNode *pN = pCtx->m_pNodes;
    int nFound = ykFind( pCtx, pN[nNode].m_nSym, pN[pN[nNode].m_nNext].m_nSym ), nSecond, nSym;

    if ( nFound < 0 )
    {
        /* 1. The digram occurs nowhere else. */
        ykIndex( pCtx, nNode );
        return;
    }
    nSecond = pN[nFound].m_nNext;
    if ( nFound == nNode || nSecond == nNode || pN[nNode].m_nNext == nFound )
    {
        return;
    }
    if ( pN[pN[nFound].m_nPrev].m_nSym < 0 && pN[pN[nSecond].m_nNext].m_nSym < 0 )
    {
        /* 2. The digram is the whole right side of a variable, which takes its place. */
        ykReplace( pCtx, nNode, 256 - 2 - pN[pN[nFound].m_nPrev].m_nSym );
        ykUtility( pCtx, nFound );
        ykUtility( pCtx, nSecond );
        if ( pN[pN[nNode].m_nPrev].m_nSym >= 0 )
        {
            ykCheck( pCtx, pN[nNode].m_nPrev );
        }
        return;
    }
    /* 3. A new variable takes the place of both occurrences. */
    nSym = ykNewVar( pCtx, pN[nNode].m_nSym, pN[nSecond].m_nSym );
    ykReplace( pCtx, nFound, nSym );
    ykReplace( pCtx, nNode, nSym );
    nFound = pN[pCtx->m_pVars[nSym - 256].m_nRule].m_nNext;
    nSecond = pN[nFound].m_nNext;
    ykIndex( pCtx, nFound );
    ykUtility( pCtx, nFound );
    ykUtility( pCtx, nSecond );
}

/**
 * Appends nSym to s0, squeezing out its nulls, or doubling its room, when the
 * array has no free slot at its end. A frozen grammar appends nothing.
 */
static void ykAppend( YKContext *pCtx, int nSym )
{
    YKNode *pN = pCtx->m_pNodes;
    int nNode, n, nSlots = 0;

    if ( pCtx->m_bFrozen )
    {
        return;
    }
    if ( pCtx->m_nS0Slots == pCtx->m_nS0Cap )
    {
        for ( n = 0; n < pCtx->m_nS0Slots; n++ )
        {
            if ( ( nNode = pCtx->m_pnS0[n] ) >= 0 )
            {
                pN[nNode].m_nSlot = nSlots;
                pCtx->m_pnS0[nSlots++] = nNode;
            }
        }
        if ( ( pCtx->m_nS0Slots = nSlots ) == pCtx->m_nS0Cap )
        {
            pCtx->m_nS0Cap *= 2;
        }
    }
    nNode = ykNewNode( pCtx, nSym );
    pN[nNode].m_nSlot = pCtx->m_nS0Slots;
    pCtx->m_pnS0[pCtx->m_nS0Slots++] = nNode;
    pCtx->m_nS0Length++;
    ykLink( pN, pN[0].m_nPrev, nNode );
    ykLink( pN, nNode, 0 );
    if ( pN[pN[nNode].m_nPrev].m_nSym >= 0 )
    {
        ykCheck( pCtx, pN[nNode].m_nPrev );
    }
}

/**
 * Empties and unfreezes the grammar. Node 0 is the guard of s0.
 */
static void ykEmpty( YKContext *pCtx )
{
    pCtx->m_nNodeUsed = 0;
    pCtx->m_nNodeFree = -1;
    pCtx->m_nVarTop = pCtx->m_nVarFree = pCtx->m_nVarLow = 0;
    pCtx->m_nS0Slots = pCtx->m_nS0Length = pCtx->m_nSymbols = pCtx->m_nVars = pCtx->m_nLongest = 0;
    pCtx->m_bFrozen = 0;
    memset( pCtx->m_naDigram, -1, sizeof( pCtx->m_naDigram ) );
    memset( pCtx->m_naBucket, -1, sizeof( pCtx->m_naBucket ) );
    ykLink( pCtx->m_pNodes, ykNewNode( pCtx, YK_S0_GUARD ), 0 );
}

/**
 * @return Does the expansion of nSym start pb?
 */
static int ykMatch( YKContext *pCtx, int nSym, const unsigned char *pb )
{
    YKNode *pN = pCtx->m_pNodes;
    int nGuard, nNode;

    if ( nSym < 256 )
    {
        return *pb == nSym;
    }
    nGuard = pCtx->m_pVars[nSym - 256].m_nRule;
    for ( nNode = pN[nGuard].m_nNext; nNode != nGuard; nNode = pN[nNode].m_nNext )
    {
        if ( !ykMatch( pCtx, pN[nNode].m_nSym, pb ) )
        {
            return 0;
        }
        pb += ykLength( pCtx, pN[nNode].m_nSym );
    }
    return 1;
}

/**
 * @return The variable whose expansion is the longest prefix of the nAvail bytes at pb, else the first byte.
 */
static int ykLongest( YKContext *pCtx, const unsigned char *pb, int nAvail )
{
    int nVar;

    if ( nAvail >= 2 )
    {
        for ( nVar = pCtx->m_naBucket[pb[0] << 8 | pb[1]]; nVar >= 0; nVar = pCtx->m_pVars[nVar].m_nBucketNext )
        {
            if ( pCtx->m_pVars[nVar].m_nLength <= nAvail && ykMatch( pCtx, 256 + nVar, pb ) )
            {
                return 256 + nVar;
            }
        }
    }
    return pb[0];
}

/**
 * Writes nCode in nWidth bits, most significant first, after the header if it is the stream's first.
 */
static void ykPut( YKContext *pCtx, int nCode, int nWidth )
{
    if ( !pCtx->m_bHeader )
    {
        pCtx->m_bHeader = 1;
        pCtx->m_pbOut[pCtx->m_nOut++] = 'Y';
        pCtx->m_pbOut[pCtx->m_nOut++] = 'K';
        pCtx->m_pbOut[pCtx->m_nOut++] = YK_CODEC_VERSION;
    }
    pCtx->m_bCoded = 1;
    pCtx->m_lBits = pCtx->m_lBits << nWidth | (uint64_t) nCode;
    for ( pCtx->m_nBitCount += nWidth; pCtx->m_nBitCount >= 8; )
    {
        pCtx->m_nBitCount -= 8;
        pCtx->m_pbOut[pCtx->m_nOut++] = (unsigned char) ( pCtx->m_lBits >> pCtx->m_nBitCount );
    }
}

/**
 * @return The code width: the bit length of 256 + 1 + the highest variable slot in use.
 */
static int ykWidth( YKContext *pCtx )
{
    int nWidth = 0, n;

    for ( n = 256 + pCtx->m_nVarTop; n > 0; n >>= 1 )
    {
        nWidth++;
    }
    return nWidth;
}

static void ykControl( YKContext *pCtx, int nControl )
{
    ykPut( pCtx, YK_ESCAPE, ykWidth( pCtx ) );
    ykPut( pCtx, nControl, 2 );
}

/**
 * Parses the held-back bytes greedily into the grammar: all of them if bAll,
 * else while max(1, longest expansion) bytes remain. bWrite writes each
 * symbol's code. bCheck checks the grammar limit after each symbol, where a
 * writing parse in RESET or STATIC grammar mode acts on it.
 *
 * @return 0 if the grammar passed its limit and was left so, 1 otherwise.
 */
static int ykParse( YKContext *pCtx, int bAll, int bWrite, int bCheck )
{
    int nPos = 0, nSym, bDone = 1;

    while ( nPos < pCtx->m_nHeld
         && ( bAll || pCtx->m_nHeld - nPos >= ( pCtx->m_nLongest > 1 ? pCtx->m_nLongest : 1 ) ) )
    {
        nSym = ykLongest( pCtx, pCtx->m_pbHeld + nPos, pCtx->m_nHeld - nPos );
        if ( bWrite )
        {
            ykPut( pCtx, nSym < 256 ? nSym : nSym + 1, ykWidth( pCtx ) );
        }
        nPos += ykLength( pCtx, nSym );
        ykAppend( pCtx, nSym );
        if ( bCheck && ykOverLimit( pCtx, 0 ) )
        {
            if ( !bWrite || pCtx->m_nGrammarMode == YK_GMODE_PROMPT )
            {
                bDone = 0;
                break;
            }
            if ( pCtx->m_nGrammarMode == YK_GMODE_STATIC )
            {
                ykControl( pCtx, YK_STATIC );
                pCtx->m_bFrozen = 1;
            }
            else
            {
                ykControl( pCtx, YK_RESET );
                ykEmpty( pCtx );
            }
        }
    }
    pCtx->m_nHeld -= nPos;
    memmove( pCtx->m_pbHeld, pCtx->m_pbHeld + nPos, pCtx->m_nHeld );
    return bDone;
}

static int ykReadBits( const unsigned char *pb, int *pnBit, int nWidth )
{
    int nCode = 0;

    for ( ; nWidth > 0; nWidth--, ( *pnBit )++ )
    {
        nCode = nCode << 1 | ( pb[*pnBit >> 3] >> ( 7 - ( *pnBit & 7 ) ) & 1 );
    }
    return nCode;
}

/**
 * Rebuilds the grammar from this encoder's own output, replaying each code as the encoder applied it.
 *
 * @return 0 if pb is no such output or builds a grammar over its limit.
 */
static int ykReplay( YKContext *pCtx, const unsigned char *pb, int nLength )
{
    int nBit = 24, nEnd = 8 * nLength, nWidth, nCode, bOver = 0;

    if ( nLength < 3 || pb[0] != 'Y' || pb[1] != 'K' || pb[2] != YK_CODEC_VERSION )
    {
        return 0;
    }
    while ( nBit + ( nWidth = ykWidth( pCtx ) ) <= nEnd )
    {
        nCode = ykReadBits( pb, &nBit, nWidth );
        if ( nCode != YK_ESCAPE )
        {
            /* Over its limit the encoder writes a control before the next symbol. */
            if ( bOver || ( nCode > YK_ESCAPE && ( nCode - YK_ESCAPE - 1 >= pCtx->m_nVarTop
                                           || pCtx->m_pVars[nCode - YK_ESCAPE - 1].m_nRule < 0 ) ) )
            {
                return 0;
            }
            ykAppend( pCtx, nCode < YK_ESCAPE ? nCode : nCode - 1 );
            bOver = ykOverLimit( pCtx, 0 );
            continue;
        }
        if ( nBit + 2 > nEnd )
        {
            break;
        }
        bOver = 0;
        nCode = ykReadBits( pb, &nBit, 2 );
        if ( nCode == YK_FLUSH )
        {
            nBit = ( nBit + 7 ) & ~7;
        }
        else if ( nCode == YK_RESET )
        {
            ykEmpty( pCtx );
        }
        else if ( nCode == YK_STATIC )
        {
            pCtx->m_bFrozen = 1;
        }
        else
        {
            return 0;
        }
    }
    return !ykOverLimit( pCtx, 0 );
}

/**
 * @return The encoder state of oThis, created if bCreate and there is none, or NULL.
 */
static YKContext *ykContext( JNIEnv *pEnv, jobject oThis, int bCreate )
{
    jfieldID fidContext = ykField( pEnv, oThis, "m_lContext", "J" );
    YKContext *pCtx = (YKContext *) (intptr_t) (*pEnv)->GetLongField( pEnv, oThis, fidContext );

    if ( pCtx == NULL && bCreate )
    {
        pCtx = calloc( 1, sizeof( YKContext ) );
        if ( pCtx == NULL )
        {
            ykThrow( pEnv, YK_CLASS( "YKInternalError" ), "out of memory" );
            return NULL;
        }
        pCtx->m_nS0Cap = 64;
        pCtx->m_nMaxMem = 256;
        pCtx->m_nGrammarMode = YK_GMODE_RESET;
        if ( !ykReserve( pEnv, pCtx, 0 ) )
        {
            ykRelease( pCtx, 1 );
            return NULL;
        }
        ykEmpty( pCtx );
        (*pEnv)->SetLongField( pEnv, oThis, fidContext, (jlong) (intptr_t) pCtx );
    }
    return pCtx;
}

/**
 * @return The complete bytes written so far, or NULL if none.
 */
static jbyteArray ykTake( JNIEnv *pEnv, YKContext *pCtx )
{
    jbyteArray baOut;

    if ( pCtx->m_nOut == 0 )
    {
        return NULL;
    }
    baOut = (*pEnv)->NewByteArray( pEnv, pCtx->m_nOut );
    if ( baOut != NULL )
    {
        (*pEnv)->SetByteArrayRegion( pEnv, baOut, 0, pCtx->m_nOut, (jbyte *) pCtx->m_pbOut );
    }
    pCtx->m_naCount[YK_STAT_OUTPUT] += pCtx->m_nOut;
    pCtx->m_naCount[YK_STAT_ENCODED] += pCtx->m_nOut;
    pCtx->m_nOut = 0;
    return baOut;
}

/**
 * Parses all that is held back and, if any code was written since the last
 * FLUSH, writes FLUSH and zero bits up to the byte boundary.
 */
static jbyteArray ykFlush( JNIEnv *pEnv, YKContext *pCtx )
{
    if ( !ykReserve( pEnv, pCtx, pCtx->m_nHeld ) )
    {
        return NULL;
    }
    ykParse( pCtx, 1, 1, 0 );
    if ( pCtx->m_bCoded )
    {
        ykControl( pCtx, YK_FLUSH );
        ykPut( pCtx, 0, ( 8 - pCtx->m_nBitCount ) & 7 );
        pCtx->m_bCoded = 0;
    }
    return ykTake( pEnv, pCtx );
}

JNIEXPORT jint JNICALL Java_net_rim_compress_YKEncode_getCodecVersion( JNIEnv *pEnv, jclass clsThis )
{
    return YK_CODEC_VERSION;
}

JNIEXPORT jint JNICALL Java_net_rim_compress_YKEncode_setCodecVersion( JNIEnv *pEnv, jobject oThis, jint nCodecVersion )
{
    return nCodecVersion == YK_CODEC_VERSION;
}

JNIEXPORT void JNICALL Java_net_rim_compress_YKEncode_setEncodeOption( JNIEnv *pEnv, jobject oThis, jint nOption, jint nValue )
{
    YKContext *pCtx = ykContext( pEnv, oThis, 1 );

    if ( pCtx != NULL && nOption == YK_OPT_MAXMEM )
    {
        pCtx->m_nMaxMem = nValue;
    }
    else if ( pCtx != NULL && nOption == YK_OPT_GMODE )
    {
        pCtx->m_nGrammarMode = nValue;
    }
}

JNIEXPORT void JNICALL Java_net_rim_compress_YKEncode_resetGrammar( JNIEnv *pEnv, jobject oThis )
{
    YKContext *pCtx = ykContext( pEnv, oThis, 1 );

    if ( pCtx != NULL && ykReserve( pEnv, pCtx, 0 ) )
    {
        ykControl( pCtx, YK_RESET );
        ykEmpty( pCtx );
    }
}

JNIEXPORT void JNICALL Java_net_rim_compress_YKEncode_useStaticGrammar( JNIEnv *pEnv, jobject oThis )
{
    YKContext *pCtx = ykContext( pEnv, oThis, 1 );

    if ( pCtx != NULL && ykReserve( pEnv, pCtx, 0 ) )
    {
        ykControl( pCtx, YK_STATIC );
        pCtx->m_bFrozen = 1;
    }
}

JNIEXPORT jbyteArray JNICALL Java_net_rim_compress_YKEncode_encode( JNIEnv *pEnv, jobject oThis, jbyteArray baInData,
                                                                    jint nOffset, jint nLength )
{
    YKContext *pCtx = ykContext( pEnv, oThis, 1 ), *pSaved = NULL;
    jbyteArray baOut;
    jbyte *pbIn;

    if ( pCtx == NULL )
    {
        return NULL;
    }
    (*pEnv)->SetBooleanField( pEnv, oThis, ykField( pEnv, oThis, "m_bGrammarInterrupt", "Z" ), JNI_FALSE );
    if ( (*pEnv)->GetBooleanField( pEnv, oThis, ykField( pEnv, oThis, "m_bPassthroughMode", "Z" ) ) )
    {
        baOut = (*pEnv)->NewByteArray( pEnv, nLength );
        pbIn = (*pEnv)->GetByteArrayElements( pEnv, baInData, NULL );
        if ( baOut == NULL || pbIn == NULL )
        {
            return NULL;
        }
        (*pEnv)->SetByteArrayRegion( pEnv, baOut, 0, nLength, pbIn + nOffset );
        (*pEnv)->ReleaseByteArrayElements( pEnv, baInData, pbIn, JNI_ABORT );
        pCtx->m_naCount[YK_STAT_INPUT] += nLength;
        pCtx->m_naCount[YK_STAT_OUTPUT] += nLength;
        pCtx->m_naCount[YK_STAT_PASSTHROUGH] += nLength;
        return baOut;
    }
    if ( pCtx->m_bFrozen && pCtx->m_nVars == 0 )
    {
        ykThrow( pEnv, YK_CLASS( "YKSideDataUnderflowException" ), "static grammar without variables" );
        return NULL;
    }
    if ( !ykReserve( pEnv, pCtx, pCtx->m_nHeld + nLength ) )
    {
        return NULL;
    }
    (*pEnv)->GetByteArrayRegion( pEnv, baInData, nOffset, nLength, (jbyte *) pCtx->m_pbHeld + pCtx->m_nHeld );
    if ( (*pEnv)->ExceptionCheck( pEnv ) )
    {
        return NULL;
    }
    /* Each parsed byte grows the grammar by at most a symbol and a variable, so
     * only a call that may pass the limit needs a copy to be refused with. */
    if ( pCtx->m_nGrammarMode == YK_GMODE_PROMPT && ykOverLimit( pCtx, 2 * ( pCtx->m_nHeld + nLength ) )
      && ( pSaved = ykClone( pEnv, pCtx ) ) == NULL )
    {
        return NULL;
    }
    pCtx->m_nHeld += nLength;
    if ( !ykParse( pCtx, pCtx->m_bNonInteractive, 1, 1 ) )
    {
        ykRelease( pCtx, 0 );
        memcpy( pCtx, pSaved, sizeof( YKContext ) );
        free( pSaved );
        (*pEnv)->SetBooleanField( pEnv, oThis, ykField( pEnv, oThis, "m_bGrammarInterrupt", "Z" ), JNI_TRUE );
        return NULL;
    }
    if ( pSaved != NULL )
    {
        ykRelease( pSaved, 1 );
    }
    pCtx->m_naCount[YK_STAT_INPUT] += nLength;
    return ykTake( pEnv, pCtx );
}

JNIEXPORT jbyteArray JNICALL Java_net_rim_compress_YKEncode_flush( JNIEnv *pEnv, jobject oThis )
{
    YKContext *pCtx = ykContext( pEnv, oThis, 1 );

    return pCtx == NULL ? NULL : ykFlush( pEnv, pCtx );
}

JNIEXPORT jbyteArray JNICALL Java_net_rim_compress_YKEncode_uninit( JNIEnv *pEnv, jobject oThis )
{
    YKContext *pCtx = ykContext( pEnv, oThis, 0 );
    jbyteArray baOut;

    if ( pCtx == NULL )
    {
        return NULL;
    }
    baOut = ykFlush( pEnv, pCtx );
    ykRelease( pCtx, 1 );
    (*pEnv)->SetLongField( pEnv, oThis, ykField( pEnv, oThis, "m_lContext", "J" ), 0 );
    return baOut;
}

JNIEXPORT void JNICALL Java_net_rim_compress_YKEncode_loadContextMap( JNIEnv *pEnv, jobject oThis, jbyteArray baContext,
                                                                      jboolean bIsSimpleData )
{
    YKContext *pCtx = ykContext( pEnv, oThis, 1 );
    int nLength = baContext == NULL ? 0 : (*pEnv)->GetArrayLength( pEnv, baContext ), bValid;

    if ( pCtx == NULL )
    {
        return;
    }
    if ( nLength == 0 )
    {
        ykThrow( pEnv, YK_CLASS( "YKContextException" ), "empty context" );
        return;
    }
    if ( !ykReserve( pEnv, pCtx, pCtx->m_nHeld + nLength ) )
    {
        return;
    }
    ykParse( pCtx, 1, 1, 0 );
    ykEmpty( pCtx );
    pCtx->m_bNonInteractive = 1;
    (*pEnv)->GetByteArrayRegion( pEnv, baContext, 0, nLength, (jbyte *) pCtx->m_pbHeld );
    if ( bIsSimpleData )
    {
        pCtx->m_nHeld = nLength;
        bValid = ykParse( pCtx, 1, 0, 1 );
        pCtx->m_nHeld = 0;
    }
    else
    {
        bValid = ykReplay( pCtx, pCtx->m_pbHeld, nLength );
    }
    if ( !bValid )
    {
        ykThrow( pEnv, YK_CLASS( "YKContextException" ), "invalid context" );
        return;
    }
    pCtx->m_naCount[YK_STAT_CONTEXTMAP] += nLength;
}

JNIEXPORT void JNICALL Java_net_rim_compress_YKEncode_loadSideData( JNIEnv *pEnv, jobject oThis, jbyteArray baInData,
                                                                    jint nOffset, jint nLength )
{
    YKContext *pCtx = ykContext( pEnv, oThis, 1 );

    if ( pCtx == NULL )
    {
        return;
    }
    if ( pCtx->m_bFrozen )
    {
        ykThrow( pEnv, YK_CLASS( "YKInvalidSideDataException" ), "static grammar" );
        return;
    }
    if ( !pCtx->m_bNonInteractive && ( pCtx->m_bCoded || pCtx->m_nHeld > 0 ) )
    {
        ykThrow( pEnv, YK_CLASS( "YKInteractiveNotAllowedException" ), "data since the last flush" );
        return;
    }
    if ( !ykReserve( pEnv, pCtx, nLength ) )
    {
        return;
    }
    (*pEnv)->GetByteArrayRegion( pEnv, baInData, nOffset, nLength, (jbyte *) pCtx->m_pbHeld );
    if ( (*pEnv)->ExceptionCheck( pEnv ) )
    {
        return;
    }
    pCtx->m_nHeld = nLength;
    if ( !ykParse( pCtx, 1, 0, 1 ) )
    {
        pCtx->m_nHeld = 0;
        ykThrow( pEnv, YK_CLASS( "YKSideDataOverflowException" ), "grammar limit passed" );
        return;
    }
    pCtx->m_naCount[YK_STAT_SIDEINFO] += nLength;
}

JNIEXPORT jobject JNICALL Java_net_rim_compress_YKEncode_getStatistics( JNIEnv *pEnv, jobject oThis )
{
    YKContext *pCtx = ykContext( pEnv, oThis, 1 );
    YKStats *pStats;
    jclass clsStats;
    double dTotal = 0;
    int n, nLength;

    if ( pCtx == NULL )
    {
        return NULL;
    }
    if ( ( pStats = calloc( 1, sizeof( YKStats ) ) ) == NULL )
    {
        ykThrow( pEnv, YK_CLASS( "YKInternalError" ), "out of memory" );
        return NULL;
    }
    memcpy( pStats->m_naFigure, pCtx->m_naCount, sizeof( pCtx->m_naCount ) );
    pStats->m_naFigure[YK_STAT_S0LENGTH] = pCtx->m_nS0Length;
    pStats->m_naFigure[YK_STAT_S0NULLS] = pCtx->m_nS0Slots - pCtx->m_nS0Length;
    pStats->m_naFigure[YK_STAT_SYMBOLS] = pCtx->m_nVars;
    pStats->m_naFigure[YK_STAT_LONGEST] = pCtx->m_nLongest;
    for ( n = 0; n < pCtx->m_nVarTop; n++ )
    {
        if ( pCtx->m_pVars[n].m_nRule >= 0 )
        {
            nLength = pCtx->m_pVars[n].m_nLength;
            if ( pStats->m_naFigure[YK_STAT_SHORTEST] == 0 || nLength < pStats->m_naFigure[YK_STAT_SHORTEST] )
            {
                pStats->m_naFigure[YK_STAT_SHORTEST] = nLength;
            }
            dTotal += nLength;
        }
    }
    pStats->m_fMean = pCtx->m_nVars == 0 ? 0 : (float) ( dTotal / pCtx->m_nVars );
    clsStats = (*pEnv)->FindClass( pEnv, YK_CLASS( "YKStatistics" ) );
    return (*pEnv)->NewObject( pEnv, clsStats, (*pEnv)->GetMethodID( pEnv, clsStats, "<init>", "(J)V" ),
                               (jlong) (intptr_t) pStats );
}

static YKStats *ykStats( JNIEnv *pEnv, jobject oThis )
{
    return (YKStats *) (intptr_t) (*pEnv)->GetLongField( pEnv, oThis, ykField( pEnv, oThis, "m_lContext", "J" ) );
}

JNIEXPORT void JNICALL Java_net_rim_compress_YKStatistics_dispose( JNIEnv *pEnv, jobject oThis )
{
    free( ykStats( pEnv, oThis ) );
    (*pEnv)->SetLongField( pEnv, oThis, ykField( pEnv, oThis, "m_lContext", "J" ), 0 );
}

JNIEXPORT jfloat JNICALL Java_net_rim_compress_YKStatistics_getMeanSymbolLength( JNIEnv *pEnv, jobject oThis )
{
    return ykStats( pEnv, oThis )->m_fMean;
}

#define YK_FIGURE( sGetter, nFigure ) \
    JNIEXPORT jint JNICALL Java_net_rim_compress_YKStatistics_##sGetter( JNIEnv *pEnv, jobject oThis ) \
    { \
        return ykStats( pEnv, oThis )->m_naFigure[nFigure]; \
    }

YK_FIGURE( getStartSymbolLength, YK_STAT_S0LENGTH )
YK_FIGURE( getStartSymbolNullCount, YK_STAT_S0NULLS )
YK_FIGURE( getSymbolCount, YK_STAT_SYMBOLS )
YK_FIGURE( getShortestSymbolLength, YK_STAT_SHORTEST )
YK_FIGURE( getLongestSymbolLength, YK_STAT_LONGEST )
YK_FIGURE( getInputByteCount, YK_STAT_INPUT )
YK_FIGURE( getOutputByteCount, YK_STAT_OUTPUT )
YK_FIGURE( getYKEncodedByteCount, YK_STAT_ENCODED )
YK_FIGURE( getPassthroughByteCount, YK_STAT_PASSTHROUGH )
YK_FIGURE( getSideInfoByteCount, YK_STAT_SIDEINFO )
YK_FIGURE( getContextMapByteCount, YK_STAT_CONTEXTMAP )
