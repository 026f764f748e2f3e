import java.io.DataInputStream;
import java.io.IOException;

/**
 * A line of a scene script: resource id holds it as one UTF string.
 */
public final class TextAction {
    String text;

    public TextAction(int id, ResourceLoader loader, ScriptContext context) throws IOException {
        DataInputStream in = loader.openStream(id);
        text = in.readUTF();
        in.close();
    }
}
