/*
 * Builds a static pinball table object from vertex tables written out in code, and reacts when a
 * ball strikes it. The constructor turns those tables into a body mesh and two eye meshes, each
 * cached through Mesh.get. It places them as one combined mesh, gives body and eyes one appearance
 * each, and gives the body alone to the physics engine as a concave collider. ballHit plays a
 * positioned sound and raises a DUCK event unless the table is tilted or the short cooldown in
 * hitTimer is still running. update drains that cooldown, and serialize and deserialize carry it
 * after the superclass state.
 */
package dorlerel.pinball.world.table.objects;

import com.bulletphysics.linearmath.MatrixUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.vecmath.Matrix3f;

import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.Triangle;
import dorlerel.engine3d.mesh.Vertex;
import dorlerel.engine3d.util.ColorRGB;
import dorlerel.engine3d.util.ColorRGBA;
import dorlerel.pinball.physics.PhysicsEngine;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.rendering.appearances.MultiAppearance;
import dorlerel.pinball.rendering.materials.DiffuseEnvironmentMaterial;
import dorlerel.pinball.rendering.materials.SharpReflectiveMaterial;
import dorlerel.pinball.sounds.SoundSource;
import dorlerel.pinball.world.PinballEventController;
import dorlerel.pinball.world.StaticWorldObject;
import dorlerel.pinball.world.objects.Ball;

import org.lwjgl.util.vector.Vector3f;

/**
 * Collidable supplies the ballHit callback. StaticWorldObject is the base whose update, serialize
 * and deserialize are extended here. setAppearance and setPhysicsObject are not declared in this
 * class, so they come from a supertype; the constructor needs them to register what it builds.
 */
public class Duck extends StaticWorldObject implements Collidable {

   /**
    * Cooldown after a counted hit, in the same units as the deltaTime passed to update, during
    * which further hits are ignored. Example at a steady deltaTime of 0.016: a hit sets 0.05, and
    * the next four updates give 0.034, 0.018, 0.002 and then max(-0.014, 0) = 0. A ball pressing
    * against the object every frame therefore produces roughly one sound and one event per four
    * frames, not one per contact.
    */
   private final static float HIT_DURATION = 0.05f;

   /**
    * Shared controller used in two ways: ballHit asks it whether the table is tilted, and tells it
    * about each counted hit. It is stored only so that ballHit can reach it later; the constructor
    * itself makes no calls on it.
    */
   private final PinballEventController eventController;
   /**
    * Sound emitter for hits, fixed at the placement position given to the mesh. It is final and
    * assigned only at the very end of the constructor, once position exists and the resource
    * manager has been asked for the sound.
    */
   private final SoundSource sound;
   /**
    * Remaining cooldown time. As a float field it starts at Java's default of 0.0f, so the first
    * hit after construction is counted at once. update lowers it toward 0.0f and clamps it there.
    * ballHit raises it back to HIT_DURATION, and serialize and deserialize carry its current
    * value.
    */
   private float hitTimer;

   /**
    * All geometry, appearance, physics and sound setup happens here in a fixed order, after the
    * implicit call to the superclass's no-argument constructor. The physics engine is used only to
    * create and register the collider and is not kept. The resource manager feeds the two
    * materials, the two appearances and the sound. The event controller is the only argument
    * stored in a field.
    */
   public Duck(final PhysicsEngine physicsEngine, final PinballEventController eventController,
         final ResourceManager resourceManager) {
      // Assigned first because it is final: Java requires exactly one assignment on every path
      // through the constructor. Nothing later in the constructor reads it; only ballHit does.
      this.eventController = eventController;
      // Body vertices in model coordinates, before any scaling or placement. They are laid out in
      // runs of roughly constant y. Much of the list from index 96 onward repeats earlier points
      // with x and y kept and z reflected: index 0 has z -28.09 and index 96 has z -444.11,
      // midpoint about -236.1, and index 3 (122.57) pairs with index 99 (-594.77) around the same
      // value. Triangles refer to vertices only by position here, so inserting or removing one
      // shifts every later index. The highest index used below is 269.
      final Vertex[] top = {
            new Vertex(new Vector3f(-1166.3671f, -1902.9445f, -28.091742f)),
            new Vertex(new Vector3f(-1058.6024f, -1908.5592f, 50.85858f)),
            new Vertex(new Vector3f(-911.6289f, -1914.4813f, 103.18132f)),
            new Vertex(new Vector3f(-743.0961f, -1918.819f, 122.56558f)),
            new Vertex(new Vector3f(-573.35297f, -1920.5458f, 106.673386f)),
            new Vertex(new Vector3f(-422.95514f, -1919.8654f, 57.42166f)),
            new Vertex(new Vector3f(-310.11795f, -1917.9923f, -19.249247f)),
            new Vertex(new Vector3f(-248.4814f, -1916.4767f, -114.091805f)),
            new Vertex(new Vector3f(-1222.0636f, -1899.6207f, -124.14715f)),
            new Vertex(new Vector3f(-1527.1986f, -1750.8357f, 96.61827f)),
            new Vertex(new Vector3f(-1328.9198f, -1767.2865f, 244.99628f)),
            new Vertex(new Vector3f(-1057.9427f, -1783.7264f, 343.3305f)),
            new Vertex(new Vector3f(-746.6746f, -1794.0746f, 379.76126f)),
            new Vertex(new Vector3f(-432.8955f, -1795.329f, 349.89404f)),
            new Vertex(new Vector3f(-154.90794f, -1788.7657f, 257.33078f)),
            new Vertex(new Vector3f(53.493443f, -1779.1136f, 113.23656f)),
            new Vertex(new Vector3f(167.2342f, -1772.1322f, -65.00889f)),
            new Vertex(new Vector3f(-1629.5088f, -1740.872f, -83.90687f)),
            new Vertex(new Vector3f(-1768.7148f, -1532.8309f, 189.18152f)),
            new Vertex(new Vector3f(-1509.5225f, -1560.314f, 389.09036f)),
            new Vertex(new Vector3f(-1154.5801f, -1587.2281f, 521.57623f)),
            new Vertex(new Vector3f(-746.20905f, -1603.0736f, 570.6589f)),
            new Vertex(new Vector3f(-334.29193f, -1602.8287f, 530.4187f)),
            new Vertex(new Vector3f(30.468323f, -1589.0474f, 405.7086f)),
            new Vertex(new Vector3f(303.60458f, -1570.36f, 211.57123f)),
            new Vertex(new Vector3f(465.5416f, -1585.14f, -28.578316f)),
            new Vertex(new Vector3f(-1902.2363f, -1516.0576f, -54.039566f)),
            new Vertex(new Vector3f(-1866.3472f, -1283.6852f, 238.43324f)),
            new Vertex(new Vector3f(-1581.7135f, -1317.3705f, 465.76154f)),
            new Vertex(new Vector3f(-1181.8994f, -1287.8734f, 616.41876f)),
            new Vertex(new Vector3f(-742.0927f, -1368.8662f, 672.23334f)),
            new Vertex(new Vector3f(-285.0014f, -1308.4363f, 626.4741f)),
            new Vertex(new Vector3f(112.63337f, -1349.2955f, 484.65875f)),
            new Vertex(new Vector3f(412.9024f, -1325.2107f, 263.89392f)),
            new Vertex(new Vector3f(632.6457f, -1323.8678f, -9.194084f)),
            new Vertex(new Vector3f(-2012.831f, -1263.0719f, -38.147465f)),
            new Vertex(new Vector3f(-1820.5256f, -1037.5115f, 238.43315f)),
            new Vertex(new Vector3f(-1516.9886f, -993.42505f, 465.7615f)),
            new Vertex(new Vector3f(-1168.9851f, -1101.6078f, 616.41876f)),
            new Vertex(new Vector3f(-735.2263f, -1119.7078f, 672.23334f)),
            new Vertex(new Vector3f(-297.63672f, -1118.3727f, 626.4741f)),
            new Vertex(new Vector3f(89.66596f, -1100.8141f, 484.65875f)),
            new Vertex(new Vector3f(379.4328f, -1077.571f, 263.89404f)),
            new Vertex(new Vector3f(601.30035f, -1083.2303f, -9.194158f)),
            new Vertex(new Vector3f(-2092.3823f, -1035.0039f, -38.147457f)),
            new Vertex(new Vector3f(-1650.3889f, -822.2645f, 189.18146f)),
            new Vertex(new Vector3f(-1416.1604f, -847.0685f, 389.0906f)),
            new Vertex(new Vector3f(-1095.5101f, -871.35205f, 521.5761f)),
            new Vertex(new Vector3f(-726.71796f, -885.641f, 570.6589f)),
            new Vertex(new Vector3f(-354.828f, -885.41174f, 530.41895f)),
            new Vertex(new Vector3f(-22.718866f, -908.79895f, 482.75076f)),
            new Vertex(new Vector3f(208.55894f, -820.5978f, 211.57114f)),
            new Vertex(new Vector3f(458.83383f, -819.77466f, -28.578344f)),
            new Vertex(new Vector3f(-1771.0784f, -746.2663f, -54.039577f)),
            new Vertex(new Vector3f(-1385.3712f, -657.9681f, 96.61832f)),
            new Vertex(new Vector3f(-1215.672f, -672.022f, 244.99635f)),
            new Vertex(new Vector3f(-983.8312f, -686.0602f, 343.33075f)),
            new Vertex(new Vector3f(-717.61456f, -694.8917f, 379.7615f)),
            new Vertex(new Vector3f(-449.337f, -695.9508f, 349.89404f)),
            new Vertex(new Vector3f(-134.61177f, -643.355f, 223.08987f)),
            new Vertex(new Vector3f(4.622787f, -752.4625f, 250.20052f)),
            new Vertex(new Vector3f(-1472.9562f, -649.455f, -83.907036f)),
            new Vertex(new Vector3f(-1061.0044f, -563.0489f, -28.091661f)),
            new Vertex(new Vector3f(-966.35693f, -553.49445f, 50.85866f)),
            new Vertex(new Vector3f(-847.8673f, -552.7004f, 103.181404f)),
            new Vertex(new Vector3f(-708.7755f, -556.2682f, 122.565765f)),
            new Vertex(new Vector3f(-449.93488f, -560.01416f, 110.31036f)),
            new Vertex(new Vector3f(-190.90991f, -544.82495f, 19.143106f)),
            new Vertex(new Vector3f(-303.91406f, -551.4158f, -215.66643f)),
            new Vertex(new Vector3f(-1141.3959f, -568.9703f, -225.72179f)),
            new Vertex(new Vector3f(-1143.8606f, -568.8179f, -124.14722f)),
            new Vertex(new Vector3f(469.42392f, -429.11487f, -28.236427f)),
            new Vertex(new Vector3f(290.06332f, -484.65857f, 26.38653f)),
            new Vertex(new Vector3f(155.3f, -475.5531f, -17.812477f)),
            new Vertex(new Vector3f(30.244154f, -462.33905f, -86.79921f)),
            new Vertex(new Vector3f(564.72723f, -429.11487f, -104.854126f)),
            new Vertex(new Vector3f(589.8567f, -312.08588f, 94.0452f)),
            new Vertex(new Vector3f(355.23752f, -312.08588f, 149.22722f)),
            new Vertex(new Vector3f(113.93515f, -312.08594f, 112.09986f)),
            new Vertex(new Vector3f(-69.39347f, -312.08594f, -7.388537f)),
            new Vertex(new Vector3f(754.92694f, -302.40918f, -58.01398f)),
            new Vertex(new Vector3f(630.011f, -95.00464f, 138.80331f)),
            new Vertex(new Vector3f(359.09604f, -95.00464f, 202.52208f)),
            new Vertex(new Vector3f(80.46415f, -95.00464f, 159.65111f)),
            new Vertex(new Vector3f(-131.22543f, -95.00464f, 21.677708f)),
            new Vertex(new Vector3f(820.6175f, -112.97571f, -53.13888f)),
            new Vertex(new Vector3f(589.85645f, 122.07666f, 94.0452f)),
            new Vertex(new Vector3f(355.23752f, 122.07666f, 149.2271f)),
            new Vertex(new Vector3f(113.93521f, 122.07666f, 112.09986f)),
            new Vertex(new Vector3f(-69.39359f, 122.07666f, -7.388537f)),
            new Vertex(new Vector3f(754.92694f, 122.07666f, -38.660587f)),
            new Vertex(new Vector3f(480.1533f, 280.9911f, -28.236427f)),
            new Vertex(new Vector3f(344.69577f, 280.9911f, 3.622868f)),
            new Vertex(new Vector3f(205.37984f, 280.9911f, -17.812483f)),
            new Vertex(new Vector3f(99.53487f, 280.9911f, -86.79918f)),
            new Vertex(new Vector3f(575.4565f, 280.9911f, -104.85417f)),
            new Vertex(new Vector3f(-1166.3671f, -1902.9445f, -444.10925f)),
            new Vertex(new Vector3f(-1058.6024f, -1908.5592f, -523.0595f)),
            new Vertex(new Vector3f(-911.6293f, -1914.4813f, -575.38226f)),
            new Vertex(new Vector3f(-743.0959f, -1918.819f, -594.7669f)),
            new Vertex(new Vector3f(-573.35266f, -1920.5458f, -578.8747f)),
            new Vertex(new Vector3f(-422.95517f, -1919.8654f, -529.6227f)),
            new Vertex(new Vector3f(-310.11792f, -1917.9923f, -452.95184f)),
            new Vertex(new Vector3f(-248.4814f, -1916.4767f, -358.1093f)),
            new Vertex(new Vector3f(-1222.0636f, -1899.6207f, -348.05383f)),
            new Vertex(new Vector3f(-1527.1986f, -1750.8357f, -568.8191f)),
            new Vertex(new Vector3f(-1328.9198f, -1767.2865f, -717.1972f)),
            new Vertex(new Vector3f(-1057.9427f, -1783.7264f, -815.53217f)),
            new Vertex(new Vector3f(-746.6747f, -1794.0746f, -851.9626f)),
            new Vertex(new Vector3f(-432.89545f, -1795.329f, -822.0951f)),
            new Vertex(new Vector3f(-154.90804f, -1788.7657f, -729.53186f)),
            new Vertex(new Vector3f(53.49374f, -1779.1136f, -585.4376f)),
            new Vertex(new Vector3f(167.23418f, -1772.1322f, -407.19223f)),
            new Vertex(new Vector3f(-1629.5093f, -1740.872f, -388.29404f)),
            new Vertex(new Vector3f(-1768.7148f, -1532.8309f, -661.3826f)),
            new Vertex(new Vector3f(-1509.5227f, -1560.314f, -861.29126f)),
            new Vertex(new Vector3f(-1154.5803f, -1587.2281f, -993.77716f)),
            new Vertex(new Vector3f(-746.2092f, -1603.0736f, -1042.8602f)),
            new Vertex(new Vector3f(-334.29208f, -1602.8287f, -1002.61975f)),
            new Vertex(new Vector3f(30.467834f, -1589.0474f, -877.91046f)),
            new Vertex(new Vector3f(303.60477f, -1570.36f, -683.77277f)),
            new Vertex(new Vector3f(465.54153f, -1585.14f, -443.6229f)),
            new Vertex(new Vector3f(-1902.2368f, -1516.0576f, -418.16125f)),
            new Vertex(new Vector3f(-1866.3472f, -1283.6852f, -710.634f)),
            new Vertex(new Vector3f(-1581.7139f, -1317.3705f, -937.9627f)),
            new Vertex(new Vector3f(-1191.4739f, -1350.1061f, -1088.6196f)),
            new Vertex(new Vector3f(-742.0929f, -1368.8662f, -1144.4347f)),
            new Vertex(new Vector3f(-288.6926f, -1367.4879f, -1098.6752f)),
            new Vertex(new Vector3f(112.63317f, -1349.2955f, -956.86066f)),
            new Vertex(new Vector3f(412.90216f, -1325.2107f, -736.0955f)),
            new Vertex(new Vector3f(632.6457f, -1323.8678f, -463.0072f)),
            new Vertex(new Vector3f(-2012.8315f, -1263.0719f, -434.05338f)),
            new Vertex(new Vector3f(-1820.5256f, -1037.5115f, -710.63434f)),
            new Vertex(new Vector3f(-1545.7117f, -1070.0192f, -937.9627f)),
            new Vertex(new Vector3f(-1285.8257f, -1109.9536f, -1088.6196f)),
            new Vertex(new Vector3f(-735.2265f, -1119.7078f, -1144.4347f)),
            new Vertex(new Vector3f(-297.63718f, -1118.3727f, -1098.6752f)),
            new Vertex(new Vector3f(89.665764f, -1100.8141f, -956.86066f)),
            new Vertex(new Vector3f(379.43256f, -1077.571f, -736.0955f)),
            new Vertex(new Vector3f(601.30035f, -1083.2303f, -463.0072f)),
            new Vertex(new Vector3f(-2083.688f, -1043.698f, -434.05334f)),
            new Vertex(new Vector3f(-1650.3889f, -822.2645f, -661.3827f)),
            new Vertex(new Vector3f(-1416.1606f, -847.0685f, -861.2913f)),
            new Vertex(new Vector3f(-1095.5101f, -871.35205f, -993.7778f)),
            new Vertex(new Vector3f(-726.71814f, -885.641f, -1042.8602f)),
            new Vertex(new Vector3f(-354.8281f, -885.41174f, -1002.62f)),
            new Vertex(new Vector3f(-22.719366f, -908.79895f, -954.95264f)),
            new Vertex(new Vector3f(208.55922f, -820.5978f, -683.7727f)),
            new Vertex(new Vector3f(458.83377f, -819.77466f, -443.6229f)),
            new Vertex(new Vector3f(-1771.0789f, -746.2663f, -418.1613f)),
            new Vertex(new Vector3f(-1385.3712f, -657.9681f, -568.8193f)),
            new Vertex(new Vector3f(-1215.672f, -672.022f, -717.1973f)),
            new Vertex(new Vector3f(-983.8311f, -686.0602f, -815.5324f)),
            new Vertex(new Vector3f(-717.61475f, -694.8917f, -851.9628f)),
            new Vertex(new Vector3f(-449.33694f, -695.9508f, -822.0951f)),
            new Vertex(new Vector3f(-134.6119f, -643.355f, -695.29095f)),
            new Vertex(new Vector3f(4.623062f, -752.4625f, -722.4016f)),
            new Vertex(new Vector3f(-1472.9562f, -649.455f, -388.29398f)),
            new Vertex(new Vector3f(-1061.0043f, -563.0488f, -444.1093f)),
            new Vertex(new Vector3f(-966.3569f, -553.4945f, -523.05963f)),
            new Vertex(new Vector3f(-847.8677f, -555.5362f, -575.3824f)),
            new Vertex(new Vector3f(-708.7752f, -556.2682f, -594.76715f)),
            new Vertex(new Vector3f(-449.93497f, -560.0142f, -586.1483f)),
            new Vertex(new Vector3f(-198.50305f, -545.12305f, -481.8207f)),
            new Vertex(new Vector3f(-1143.8605f, -568.8179f, -348.05377f)),
            new Vertex(new Vector3f(469.42386f, -429.11487f, -443.9648f)),
            new Vertex(new Vector3f(285.5106f, -484.65857f, -521.35156f)),
            new Vertex(new Vector3f(155.29997f, -471.00043f, -454.3887f)),
            new Vertex(new Vector3f(30.244127f, -462.33905f, -385.40195f)),
            new Vertex(new Vector3f(-83.05942f, -436.35504f, -232.79662f)),
            new Vertex(new Vector3f(594.33954f, -429.11487f, -266.50107f)),
            new Vertex(new Vector3f(564.72723f, -429.11487f, -367.3471f)),
            new Vertex(new Vector3f(589.85657f, -312.08588f, -566.24646f)),
            new Vertex(new Vector3f(355.23752f, -312.08588f, -621.4288f)),
            new Vertex(new Vector3f(113.935455f, -312.08594f, -584.30096f)),
            new Vertex(new Vector3f(-69.393394f, -312.08594f, -464.8126f)),
            new Vertex(new Vector3f(-145.62592f, -312.08594f, -294.97983f)),
            new Vertex(new Vector3f(806.217f, -341.11597f, -260.2525f)),
            new Vertex(new Vector3f(754.92694f, -295.49725f, -436.30548f)),
            new Vertex(new Vector3f(630.01086f, -95.00464f, -611.0045f)),
            new Vertex(new Vector3f(359.09622f, -95.00464f, -674.7237f)),
            new Vertex(new Vector3f(80.46444f, -95.00464f, -631.8522f)),
            new Vertex(new Vector3f(-131.22568f, -95.00464f, -493.8788f)),
            new Vertex(new Vector3f(-219.25128f, -95.00464f, -297.7729f)),
            new Vertex(new Vector3f(879.8422f, -64.592224f, -257.45938f)),
            new Vertex(new Vector3f(820.6175f, -112.97571f, -435.651f)),
            new Vertex(new Vector3f(589.8563f, 122.07666f, -566.24646f)),
            new Vertex(new Vector3f(355.23752f, 122.07666f, -621.42865f)),
            new Vertex(new Vector3f(113.93552f, 122.07666f, -584.30096f)),
            new Vertex(new Vector3f(-69.39364f, 122.07666f, -464.8126f)),
            new Vertex(new Vector3f(-145.62592f, 122.07666f, -294.97983f)),
            new Vertex(new Vector3f(806.21674f, 122.07666f, -258.87012f)),
            new Vertex(new Vector3f(754.92694f, 122.07666f, -433.5407f)),
            new Vertex(new Vector3f(480.15323f, 280.9911f, -443.9648f)),
            new Vertex(new Vector3f(344.6957f, 280.9911f, -475.8242f)),
            new Vertex(new Vector3f(205.3798f, 280.9911f, -454.3887f)),
            new Vertex(new Vector3f(99.534836f, 280.9911f, -385.40195f)),
            new Vertex(new Vector3f(55.52203f, 280.9911f, -287.34897f)),
            new Vertex(new Vector3f(605.0688f, 280.9911f, -266.50107f)),
            new Vertex(new Vector3f(575.4565f, 280.9911f, -367.34717f)),
            new Vertex(new Vector3f(330.29547f, 339.1577f, -276.92505f)),
            new Vertex(new Vector3f(787.77216f, -203.54529f, -5.810584f)),
            new Vertex(new Vector3f(787.77216f, -204.92767f, -484.3617f)),
            new Vertex(new Vector3f(850.2299f, -77.03369f, -361.07025f)),
            new Vertex(new Vector3f(850.2299f, -77.03369f, -139.40169f)),
            new Vertex(new Vector3f(780.57196f, -328.6745f, -154.29483f)),
            new Vertex(new Vector3f(780.57196f, -325.90973f, -346.20538f)),
            new Vertex(new Vector3f(905.8249f, -321.34296f, -75.82466f)),
            new Vertex(new Vector3f(971.5153f, -141.82214f, -59.93551f)),
            new Vertex(new Vector3f(957.1149f, -354.54272f, -264.8463f)),
            new Vertex(new Vector3f(905.8249f, -317.73523f, -434.29077f)),
            new Vertex(new Vector3f(1030.7402f, -93.43866f, -264.256f)),
            new Vertex(new Vector3f(971.5153f, -141.82214f, -442.44763f)),
            new Vertex(new Vector3f(938.6701f, -232.39172f, -12.607214f)),
            new Vertex(new Vector3f(938.6701f, -233.77411f, -491.15833f)),
            new Vertex(new Vector3f(1001.12787f, -105.88013f, -367.86688f)),
            new Vertex(new Vector3f(1001.12787f, -105.88013f, -146.19832f)),
            new Vertex(new Vector3f(931.4699f, -349.8111f, -173.20702f)),
            new Vertex(new Vector3f(931.4699f, -345.94495f, -349.6978f)),
            new Vertex(new Vector3f(1212.6782f, -291.33734f, -122.20636f)),
            new Vertex(new Vector3f(1243.583f, -170.98962f, -111.00036f)),
            new Vertex(new Vector3f(1218.3069f, -312.65216f, -259.5999f)),
            new Vertex(new Vector3f(1208.05f, -289.6391f, -391.16144f)),
            new Vertex(new Vector3f(1285.407f, -136.27454f, -259.85107f)),
            new Vertex(new Vector3f(1230.5322f, -170.98962f, -394.01666f)),
            new Vertex(new Vector3f(1165.0613f, -237.0747f, -53.75207f)),
            new Vertex(new Vector3f(1167.2361f, -236.96521f, -442.5536f)),
            new Vertex(new Vector3f(1271.02f, -145.2013f, -337.5083f)),
            new Vertex(new Vector3f(1275.3706f, -145.2013f, -173.84418f)),
            new Vertex(new Vector3f(1223.1133f, -304.82678f, -189.072f)),
            new Vertex(new Vector3f(1210.0625f, -306.14734f, -331.02917f)),
            new Vertex(new Vector3f(1392.2717f, -162.73718f, -158.87791f)),
            new Vertex(new Vector3f(1418.7732f, -158.38928f, -208.30582f)),
            new Vertex(new Vector3f(1428.0735f, -156.12872f, -263.08524f)),
            new Vertex(new Vector3f(1416.5977f, -161.69348f, -304.05493f)),
            new Vertex(new Vector3f(1386.7827f, -161.74536f, -342.76514f)),
            new Vertex(new Vector3f(-1480.9359f, -958.5438f, 427.42606f)),
            new Vertex(new Vector3f(-1365.7751f, -1147.2565f, 541.09015f)),
            new Vertex(new Vector3f(-1357.3484f, -1085.8135f, 541.09015f)),
            new Vertex(new Vector3f(-1180.2295f, -1225.8569f, 616.41876f)),
            new Vertex(new Vector3f(-948.3364f, -1415.8143f, 596.9046f)),
            new Vertex(new Vector3f(-966.7832f, -1359.4861f, 644.32587f)),
            new Vertex(new Vector3f(-515.3926f, -1368.177f, 649.3536f)),
            new Vertex(new Vector3f(-512.6636f, -1423.0481f, 598.56635f)),
            new Vertex(new Vector3f(-311.49194f, -1485.1583f, 578.4464f)),
            new Vertex(new Vector3f(-300.54587f, -1254.0026f, 626.4741f)),
            new Vertex(new Vector3f(-103.985275f, -1109.5934f, 555.56683f)),
            new Vertex(new Vector3f(-167.5945f, -1113.983f, 591.0204f)),
            new Vertex(new Vector3f(-1205.2668f, -1271.7584f, -1088.6196f)),
            new Vertex(new Vector3f(-966.7834f, -1359.4861f, -1116.5272f)),
            new Vertex(new Vector3f(-744.15106f, -1427.5498f, -1093.6475f)),
            new Vertex(new Vector3f(-298.9738f, -1418.3925f, -1050.6475f)),
            new Vertex(new Vector3f(101.14947f, -1225.0548f, -956.86066f)),
            new Vertex(new Vector3f(-88.02959f, -1358.3917f, -1027.7677f)),
            new Vertex(new Vector3f(-1340.657f, -1089.9863f, -1013.2911f)),
            new Vertex(new Vector3f(-1168.3555f, -1235.237f, -1116.5271f)),
            new Vertex(new Vector3f(-2355.5977f, -652.7849f, -38.147385f)),
            new Vertex(new Vector3f(-1965.2585f, -772.46277f, 189.18147f)),
            new Vertex(new Vector3f(-2044.1145f, -690.5336f, -54.03955f)),
            new Vertex(new Vector3f(-2355.5977f, -652.7849f, -434.05334f)),
            new Vertex(new Vector3f(-1965.2585f, -772.46277f, -661.38226f)),
            new Vertex(new Vector3f(-2061.5032f, -692.17035f, -418.16125f)),
            new Vertex(new Vector3f(470.00397f, -627.8786f, -147.53964f)),
            new Vertex(new Vector3f(470.00397f, -627.8786f, -355.06198f)),
            new Vertex(new Vector3f(455.19778f, -627.8786f, -405.48502f)),
            new Vertex(new Vector3f(398.4407f, -632.4313f, -443.79385f)),
            new Vertex(new Vector3f(335.2648f, -627.87866f, -459.72354f)),
            new Vertex(new Vector3f(446.09238f, -627.8786f, -66.71624f)),
            new Vertex(new Vector3f(407.54636f, -627.8786f, -28.407381f)),
            new Vertex(new Vector3f(335.26492f, -627.8786f, -12.477777f))};
      // Each Triangle takes three Vertex objects from top by index, so neighbouring triangles
      // share the same instances. Much of the table covers quads between adjacent runs in pairs:
      // (0,10,9) and (0,1,10) span vertices 0 and 1 of one run and 9 and 10 of the next. The
      // reflected half lists corners in reverse, e.g. (105,106,96) for the mirror of (0,10,9).
      // This restores the winding that reflecting the positions reverses. Entries naming indices
      // 236 to 269 stitch extra patches between runs. An index past the array's end throws
      // ArrayIndexOutOfBoundsException during construction.
      final Triangle[] topTriangles = {
            new Triangle(top[0], top[10], top[9]),
            new Triangle(top[0], top[1], top[10]),
            new Triangle(top[1], top[11], top[10]),
            new Triangle(top[1], top[2], top[11]),
            new Triangle(top[2], top[12], top[11]),
            new Triangle(top[2], top[3], top[12]),
            new Triangle(top[3], top[13], top[12]),
            new Triangle(top[3], top[4], top[13]),
            new Triangle(top[4], top[14], top[13]),
            new Triangle(top[4], top[5], top[14]),
            new Triangle(top[5], top[15], top[14]),
            new Triangle(top[5], top[6], top[15]),
            new Triangle(top[6], top[16], top[15]),
            new Triangle(top[6], top[7], top[16]),
            new Triangle(top[8], top[9], top[17]),
            new Triangle(top[8], top[0], top[9]),
            new Triangle(top[9], top[19], top[18]),
            new Triangle(top[9], top[10], top[19]),
            new Triangle(top[10], top[20], top[19]),
            new Triangle(top[10], top[11], top[20]),
            new Triangle(top[11], top[21], top[20]),
            new Triangle(top[11], top[12], top[21]),
            new Triangle(top[12], top[22], top[21]),
            new Triangle(top[12], top[13], top[22]),
            new Triangle(top[13], top[23], top[22]),
            new Triangle(top[13], top[14], top[23]),
            new Triangle(top[14], top[24], top[23]),
            new Triangle(top[14], top[15], top[24]),
            new Triangle(top[15], top[25], top[24]),
            new Triangle(top[15], top[16], top[25]),
            new Triangle(top[17], top[18], top[26]),
            new Triangle(top[17], top[9], top[18]),
            new Triangle(top[18], top[28], top[27]),
            new Triangle(top[18], top[19], top[28]),
            new Triangle(top[19], top[29], top[28]),
            new Triangle(top[19], top[20], top[29]),
            new Triangle(top[240], top[241], top[29]),
            new Triangle(top[20], top[21], top[240]),
            new Triangle(top[21], top[22], top[243]),
            new Triangle(top[22], top[32], top[244]),
            new Triangle(top[22], top[23], top[32]),
            new Triangle(top[23], top[33], top[32]),
            new Triangle(top[23], top[24], top[33]),
            new Triangle(top[24], top[34], top[33]),
            new Triangle(top[24], top[25], top[34]),
            new Triangle(top[26], top[27], top[35]),
            new Triangle(top[26], top[18], top[27]),
            new Triangle(top[27], top[37], top[36]),
            new Triangle(top[27], top[28], top[37]),
            new Triangle(top[237], top[238], top[37]),
            new Triangle(top[28], top[29], top[237]),
            new Triangle(top[239], top[241], top[30]),
            new Triangle(top[30], top[39], top[38]),
            new Triangle(top[30], top[40], top[39]),
            new Triangle(top[242], top[245], top[40]),
            new Triangle(top[31], top[41], top[246]),
            new Triangle(top[31], top[32], top[41]),
            new Triangle(top[32], top[42], top[41]),
            new Triangle(top[32], top[33], top[42]),
            new Triangle(top[33], top[43], top[42]),
            new Triangle(top[33], top[34], top[43]),
            new Triangle(top[35], top[36], top[44]),
            new Triangle(top[35], top[27], top[36]),
            new Triangle(top[36], top[46], top[45]),
            new Triangle(top[36], top[236], top[46]),
            new Triangle(top[236], top[238], top[38]),
            new Triangle(top[38], top[47], top[46]),
            new Triangle(top[38], top[48], top[47]),
            new Triangle(top[38], top[39], top[48]),
            new Triangle(top[39], top[49], top[48]),
            new Triangle(top[39], top[40], top[49]),
            new Triangle(top[40], top[50], top[49]),
            new Triangle(top[246], top[41], top[50]),
            new Triangle(top[41], top[51], top[50]),
            new Triangle(top[41], top[42], top[51]),
            new Triangle(top[42], top[52], top[51]),
            new Triangle(top[42], top[43], top[52]),
            new Triangle(top[256], top[257], top[258]),
            new Triangle(top[44], top[36], top[45]),
            new Triangle(top[45], top[55], top[54]),
            new Triangle(top[45], top[46], top[55]),
            new Triangle(top[46], top[56], top[55]),
            new Triangle(top[46], top[47], top[56]),
            new Triangle(top[56], top[47], top[48]),
            new Triangle(top[48], top[57], top[56]),
            new Triangle(top[48], top[58], top[57]),
            new Triangle(top[48], top[49], top[58]),
            new Triangle(top[49], top[59], top[58]),
            new Triangle(top[49], top[50], top[59]),
            new Triangle(top[50], top[60], top[59]),
            new Triangle(top[50], top[51], top[60]),
            new Triangle(top[53], top[54], top[61]),
            new Triangle(top[53], top[45], top[54]),
            new Triangle(top[54], top[63], top[62]),
            new Triangle(top[54], top[55], top[63]),
            new Triangle(top[55], top[64], top[63]),
            new Triangle(top[55], top[56], top[64]),
            new Triangle(top[56], top[65], top[64]),
            new Triangle(top[56], top[57], top[65]),
            new Triangle(top[57], top[66], top[65]),
            new Triangle(top[57], top[58], top[66]),
            new Triangle(top[58], top[67], top[66]),
            new Triangle(top[58], top[59], top[67]),
            new Triangle(top[61], top[62], top[70]),
            new Triangle(top[61], top[54], top[62]),
            new Triangle(top[71], top[76], top[77]),
            new Triangle(top[71], top[77], top[72]),
            new Triangle(top[72], top[77], top[78]),
            new Triangle(top[72], top[78], top[73]),
            new Triangle(top[73], top[78], top[79]),
            new Triangle(top[73], top[79], top[74]),
            new Triangle(top[74], top[79], top[176]),
            new Triangle(top[74], top[176], top[169]),
            new Triangle(top[170], top[205], top[80]),
            new Triangle(top[170], top[80], top[75]),
            new Triangle(top[75], top[80], top[76]),
            new Triangle(top[75], top[76], top[71]),
            new Triangle(top[76], top[81], top[82]),
            new Triangle(top[76], top[82], top[77]),
            new Triangle(top[77], top[82], top[83]),
            new Triangle(top[77], top[83], top[78]),
            new Triangle(top[78], top[83], top[84]),
            new Triangle(top[78], top[84], top[79]),
            new Triangle(top[79], top[84], top[183]),
            new Triangle(top[79], top[183], top[176]),
            new Triangle(top[220], top[225], top[231]),
            new Triangle(top[229], top[221], top[231]),
            new Triangle(top[201], top[85], top[81]),
            new Triangle(top[80], top[81], top[76]),
            new Triangle(top[81], top[86], top[87]),
            new Triangle(top[81], top[87], top[82]),
            new Triangle(top[82], top[87], top[88]),
            new Triangle(top[82], top[88], top[83]),
            new Triangle(top[83], top[88], top[89]),
            new Triangle(top[83], top[89], top[84]),
            new Triangle(top[84], top[89], top[190]),
            new Triangle(top[84], top[190], top[183]),
            new Triangle(top[184], top[191], top[90]),
            new Triangle(top[184], top[90], top[204]),
            new Triangle(top[85], top[90], top[86]),
            new Triangle(top[85], top[86], top[81]),
            new Triangle(top[86], top[91], top[92]),
            new Triangle(top[86], top[92], top[87]),
            new Triangle(top[87], top[92], top[93]),
            new Triangle(top[87], top[93], top[88]),
            new Triangle(top[88], top[93], top[94]),
            new Triangle(top[88], top[94], top[89]),
            new Triangle(top[89], top[94], top[197]),
            new Triangle(top[89], top[197], top[190]),
            new Triangle(top[191], top[198], top[95]),
            new Triangle(top[191], top[95], top[90]),
            new Triangle(top[90], top[95], top[91]),
            new Triangle(top[90], top[91], top[86]),
            new Triangle(top[200], top[95], top[198]),
            new Triangle(top[200], top[197], top[94]),
            new Triangle(top[200], top[94], top[93]),
            new Triangle(top[200], top[93], top[92]),
            new Triangle(top[200], top[92], top[91]),
            new Triangle(top[200], top[91], top[95]),
            new Triangle(top[268], top[71], top[72]),
            new Triangle(top[72], top[51], top[269]),
            new Triangle(top[51], top[72], top[73]),
            new Triangle(top[73], top[60], top[51]),
            new Triangle(top[60], top[73], top[74]),
            new Triangle(top[74], top[59], top[60]),
            new Triangle(top[59], top[74], top[169]),
            new Triangle(top[169], top[67], top[59]),
            new Triangle(top[267], top[75], top[71]),
            new Triangle(top[262], top[170], top[75]),
            new Triangle(top[105], top[106], top[96]),
            new Triangle(top[106], top[97], top[96]),
            new Triangle(top[106], top[107], top[97]),
            new Triangle(top[107], top[98], top[97]),
            new Triangle(top[107], top[108], top[98]),
            new Triangle(top[108], top[99], top[98]),
            new Triangle(top[108], top[109], top[99]),
            new Triangle(top[109], top[100], top[99]),
            new Triangle(top[109], top[110], top[100]),
            new Triangle(top[110], top[101], top[100]),
            new Triangle(top[110], top[111], top[101]),
            new Triangle(top[111], top[102], top[101]),
            new Triangle(top[111], top[112], top[102]),
            new Triangle(top[112], top[103], top[102]),
            new Triangle(top[113], top[105], top[104]),
            new Triangle(top[105], top[96], top[104]),
            new Triangle(top[114], top[115], top[105]),
            new Triangle(top[115], top[106], top[105]),
            new Triangle(top[115], top[116], top[106]),
            new Triangle(top[116], top[107], top[106]),
            new Triangle(top[116], top[117], top[107]),
            new Triangle(top[117], top[108], top[107]),
            new Triangle(top[117], top[118], top[108]),
            new Triangle(top[118], top[109], top[108]),
            new Triangle(top[118], top[119], top[109]),
            new Triangle(top[119], top[110], top[109]),
            new Triangle(top[119], top[120], top[110]),
            new Triangle(top[120], top[111], top[110]),
            new Triangle(top[120], top[121], top[111]),
            new Triangle(top[121], top[112], top[111]),
            new Triangle(top[122], top[114], top[113]),
            new Triangle(top[114], top[105], top[113]),
            new Triangle(top[123], top[124], top[114]),
            new Triangle(top[124], top[115], top[114]),
            new Triangle(top[124], top[125], top[115]),
            new Triangle(top[125], top[116], top[115]),
            new Triangle(top[249], top[126], top[250]),
            new Triangle(top[250], top[117], top[116]),
            new Triangle(top[126], top[127], top[250]),
            new Triangle(top[251], top[118], top[117]),
            new Triangle(top[253], top[128], top[251]),
            new Triangle(top[128], top[119], top[118]),
            new Triangle(top[128], top[129], top[119]),
            new Triangle(top[129], top[120], top[119]),
            new Triangle(top[129], top[130], top[120]),
            new Triangle(top[130], top[121], top[120]),
            new Triangle(top[131], top[123], top[122]),
            new Triangle(top[123], top[114], top[122]),
            new Triangle(top[132], top[133], top[123]),
            new Triangle(top[133], top[124], top[123]),
            new Triangle(top[254], top[134], top[248]),
            new Triangle(top[248], top[125], top[124]),
            new Triangle(top[134], top[135], top[255]),
            new Triangle(top[126], top[248], top[255]),
            new Triangle(top[135], top[136], top[126]),
            new Triangle(top[136], top[127], top[126]),
            new Triangle(top[136], top[137], top[127]),
            new Triangle(top[252], top[253], top[127]),
            new Triangle(top[137], top[138], top[252]),
            new Triangle(top[138], top[129], top[128]),
            new Triangle(top[138], top[139], top[129]),
            new Triangle(top[139], top[130], top[129]),
            new Triangle(top[140], top[132], top[131]),
            new Triangle(top[132], top[123], top[131]),
            new Triangle(top[141], top[142], top[132]),
            new Triangle(top[142], top[133], top[132]),
            new Triangle(top[142], top[143], top[134]),
            new Triangle(top[254], top[133], top[142]),
            new Triangle(top[143], top[144], top[134]),
            new Triangle(top[144], top[135], top[134]),
            new Triangle(top[144], top[145], top[135]),
            new Triangle(top[145], top[136], top[135]),
            new Triangle(top[145], top[146], top[136]),
            new Triangle(top[146], top[137], top[136]),
            new Triangle(top[146], top[147], top[137]),
            new Triangle(top[147], top[138], top[137]),
            new Triangle(top[147], top[148], top[138]),
            new Triangle(top[148], top[139], top[138]),
            new Triangle(top[261], top[260], top[259]),
            new Triangle(top[141], top[132], top[140]),
            new Triangle(top[150], top[151], top[141]),
            new Triangle(top[151], top[142], top[141]),
            new Triangle(top[151], top[152], top[142]),
            new Triangle(top[152], top[143], top[142]),
            new Triangle(top[152], top[153], top[143]),
            new Triangle(top[153], top[144], top[143]),
            new Triangle(top[153], top[154], top[144]),
            new Triangle(top[154], top[145], top[144]),
            new Triangle(top[154], top[155], top[145]),
            new Triangle(top[155], top[146], top[145]),
            new Triangle(top[155], top[156], top[146]),
            new Triangle(top[156], top[147], top[146]),
            new Triangle(top[157], top[150], top[149]),
            new Triangle(top[150], top[141], top[149]),
            new Triangle(top[158], top[159], top[150]),
            new Triangle(top[159], top[151], top[150]),
            new Triangle(top[159], top[160], top[151]),
            new Triangle(top[160], top[152], top[151]),
            new Triangle(top[160], top[161], top[152]),
            new Triangle(top[161], top[153], top[152]),
            new Triangle(top[161], top[162], top[153]),
            new Triangle(top[162], top[154], top[153]),
            new Triangle(top[162], top[163], top[154]),
            new Triangle(top[163], top[155], top[154]),
            new Triangle(top[164], top[158], top[157]),
            new Triangle(top[158], top[150], top[157]),
            new Triangle(top[173], top[172], top[165]),
            new Triangle(top[166], top[173], top[165]),
            new Triangle(top[174], top[173], top[166]),
            new Triangle(top[167], top[174], top[166]),
            new Triangle(top[175], top[174], top[167]),
            new Triangle(top[168], top[175], top[167]),
            new Triangle(top[176], top[175], top[168]),
            new Triangle(top[169], top[176], top[168]),
            new Triangle(top[206], top[177], top[170]),
            new Triangle(top[171], top[178], top[170]),
            new Triangle(top[172], top[178], top[171]),
            new Triangle(top[165], top[172], top[171]),
            new Triangle(top[180], top[179], top[172]),
            new Triangle(top[173], top[180], top[172]),
            new Triangle(top[181], top[180], top[173]),
            new Triangle(top[174], top[181], top[173]),
            new Triangle(top[182], top[181], top[174]),
            new Triangle(top[175], top[182], top[174]),
            new Triangle(top[183], top[182], top[175]),
            new Triangle(top[176], top[183], top[175]),
            new Triangle(top[234], top[227], top[223]),
            new Triangle(top[224], top[227], top[235]),
            new Triangle(top[179], top[202], top[178]),
            new Triangle(top[172], top[179], top[178]),
            new Triangle(top[187], top[186], top[179]),
            new Triangle(top[180], top[187], top[179]),
            new Triangle(top[188], top[187], top[180]),
            new Triangle(top[181], top[188], top[180]),
            new Triangle(top[189], top[188], top[181]),
            new Triangle(top[182], top[189], top[181]),
            new Triangle(top[190], top[189], top[182]),
            new Triangle(top[183], top[190], top[182]),
            new Triangle(top[192], top[191], top[184]),
            new Triangle(top[185], top[192], top[203]),
            new Triangle(top[186], top[192], top[185]),
            new Triangle(top[179], top[186], top[185]),
            new Triangle(top[194], top[193], top[186]),
            new Triangle(top[187], top[194], top[186]),
            new Triangle(top[195], top[194], top[187]),
            new Triangle(top[188], top[195], top[187]),
            new Triangle(top[196], top[195], top[188]),
            new Triangle(top[189], top[196], top[188]),
            new Triangle(top[197], top[196], top[189]),
            new Triangle(top[190], top[197], top[189]),
            new Triangle(top[199], top[198], top[191]),
            new Triangle(top[192], top[199], top[191]),
            new Triangle(top[193], top[199], top[192]),
            new Triangle(top[186], top[193], top[192]),
            new Triangle(top[198], top[199], top[200]),
            new Triangle(top[196], top[197], top[200]),
            new Triangle(top[195], top[196], top[200]),
            new Triangle(top[194], top[195], top[200]),
            new Triangle(top[193], top[194], top[200]),
            new Triangle(top[199], top[193], top[200]),
            new Triangle(top[166], top[265], top[266]),
            new Triangle(top[148], top[147], top[266]),
            new Triangle(top[167], top[166], top[147]),
            new Triangle(top[147], top[156], top[167]),
            new Triangle(top[168], top[167], top[156]),
            new Triangle(top[156], top[155], top[168]),
            new Triangle(top[169], top[168], top[155]),
            new Triangle(top[155], top[163], top[169]),
            new Triangle(top[165], top[264], top[265]),
            new Triangle(top[171], top[263], top[264]),
            new Triangle(top[34], top[130], top[139]),
            new Triangle(top[34], top[139], top[43]),
            new Triangle(top[43], top[139], top[148]),
            new Triangle(top[43], top[148], top[52]),
            new Triangle(top[34], top[121], top[130]),
            new Triangle(top[25], top[121], top[34]),
            new Triangle(top[16], top[112], top[121]),
            new Triangle(top[16], top[121], top[25]),
            new Triangle(top[7], top[112], top[16]),
            new Triangle(top[7], top[103], top[112]),
            new Triangle(top[259], top[256], top[258]),
            new Triangle(top[259], top[258], top[261]),
            new Triangle(top[140], top[131], top[44]),
            new Triangle(top[131], top[35], top[44]),
            new Triangle(top[131], top[26], top[35]),
            new Triangle(top[122], top[26], top[131]),
            new Triangle(top[122], top[17], top[26]),
            new Triangle(top[113], top[17], top[122]),
            new Triangle(top[149], top[53], top[61]),
            new Triangle(top[149], top[61], top[157]),
            new Triangle(top[104], top[8], top[113]),
            new Triangle(top[113], top[8], top[17]),
            new Triangle(top[163], top[67], top[169]),
            new Triangle(top[163], top[66], top[67]),
            new Triangle(top[162], top[66], top[163]),
            new Triangle(top[162], top[65], top[66]),
            new Triangle(top[162], top[161], top[65]),
            new Triangle(top[161], top[160], top[65]),
            new Triangle(top[160], top[64], top[65]),
            new Triangle(top[160], top[159], top[64]),
            new Triangle(top[159], top[63], top[64]),
            new Triangle(top[159], top[158], top[63]),
            new Triangle(top[158], top[62], top[63]),
            new Triangle(top[164], top[62], top[158]),
            new Triangle(top[164], top[70], top[62]),
            new Triangle(top[157], top[70], top[164]),
            new Triangle(top[157], top[61], top[70]),
            new Triangle(top[52], top[148], top[262]),
            new Triangle(top[231], top[228], top[220]),
            new Triangle(top[80], top[201], top[81]),
            new Triangle(top[222], top[226], top[235]),
            new Triangle(top[179], top[185], top[202]),
            new Triangle(top[234], top[221], top[230]),
            new Triangle(top[203], top[192], top[184]),
            new Triangle(top[233], top[223], top[232]),
            new Triangle(top[204], top[90], top[85]),
            new Triangle(top[170], top[177], top[205]),
            new Triangle(top[219], top[229], top[231]),
            new Triangle(top[178], top[206], top[170]),
            new Triangle(top[235], top[230], top[222]),
            new Triangle(top[216], top[204], top[85]),
            new Triangle(top[85], top[208], top[216]),
            new Triangle(top[208], top[85], top[201]),
            new Triangle(top[201], top[213], top[208]),
            new Triangle(top[217], top[205], top[177]),
            new Triangle(top[177], top[209], top[217]),
            new Triangle(top[215], top[203], top[184]),
            new Triangle(top[184], top[211], top[215]),
            new Triangle(top[214], top[202], top[185]),
            new Triangle(top[185], top[212], top[214]),
            new Triangle(top[212], top[185], top[203]),
            new Triangle(top[203], top[215], top[212]),
            new Triangle(top[210], top[178], top[202]),
            new Triangle(top[202], top[214], top[210]),
            new Triangle(top[218], top[206], top[178]),
            new Triangle(top[178], top[210], top[218]),
            new Triangle(top[209], top[177], top[206]),
            new Triangle(top[206], top[218], top[209]),
            new Triangle(top[211], top[184], top[204]),
            new Triangle(top[204], top[216], top[211]),
            new Triangle(top[213], top[201], top[80]),
            new Triangle(top[80], top[207], top[213]),
            new Triangle(top[207], top[80], top[205]),
            new Triangle(top[205], top[217], top[207]),
            new Triangle(top[228], top[216], top[208]),
            new Triangle(top[208], top[220], top[228]),
            new Triangle(top[220], top[208], top[213]),
            new Triangle(top[213], top[225], top[220]),
            new Triangle(top[229], top[217], top[209]),
            new Triangle(top[209], top[221], top[229]),
            new Triangle(top[227], top[215], top[211]),
            new Triangle(top[211], top[223], top[227]),
            new Triangle(top[226], top[214], top[212]),
            new Triangle(top[212], top[224], top[226]),
            new Triangle(top[224], top[212], top[215]),
            new Triangle(top[215], top[227], top[224]),
            new Triangle(top[222], top[210], top[214]),
            new Triangle(top[214], top[226], top[222]),
            new Triangle(top[230], top[218], top[210]),
            new Triangle(top[210], top[222], top[230]),
            new Triangle(top[221], top[209], top[218]),
            new Triangle(top[218], top[230], top[221]),
            new Triangle(top[223], top[211], top[216]),
            new Triangle(top[216], top[228], top[223]),
            new Triangle(top[225], top[213], top[207]),
            new Triangle(top[207], top[219], top[225]),
            new Triangle(top[219], top[207], top[217]),
            new Triangle(top[217], top[229], top[219]),
            new Triangle(top[231], top[232], top[228]),
            new Triangle(top[231], top[225], top[219]),
            new Triangle(top[232], top[223], top[228]),
            new Triangle(top[231], top[221], top[232]),
            new Triangle(top[223], top[233], top[234]),
            new Triangle(top[221], top[233], top[232]),
            new Triangle(top[234], top[233], top[221]),
            new Triangle(top[227], top[234], top[235]),
            new Triangle(top[235], top[226], top[224]),
            new Triangle(top[235], top[234], top[230]),
            new Triangle(top[36], top[37], top[236]),
            new Triangle(top[46], top[236], top[38]),
            new Triangle(top[28], top[237], top[37]),
            new Triangle(top[239], top[38], top[238]),
            new Triangle(top[238], top[237], top[239]),
            new Triangle(top[236], top[37], top[238]),
            new Triangle(top[38], top[239], top[30]),
            new Triangle(top[237], top[29], top[239]),
            new Triangle(top[20], top[240], top[29]),
            new Triangle(top[239], top[29], top[241]),
            new Triangle(top[243], top[31], top[242]),
            new Triangle(top[30], top[242], top[40]),
            new Triangle(top[243], top[244], top[31]),
            new Triangle(top[244], top[32], top[31]),
            new Triangle(top[243], top[22], top[244]),
            new Triangle(top[240], top[30], top[241]),
            new Triangle(top[240], top[243], top[30]),
            new Triangle(top[30], top[243], top[242]),
            new Triangle(top[240], top[21], top[243]),
            new Triangle(top[242], top[31], top[245]),
            new Triangle(top[245], top[247], top[40]),
            new Triangle(top[247], top[246], top[50]),
            new Triangle(top[246], top[245], top[31]),
            new Triangle(top[245], top[246], top[247]),
            new Triangle(top[40], top[247], top[50]),
            new Triangle(top[248], top[124], top[254]),
            new Triangle(top[249], top[125], top[248]),
            new Triangle(top[125], top[249], top[116]),
            new Triangle(top[126], top[249], top[248]),
            new Triangle(top[250], top[116], top[249]),
            new Triangle(top[250], top[127], top[251]),
            new Triangle(top[251], top[117], top[250]),
            new Triangle(top[251], top[128], top[118]),
            new Triangle(top[137], top[252], top[127]),
            new Triangle(top[252], top[138], top[128]),
            new Triangle(top[127], top[253], top[251]),
            new Triangle(top[252], top[128], top[253]),
            new Triangle(top[133], top[254], top[124]),
            new Triangle(top[134], top[254], top[142]),
            new Triangle(top[255], top[135], top[126]),
            new Triangle(top[255], top[248], top[134]),
            new Triangle(top[256], top[44], top[45]),
            new Triangle(top[45], top[257], top[256]),
            new Triangle(top[257], top[45], top[53]),
            new Triangle(top[53], top[258], top[257]),
            new Triangle(top[261], top[149], top[141]),
            new Triangle(top[141], top[260], top[261]),
            new Triangle(top[260], top[141], top[140]),
            new Triangle(top[140], top[259], top[260]),
            new Triangle(top[259], top[140], top[44]),
            new Triangle(top[44], top[256], top[259]),
            new Triangle(top[258], top[53], top[149]),
            new Triangle(top[149], top[261], top[258]),
            new Triangle(top[52], top[262], top[267]),
            new Triangle(top[262], top[263], top[170]),
            new Triangle(top[171], top[170], top[263]),
            new Triangle(top[262], top[148], top[263]),
            new Triangle(top[165], top[171], top[264]),
            new Triangle(top[264], top[263], top[148]),
            new Triangle(top[166], top[165], top[265]),
            new Triangle(top[265], top[264], top[148]),
            new Triangle(top[266], top[265], top[148]),
            new Triangle(top[266], top[147], top[166]),
            new Triangle(top[52], top[267], top[268]),
            new Triangle(top[267], top[262], top[75]),
            new Triangle(top[52], top[268], top[269]),
            new Triangle(top[268], top[267], top[71]),
            new Triangle(top[269], top[51], top[52]),
            new Triangle(top[269], top[268], top[72])};
      // Vertices of the first eye: index 0 is a centre point, 1 to 8 form an inner ring around it,
      // and 9 to 16 form a wider outer ring. z runs from about -707 at the centre to about -670 on
      // the inner ring and about -590 on the outer ring. This gives a shallow dome whose tip
      // points away from the body's reflection plane near z -236. The inner ring spans x from
      // about 338 to 506, and the outer ring from about 303 to 542.
      final Vertex[] eye1 = {
            new Vertex(new Vector3f(421.7328f, -50.590904f, -706.86536f)),
            new Vertex(new Vector3f(360.32474f, -110.05528f, -674.86426f)),
            new Vertex(new Vector3f(337.64633f, -49.73119f, -671.3723f)),
            new Vertex(new Vector3f(364.33627f, 8.948718f, -668.2429f)),
            new Vertex(new Vector3f(424.76038f, 31.610834f, -667.3088f)),
            new Vertex(new Vector3f(483.52316f, 4.979663f, -669.11755f)),
            new Vertex(new Vector3f(506.2012f, -55.34431f, -672.60925f)),
            new Vertex(new Vector3f(479.51123f, -114.02446f, -675.7388f)),
            new Vertex(new Vector3f(419.0873f, -136.68642f, -676.67285f)),
            new Vertex(new Vector3f(335.271f, -138.57994f, -591.86005f)),
            new Vertex(new Vector3f(303.19876f, -53.268864f, -586.92224f)),
            new Vertex(new Vector3f(340.94406f, 29.71721f, -582.4964f)),
            new Vertex(new Vector3f(426.39648f, 61.76615f, -581.17535f)),
            new Vertex(new Vector3f(509.49896f, 24.104132f, -583.7332f)),
            new Vertex(new Vector3f(541.5714f, -61.207127f, -588.67114f)),
            new Vertex(new Vector3f(503.82587f, -144.19295f, -593.0971f)),
            new Vertex(new Vector3f(418.3732f, -176.24205f, -594.4178f))};
      // Eight triangles fan around vertex 0 to cap the dome. Sixteen more join the inner ring to
      // the outer ring in pairs, each inner vertex k paired with outer vertex k+8. The last pair,
      // (8,16,9) and (8,9,1), wraps index 16 back to 9 and index 8 back to 1 to close the band.
      // The trailing comma before the closing brace is allowed in Java array initializers and adds
      // no element.
      final Triangle[] eye1Triangles = {
            new Triangle(eye1[0], eye1[1], eye1[2]),
            new Triangle(eye1[0], eye1[2], eye1[3]),
            new Triangle(eye1[0], eye1[3], eye1[4]),
            new Triangle(eye1[0], eye1[4], eye1[5]),
            new Triangle(eye1[0], eye1[5], eye1[6]),
            new Triangle(eye1[0], eye1[6], eye1[7]),
            new Triangle(eye1[0], eye1[7], eye1[8]),
            new Triangle(eye1[0], eye1[8], eye1[1]),
            new Triangle(eye1[1], eye1[9], eye1[10]),
            new Triangle(eye1[1], eye1[10], eye1[2]),
            new Triangle(eye1[2], eye1[10], eye1[11]),
            new Triangle(eye1[2], eye1[11], eye1[3]),
            new Triangle(eye1[3], eye1[11], eye1[12]),
            new Triangle(eye1[3], eye1[12], eye1[4]),
            new Triangle(eye1[4], eye1[12], eye1[13]),
            new Triangle(eye1[4], eye1[13], eye1[5]),
            new Triangle(eye1[5], eye1[13], eye1[14]),
            new Triangle(eye1[5], eye1[14], eye1[6]),
            new Triangle(eye1[6], eye1[14], eye1[15]),
            new Triangle(eye1[6], eye1[15], eye1[7]),
            new Triangle(eye1[7], eye1[15], eye1[16]),
            new Triangle(eye1[7], eye1[16], eye1[8]),
            new Triangle(eye1[8], eye1[16], eye1[9]),
            new Triangle(eye1[8], eye1[9], eye1[1]),
            };
      // Second eye with the same layout as the first, index for index. x and y are nearly
      // identical, and z lies on the other side of the body: eye1[0] has z -706.87 and eye2[0] has
      // 253.25. Their midpoint, about -226.8, lies near the body's reflection plane. Keeping the
      // same index order is what lets the triangle table below mirror eye1's table entry by entry.
      final Vertex[] eye2 = {
            new Vertex(new Vector3f(421.73248f, -50.59099f, 253.25316f)),
            new Vertex(new Vector3f(360.32437f, -110.05533f, 221.2523f)),
            new Vertex(new Vector3f(337.64587f, -49.731247f, 217.76054f)),
            new Vertex(new Vector3f(364.3359f, 8.948761f, 214.63084f)),
            new Vertex(new Vector3f(424.75995f, 31.610794f, 213.69676f)),
            new Vertex(new Vector3f(483.52252f, 4.979772f, 215.50539f)),
            new Vertex(new Vector3f(506.20096f, -55.344414f, 218.99722f)),
            new Vertex(new Vector3f(479.51077f, -114.02445f, 222.12682f)),
            new Vertex(new Vector3f(419.08673f, -136.68637f, 223.06088f)),
            new Vertex(new Vector3f(335.27036f, -138.58005f, 138.24838f)),
            new Vertex(new Vector3f(303.19803f, -53.26894f, 133.31026f)),
            new Vertex(new Vector3f(340.9436f, 29.71718f, 128.88435f)),
            new Vertex(new Vector3f(426.3963f, 61.766148f, 127.56334f)),
            new Vertex(new Vector3f(509.49872f, 24.104103f, 130.12091f)),
            new Vertex(new Vector3f(541.5709f, -61.207035f, 135.05913f)),
            new Vertex(new Vector3f(503.8254f, -144.19315f, 139.4851f)),
            new Vertex(new Vector3f(418.3731f, -176.24194f, 140.80612f))};
      // Every entry is the matching eye1 triangle with its corners in reverse order. eye1's
      // (0,1,2) becomes (2,1,0), and its closing (8,9,1) becomes (1,9,8). Reflecting the positions
      // in z reverses the apparent winding, and reversing the corner order undoes that. The second
      // eye's faces therefore keep the same orientation relative to their surface as the first
      // eye's.
      final Triangle[] eye2Triangles = {
            new Triangle(eye2[2], eye2[1], eye2[0]),
            new Triangle(eye2[3], eye2[2], eye2[0]),
            new Triangle(eye2[4], eye2[3], eye2[0]),
            new Triangle(eye2[5], eye2[4], eye2[0]),
            new Triangle(eye2[6], eye2[5], eye2[0]),
            new Triangle(eye2[7], eye2[6], eye2[0]),
            new Triangle(eye2[8], eye2[7], eye2[0]),
            new Triangle(eye2[1], eye2[8], eye2[0]),
            new Triangle(eye2[10], eye2[9], eye2[1]),
            new Triangle(eye2[2], eye2[10], eye2[1]),
            new Triangle(eye2[11], eye2[10], eye2[2]),
            new Triangle(eye2[3], eye2[11], eye2[2]),
            new Triangle(eye2[12], eye2[11], eye2[3]),
            new Triangle(eye2[4], eye2[12], eye2[3]),
            new Triangle(eye2[13], eye2[12], eye2[4]),
            new Triangle(eye2[5], eye2[13], eye2[4]),
            new Triangle(eye2[14], eye2[13], eye2[5]),
            new Triangle(eye2[6], eye2[14], eye2[5]),
            new Triangle(eye2[15], eye2[14], eye2[6]),
            new Triangle(eye2[7], eye2[15], eye2[6]),
            new Triangle(eye2[16], eye2[15], eye2[7]),
            new Triangle(eye2[8], eye2[16], eye2[7]),
            new Triangle(eye2[9], eye2[16], eye2[8]),
            new Triangle(eye2[1], eye2[9], eye2[8])};


      // The body mesh is obtained through Mesh.get, which receives a MeshCache callback instead of
      // a ready mesh; when and how often getMesh runs is decided inside Mesh.get. The anonymous
      // class captures topTriangles from the enclosing constructor. Java allows this only because
      // the local is final or effectively final, so reassigning the array variable would not
      // compile.
      final Mesh topMesh = Mesh.get(new Mesh.MeshCache() {
         // The callback holds no fields of its own. Each call builds from the same captured
         // triangle array and therefore from the same Vertex instances.
         @Override
         public Mesh getMesh() {
            // The body passes false as the first constructor argument, while both eye meshes pass
            // true. The triangle array is handed over exactly as built above.
            return new Mesh(false, topTriangles);
         }
      });
      // Separate cached mesh for the first eye. It is declared as a final local so that the
      // combining callback further down can capture it.
      final Mesh eyeMesh1 = Mesh.get(new Mesh.MeshCache() {
         // Like the body callback, this has no state of its own and builds from the captured
         // eye1Triangles each time it is called.
         @Override
         public Mesh getMesh() {
            // Passes true as the first argument, unlike the body. It must name the eye1Triangles
            // array: pairing it with eye2's vertices would not give the mirrored winding.
            return new Mesh(true, eye1Triangles);
         }
      });
      // Cached mesh for the second eye. It is built the same way as the first and is likewise
      // final so that the combining callback can capture it.
      final Mesh eyeMesh2 = Mesh.get(new Mesh.MeshCache() {
         // Captures eye2Triangles, the reversed-winding table, and nothing else from the
         // constructor.
         @Override
         public Mesh getMesh() {
            // Uses the same true flag as the first eye, so the two eyes differ only in their
            // triangle data.
            return new Mesh(true, eye2Triangles);
         }
      });
      // Merges the two eye meshes into one cached mesh. The callback reads eyeMesh1 and eyeMesh2,
      // so both must be fully assigned before this point. Moving this block above them would not
      // compile, because a local cannot be captured before it is definitely assigned.
      final Mesh eyeMesh = Mesh.get(new Mesh.MeshCache() {
         // This callback only combines meshes; no vertex or triangle data of its own is involved.
         @Override
         public Mesh getMesh() {
            // The two-mesh constructor takes the first eye then the second. The resulting eyeMesh
            // is what the eye appearance draws.
            return new Mesh(eyeMesh1, eyeMesh2);
         }
      });
      // Joins the body and the eye pair into one mesh. The three placement steps below are then
      // applied to body and eyes as a single shape rather than one part at a time.
      final Mesh mesh = new Mesh(topMesh, eyeMesh);
      // Runs first. The bound value 0.07875 applies to the raw model coordinates of body and eyes
      // together, so later steps are not affected by it. If it ran after translate, the offset
      // from position would be scaled along with the geometry.
      mesh.normalizeBounds(0.07875f);
      // The rotation is built in the javax.vecmath Matrix3f type used by JBullet. Its no-argument
      // constructor yields an all-zero matrix until the next call fills it.
      final Matrix3f rotation = new Matrix3f();
      // JBullet's setEulerZYX takes the target matrix followed by the X, Y and Z angles, in
      // radians. Only the Y angle is nonzero here, so the result is a single turn about the Y
      // axis, and changing the first or last value would add tilt about the other axes.
      MatrixUtil.setEulerZYX(rotation, 0, 2.1991148f, 0);
      // The engine's MatrixUtil is written out in full because the imported simple name MatrixUtil
      // already means the JBullet class. cast converts the vecmath matrix into the type that
      // transform accepts. Rotating before translating turns the mesh about its own model origin,
      // not about the point it is moved to afterwards.
      mesh.transform(dorlerel.engine3d.util.MatrixUtil.cast(rotation));
      // This is the LWJGL Vector3f imported for the vertex data, not a vecmath type. The same
      // instance later fixes the sound source, so editing these three numbers moves the mesh and
      // the sound together.
      final Vector3f position = new Vector3f(-0.034649998f, -0.0135f, -1.04f);
      // Applied last, after normalization and rotation, so the offset in position is neither
      // rescaled nor turned. The placement comes out exactly as written above.
      mesh.translate(position);

      // Body appearance: a diffuse environment material whose color has red and green of 1.85,
      // blue of 0 and alpha of 1.0. Values above 1.0 are passed through as written. It draws
      // topMesh rather than the combined mesh. Duck.class.getSimpleName() yields "Duck", and both
      // appearances pass that same string.
      final MeshAppearance appearance1 = new MeshAppearance(new DiffuseEnvironmentMaterial(new ColorRGBA(1.85f, 1.85f, 0f, 1.0f),
            resourceManager), topMesh, Duck.class.getSimpleName(), resourceManager);
      // Eye appearance: a sharp reflective material drawn on eyeMesh, the merged pair, so both
      // eyes share one material and one appearance. Its remaining arguments, a new ColorRGB(0.0f),
      // 100.0f and ColorRGB.WHITE, are passed as given, and the same resource manager is handed to
      // both the material and the appearance.
      final MeshAppearance appearance2 = new MeshAppearance(new SharpReflectiveMaterial(new ColorRGBA(0.3f, 0.85f), new ColorRGB(0.0f),
            100.0f, ColorRGB.WHITE, resourceManager), eyeMesh, Duck.class.getSimpleName(), resourceManager);
      // Gives the object a single appearance that covers both parts, with the body first and the
      // eyes second. Replacing this with either appearance alone would leave the other part
      // undrawn.
      setAppearance(new MultiAppearance(appearance1, appearance2));
      // The collider is built from topMesh alone as concave geometry, so the eyes are drawn but
      // take no part in ball contact. This object is passed along with the geometry when the
      // static physics object is created, and the returned physics object is kept through
      // setPhysicsObject.
      setPhysicsObject(physicsEngine.createStaticObject(physicsEngine.createConcaveGeometry(topMesh), this));
      // Created last because it needs position and a sound fetched by the DUCK key from the
      // resource manager. As the final assignment of a final field it completes construction.
      // ballHit only plays this source; nothing in the class moves or stops it.
      sound = resourceManager.getSoundSource(position, resourceManager.getSound(ResourceManager.SoundKey.DUCK));
   }

   /**
    * Per-frame step. It does nothing besides the superclass update and the cooldown countdown, so
    * the object never changes place or appearance on its own.
    */
   @Override
   public void update(final float deltaTime) {
      // The superclass update runs before the cooldown changes, keeping whatever the base class
      // does per frame independent of hit handling.
      super.update(deltaTime);
      // Math.max clamps the result at exactly 0.0f instead of letting it go negative, and
      // ballHit's equality test depends on that. Example: 0.002 - 0.016 = -0.014, which becomes
      // 0.0f. A deltaTime of 0 leaves the timer unchanged, so a frame with no elapsed time does
      // not shorten the cooldown.
      hitTimer = Math.max(hitTimer - deltaTime, 0.0f);
   }

   /**
    * Neither the ball nor the contact normal is read. Every qualifying hit has the same effect
    * whatever its direction or which ball caused it.
    */
   @Override
   public void ballHit(final Ball ball, final Vector3f normal) {
      // Tilt is checked before the cooldown. While the controller reports tilt, the method returns
      // without touching hitTimer, so a hit then neither plays the sound, raises the event nor
      // starts a new cooldown.
      if (eventController.isTilt()) {
         // An early return also lets a running cooldown keep draining through update during tilt.
         // A hit after tilt ends is counted at once if the timer has reached zero by then.
         return;
      }
      // Only an idle timer lets a hit through. Hits during the cooldown are dropped without
      // restarting it, so a burst of contacts counts once per HIT_DURATION window. Comparing a
      // float with == works here because update stores exactly 0.0f once the time runs out. A
      // state restored by deserialize holds whatever value was saved.
      if (hitTimer == 0.0f) {
         // The timer is restarted before the sound and the event. If the event handling leads back
         // into ballHit on this object, the nested call sees a running cooldown and returns
         // without a second count.
         hitTimer = HIT_DURATION;
         // Plays the source created at construction, which sits at the object's placement position
         // rather than at the point of contact.
         sound.play();
         // Reports the hit to the shared controller with the DUCK event type. Whatever follows
         // from it is handled by the controller, not here.
         eventController.pinballEvent(PinballEventController.EventType.DUCK);
      }
   }

   /**
    * Adds this class's only changing value to the saved state, so a save taken mid-cooldown keeps
    * the remaining time.
    */
   @Override
   public void serialize(final DataOutput dataOutput) throws IOException {
      // Superclass state is written first. deserialize reads the superclass state first too, and
      // swapping the order in only one of the two methods would misalign every value read
      // afterwards.
      super.serialize(dataOutput);
      // DataOutput.writeFloat writes the value as four bytes, which readFloat in deserialize
      // expects in the same position.
      dataOutput.writeFloat(hitTimer);
   }

   /**
    * Restores exactly what serialize wrote, in the same order. If the input ends early, the
    * IOException from readFloat, such as an EOFException, passes straight to the caller.
    */
   @Override
   public void deserialize(final DataInput dataInput) throws IOException {
      // The superclass reads its part first, matching the write order. The stream must be
      // positioned at this object's data before this call.
      super.deserialize(dataInput);
      // The value is taken as read, with no clamping. A state saved mid-cooldown resumes with the
      // same remaining time, and update brings it back down to 0.0f from there.
      hitTimer = dataInput.readFloat();
   }
}
