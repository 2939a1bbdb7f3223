/*
 * Loads native libraries through a replaceable static loader, System.loadLibrary by default; an
 * UnsatisfiedLinkError is printed and swallowed, so callers get no failure signal.
 */
package animation.image;

public class NativeLoader {

    public static volatile LibraryLoader loader = new SystemLibraryLoader();

    public static void loadLibrary(String name) {
        try {
            loader.load(name);
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
        }
    }

    public static class SystemLibraryLoader implements LibraryLoader {
        @Override
        public void load(String name) {
            System.loadLibrary(name);
        }
    }
    public interface LibraryLoader {
        void load(String name);
    }
}
