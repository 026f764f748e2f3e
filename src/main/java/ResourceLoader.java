import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the game's data by int id: resource /d/ followed by the id, in the jar.
 */
public final class ResourceLoader {
    public final DataInputStream openStream(int id) throws IOException {
        InputStream in = getClass().getResourceAsStream("/d/" + id);
        if (in == null) {
            throw new IOException("no resource " + id);
        }
        return new DataInputStream(in);
    }
}
