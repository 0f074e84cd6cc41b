/*
 * Draws an animated black backdrop of drifting dots, joined by fading lines when they are close.
 * Particles are created once with random position, velocity, size and alpha, and hold positions as
 * 0..1 fractions of the canvas. A frame loop moves them in place and bounces them off the edges.
 * It then bumps a float state that the canvas reads, so each tick triggers a redraw at the current
 * size.
 */
package com.qualevel.neural.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.animation.core.withInfiniteAnimationFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min
import kotlin.random.Random

val AtlasGlass = AtlasSurface.copy(alpha = 0.52f)

val AtlasGlassRaised = AtlasSurfaceRaised.copy(alpha = 0.58f)

val AtlasGlassBar = AtlasSurface.copy(alpha = 0.62f)

@Composable
fun AtlasParticleBackground(
	modifier: Modifier = Modifier,
	particleCount: Int = 52,
) {
	// Remembered without a key, so a later change to particleCount is ignored; the fields are
	// plain vars, so only the frame state causes redraws.
	val particles =
		remember {
			List(particleCount) {
				FloatingParticle(
					x = Random.nextFloat(),
					y = Random.nextFloat(),
					vx = (Random.nextFloat() - 0.5f) * 0.045f,
					vy = (Random.nextFloat() - 0.5f) * 0.045f,
					radius = 1.6f + Random.nextFloat() * 2.4f,
					alpha = 0.35f + Random.nextFloat() * 0.55f,
				)
			}
		}
	var frame by remember { mutableFloatStateOf(0f) }

	LaunchedEffect(Unit) {
		// Zero marks the first frame, which only records the timestamp.
		var lastNanos = 0L
		while (true) {
			withInfiniteAnimationFrameNanos { now ->
				if (lastNanos != 0L) {
					// Clamping to 50 ms means a 2-second stall moves particles only as far as 0.05
					// s would.
					val dt = ((now - lastNanos) / 1_000_000_000f).coerceIn(0f, 0.05f)
					particles.forEach { particle ->
						particle.x += particle.vx * dt
						particle.y += particle.vy * dt
						if (particle.x < 0f) {
							particle.x = 0f
							// abs forces the velocity inward rather than flipping it, so a
							// particle still outside next tick is not sent back out.
							particle.vx = abs(particle.vx)
						} else if (particle.x > 1f) {
							particle.x = 1f
							particle.vx = -abs(particle.vx)
						}
						if (particle.y < 0f) {
							particle.y = 0f
							particle.vy = abs(particle.vy)
						} else if (particle.y > 1f) {
							particle.y = 1f
							particle.vy = -abs(particle.vy)
						}
					}
					// The value itself is never drawn; the modulo only keeps the float bounded.
					frame = (frame + dt) % 10_000f
				}
				lastNanos = now
			}
		}
	}

	Canvas(
		modifier = modifier.fillMaxSize(),
	) {
		// Reading the frame state makes the canvas redraw on every tick
		frame
		drawRect(color = Color.Black)

		val w = size.width
		val h = size.height
		// On a 1000×2000 canvas, pairs link within 160 px.
		val linkDistance = min(w, h) * 0.16f
		val linkDistanceSq = linkDistance * linkDistance
		val lineColor = AtlasGreen
		val fillColor = Color(0xFF2AFF9A)

		for (i in particles.indices) {
			val a = particles[i]
			val ax = a.x * w
			val ay = a.y * h
			for (j in i + 1 until particles.size) {
				val b = particles[j]
				val bx = b.x * w
				val by = b.y * h
				val dx = ax - bx
				val dy = ay - by
				val distSq = dx * dx + dy * dy
				if (distSq < linkDistanceSq) {
					val dist = hypot(dx.toDouble(), dy.toDouble()).toFloat()
					// At 40 px apart with a 160 px limit, strength is 0.75, giving alpha 0.435 and
					// stroke width 1.85.
					val strength = (1f - dist / linkDistance).coerceIn(0f, 1f)
					drawLine(
						color = lineColor.copy(alpha = 0.12f + strength * 0.42f),
						start = Offset(ax, ay),
						end = Offset(bx, by),
						strokeWidth = 0.8f + strength * 1.4f,
					)
				}
			}
		}

		particles.forEach { particle ->
			val center = Offset(particle.x * w, particle.y * h)
			// A faint halo 3.2 times the radius sits under the solid core.
			drawCircle(
				color = fillColor.copy(alpha = particle.alpha * 0.22f),
				radius = particle.radius * 3.2f,
				center = center,
			)
			drawCircle(
				color = lineColor.copy(alpha = particle.alpha),
				radius = particle.radius,
				center = center,
			)
		}
	}
}

private data class FloatingParticle(
	var x: Float,
	var y: Float,
	var vx: Float,
	var vy: Float,
	var radius: Float,
	var alpha: Float,
)
