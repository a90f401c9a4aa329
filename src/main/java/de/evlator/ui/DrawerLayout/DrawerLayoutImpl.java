/*
 * One callback receiving insets as an Object plus a flag for drawing a status bar background.
 */
package de.evlator.ui.DrawerLayout;

interface DrawerLayoutImpl {

  void setChildInsets(Object insets, boolean drawStatusBarBackground);
}
