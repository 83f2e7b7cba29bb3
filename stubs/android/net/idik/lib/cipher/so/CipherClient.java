// Stand-in for the CipherClient class that cipher.so generates at build time to hide the app's
// strings. It hides nothing: both backends are the stub server in stubs/, whose base URL is the
// system property "backend.url" (this machine's port 8080 by default).
package net.idik.lib.cipher.so;

public final class CipherClient {

    private CipherClient() {
    }

    public static String getCommonInHouseAdDomain() {
        return backend();
    }

    public static String getMyPath() {
        return backend();
    }

    private static String backend() {
        return System.getProperty("backend.url", "http://localhost:8080/");
    }
}
