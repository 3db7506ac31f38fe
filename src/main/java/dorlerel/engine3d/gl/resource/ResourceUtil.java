/*
 * Opens resources by name, looking first in a resources directory relative to the working
 * directory and then on the classpath. A lookup that finds nothing throws
 * ResourceNotFoundException, while read errors are printed and whatever was read so far is
 * returned.
 */
package dorlerel.engine3d.gl.resource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * A file under resources wins over a classpath entry of the same name; if opening it fails,
     * the error is printed and the classpath is tried instead.
     */
    public static InputStream getResource(String name) {
        File file = new File("resources", name);
        if (file.exists()) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        InputStream in = ResourceUtil.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new ResourceNotFoundException(name);
        }
        return in;
    }

    /**
     * Reads only from the classpath, so files under the resources directory are not consulted
     * here; the stream is copied into memory 1024 bytes at a time.
     */
    public static byte[] getResourceBytes(String name) {
        InputStream in = ResourceUtil.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new ResourceNotFoundException(name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    /**
     * Uses the platform default charset and ends every line with a newline, so the text a\r\nb
     * comes back as a\nb\n.
     */
    public static String getResourceText(String name) {
        BufferedReader in = new BufferedReader(new InputStreamReader(getResource(name)));
        StringBuilder sb = new StringBuilder();
        try {
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line).append('\n');
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns the path without checking that it exists.
     */
    public static File getResourceFile(String name) {
        return new File("resources", name);
    }

}
