// noise(P): 3D gradient noise (improved Perlin noise), about -1..1, smooth, 0 at integer points.
// The hashing of the lattice corners reads the permutation texture of FractalNoiseTexture:
// alpha at (x, y) hashes the corner's x and y, rgb at (that hash, z) is its gradient.
// GLSL 1.10 / 1.20.

uniform sampler2D permTexture;

const float ONE = 1.0/256.0;
const float HALF = 0.5/256.0;

float hashXY(vec2 p)
{
	return texture2D(permTexture, p).a * (255.0/256.0) + HALF;
}

float grad(float hxy, float z, vec3 p)
{
	vec3 g = texture2D(permTexture, vec2(hxy, z)).rgb * (255.0/64.0) - 1.0;
	return dot(g, p);
}

float noise(vec3 P)
{
	vec3 Pi = floor(P)*ONE + HALF;
	vec3 Pf = P - floor(P);
	vec3 f = Pf*Pf*Pf*(Pf*(Pf*6.0 - 15.0) + 10.0);

	float h00 = hashXY(Pi.xy);
	float h10 = hashXY(Pi.xy + vec2(ONE, 0.0));
	float h01 = hashXY(Pi.xy + vec2(0.0, ONE));
	float h11 = hashXY(Pi.xy + vec2(ONE, ONE));
	float z1 = Pi.z + ONE;

	vec4 n0 = vec4(grad(h00, Pi.z, Pf),
	               grad(h10, Pi.z, Pf - vec3(1.0, 0.0, 0.0)),
	               grad(h01, Pi.z, Pf - vec3(0.0, 1.0, 0.0)),
	               grad(h11, Pi.z, Pf - vec3(1.0, 1.0, 0.0)));
	vec4 n1 = vec4(grad(h00, z1, Pf - vec3(0.0, 0.0, 1.0)),
	               grad(h10, z1, Pf - vec3(1.0, 0.0, 1.0)),
	               grad(h01, z1, Pf - vec3(0.0, 1.0, 1.0)),
	               grad(h11, z1, Pf - vec3(1.0, 1.0, 1.0)));

	vec4 nz = mix(n0, n1, f.z);
	vec2 ny = mix(nz.xz, nz.yw, f.x);
	return mix(ny.x, ny.y, f.y);
}
