#version 330 core

// Brushed metal: lit diffuse colour mixed with a blurred reflection of the table (the blurred top
// view) or of the blurred sky, streaked by a brush texture in circles around uBrushCenter.
// uDiffuse.a is the diffuse share; uSpecular = (colour, shininess). Shading is done in table
// space; the table's 5 degree tilt is ignored for the light and the sky.
uniform vec4 uDiffuse;
uniform vec4 uSpecular;
uniform vec3 uBrushCenter;
uniform vec3 uAmbient;
uniform float uGlobalLight;
uniform vec3 uLightDirection;
uniform float uTableLeft;
uniform float uTableRight;
uniform float uTableBottom;
uniform float uTableTop;
uniform sampler2D uTopViewTexture;
uniform sampler2D uSurfaceTexture;
uniform samplerCube uSkymapTexture;

in vec3 vNormal;
in vec3 vTablePosition;
in vec3 vViewDirection;

out vec4 fragColor;

void main() {
	vec3 normal = normalize(vNormal);
	vec3 reflected = reflect(normalize(vViewDirection), normal);

	// Rays going down hit the table (y = 0), which the top view shows; the rest see the sky.
	vec3 reflection = texture(uSkymapTexture, reflected).rgb;
	if (reflected.y < 0.0) {
		vec3 hit = vTablePosition - reflected * (vTablePosition.y / reflected.y);
		vec2 topViewUV = vec2((hit.x - uTableLeft) / (uTableRight - uTableLeft),
				(hit.z - uTableBottom) / (uTableTop - uTableBottom));
		vec4 table = texture(uTopViewTexture, topViewUV);
		reflection = mix(reflection, table.rgb, table.a);
	}

	// Brush rows run in circles around the brush centre.
	vec3 brushOffset = vTablePosition - uBrushCenter;
	vec2 brushUV = vec2(atan(brushOffset.z, brushOffset.x) / 6.2831853, length(brushOffset) * 20.0);
	float brush = texture(uSurfaceTexture, brushUV).r;

	float light = max(dot(normal, uLightDirection), 0.0);
	vec3 diffuse = uDiffuse.rgb * (uAmbient + light) * uGlobalLight;
	vec3 specular = uSpecular.rgb * pow(max(dot(reflected, uLightDirection), 0.0), uSpecular.a) * uGlobalLight;
	vec3 color = (mix(reflection, diffuse, uDiffuse.a) + specular) * (0.5 + brush);

	fragColor = vec4(color, 1.0);
}
