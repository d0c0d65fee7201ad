package app.text;

/**
 * String interning pool.
 * 
 * Caches strings by content to avoid creating duplicate String objects.
 *
 * Each hash slot holds one string; a different string with the same slot
 * replaces the cached one.
 */
public final class StringInterner
{
  /**
   * Masking in intern needs a power-of-two size; with 512 only the low nine hash bits pick the
   * slot.
   */
  private static final int TABLE_SIZE = 512; // Must be power of 2
  public final String[] table = new String[TABLE_SIZE];

  /**
   * Returns an interned String from the char array slice.
   * If the string already exists in the pool, returns the cached instance,
   * otherwise creates a new String and caches it.
   *
   * @param chars the source character array
   * @param offset starting position in the array
   * @param length number of characters to include
   * @return interned String
   */
  public String intern(char[] chars, int offset, int length)
  {
    // Compute hash code for the char slice
    int hash = 0;
    // Same 31-based hash as String.hashCode; int overflow wraps and does no harm.
    int end = offset + length;
    for (int i = offset; i < end; i++)
      hash = 31 * hash + chars[i];
    
    // Improve slot distribution to avoid collisions
    hash = hash ^ (hash >>> 20) ^ (hash >>> 12);
    // Spreads high bits into the low ones, since only the low bits choose the slot.
    hash = hash ^ (hash >>> 7) ^ (hash >>> 4);
    // The mask keeps the index in 0..511 even for a negative hash, e.g. -5 & 511 = 507.
    int index = hash & (TABLE_SIZE - 1);

    // Check if we already have this string cached
    String cached = table[index];
    if (cached != null && cached.length() == length)
    {
      int i;
      for (i = 0; i < length; i++)
        if (cached.charAt(i) != chars[offset + i])
          break;
      if (i == length)
        return cached;
    } // if
    // Create new string and cache it
    String created = new String(chars, offset, length);
    table[index] = created;
    return created;
  } // intern
} // StringInterner
