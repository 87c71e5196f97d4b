package unnamed;

import java.io.IOException;

/** A location source could not be made; carries the provider's message. */
public final class GpsException extends IOException {

    /**
     * An IOException, so callers that catch IOException handle it too.
     */
    public GpsException( final String message ) {
        super( message );
    }
}
