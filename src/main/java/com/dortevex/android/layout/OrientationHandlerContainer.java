/*
 * Lets a component hand out its ScreenOrientationHandler to other code.
 */
package com.dortevex.android.layout;

public interface OrientationHandlerContainer {

    public ScreenOrientationHandler getScreenOrientationHandler();
    
}
