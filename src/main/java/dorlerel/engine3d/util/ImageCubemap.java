/*
 * Holds a six-face cubemap as packed ARGB ints or as four floats per texel, and offers blurs,
 * resampling and direction lookups over it. The constructors load six square images and keep them
 * in int form. Float-based operations need convertToFloat to run first, and getData needs
 * convertToInt to have run afterwards. The box and Gaussian blurs treat four faces that share an
 * axis as one continuous strip and blur rows across it, rotating faces so their edges line up. The
 * exponential blurs rebuild every texel from a weighted sum of samples that lookup fetches from
 * the current faces.
 */
package dorlerel.engine3d.util;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.lwjgl.util.vector.Vector3f;

/**
 * Every method assumes square faces with edge length size and works on all six faces in the order
 * -X, +X, -Y, +Y, -Z, +Z that getVector and lookup use.
 */
public class ImageCubemap {
    /**
     * Each entry holds exactly one non-null array, either argbInt or argbFloat, depending on the
     * last conversion.
     */
    private final CubeSide[] sides = new CubeSide[6];
    /**
     * Read by every CubeSide constructor and pixel loop, so it must match the current faces'
     * dimensions.
     */
    private int size;

    public ImageCubemap(String path) throws IOException {
        BufferedImage[] cubemapImg = ImageUtil.loadImageResourceCubemap(path);
        // size must be set before any CubeSide is built, because the image constructor sizes its
        // array from it and asserts against it.
        size = cubemapImg[0].getWidth();
        for (int i = 0, sidesLength = sides.length; i < sidesLength; i++) {
            sides[i] = new CubeSide(cubemapImg[i]);
        }
    }

    public ImageCubemap(String dir, String ext) throws IOException {
        BufferedImage[] cubemapImg = ImageUtil.loadImageResourceCubemap(dir, ext);
        size = cubemapImg[0].getWidth();
        for (int i = 0, sidesLength = sides.length; i < sidesLength; i++) {
            sides[i] = new CubeSide(cubemapImg[i]);
        }
    }

    public int getSize() {
        return size;
    }

    /**
     * Returns the face's own int array, not a copy, and returns null while the faces are in float
     * form.
     */
    public int[] getData(int side) {
        return sides[side].argbInt;
    }

    /**
     * Each face belongs to the rings around two axes, so two perpendicular one-dimensional passes
     * give it a two-dimensional blur. The first pass blurs the original faces around each axis
     * separately. The second pass blurs each axis's input with results from the other two axes.
     */
    private void blur(int amount, BlurType blurType) {
        CubeSide[] sides = this.sides;
        CubeSide[] xBlur = blurAroundX(amount, sides, blurType);
        CubeSide[] yBlur = blurAroundY(amount, sides, blurType);
        CubeSide[] zBlur = blurAroundZ(amount, sides, blurType);

        // The null entries are the two faces the axis leaves out, which the blurAround methods
        // pass through untouched and never read.
        CubeSide[] xBlur2 = blurAroundX(amount, new CubeSide[]{
                null, null, zBlur[2], zBlur[3], yBlur[4], yBlur[5]
        }, blurType);
        CubeSide[] yBlur2 = blurAroundY(amount, new CubeSide[]{
                zBlur[0], zBlur[1], null, null, xBlur[4], xBlur[5]
        }, blurType);
        CubeSide[] zBlur2 = blurAroundZ(amount, new CubeSide[]{
                yBlur[0], yBlur[1], xBlur[2], xBlur[3], null, null
        }, blurType);

        // Face 0 takes Y after Z, face 2 takes Z after X, face 3 takes X after Z, and faces 4 and
        // 5 take Y after X, so every face ends up with two different axes.
        CubeSide[] blur = new CubeSide[]{
                yBlur2[0], yBlur2[1], zBlur2[2], xBlur2[3], yBlur2[4], yBlur2[5]
        };

        System.arraycopy(blur, 0, sides, 0, sides.length);
    }

    public void gaussianBlur(int amount) {
        blur(amount, BlurType.GAUSSIAN);
    }

    public void boxBlur(int amount) {
        blur(amount, BlurType.BOX);
    }

    /**
     * Each call to blurFace, whether direct or through blur4, averages 2*radius+1 texels with
     * equal weight along a row. radius must not exceed size, or a neighbour index runs past the
     * adjacent face. The local names follow the comments, not the axes.
     */
    public void gaussianBlur2(int radius) {
        CubeSide[] sides = this.sides;

        CubeSide top = sides[0],                // -X (0)
                bottom = sides[1],              // +X (1)
                left = sides[2],                // -Y (2)
                front = sides[3],               // +Y (3)
                right = sides[4],               // -Z (4)
                back = sides[5];                // +Z (5)

        // The rotated copies line up neighbouring edges so a row leaving one face continues into
        // the next. A rotation of 0 would return the same object.
        CubeSide topR = rotateFace(top, 1),
                bottomR = rotateFace(bottom, 3);
        CubeSide rightR = rotateFace(right, 1),
                frontR = rotateFace(front, 3),
                backR = rotateFace(back, 3);
        CubeSide leftR = rotateFace(left, 3);

        // These four results serve as neighbour sources in the later blur4 passes, not as final
        // faces.
        CubeSide left_ = blurFace(radius, topR, front, bottomR);
        CubeSide right_ = rotateFace(blurFace(radius, rightR, frontR, backR), 1);
        CubeSide bottom_ = blurFace(radius, topR, left, bottomR);
        CubeSide top_ = rotateFace(blurFace(radius, rightR, leftR, backR), 1);

        // The first ring uses no rotations and no separate neighbour sources, so each face borrows
        // from already-unblurred neighbours.
        CubeSide[] blurred0 = blur4(radius, new CubeSide[]{
                top, back, bottom, right
        }, new int[]{0, 0, 0, 0});

        CubeSide top1 = blurred0[0], bottom1 = blurred0[2],
                right1 = blurred0[3], back1 = blurred0[1];

        // This pass mixes first-pass results with original faces. The second array supplies the
        // texels read past each face's left and right edges.
        CubeSide[] blurred1 = blur4(radius, new CubeSide[]{
                right1, front, back1, left
        }, new CubeSide[]{
                right, left_, back, bottom_
        }, new int[]{3, 1, 1, 1});

        CubeSide right2 = blurred1[0],
                front2 = blurred1[1],
                left2 = blurred1[2],
                bottom2 = blurred1[3];

        // entries 0 and 2 are the same objects in both arrays, so blur4 reuses their rotation
        CubeSide[] blurred2 = blur4(radius, new CubeSide[]{
                top1, front2, bottom1, bottom2
        }, new CubeSide[]{
                top1, right_, bottom1, top_
        }, new int[]{3, 0, 1, 2});

        CubeSide rt = blurred2[0],
                rightR2 = blurred2[1],
                rightL2 = blurred2[2],
                top2 = blurred2[3];

        // Only results of the three blur4 passes reach the final faces.
        CubeSide[] blur = new CubeSide[]{
                rt, rightL2, top2, rightR2, right2, left2
        };

        System.arraycopy(blur, 0, sides, 0, sides.length);
    }

    /**
     * Blurs four faces as a ring. Face i reads its left overflow from the neighbour source of face
     * i-1 and its right overflow from face i+1, both wrapping modulo 4. Each face and its
     * neighbour source are rotated by rotation[i] quarter turns first, and the result is rotated
     * back afterwards.
     */
    private CubeSide[] blur4(int radius, CubeSide[] buffers, CubeSide[] topBottom, int[] rotation) {
        CubeSide[] rotated = new CubeSide[buffers.length];
        CubeSide[] rotatedTB = new CubeSide[buffers.length];

        for (int i = 0; i < rotated.length; i++) {
            rotated[i] = rotateFace(buffers[i], rotation[i]);
            // Identical objects share one rotated copy, which saves a second full-face copy.
            if (buffers[i] != topBottom[i]) {
                rotatedTB[i] = rotateFace(topBottom[i], rotation[i]);
            } else {
                rotatedTB[i] = rotated[i];
            }
        }

        CubeSide[] blurs = new CubeSide[buffers.length];
        for (int i = 0; i < blurs.length; i++) {
            blurs[i] = new CubeSide();
        }
        for (int i = 0; i < blurs.length; i++) {
            // With four faces, face 0 takes its left neighbour from index 3 and its right
            // neighbour from index 1.
            CubeSide buffer = blurFace(radius, rotatedTB[(i + blurs.length - 1) % blurs.length], rotated[i], rotatedTB[(i + blurs.length + 1) % blurs.length]);
            // (4 - r) % 4 undoes the earlier turn. For example, 3 turns are followed by 1, and 0
            // stays 0.
            blurs[i] = rotateFace(buffer, (4 - rotation[i]) % 4);
        }
        return blurs;
    }

    private CubeSide[] blur4(int radius, CubeSide[] buffers, int[] rotation) {
        return blur4(radius, buffers, buffers, rotation);
    }

    /**
     * The ring is faces 4, 3, 5, 2. Faces are turned by the inverse of rotation before blurring
     * and by rotation afterwards, so results keep their original orientation.
     */
    private CubeSide[] blurAroundX(int radius, CubeSide[] buffers, BlurType blurType) {
        CubeSide[] blurBuffers = new CubeSide[]{
                buffers[4], buffers[3], buffers[5], buffers[2]
        };
        int[] rotation = new int[]{1, 3, 3, 3};

        rotateBuffers(blurBuffers, rotation, true);

        CubeSide[] results = blur(radius, blurBuffers, blurType);

        rotateBuffers(results, rotation, false);
        // Faces 0 and 1 are returned as the same objects they came in as.
        return new CubeSide[]{
                buffers[0], buffers[1], results[3], results[1], results[0], results[2]
        };
    }

    /**
     * Faces 0, 5, 1 and 4 already line up, so no rotation is needed, and faces 2 and 3 pass
     * through.
     */
    private CubeSide[] blurAroundY(int radius, CubeSide[] buffers, BlurType blurType) {
        CubeSide[] blurBuffers = new CubeSide[]{
                buffers[0], buffers[5], buffers[1], buffers[4]
        };

        CubeSide[] results = blur(radius, blurBuffers, blurType);

        return new CubeSide[]{
                results[0], results[2], buffers[2], buffers[3], results[3], results[1]
        };
    }

    /**
     * The ring is faces 0, 3, 1, 2, with faces 4 and 5 passed through unchanged.
     */
    private CubeSide[] blurAroundZ(int radius, CubeSide[] buffers, BlurType blurType) {
        CubeSide[] blurBuffers = new CubeSide[]{
                buffers[0], buffers[3], buffers[1], buffers[2]
        };
        int[] rotation = new int[]{1, 0, 3, 2};

        rotateBuffers(blurBuffers, rotation, true);

        CubeSide[] results = blur(radius, blurBuffers, blurType);

        rotateBuffers(results, rotation, false);

        return new CubeSide[]{
                results[0], results[2], results[3], results[1], buffers[4], buffers[5]
        };
    }

    /**
     * Returns a face turned by rot quarter turns. With size 4 and rot 1, output row 0, column 0
     * comes from source row 0, column 3. A non-zero value other than 1, 2 or 3 yields an unrotated
     * copy.
     */
    private CubeSide rotateFace(CubeSide buffer, int rot) {
        float[] pixels = buffer.argbFloat;
        // For 0 the input object itself is returned, so the caller shares its pixel array.
        if (rot != 0) {
            CubeSide newBuffer = new CubeSide();
            float[] newPixels = newBuffer.argbFloat;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    int index = (y * size + x) * 4;

                    int sx = y * size + x;
                    if (rot == 1) {
                        sx = x * size + size - 1 - y;
                    } else if (rot == 2) {
                        sx = (size - 1 - y) * size + size - 1 - x;
                    } else if (rot == 3) {
                        sx = (size - 1 - x) * size + y;
                    }
                    int sourceIndex = sx * 4;

                    newPixels[index + 0] = pixels[sourceIndex + 0];
                    newPixels[index + 1] = pixels[sourceIndex + 1];
                    newPixels[index + 2] = pixels[sourceIndex + 2];
                    newPixels[index + 3] = pixels[sourceIndex + 3];
                }
            }
            return newBuffer;
        } else {
            return buffer;
        }
    }

    /**
     * Same mapping as rotateFace, but the replacement happens in place in the array slots. Slots
     * with an effective rotation of 0 keep their original object.
     */
    private void rotateBuffers(CubeSide[] buffers, int[] rotation, boolean inverse) {
        assert rotation.length == buffers.length;

        for (int i = 0; i < buffers.length; i++) {
            float[] pixels = buffers[i].argbFloat;
            int rot = inverse ? (4 - rotation[i]) % 4 : rotation[i];
            if (rot != 0) {
                CubeSide newBuffer = new CubeSide();
                float[] newPixels = newBuffer.argbFloat;
                for (int y = 0; y < size; y++) {
                    for (int x = 0; x < size; x++) {
                        int index = (y * size + x) * 4;

                        int sx = y * size + x;
                        if (rot == 1) {
                            sx = x * size + size - 1 - y;
                        } else if (rot == 2) {
                            sx = (size - 1 - y) * size + size - 1 - x;
                        } else if (rot == 3) {
                            sx = (size - 1 - x) * size + y;
                        }
                        int sourceIndex = sx * 4;

                        newPixels[index + 0] = pixels[sourceIndex + 0];
                        newPixels[index + 1] = pixels[sourceIndex + 1];
                        newPixels[index + 2] = pixels[sourceIndex + 2];
                        newPixels[index + 3] = pixels[sourceIndex + 3];
                    }
                }
                buffers[i] = newBuffer;
            }
        }
    }

    /**
     * Every tap gets the same weight, and x is ignored.
     */
    private static float getBoxValue(float x, int length) {
        return 1.0F / length;
    }

    /**
     * Uses length, which is 2*radius+1, as the variance. The normalisation in blur cancels the
     * constant factor.
     */
    private static float getGaussianValue(float x, int length) {
        return (float) ((1.0 / Math.sqrt(2 * length * Math.PI)) * Math.exp(-(x * x) / (2 * length)));
    }

    /**
     * Blurs rows across four faces laid side by side as one strip 4*size texels wide that wraps
     * from face 3 back to face 0. Output goes into freshly zeroed faces, so the inputs are never
     * modified.
     */
    private CubeSide[] blur(int radius, CubeSide[] buffers, BlurType type) {
        CubeSide[] blurs = new CubeSide[buffers.length];
        for (int i = 0; i < blurs.length; i++) {
            blurs[i] = new CubeSide();
        }

        // For radius 1 the box weights are 1/3 each. The Gaussian weights, with variance 3,
        // normalise to roughly 0.314, 0.371 and 0.314.
        float[] weights = new float[radius * 2 + 1];
        float weightSum = 0;
        for (int i = 0; i <= radius * 2; i++) {
            switch (type) {
                case BOX:
                    weights[i] = getBoxValue(i - radius, weights.length);
                    break;
                case GAUSSIAN:
                    weights[i] = getGaussianValue(i - radius, weights.length);
                    break;
            }
            weightSum += weights[i];
        }
        // The weights are scaled so that they sum to 1.
        for (int i = 0; i < weights.length; i++) {
            weights[i] /= weightSum;
        }
        // Here dim is the strip width, not a per-texel stride.
        int dim = size * 4;

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < dim; x++) {
                for (int i = 0; i <= radius * 2; i++) {
                    // Adding dim keeps the index non-negative while radius is at most dim. With
                    // size 8, x 0 and offset -2, the index is 30, which reads face 3 at column 6.
                    int index = (x + (i - radius)) + dim;
                    int sourceBuffer = (index / size) % 4;
                    int sourceX = index % size;
                    int destBuffer = x / size;
                    for (int c = 0; c < 4; c++) {
                        float channel = buffers[sourceBuffer].argbFloat[(y * size + sourceX) * 4 + c] * weights[i];
                        int destIndex = (y * size + x % size) * 4 + c;
                        // Accumulates into the destination face at the same row and the column
                        // within that face.
                        blurs[destBuffer].argbFloat[destIndex] += channel;
                    }
                }
            }
        }

        return blurs;
    }

    /**
     * Box-blurs one face horizontally. Columns before 0 come from the right edge of left, and
     * columns past the end come from the left edge of right. All three faces must be in float
     * form.
     */
    private CubeSide blurFace(int radius, CubeSide left, CubeSide center, CubeSide right) {
        int dim = size;
        CubeSide blur = new CubeSide();
        for (int y = 0; y < dim; y++) {
            for (int x = 0; x < dim; x++) {
                for (int i = -radius; i <= radius; i++) {
                    int index = x + i;
                    CubeSide buffer;
                    if (index < 0) {
                        buffer = left;
                        index += dim;
                    } else if (index >= dim) {
                        buffer = right;
                        index -= dim;
                    } else {
                        buffer = center;
                    }
                    for (int c = 0; c < 4; c++) {
                        float channel = buffer.argbFloat[(y * dim + index) * 4 + c];
                        int bi = (y * dim + x % dim) * 4 + c;
                        // Each tap adds 1/(2*radius+1) of its value, so a uniform neighbourhood
                        // keeps its value.
                        blur.argbFloat[bi] += channel / (radius * 2 + 1);
                    }
                }
            }
        }
        return blur;
    }

    /**
     * Every face must be in int form, as the CubeSide assertion checks.
     */
    public void convertToFloat() {
        for (int i = 0; i < sides.length; i++) {
            sides[i] = sides[i].convertToFloat();
        }
    }

    public void convertToInt() {
        for (int i = 0; i < sides.length; i++) {
            sides[i] = sides[i].convertToInt();
        }
    }

    /**
     * The faces are resized while this.size still holds the old edge length, which CubeSide.resize
     * uses to step through the source. The field is updated only afterwards.
     */
    public void resize(int size) {
        for (int i = 0; i < sides.length; i++) {
            sides[i] = sides[i].resize(size);
        }
        this.size = size;
    }

    /**
     * For each output texel, sums every texel of all six faces, weighting each by its cosine to
     * the texel's direction raised to specularPower, divided by the cube of its distance from the
     * centre. Only texels with a positive dot product count. The cost grows with the square of the
     * texel count: 36*size^4 lookups in total, about 2.4 million for size 16.
     */
    public void exponentialBlur(final float specularPower) {
        final float[] sample = new float[4];
        final Vector3f tmp = new Vector3f();
        applyOperation(new Operation() {
            @Override
            public void process(float[] outputARGB, Vector3f direction) {
                // Alpha, index 0, is forced to 1, and only the three colour channels are averaged.
                outputARGB[0] = 1;
                outputARGB[1] = 0;
                outputARGB[2] = 0;
                outputARGB[3] = 0;
                float accumulation = 0;
                // Normalising the direction makes cds / length a cosine. getVector overwrites the
                // vector for each texel anyway.
                direction.normalise();
                for (int side = 0; side < 6; side++) {
                    for (int y = 0; y < size; y++) {
                        for (int x = 0; x < size; x++) {
                            getVector(side, x, y, tmp);
                            float cds = Vector3f.dot(tmp, direction);
                            if (cds > 0) {
                                float tmpLength = tmp.length();
                                // A texel further from the face centre covers less solid angle,
                                // which the division by length cubed accounts for.
                                float scale = (float) Math.pow(cds / tmp.length(), specularPower) / (tmpLength * tmpLength * tmpLength);
                                lookup(tmp, sample);
                                outputARGB[1] += sample[1] * scale;
                                outputARGB[2] += sample[2] * scale;
                                outputARGB[3] += sample[3] * scale;
                                accumulation += scale;
                            }
                        }
                    }
                }
                // Divides by the total weight, so the result is a weighted mean of the sampled
                // colours.
                outputARGB[1] /= accumulation;
                outputARGB[2] /= accumulation;
                outputARGB[3] /= accumulation;
            }
        });
    }

    /**
     * Estimates the same kind of weighted mean from 256 random directions per texel. Results
     * differ between runs. direction is not normalised here, so the weight is the raw dot product
     * raised to specularPower.
     */
    public void exponentialBlur2(final float specularPower) {
        final float[] sample = new float[4];
        final Vector3f tmp = new Vector3f();
        applyOperation(new Operation() {
            @Override
            public void process(float[] outputARGB, Vector3f direction) {
                final int samples = 256;
                outputARGB[0] = 1;
                outputARGB[1] = 0;
                outputARGB[2] = 0;
                outputARGB[3] = 0;
                float accumulation = 0;
                for (int i = 0; i < samples; i++) {
                    tmp.set(0, 0, 0);
                    // A zero vector cannot be normalised, so it is redrawn.
                    while (tmp.lengthSquared() == 0) {
                        tmp.x = RandomUtil.random(-1.0F, 1.0F);
                        tmp.y = RandomUtil.random(-1.0F, 1.0F);
                        tmp.z = RandomUtil.random(-1.0F, 1.0F);
                    }
                    tmp.normalise();

                    float cds = Vector3f.dot(tmp, direction);
                    // Mirroring puts every sample in the hemisphere around direction, so no sample
                    // is wasted.
                    if (cds < 0) {
                        tmp.scale(-1);
                        cds = -cds;
                    }

                    float scale = (float) Math.pow(cds, specularPower);

                    lookup(tmp, sample);
                    outputARGB[1] += sample[1] * scale;
                    outputARGB[2] += sample[2] * scale;
                    outputARGB[3] += sample[3] * scale;
                    accumulation += scale;
                }
                outputARGB[1] /= accumulation;
                outputARGB[2] /= accumulation;
                outputARGB[3] /= accumulation;
            }
        });
    }

    /**
     * Calls operation once per texel with that texel's direction and stores the four returned
     * floats in a new face.
     */
    private void applyOperation(Operation operation) {
        CubeSide[] newSides = new CubeSide[6];
        Vector3f direction = new Vector3f();
        float[] outputARGB = new float[4];
        for (int side = 0; side < 6; side++) {
            CubeSide img = new CubeSide();
            float[] pixels = img.argbFloat;
            int i = 0;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    getVector(side, x, y, direction);
                    operation.process(outputARGB, direction);
                    pixels[i++] = outputARGB[0];
                    pixels[i++] = outputARGB[1];
                    pixels[i++] = outputARGB[2];
                    pixels[i++] = outputARGB[3];
                }
            }
            newSides[side] = img;
        }
        // The new faces are installed only after all six are built, so lookup inside the operation
        // always reads the unchanged source faces.
        System.arraycopy(newSides, 0, sides, 0, 6);
    }

    /**
     * Maps texel (x, y) of a face to a point on the cube of half-width 1. Columns 0 and size-1
     * land exactly on the edges. size must be greater than 1, since size - 1 is the divisor. With
     * size 8 on face 5, texel (0, 0) gives (-1, 1, 1).
     */
    private void getVector(int side, int x, int y, Vector3f vec) {
        float nx = (float) (x) / (size - 1) * 2 - 1;
        float px = (float) (size - 1 - x) / (size - 1) * 2 - 1;
        float ny = (float) (y) / (size - 1) * 2 - 1;
        float py = (float) (size - 1 - y) / (size - 1) * 2 - 1;
        if (side / 2 == 0) {
            vec.y = py;
            if (side == 0) {
                vec.x = -1;
                vec.z = nx;
            } else {
                vec.x = 1;
                vec.z = px;
            }
        } else if (side / 2 == 1) {
            vec.x = nx;
            if (side == 2) {
                vec.y = -1;
                vec.z = py;
            } else {
                vec.y = 1;
                vec.z = ny;
            }
        } else {
            vec.y = py;
            if (side == 4) {
                vec.z = -1;
                vec.x = px;
            } else {
                vec.z = 1;
                vec.x = nx;
            }
        }
    }

    /**
     * Inverts getVector's mapping and picks the face through nearest-texel sampling. The faces
     * must be in float form. For direction (0, 0, 1) it picks face 5 at u = v = 0.5, which with
     * size 8 is texel (4, 4).
     */
    public void lookup(Vector3f direction, float[] result) {
        int xPos = 0, yPos = 2, zPos = 4;
        int side;
        float x = direction.x;
        float y = direction.y;
        float z = direction.z;

        float absX = (x < 0) ? -x : x;
        float absY = (y < 0) ? -y : y;
        float absZ = (z < 0) ? -z : z;

        float sc, tc;
        // The component with the largest magnitude picks the axis, and ties go to X, then Y. Its
        // sign picks the negative or the positive face.
        if ((absX >= absY) && (absX >= absZ)) {
            sc = -z / x;
            tc = y / absX;
            side = xPos + ((x < 0) ? 0 : 1);
        } else if (absY >= absZ) {
            sc = x / absY;
            tc = -z / y;
            side = yPos + ((y < 0) ? 0 : 1);
        } else {
            sc = x / z;
            tc = y / absZ;
            side = zPos + ((z < 0) ? 0 : 1);
        }
        // Maps face coordinates from the range -1 to 1 onto 0 to 1. v is flipped so that positive
        // tc lands at the top row.
        sc = (sc + 1) * 0.5f;
        tc = (-tc + 1) * 0.5f;
        sides[side].lookup(sc, tc, result);
    }

    private enum BlurType {
        BOX,
        GAUSSIAN
    }

    private interface Operation {
        void process(float[] outputARGB, Vector3f direction);
    }

    /**
     * Inner class that reads the enclosing size, so every constructor and method uses the current
     * edge length.
     */
    private class CubeSide {
        private final int[] argbInt;
        private final float[] argbFloat;

        /**
         * Creates a zeroed float face sized for the current size.
         */
        private CubeSide() {
            this.argbInt = null;
            this.argbFloat = new float[size * size * 4];
        }

        private CubeSide(BufferedImage image) {
            // The pixels are read as packed ARGB, one int per texel.
            assert image.getWidth() == size && image.getHeight() == size;
            this.argbInt = new int[size * size];
            image.getRGB(0, 0, size, size, this.argbInt, 0, size);
            this.argbFloat = null;
        }

        private CubeSide(int[] argbInt) {
            this.argbInt = argbInt;
            this.argbFloat = null;
        }

        private CubeSide(float[] argbFloat) {
            this.argbInt = null;
            this.argbFloat = argbFloat;
        }

        /**
         * Splits each packed int into four floats in the order alpha, red, green, blue, each from
         * 0 to 1.
         */
        public CubeSide convertToFloat() {
            assert argbInt != null;
            float[] result = new float[argbInt.length * 4];
            for (int i = 0; i < argbInt.length; i++) {
                int value = argbInt[i];
                result[i * 4 + 0] = (value >> 24 & 0xFF) / 255F;
                result[i * 4 + 1] = (value >> 16 & 0xFF) / 255F;
                result[i * 4 + 2] = (value >> 8 & 0xFF) / 255F;
                result[i * 4 + 3] = (value & 0xFF) / 255F;
            }
            return new CubeSide(result);
        }

        public CubeSide convertToInt() {
            assert argbFloat != null;
            int[] result = new int[argbFloat.length / 4];
            for (int i = 0; i < result.length; i++) {
                // Truncates rather than rounds, so 0.5 becomes 127. Channels are expected to stay
                // between 0 and 1.
                result[i] = ((int) (argbFloat[i * 4 + 0] * 255) << 24)
                        | ((int) (argbFloat[i * 4 + 1] * 255) << 16)
                        | ((int) (argbFloat[i * 4 + 2] * 255) << 8)
                        | (int) (argbFloat[i * 4 + 3] * 255);
            }
            return new CubeSide(result);
        }

        /**
         * Downsamples by averaging square blocks of texels. Both the source stride and the block
         * size come from the enclosing size.
         */
        public CubeSide resize(int destDim) {
            assert argbFloat != null;
            float[] result = new float[destDim * destDim * 4];
            // This is integer division, so 256 to 64 averages 4 by 4 blocks of 16 texels. When
            // destDim does not divide size, the leftover rows and columns are ignored.
            int scale = size / destDim;
            for (int y = 0; y < destDim; y++) {
                for (int x = 0; x < destDim; x++) {
                    for (int i = 0; i < 4; i++) {
                        float sum = 0;
                        for (int sx = 0; sx < scale; sx++) {
                            for (int sy = 0; sy < scale; sy++) {
                                sum += argbFloat[((y * scale + sy) * size + (x * scale + sx)) * 4 + i];
                            }
                        }
                        result[(y * destDim + x) * 4 + i] = sum / (scale * scale);
                    }
                }
            }
            return new CubeSide(result);
        }

        /**
         * Truncates u and v to a texel index, so this is nearest-texel sampling. The four values
         * come back in the stored order, alpha first.
         */
        public void lookup(float u, float v, float[] outputRGBA) {
            int x = (int) (u * size);
            int y = (int) (v * size);
            // A coordinate of exactly 1 would index one past the last texel, so it is clamped to
            // the last one.
            if (x == size) {
                x--;
            }
            if (y == size) {
                y--;
            }
            int index = (y * size + x) * 4;
            outputRGBA[0] = argbFloat[index];
            outputRGBA[1] = argbFloat[index + 1];
            outputRGBA[2] = argbFloat[index + 2];
            outputRGBA[3] = argbFloat[index + 3];
        }
    }
}
