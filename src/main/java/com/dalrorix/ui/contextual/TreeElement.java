package com.dalrorix.ui.contextual;

/**
 * An element of the program's contextual trees.
 */
public class TreeElement {

    /** Set by the contextual trees; never set in this program. */
    public static boolean guardFlag = false;
}
