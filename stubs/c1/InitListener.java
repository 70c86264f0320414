// Stand-in for the ads SDK's initialisation-complete listener (told on the main thread).
package c1;

public interface InitListener {
    void onInitComplete();
}
