package com.dalrorix.util;

/**
 * Is told of a choice made about a named item, such as a file that was opened.
 */
public interface ChoiceProcessor {

    /**
     * @param name the name of the item
     * @param choice what was done with it
     */
    void processChoice(String name, int choice);
}
