package at.talbeno.iqdroid;

public final class BuildConfig {

    public static final boolean DEBUG = false;

}
