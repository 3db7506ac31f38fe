/*
 * Shows a 64x16 grid of LEDs on a quad in the world. A byte array of RGB values, one per LED, is
 * uploaded into a small dynamic texture, and a shader combines it with a repeating LED texture.
 * Callers push each finished picture through setData, which forwards it to the material's
 * uploadData. formatScore and its helpers turn scores into short strings for the display.
 */
package dorlerel.pinball.world.objects.scoredisplay;

import java.io.IOException;
import java.nio.ByteBuffer;

import dorlerel.engine3d.gl.materials.Material;
import dorlerel.engine3d.gl.resource.FileResourceCreator;
import dorlerel.engine3d.gl.resource.ResourceManager;
import dorlerel.engine3d.gl.texturing.DynamicTexture;
import dorlerel.engine3d.gl.texturing.Texture;
import dorlerel.engine3d.mesh.Mesh;
import dorlerel.engine3d.mesh.MeshUtil;
import dorlerel.pinball.rendering.RenderContext;
import dorlerel.pinball.rendering.appearances.MeshAppearance;
import dorlerel.pinball.world.DecorativeWorldObject;

public class ScoreDisplay extends DecorativeWorldObject {
   public static final int WIDTH = 64;
   public static final int HEIGHT = 16;
   private ScoreDisplayMaterial material;

   public ScoreDisplay(ResourceManager resourceManager) {
      this.material = new ScoreDisplayMaterial(resourceManager);
      float y = 0.08F;
      // The first four arguments span 0.63 by 0.1575, the same 4:1 ratio as the 64x16 LED grid.
      Mesh mesh = MeshUtil.createQuad(-0.315F, y, 0.315F, y + 0.1575F, -1.3149999F, false);
      this.setAppearance(new MeshAppearance(this.material, mesh, "Score display", resourceManager));
   }

   public static String formatScore(long score) {
      if (score == 0L) {
         return "0";
      } else if (score % 1048576L == 0L) {
         return formatMegaScore(score);
      } else {
         return score % 1024L == 0L ? formatKiloScore(score) : "" + score;
      }
   }

   public static String formatKiloScore(long score) {
      return "" + score / 1024L + "k";
   }

   public static String formatMegaScore(long score) {
      return "" + score / 1048576L + "M";
   }

   /**
    * data must hold WIDTH*HEIGHT*3 = 3072 bytes, three per LED.
    */
   public void setData(byte[] data) {
      this.material.uploadData(data);
   }

   private class ScoreDisplayMaterial extends Material {
      private final Texture ledsTexture;
      private final DynamicTexture contentTexture;

      public ScoreDisplayMaterial(ResourceManager resourceManager) {
         super(resourceManager.getShader("shaders/score_display"));
         this.ledsTexture = resourceManager.getTexture("textures/score_display_leds.png");
         this.ledsTexture.setWrapMode(Texture.Clamp.REPEAT);
         // The texture is fetched through the resource manager under a fixed key, and the creator
         // supplies a WIDTH by HEIGHT RGB8 texture when one is needed.
         this.contentTexture = resourceManager.getTexture(new FileResourceCreator<DynamicTexture>("Score display content") {
            public DynamicTexture create() throws IOException {
               DynamicTexture texture = new DynamicTexture(this.getKey(), Texture.Type.TYPE_2D, Texture.Filter.EXACT, Texture.Format.RGB8, WIDTH, HEIGHT);
               texture.setFilter(Texture.Filter.EXACT);
               return texture;
            }
         });
         this.contentTexture.addPostloadStep(new Texture.LoadCallback() {
            public void load(Texture loadingTexture) {
               // 64 x 16 RGB pixels, all dark
               ScoreDisplayMaterial.this.uploadData(new byte[3072]);
            }
         });
      }

      public void activate(RenderContext rc) {
         this.shader.bind();
         rc.applyCommonUniforms(this.shader);
         this.ledsTexture.bind(this.shader, "uLedTexture");
         // Content goes on texture unit 1 so it does not clash with the LED texture, which is
         // bound without a unit argument; for the same reason, deactivate unbinds unit 1
         // explicitly.
         this.contentTexture.bind(this.shader, "uContentTexture", 1);
         this.shader.applyUniform("uLedColumns", 64.0F);
         this.shader.applyUniform("uLedRows", 16.0F);
      }

      public void deactivate(RenderContext rc) {
         this.contentTexture.unbind(1);
         this.ledsTexture.unbind();
         this.shader.unbind();
      }

      public void uploadData(final byte[] data) {
         this.contentTexture.uploadData(new DynamicTexture.Uploader() {
            public void upload(ByteBuffer buffer, int width, int height) {
               // This size check runs only when assertions are enabled.
               assert data.length == width * height * 3;

               buffer.put(data);
            }
         });
      }
   }
}
