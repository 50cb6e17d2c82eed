package net.idik.lib.cipher.so;

/**
 * Stand-in for the class that the cipher.so build plugin generates to hide the app's strings.
 * It holds no value: each method returns the system property of the same name with a "cipher."
 * prefix (cipher.url, cipher.url2, ...), or null when it is unset.
 */
public class CipherClient {

    private static String value(String name) {
        return System.getProperty("cipher." + name);
    }

    /** The server URL. */
    public static String url() {
        return value("url");
    }

    /** The update service URL. */
    public static String url2() {
        return value("url2");
    }

    /** The part of the server URL that marks a listed host. */
    public static String url3() {
        return value("url3");
    }

    /** The MAG lookup prefix; the MAC is appended to it. */
    public static String url4() {
        return value("url4");
    }
}
