/*
 * Reads back a recording made by SaveRecord: the bytes are inflated and read as one-byte block
 * tags, each followed by the data of the Recordable it names. Callers must read blocks in the same
 * order and with the same types as they were written, since nothing else marks where a block ends.
 */
package dorlerel.pinball.recording;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class LoadRecord {
    private final DataInputStream dis;
    private final RecordedKeyboard keyboard;

    public LoadRecord(byte[] data) {
        keyboard = new RecordedKeyboard();
        // The stack is ByteArray, then Inflater, then DataInput, which undoes the deflate stream
        // SaveRecord writes.
        dis = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(data)));
    }

    public GameKeyboard getKeyboard() {
        return keyboard;
    }

    public void restoreSnapshot(Recordable thing) throws IOException
    {
        thing.deserialize(dis);
    }

    public void restoreSnapshot(RecordBlockType expectedType, Recordable thing) {
        try {
            RecordBlockType type = pollSnapshot();
            // Checked only when assertions are enabled. An IOException is rethrown
            // unchecked.
            assert(type == expectedType);
            thing.deserialize(dis);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void loadKeys() throws IOException {
        keyboard.deserialize(dis);
    }

    /**
     * Returns the block type whose ordinal equals the tag byte, or null at the -1 end marker that
     * SaveRecord.finish writes.
     */
    public RecordBlockType pollSnapshot() throws IOException {
        byte idx = dis.readByte();
        if (idx == -1)
            return null;
        return RecordBlockType.values()[idx];
    }
}
