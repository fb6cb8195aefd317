/*
 * Wraps one image as clipboard contents that offer only the standard image flavor. It hands over
 * the image itself when asked for that flavor.
 */
package com.dalrorix.util;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An image to put on the clipboard.
 */
public class ImageSelection implements Transferable, ClipboardOwner {

    private final Image image;

    public ImageSelection(Image image) {
        this.image = image;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        // Returns a new array on each call, so callers can't alter the flavor list.
        return new DataFlavor[] { DataFlavor.imageFlavor };
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.imageFlavor.equals(flavor);
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // Any other flavor is refused with the exception that the Transferable contract specifies.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }

    /** Nothing is kept for the clipboard, so nothing is to be let go. */
    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
}
