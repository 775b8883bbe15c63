package com.ralnotor.troposphere.interfaces;

/**
 * Takes the back key (and the home arrow) while it is the activity's current back handler.
 */
public interface BackHandler {
    void backPressed();
}
