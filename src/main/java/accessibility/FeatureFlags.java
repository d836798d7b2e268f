package accessibility;

public class FeatureFlags {
    /**
     * Global switch, on by default; it is static and non-final, so any caller can change it at
     * runtime.
     */
    public static boolean enabled = true;
}
