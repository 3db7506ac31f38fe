/*
 * Configures a cube map creator that optionally shrinks the image and then applies an exponential
 * blur controlled by shininess. Both settings go into the key postfix, so different settings are
 * kept apart.
 */
package dorlerel.pinball.rendering.effects;

import dorlerel.engine3d.util.ImageCubemap;
import dorlerel.pinball.rendering.CubeMapCreator;

public class DiffuseEnvironmentMapCreator extends CubeMapCreator {

	private final int size;
	private final float shininess;
	
	public DiffuseEnvironmentMapCreator(String image) {
		this(image, 0);
	}

	public DiffuseEnvironmentMapCreator(String image, int size) {
		this(image, size, 5f);
	}
	
	public DiffuseEnvironmentMapCreator(String image, float shininess) {
		this(image, 0, shininess);
	}

	public DiffuseEnvironmentMapCreator(String image, int size, float shininess) {
		super(image);
		this.size = size;
		this.shininess = shininess;
	}

	@Override
	protected String getKeyPostfix() {
		return "diffusemap:" + size + "-" + shininess;
	}
	
	@Override
	protected void process(ImageCubemap cubemap) {
		// A size of 0 keeps the original size; resizing first makes the blur run on the smaller
		// image.
		if (size != 0) {
			cubemap.resize(size);
		}
		cubemap.exponentialBlur(shininess);
	}
}
