// Stand-in for the consent SDK's request parameters (the app sets none).
package z2;

public final class f_2 {}
