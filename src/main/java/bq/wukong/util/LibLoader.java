/*
 * Wraps loading a native library by absolute file path or by name, printing RuntimeException and
 * UnsatisfiedLinkError messages to stderr instead of propagating them.
 */
package bq.wukong.util;

public class LibLoader {

    public static void soLoad(String filePath) {
        try {
            System.load(filePath);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            System.err.println("Failed to load shared library: " + e.getMessage());
        }
    }

    public static void soLoadlibrary(String libName) {
        try {
            System.loadLibrary(libName);
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            System.err.println("Failed to load shared library: " + e.getMessage());
        }
    }

}
