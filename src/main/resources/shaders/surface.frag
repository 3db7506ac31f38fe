#version 330 core

// The table surface: painted colours, lit, darkened under the balls, with glowing light areas.
uniform vec4 uDiffuse;
uniform vec3 uAmbient;
uniform float uGlobalLight;
uniform vec3 uLightDirection;
uniform vec3 uBallPositions[3];
// One bit per light area (area id = grey level of uAreasTexture). Area 0 is no light: its
// emission always glows.
uniform uvec4 uAreasEnabled;
uniform sampler2D uTexture;
uniform sampler2D uEmissionTexture;
uniform sampler2D uAreasTexture;

in vec2 vUV;
in vec3 vNormal;
in vec3 vTablePosition;

out vec4 fragColor;

void main() {
	float light = max(dot(normalize(vNormal), uLightDirection), 0.0);
	vec3 color = texture(uTexture, vUV).rgb * (uAmbient + uDiffuse.rgb * light) * uGlobalLight;

	// A soft shadow under each ball (ball positions are in table space).
	for (int i = 0; i < 3; i++) {
		float distanceToBall = distance(vTablePosition.xz, uBallPositions[i].xz);
		color *= mix(0.4, 1.0, smoothstep(0.005, 0.02, distanceToBall));
	}

	uint area = uint(texture(uAreasTexture, vUV).r * 255.0 + 0.5);
	bool lit = area == 0u || (area < 128u && ((uAreasEnabled[area / 32u] >> (area % 32u)) & 1u) == 1u);
	if (lit) {
		color += texture(uEmissionTexture, vUV).rgb * 2.0;
	}

	// Alpha lets the mirror image drawn underneath show through.
	fragColor = vec4(color, uDiffuse.a);
}
