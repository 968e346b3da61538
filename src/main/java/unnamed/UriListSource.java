package unnamed;

import android.net.Uri;
import androidx.media3.common.ParserException;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Source holding one uri and a list of uris. The list is kept as an ImmutableList.
 */
public class UriListSource extends ParserException {
    public final Uri uri;
    public final ImmutableList uris;

    public UriListSource(String name, Uri uri, List<Uri> list) {
        super(name, null, false, 1);
        this.uri = uri;
        this.uris = ImmutableList.copyOf(list);
    }
}
