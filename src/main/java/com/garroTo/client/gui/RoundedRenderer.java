/*
 * Draws filled rounded rectangles, rounded outlines, circles and pills in GUI space as
 * immediate-mode position-color geometry. Each shape becomes a list of perimeter points. Fills go
 * out as a triangle fan around the shape's center, and outlines as a triangle strip that zigzags
 * between an outer and an inner perimeter. Both draw paths flush the GuiGraphics batch, set blend
 * and shader state in begin, transform each vertex by the current pose matrix, and restore depth
 * test and culling in end, so begin and end always come in pairs.
 */
package com.garroTo.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

public final class RoundedRenderer {
	/**
	 * Bounds on the segment count of each quarter-circle corner arc; cornerSegments scales the
	 * count with the radius inside this range.
	 */
	private static final int MIN_CORNER_SEGMENTS = 6;
	private static final int MAX_CORNER_SEGMENTS = 24;
	private static final float FULL_CIRCLE = (float) (Math.PI * 2.0F);
	private static final float HALF_PI = (float) (Math.PI / 2.0F);

	private RoundedRenderer() {
	}

	/**
	 * Zero or negative sizes draw nothing. The radius is clamped to half the shorter side, so an
	 * oversized radius yields pill or circle ends instead of overlapping arcs. The fan can sit at
	 * the center because the shape is convex.
	 */
	public static void drawRoundedRect(GuiGraphics guiGraphics, float x, float y, float width, float height, float radius, int color) {
		if (width <= 0.0F || height <= 0.0F) {
			return;
		}

		float clampedRadius = clampRadius(width, height, radius);
		List<Point> perimeter = roundedRectPerimeter(x, y, width, height, clampedRadius);
		drawTriangleFan(guiGraphics, x + width / 2.0F, y + height / 2.0F, perimeter, color);
	}

	public static void drawRoundedOutline(
			GuiGraphics guiGraphics,
			float x,
			float y,
			float width,
			float height,
			float radius,
			float thickness,
			int color
	) {
		if (width <= 0.0F || height <= 0.0F || thickness <= 0.0F) {
			return;
		}

		// Thickness can't exceed half the shorter side. For example, width 20, height 10 and
		// thickness 8 give 5, which leaves innerHeight 0, so the shape is drawn filled instead.
		float outlineThickness = Math.min(thickness, Math.min(width, height) / 2.0F);
		float outerRadius = clampRadius(width, height, radius);
		float innerWidth = width - outlineThickness * 2.0F;
		float innerHeight = height - outlineThickness * 2.0F;
		if (innerWidth <= 0.0F || innerHeight <= 0.0F) {
			drawRoundedRect(guiGraphics, x, y, width, height, radius, color);
			return;
		}

		// Inner corners follow the outer curve, inset by the thickness: outer radius 6 with
		// thickness 2 gives an inner radius of 4. A thickness at least as large as the radius
		// gives square inner corners.
		float innerRadius = clampRadius(innerWidth, innerHeight, outerRadius - outlineThickness);
		// Both outlines use the same segment count so their points pair up in the strip.
		int segments = cornerSegments(outerRadius);
		List<Point> outer = roundedRectPerimeter(x, y, width, height, outerRadius, segments);
		List<Point> inner = roundedRectPerimeter(x + outlineThickness, y + outlineThickness, innerWidth, innerHeight, innerRadius, segments);
		drawTriangleStrip(guiGraphics, outer, inner, color);
	}

	public static void drawCircle(GuiGraphics guiGraphics, float centerX, float centerY, float radius, int color) {
		if (radius <= 0.0F) {
			return;
		}

		// Uses three segments per unit of radius, bounded to 24..72. The loop includes index ==
		// segments, so the last point lands on the first at angle 2π and closes the fan.
		int segments = circleSegments(radius);
		List<Point> perimeter = new ArrayList<>(segments + 1);
		for (int index = 0; index <= segments; index++) {
			float angle = FULL_CIRCLE * index / segments;
			perimeter.add(new Point(centerX + (float) Math.cos(angle) * radius, centerY + (float) Math.sin(angle) * radius));
		}
		drawTriangleFan(guiGraphics, centerX, centerY, perimeter, color);
	}

	/**
	 * A radius of half the height gives semicircular ends; when the width is smaller than the
	 * height, clampRadius lowers it to width/2.
	 */
	public static void drawPill(GuiGraphics guiGraphics, float x, float y, float width, float height, int color) {
		drawRoundedRect(guiGraphics, x, y, width, height, height / 2.0F, color);
	}

	/**
	 * The center comes first, then each perimeter point, so each consecutive pair forms a triangle
	 * with the center. Flushing first renders earlier batched GUI draws before this geometry,
	 * which keeps the drawing order.
	 */
	private static void drawTriangleFan(GuiGraphics guiGraphics, float centerX, float centerY, List<Point> perimeter, int color) {
		if (perimeter.isEmpty()) {
			return;
		}

		guiGraphics.flush();
		RenderState state = begin(guiGraphics);
		BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);
		addVertex(builder, state.matrix, centerX, centerY, color);
		for (Point point : perimeter) {
			addVertex(builder, state.matrix, point.x, point.y, color);
		}
		BufferUploader.drawWithShader(builder.buildOrThrow());
		end();
	}

	/**
	 * Outer and inner points alternate, so every two pairs form one quad of the ring, and the
	 * first pair is appended again to close it. Lists of unequal length are cut to the shorter
	 * one.
	 */
	private static void drawTriangleStrip(GuiGraphics guiGraphics, List<Point> outer, List<Point> inner, int color) {
		int vertexCount = Math.min(outer.size(), inner.size());
		if (vertexCount == 0) {
			return;
		}

		guiGraphics.flush();
		RenderState state = begin(guiGraphics);
		BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.POSITION_COLOR);
		for (int index = 0; index < vertexCount; index++) {
			Point outerPoint = outer.get(index);
			Point innerPoint = inner.get(index);
			addVertex(builder, state.matrix, outerPoint.x, outerPoint.y, color);
			addVertex(builder, state.matrix, innerPoint.x, innerPoint.y, color);
		}
		Point firstOuter = outer.get(0);
		Point firstInner = inner.get(0);
		addVertex(builder, state.matrix, firstOuter.x, firstOuter.y, color);
		addVertex(builder, state.matrix, firstInner.x, firstInner.y, color);
		BufferUploader.drawWithShader(builder.buildOrThrow());
		end();
	}

	/**
	 * With culling off, triangle winding doesn't matter; with depth test off, later shapes draw
	 * over earlier ones. The pose matrix is captured here so vertices take the caller's current
	 * translation and scale.
	 */
	private static RenderState begin(GuiGraphics guiGraphics) {
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableCull();
		RenderSystem.disableDepthTest();
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		return new RenderState(guiGraphics.pose().last().pose());
	}

	/**
	 * Always leaves depth test and culling enabled and blending disabled, whatever their state was
	 * before begin.
	 */
	private static void end() {
		RenderSystem.enableDepthTest();
		RenderSystem.enableCull();
		RenderSystem.disableBlend();
	}

	/**
	 * Unpacks an ARGB int; for example, 0x80FF0000 gives alpha 128, red 255, green 0 and blue 0.
	 */
	private static void addVertex(BufferBuilder builder, Matrix4f matrix, float x, float y, int color) {
		int alpha = color >>> 24 & 255;
		int red = color >>> 16 & 255;
		int green = color >>> 8 & 255;
		int blue = color & 255;
		builder.addVertex(matrix, x, y, 0.0F).setColor(red, green, blue, alpha);
	}

	private static List<Point> roundedRectPerimeter(float x, float y, float width, float height, float radius) {
		return roundedRectPerimeter(x, y, width, height, radius, cornerSegments(radius));
	}

	/**
	 * Corners are traced clockwise on a y-down screen: top-left from π to 3π/2, top-right to 2π,
	 * bottom-right from 0 to π/2, and bottom-left from π/2 to π. Each corner adds segments+1
	 * points, and the first point is repeated to close the loop, which is the count the capacity
	 * is sized for.
	 */
	private static List<Point> roundedRectPerimeter(float x, float y, float width, float height, float radius, int segments) {
		List<Point> points = new ArrayList<>((segments + 1) * 4 + 1);
		addCorner(points, x + radius, y + radius, radius, HALF_PI * 2.0F, HALF_PI * 3.0F, segments);
		addCorner(points, x + width - radius, y + radius, radius, HALF_PI * 3.0F, FULL_CIRCLE, segments);
		addCorner(points, x + width - radius, y + height - radius, radius, 0.0F, HALF_PI, segments);
		addCorner(points, x + radius, y + height - radius, radius, HALF_PI, (float) Math.PI, segments);
		if (!points.isEmpty()) {
			Point first = points.get(0);
			points.add(new Point(first.x, first.y));
		}
		return points;
	}

	/**
	 * Both arc endpoints are included, so a straight edge joins each corner to the next; with
	 * radius 0 every point of a corner collapses onto that corner.
	 */
	private static void addCorner(List<Point> points, float centerX, float centerY, float radius, float startAngle, float endAngle, int segments) {
		for (int index = 0; index <= segments; index++) {
			float amount = (float) index / segments;
			float angle = startAngle + (endAngle - startAngle) * amount;
			points.add(new Point(centerX + (float) Math.cos(angle) * radius, centerY + (float) Math.sin(angle) * radius));
		}
	}

	/**
	 * Uses about 0.9 segments per unit of radius, clamped: radius 4 gives ceil(3.6) = 4, raised to
	 * 6; radius 10 gives 9; radius 40 gives 36, lowered to 24.
	 */
	private static int cornerSegments(float radius) {
		return Math.max(MIN_CORNER_SEGMENTS, Math.min(MAX_CORNER_SEGMENTS, (int) Math.ceil(radius * 0.9F)));
	}

	private static int circleSegments(float radius) {
		return Math.max(24, Math.min(72, (int) Math.ceil(radius * 3.0F)));
	}

	/**
	 * Keeps the radius between 0 and half the shorter side: width 30, height 10 and radius 8 give
	 * 5, and a negative radius gives 0.
	 */
	private static float clampRadius(float width, float height, float radius) {
		return Math.max(0.0F, Math.min(radius, Math.min(width, height) / 2.0F));
	}

	private record Point(float x, float y) {
	}

	/**
	 * Carries the pose matrix captured in begin so that addVertex can transform each point by it.
	 */
	private record RenderState(Matrix4f matrix) {
	}
}
