// Stand-in for the consent SDK's info-update success listener.
package d3;

public interface b_2 {
    void b();
}
