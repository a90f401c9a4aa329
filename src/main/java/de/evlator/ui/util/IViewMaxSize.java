/*
 * Lets callers read and set a maximum width and height.
 */
package de.evlator.ui.util;

public interface IViewMaxSize {

  int getMaxWidth ();

  void setMaxWidth (int pMaxWidth);

  int getMaxHeight ();

  void setMaxHeight (int pMaxHeight);

}
