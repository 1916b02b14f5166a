package nl.vallelix.vallelix;

/** Build constants (hand-written: this build has no Android Gradle plugin to generate them). */
public final class BuildConfig {
    public static final int DATABASE_VERSION = 1;

    private BuildConfig() {
    }
}
