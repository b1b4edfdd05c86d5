/*
 * Keeps a list of short-lived sprite particles, each an int array, and steps and draws them once
 * per frame. update advances frames, burst timers and motion, then sweeps flagged particles out
 * from the end so that indices stay valid. render stores the camera offset and draws each live
 * particle. It also flags moving particles that leave the screen, so the next update removes them.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class ParticleEffects {

	private static final int FLAG_FROZEN = 1;

	private static final int FLAG_MOVING = 2;

	private static final int FLAG_GRAVITY = 4;

	private static final int FLAG_EXPLOSION = 8;

	private static final int FLAG_REVERSE = 32;

	private static final int FLAG_REMOVED = 256;

	// Each particle: [0] frame, [1] x and [2] y in 1/256 pixels, [3] dx, [4] dy,
	// [5] sprite sheet index, [6] frame count or burst time, [7] flags.
	static IntArrayList particles;
	static int cameraX, cameraY;
	static Random random = new Random();

	public static void init() {
		particles = new IntArrayList();
	}

	static void update() {
		if (particles != null) {
			for (int i = 0; i < particles.size(); i++) {
				updateParticle(particles.get(i));
			}
			for (int i = particles.size() - 1; i >= 0; i--) {
				int[] effect = particles.get(i);
				if ((effect[7] & FLAG_REMOVED) != 0) {
					particles.removeAt(i);
				}
			}
		}
	}

	static void render(Graphics g, int x, int y) {
		cameraX = x;
		cameraY = y;
		if (particles != null) {
			for (int i = 0; i < particles.size(); i++) {
				drawParticle(g, particles.get(i));
			}
		}
	}

	static void clear() {
		if (particles != null) {
			particles.clear();
		}
	}

	/**
	 * Bit 16 makes a forward animation loop back to frame 0 instead of ending; reversed animations
	 * wrap and never end by themselves. Gravity adds 64, a quarter pixel, to dy each step.
	 */
	private static void updateParticle(int[] p) {
		int flags = p[7];
		if ((flags & FLAG_FROZEN) == 0) {
			if ((flags & FLAG_REVERSE) == 0) {
				p[0]++;
				if (p[0] >= p[6]) {
					if ((flags & 16) != 0) {
						p[0] = 0;
					} else {
						p[7] |= FLAG_REMOVED;
					}
				}
			} else {
				p[0]--;
				if (p[0] < 0) {
					p[0] = p[6] - 1;
				}
			}
		}
		if ((flags & FLAG_EXPLOSION) != 0) {
			p[6] -= 32;
			if (p[6] <= 0) {
				p[7] |= FLAG_REMOVED;
			}
		}
		if ((flags & FLAG_MOVING) != 0) {
			p[1] += p[3];
			p[2] += p[4];
			if ((flags & FLAG_GRAVITY) != 0) {
				p[4] += 64;
			}
		}
	}

	private static void drawParticle(Graphics g, int[] p) {
		if ((p[7] & FLAG_REMOVED) == 0) {
			int x = (p[1] >> 8) - cameraX;
			int y = (p[2] >> 8) - cameraY;
			if ((p[7] & FLAG_EXPLOSION) != 0) {
				drawBurst(g, x, y, p[5], p[0], p[6]);
			} else {
				SpriteLoader.gfxObjects[p[5]].drawFrame(g, x, y, p[0], 0);
			}
			if ((p[7] & FLAG_MOVING) != 0) {
				if (x < -20 || x > GameScreen.width + 20
						|| y > GameScreen.height + 20) {
					p[7] |= FLAG_REMOVED;
				}
			}
		}
	}

	// Quarter sine wave: input 0..1024 maps to output 0..1024, linearly interpolated.
	private static int sineLookup(int i) {
		int t = i >> 5;
		int f = i & 31;
		int s = sineTable[t];
		if (f > 0) {
			s += (sineTable[t + 1] - s) * f >> 5;
		}
		return s;
	}

	static int[] sineTable = { 0, 50, 100, 150, 200, 249, 297, 345,
			392, 438, 483, 526, 569, 610, 650, 688, 724, 759, 792, 822, 851,
			878, 903, 926, 946, 964, 980, 993, 1004, 1013, 1019, 1023, 1024 };

	/**
	 * t falls from its start value toward 0, so the radius grows up to a quarter of the screen
	 * width. The sprite count peaks at 256 when t is 512. Each sprite gets a random direction,
	 * with bits 1024 and 2048 of r picking the quadrant, plus a random distance and a random frame
	 * below f.
	 */
	private static void drawBurst(Graphics g, int x, int y, int img, int f, int t) {
		int tm = sineLookup(1024 - t);
		int rs = tm * GameScreen.width >> 12;
		int d = sineLookup((t > 512 ? 1024 - t : t) * 2) >> 2;
		SpriteSheet gfx = SpriteLoader.gfxObjects[img];
		for (int i = 0; i < d; i++) {
			int r;
			int xx = sineLookup((r = randomFraction(4096)) & 1023);
			int yy = sineLookup(1024 - (r & 1023));
			if ((r & 1024) != 0) {
				xx = -xx;
			}
			if ((r & 2048) != 0) {
				yy = -yy;
			}
			int rr = sineLookup(r = randomFraction(1024)) * rs >> 10;
			gfx.drawFrame(g, x + (xx * rr >> 10), y + (yy * rr >> 10), f
					* (r + randomFraction(1024)) >> 11, 0);
		}
	}

	private static int randomFraction(int max) {
		return max * (random.nextInt() & 1023) >> 10;
	}

	/**
	 * Bit 16 of s runs the curve backward. The low bits pick the curve: 2 is ease-in, 3 is
	 * ease-out, 4 is an S-curve, and anything else is linear. For 0..100 at t=5 and d=10, p is
	 * 512: linear gives 50, while style 3 uses 724 and gives 70.
	 */
	static int interpolate(int min, int max, int t, int d, int s) {
		int dt = max - min;
		if (t < 0) {
			t = 0;
		}
		if (t > d) {
			t = d;
		}
		int p = (t << 10) / d;
		if ((s & 16) > 0) {
			p = 1024 - p;
		}
		switch (s & 15) {
		case 2:
			p = 1024 - sineLookup(1024 - p);
			break;
		case 3:
			p = sineLookup(p);
			break;
		case 4:
			if (p >= 512) {
				p = 512 + (sineLookup(p - 512 << 1) >> 1);
			} else {
				p = 512 - (sineLookup(512 - p << 1) >> 1);
			}
			break;
		default:
		}
		return min + (dt * p >> 10);
	}

}
