/* Stand-in server (see StandInServer): uploaded image bytes, served back at the paths the app reads. */
package photoserver;

import java.util.concurrent.ConcurrentHashMap;

public final class Files {
    private static final ConcurrentHashMap<String, byte[]> FILES = new ConcurrentHashMap<>();

    private Files() {
    }

    /** Stores bytes under a path below /photoFirend/, e.g. "images/u1.jpg" or "uploadImages/signIn_images/3/a.jpg". */
    public static void put(String path, byte[] bytes) {
        FILES.put(path, bytes);
    }

    public static byte[] get(String path) {
        return FILES.get(path);
    }
}
