/*
 * Builds a deflate-compressed recording in memory. Each takeSnapshot writes a type byte and then
 * the object's data, and finish appends the end marker, closes the stream and returns the bytes.
 * An IOException from a snapshot is printed, not thrown.
 */
package dorlerel.pinball.recording;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

public class SaveRecord {
    private final ByteArrayOutputStream bos;
    private final DataOutputStream dos;

    public SaveRecord() {
        bos = new ByteArrayOutputStream();
        dos = new DataOutputStream(new DeflaterOutputStream(bos));
    }

    public byte[] finish() {
        try {
            dos.writeByte(-1); // the end marker LoadRecord.pollSnapshot() stops at
            // Closing flushes the deflater's pending output into bos. Without it, the returned
            // array would be incomplete.
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    public void takeSnapshot(RecordBlockType type, Recordable thing) {
        try {
            dos.writeByte(type.ordinal());
            // A null thing writes only the tag, as the one-argument overload does.
            if (thing != null)
                thing.serialize(dos);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void takeSnapshot(RecordBlockType type) {
        takeSnapshot(type, null);
    }
}
