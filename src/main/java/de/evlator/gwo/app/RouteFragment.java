/*
 * Fragment that does nothing when its bottom back button is clicked.
 */
package de.evlator.gwo.app;

import android.view.View;

public class RouteFragment extends AbstractFragment
{
  @Override
  protected void onBottomBackClick(View v)
  {
  }
}
