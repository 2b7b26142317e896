/**
 * Holds package-wide switches as static fields that any class in the package can read or change:
 * eleven booleans, two levels starting at 2 and a counter starting at zero.
 */
final class FeatureFlags
{
    static boolean enabledA = true;
    static int levelB = 2;
    static int counterC = 0;
    static boolean enabledD = true;
    static boolean enabledE = true;
    static boolean disabledF = false;
    static boolean enabledG = true;
    static int levelH = 2;
    static boolean enabledI = true;
    static boolean disabledJ = false;
    static boolean enabledK = true;
    static boolean disabledL = false;
    static boolean disabledM = false;
    static boolean disabledN = false;
}
