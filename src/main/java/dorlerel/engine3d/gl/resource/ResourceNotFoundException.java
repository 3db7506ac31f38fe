/*
 * Unchecked exception raised when a named resource cannot be found.
 */
package dorlerel.engine3d.gl.resource;

public class ResourceNotFoundException extends RuntimeException {

    public ResourceNotFoundException(String name) {
        super("Resource not found: " + name);
    }

}
