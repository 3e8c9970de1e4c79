package app.debug;

public abstract class DebugFlags {

    public static boolean isEnabled(DebugFlag flag) {
        return flag.enabled;
    }
}
