package com.dalrorix;

/**
 * STAND-IN for the product's licence guard, which can't be had here. No licence can be had,
 * so the program is always restricted: what the guard protects, such as saving, is refused.
 */
public final class ProductGuard {

    private ProductGuard() {
    }

    /**
     * @return true: no licence is present
     */
    public static boolean isRestricted() {
        return true;
    }
}
