import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sound of a scene script: resource id holds its MIME type as a UTF string, then the length and
 * bytes of the sound.
 */
public final class SoundAction {
    String type;
    byte[] data;

    public SoundAction(int id, ResourceLoader loader, ScriptContext context) throws IOException {
        DataInputStream in = loader.openStream(id);
        type = in.readUTF();
        data = new byte[in.readInt()];
        in.readFully(data);
        in.close();
    }
}
