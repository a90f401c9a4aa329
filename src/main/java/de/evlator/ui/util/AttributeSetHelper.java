/*
 * Keeps a sorted, duplicate-free set of attribute ids. An index from indexOf is then that
 * attribute's position in the TypedArray from obtainStyledAttributes.
 */
package de.evlator.ui.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Arrays;

public class AttributeSetHelper {

  private int[] aAttributes;

  /**
   * Sorts the caller's array in place and keeps that same array when there are no duplicates.
   * Example: {5, 3, 5} sorts to {3, 5, 5}, the second 5 is dropped, and {3, 5} is copied out.
   */
  public AttributeSetHelper (final int... pAttributes) {
    super ();
    if (pAttributes != null) {
      int aLength = pAttributes.length;
      Arrays.sort (pAttributes);
      for (int i = 1; i < aLength; ++i)
        if (pAttributes[i] == pAttributes[i - 1]) {
          // Shifts the tail left over the duplicate. i steps back so the moved value is compared
          // again.
          System.arraycopy (pAttributes, i + 1, pAttributes, i, aLength - i - 1);
          --aLength;
          --i;
        }
      if (aLength != pAttributes.length) {
        aAttributes = new int[aLength];
        System.arraycopy (pAttributes, 0, aAttributes, 0, aLength);
      } else
        aAttributes = pAttributes;
    } else
      aAttributes = new int[0];
  }

  /**
   * Re-sorting can move existing attributes, so indices from earlier indexOf calls may change.
   */
  public void add (final int pAttribute) {
    if (Arrays.binarySearch (aAttributes, pAttribute) < 0) {
      final int[] aTemp = new int[aAttributes.length + 1];
      System.arraycopy (aAttributes, 0, aTemp, 0, aAttributes.length);
      aTemp[aTemp.length - 1] = pAttribute;
      Arrays.sort (aTemp);
      aAttributes = aTemp;
    }
  }

  public int indexOf (final int pAttribute) {
    return Arrays.binarySearch (aAttributes, pAttribute);
  }

  @SuppressLint("Recycle")
  public TypedArray obtainStyledAttributes (final Context pContext, final AttributeSet pAttrs) {
    // The caller must recycle the returned TypedArray.
    return pContext.obtainStyledAttributes (pAttrs, aAttributes);
  }
}
