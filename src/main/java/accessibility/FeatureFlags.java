package accessibility;

public class FeatureFlags {
    /**
     * Global switch, on by default; it is static and non-final, so any caller can change it at
     * runtime.
     */
    public static boolean enabled = true;

    /**
     * Turns on the HTTP client's debug logging (MyApp). Off for release builds.
     */
    public static final boolean ENABLE_DEBUG_LOG = false;
}
