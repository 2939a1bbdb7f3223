/*
 * Maps an id, name and location to an android Uri.
 */
package app.download4;

import android.net.Uri;

public interface UriResolver {

    Uri resolve(int id, String name, String location);
}
