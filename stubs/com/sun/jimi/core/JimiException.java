// Stand-in for an outside library (the Jimi image I/O toolkit) that no package registry serves.
// It holds only the members this program uses.
package com.sun.jimi.core;

/**
 * Thrown when an image can not be read or written, for example because no ImageIO plug-in on the
 * class path handles its format.
 */
public class JimiException extends Exception {

    public JimiException(String message) {
        super(message);
    }

    public JimiException(String message, Throwable cause) {
        super(message, cause);
    }
}
