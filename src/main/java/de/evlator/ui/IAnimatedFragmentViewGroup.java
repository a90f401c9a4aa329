/*
 * Declares getters and setters for a fraction along X and along Y.
 */
package de.evlator.ui;

public interface IAnimatedFragmentViewGroup {
	float getXFraction();
	float getYFraction();
	void setXFraction(float xFraction);
	void setYFraction(float yFraction);
}
