package measurement;

import android.net.Uri;
import android.view.InputEvent;

import java.util.List;

/** Attribution sources registered from a web page. */
public final class WebSourceRequest {
    public List<Uri> sourceUris;
    public Uri topOriginUri;
    public InputEvent inputEvent;
}
