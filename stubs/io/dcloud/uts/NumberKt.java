// Stand-in for the app runtime's io.dcloud.uts library: the static form of the script number
// operators (NumberKt.xxx(a, b)); every Number is taken as a double.
package io.dcloud.uts;

public final class NumberKt {
    private NumberKt() {}

    public static Number plus(Number a, Number b) { return a.doubleValue() + b.doubleValue(); }

    public static Number minus(Number a, Number b) { return a.doubleValue() - b.doubleValue(); }

    public static Number times(Number a, Number b) { return a.doubleValue() * b.doubleValue(); }

    public static Number div(Number a, Number b) { return a.doubleValue() / b.doubleValue(); }

    public static Number rem(Number a, Number b) { return a.doubleValue() % b.doubleValue(); }

    public static int compareTo(Number a, Number b) {
        double x = a.doubleValue();
        double y = b.doubleValue();
        return x < y ? -1 : (x > y ? 1 : 0);
    }

    public static boolean numberEquals(Number a, Number b) { return a.doubleValue() == b.doubleValue(); }
}
