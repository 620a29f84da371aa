/*
 * Publishes five constant int arrays, one per navigation element name, each a fixed ordered list
 * of integer ids holding one to nine entries.
 */
package androidx.navigation.common;

public final class R$styleable {
    public static final int[] NavAction = {16842960, 2130968891, 2130968945, 2130968955, 2130969107, 2130969342,
            2130969343, 2130969344, 2130969345};
    public static final int[] NavArgument = {16842755, 16843245, 2130968637, 2130969298};
    public static final int[] NavDeepLink = {16844014, 2130968578, 2130969244, 2130969630};
    public static final int[] NavGraphNavigator = {2130969449};
    public static final int[] Navigator = {16842753, 16842960};
}
