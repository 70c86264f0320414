// Stand-in for the consent SDK's form error handed to the app's consent listener.
package consent;

public final class ConsentError {
    public final int code;
    public final String message;
    public ConsentError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
