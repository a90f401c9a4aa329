package de.evlator.ui;

/** 
 * API contract for classes that will be providing feedback from observable scroll views. 
 **/  

public interface ScrollViewListener {

    /**
     * Called with the new scroll position (x, y) and the previous one (oldx, oldy).
     */
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
       
}
