/*
 * Builds a table of script nodes from a resource stream. After skipping a twelve-byte header, it
 * reads an entry count, then an id and a type byte for each entry; the type byte picks which
 * action class is built from that id with the same loader and context.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ActionList
{
  final ScriptNode[] entries;

  public ActionList(int paramInt, ResourceLoader paramResourceLoader, ScriptContext paramScriptContext)
    throws IOException
  {
    DataInputStream localDataInputStream = paramResourceLoader.openStream(paramInt);

    localDataInputStream.readInt();
    localDataInputStream.readInt();
    localDataInputStream.readInt();

    // The count is one unsigned byte, so there are 0 to 255 entries.
    this.entries = new ScriptNode[localDataInputStream.readUnsignedByte()];

    for (int i = 0; i < this.entries.length; i++)
    {
      int j = localDataInputStream.readInt();
      int k = localDataInputStream.readUnsignedByte();
      ScriptNode node;
      switch (k)
      {
      case 0:
        node = new ScriptNode(new TextAction(j, paramResourceLoader, paramScriptContext));
        break;
      case 1:
        node = new ScriptNode(new MapReader(j, paramResourceLoader, paramScriptContext));
        break;
      case 2:
        node = new ScriptNode(new SoundAction(j, paramResourceLoader, paramScriptContext));
        break;
      case 3:
        node = new ScriptNode(new TileGrid(j, paramResourceLoader, paramScriptContext));
        break;
      // Unknown type codes leave a null slot, so readers of entries must expect nulls.
      default:
        node = null;
        break;
      }
      this.entries[i] = node;
    }
  }
}
