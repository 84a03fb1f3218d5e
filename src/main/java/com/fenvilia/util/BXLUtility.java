/*
 * Copies part of a byte array into a new array through Arrays.copyOfRange.
 */
package com.fenvilia.util;

import java.util.Arrays;

public class BXLUtility
{

  private BXLUtility()
  {
  }

  public static byte[] copyOfRange(byte[] original, int from, int to)
  {
    return Arrays.copyOfRange(original, from, to);
  }
}
