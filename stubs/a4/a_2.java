// Stand-in for the dependency-injection helper that rejects a second binding.
package a4;

public final class a_2 {
    public static void m() { throw new IllegalStateException("already bound"); }
}
