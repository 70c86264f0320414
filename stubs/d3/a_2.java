// Stand-in for the consent SDK's info-update failure listener.
package d3;

public interface a_2 {
    void a(c_2 error);
}
