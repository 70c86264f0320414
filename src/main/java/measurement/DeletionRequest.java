package measurement;

import android.net.Uri;

import java.time.Instant;
import java.util.List;

/** Which registrations to delete: by origin or site, within [start, end). */
public final class DeletionRequest {
    public List<Uri> originUris, domainUris;
    public Instant start, end;
}
