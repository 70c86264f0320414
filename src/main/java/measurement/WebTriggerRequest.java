package measurement;

import android.net.Uri;

import java.util.List;

/** Attribution triggers registered from a web page. */
public final class WebTriggerRequest {
    public List<Uri> triggerUris;
    public Uri destination;
}
