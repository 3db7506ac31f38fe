/*
 * State that can be written to a data stream and read back in the same layout.
 */
package dorlerel.pinball.recording;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Recordable {
    public void serialize(DataOutput dos) throws IOException;

    public void deserialize(DataInput dis) throws IOException;
}
