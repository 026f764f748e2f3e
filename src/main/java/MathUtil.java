/*
 * Supplies fixed-point maths and bitmap-font number drawing: a 256-step sine table scaled to 1024,
 * a 48-bit linear congruential random generator, a spline interpolator and a right-to-left tiler.
 * init must run before sine or cosine, because the table is built there; nextRandom and
 * nextBounded advance the same seed. drawNumber first measures sign, digits and suffix, then
 * shifts x by the anchor and draws glyph by glyph, using font frames 0-9 for digits and higher
 * frames for sign and suffix. Number strings are cached: 0 to 60 up front, larger values in a
 * small most-recent-first list.
 */
import javax.microedition.lcdui.Graphics;

public final class MathUtil {
  public static void init(){
    // Uses java.util.Random's multiplier and 48-bit mask, seeded from the clock.
    seed = (System.currentTimeMillis() ^ 0x5DEECE66DL)
        & ((1L << 48) - 1);

    // Sine table scaled to 1024, built by incremental rotation
    if(sineTable == null){
      sineTable = new short[256];
      int sin = 0;
      int cos = 1024;
      int i = 0;
      while(i < 256){
        sineTable[i] = (short) sin;
        // Each step rotates by about 25/1024 radian, so 256 steps make about one full turn;
        // updating cos before sin keeps the amplitude near 1024. From sin=0, cos=1024, entry 1
        // becomes 25.
        cos -= (sin * 25) >> 10;
        sin += (cos * 25) >> 10;

        ++i;
      }
    }
  }

  public static final int sine(int val){
    // Masking wraps any angle, negatives included, into one 256-unit turn.
    return sineTable[val & 255];
  }

  public static final int cosine(int val){
    // A quarter turn is 64 units, so cosine reads the table 64 steps ahead.
    return sine(val + (256 >> 2));
  }

  public static final int nextRandom(){
    seed = (seed * 0x5DEECE66DL + 0xBL)
        & ((1L << 48) - 1);
    // Bits 16 to 39 of the state give a value in 0..16777215, never negative.
    return (int) (seed >>> 16) & 0xffffff;
  }

  public static final int nextBounded(int bound){
    seed = (seed * 0x5DEECE66DL + 0xBL)
        & ((1L << 48) - 1);
    // A bound of zero throws ArithmeticException.
    return ((int) (seed >>> 16) & 0xffffff) % bound;
  }

  // Catmull-Rom style spline through p1..p2; t, t2, t3 are the powers of the parameter
  public static int interpolate(int p0, int p1, int p2, int p3, int t, int t2, int t3) {
    // t, t2 and t3 are scaled by 256, which the final /2 >> 8 removes; with t=0 the result is
    // exactly p1.
    return (((p1 * 2) << 8) + (-p0 + p2) * t
        + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
        + (-p0 + 3 * p1 - 3 * p2 + p3) * t3) / 2 >> 8;
  }

  public static void drawTiled(Graphics g, BitmapFont font, int x, int y, int size) {
    int i, w = font.getWidth();
    // Running to size + w covers size even when it is not a multiple of w: w=16, size=40 draws at
    // 0, 16, 32, 48.
    for ( i = 0; i < size + w; i += w ) {
      font.draw( g, i, y );
    }
  }

  private static long seed;
  private static short[] sineTable = null;
  private static int[] cachedValues;
  private static String[] cachedStrings;
  private static String[] smallNumberStrings;
  private static boolean found;
  private static int cacheSize = 10;

  public static int toWorld(int ratio) {
    // Scales by 256/15, so 15 becomes 256.
    return (ratio << 8) / 15;
  }
  public static int drawNumber(Graphics g, BitmapFont font, int num, int space, char suffix, boolean isSigned, int x, int y, int anchor) {
    if ( cachedStrings == null ) {
      cachedStrings = new String[ cacheSize ];
    }
    if ( cachedValues == null ) {
      cachedValues = new int[ cacheSize ];
    }
    if ( smallNumberStrings == null ) {
      smallNumberStrings = new String[ 61 ];
      for ( int idx = 0; idx < smallNumberStrings.length; idx++ ) {
        smallNumberStrings[ idx ] = Integer.toString( idx );
      }
    }

    found = false;
    int absNum = Math.abs( num );
    String str = cachedStrings[0];

    // Values 0 to 60 use the prebuilt strings and never touch the cache.
    if ( absNum < smallNumberStrings.length ) {
      str = smallNumberStrings[ absNum ];
    } else {

      for ( int idx = 0; idx < cacheSize && !found; idx++ ) {
        if (cachedValues[idx]==absNum) {
          str = cachedStrings[idx];
          found = true;
        }
      }

      if ( !found ) {
        str = Integer.toString( absNum );

        // On a miss, entries shift down one slot, dropping the oldest, and the new string goes to
        // slot 0.
        for ( int idx = cacheSize-1; idx > 0; idx-- ) {
          cachedValues[ idx ] = cachedValues[ idx-1 ];
          cachedStrings[ idx ] = cachedStrings[ idx-1 ];
        }

        cachedValues[ 0 ] = absNum;
        cachedStrings[ 0 ] = str;
      }
    }

    int i = 0;
    int strLen = str.length();
    Frame frame;

    while ( --strLen >= 0 ) {
      // Subtracting '0' maps each digit character to frames 0-9.
      font.setFrame( str.charAt( strLen ) - '0' );
      frame = font.getFrame( 0 );
      i += frame.width;
    }

    if ( suffix == 'x' ) {
      font.setFrame( xCharIndex );
      frame = font.getFrame( 0 );
      i += frame.width;
    } else if ( suffix == 's' ) {
      font.setFrame( sCharIndex );
      frame = font.getFrame( 0 );
      i += frame.width;
    } else if ( suffix == 'p' ) {
      font.setFrame( pCharIndex );
      frame = font.getFrame( 0 );
      i += frame.width;
    }

    if ( isSigned ) {
      if ( num >= 0 ) {
        font.setFrame( plusIndex );
      } else {
        font.setFrame( minusIndex );
      }
      frame = font.getFrame( 0 );
      i += frame.width;
    }

    // startX stays -1 unless right-anchored, where the return value is the left edge rather than
    // the end x.
    int startX = -1;
    if ( ( anchor & Graphics.HCENTER ) != 0 ) {
      x -= ( i >> 1 );
    } else if ( ( anchor & Graphics.RIGHT ) != 0 ) {
      startX = x -= i;
    }

    if ( ( anchor & Graphics.TOP ) != 0 ) {
      y += font.getHeight();
    } else if (( anchor & Graphics.VCENTER ) != 0 ) {
      y += font.getHeight() >> 1;
    }


    if ( isSigned ) {
      if ( num >= 0 ) {
        font.setFrame( plusIndex );
      } else {
        font.setFrame( minusIndex );
      }
      font.draw( g, x, y );
      frame = font.getFrame( 0 );
      x += frame.width;
    }

    num = Math.abs( num );
    i = 1;

    // Finds the largest power of ten not above num: 305 gives 100, so digits 3, 0, 5 are drawn.
    while ( i * 10 <= num ) {
      i *= 10;
    }

    int digit;
    while ( i != 0 ) {
      digit = num/i;
      font.setFrame( digit );
      frame = font.getFrame( 0 );
      int sw = frame.width;
      font.draw( g, x, y );
      x += sw;
      num -= digit*i;
      i /= 10;
    }

    if ( suffix != ' ' ) {
      if ( suffix == 'x' ) {
        font.setFrame( xCharIndex );
      } else if ( suffix == 's' ) {
        font.setFrame( sCharIndex );
      } else if ( suffix == 'p' ) {
        font.setFrame( pCharIndex );
      }
      // Only indices above 9 are suffix glyphs. Otherwise the frame left set is the last digit.
      if ( font.getFrameIndex() > 9 ) {
        font.draw( g, x, y );
        frame = font.getFrame( 0 );
        x += frame.width;
      }
    }

    if ( startX == -1 ) {
      return x;
    } else {
      return startX;
    }
  }

  /**
   * Sign and suffix glyphs sit after digit frames 0-9.
   */
  private static int plusIndex = 11;
  private static int minusIndex = 11;
  private static int sCharIndex = 12;
  private static int pCharIndex = 13;
  private static int xCharIndex = 10;
}
