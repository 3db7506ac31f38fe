#version 330 core

// Shiny surface: lit diffuse colour mixed with a sharp reflection of the table (the top view) or of
// the sky. uDiffuse.a is the diffuse share; uSpecular = (colour, shininess). Shading is done in
// table space; the table's 5 degree tilt is ignored for the light and the sky.
uniform vec4 uDiffuse;
uniform vec4 uSpecular;
uniform vec3 uReflection;
uniform vec3 uEmission;
uniform vec3 uAmbient;
uniform float uGlobalLight;
uniform vec3 uLightDirection;
uniform float uTableLeft;
uniform float uTableRight;
uniform float uTableBottom;
uniform float uTableTop;
uniform sampler2D uTopViewTexture;
uniform samplerCube uSkymapTexture;
uniform sampler2D uTexture;

in vec2 vUV;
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

	vec4 texel = texture(uTexture, vUV);
	float light = max(dot(normal, uLightDirection), 0.0);
	vec3 diffuse = uDiffuse.rgb * texel.rgb * (uAmbient + light) * uGlobalLight;
	vec3 specular = uSpecular.rgb * pow(max(dot(reflected, uLightDirection), 0.0), uSpecular.a) * uGlobalLight;
	vec3 color = mix(reflection * uReflection, diffuse, uDiffuse.a) + specular + uEmission;

	// Premultiplied alpha (TopAreaBottomMaterial blends with ONE, ONE_MINUS_SRC_ALPHA).
	fragColor = vec4(color * texel.a, texel.a);
}
