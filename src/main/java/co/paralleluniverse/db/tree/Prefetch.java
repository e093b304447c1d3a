/*
 * A holder of two constants, 128 and 2, that cannot be instantiated.
 */
package co.paralleluniverse.db.tree;

class Prefetch
{
  public static final int CACHE_LINE_SIZE = 128;
  
  public static final int OUTSTANDING_LINES = 2;
  
  private Prefetch() {}
}
