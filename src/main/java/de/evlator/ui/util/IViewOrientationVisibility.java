package de.evlator.ui.util;

/**
 * Views that show only in one orientation (Configuration.ORIENTATION_*); 0 shows in every one.
 */
public interface IViewOrientationVisibility {
	int getOrientationVisibility();
	void setOrientationVisibility(int orientationVisibility);
}
