/*
 * Draws a circular progress ring from stacked, centered arc views plus two round end caps. The
 * constructor first paints the shader once into an offscreen disk bitmap, so a cap colour can be
 * sampled at any point on the ring. It then adds the shader-filled progress arc, a frame-coloured
 * arc, a fill arc, a remainder arc and the start and end dots, in that order; later children draw
 * over earlier ones. setCurrentValue clamps the value to [0, max] and turns it into an angle. It
 * then reshapes the three angle-dependent arcs and moves the end dot to the end of the arc,
 * recoloured from the sampled bitmap. setMaxValue re-runs setCurrentValue so that the angle
 * follows the new maximum.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.PathShape;
import android.view.View;
import android.widget.RelativeLayout;

import com.milelix.shoebox.net.AppUtils;

public final class RadialProgressView extends RelativeLayout {

	private long currentValue;
	private int currentAngle;
	private long maxValue;
	private int width;
	private int height;
	private int strokeWidth;
	private int startAngle;
	private int dotRadius;
	/**
	 * 1 when the angle is nonzero and 0 otherwise; it trims one degree from each end of the fill
	 * arc.
	 */
	private int hasProgress;
	private ArcView progressArc;
	private Bitmap colorBitmap;
	private CenterDotView startDot;
	private CenterDotView endDot;
	private ArcView frameArc;
	private ArcView fillArc;
	private ArcView remainderArc;
	private Point centerOffset;
	private Canvas colorCanvas;

	public RadialProgressView(Context context, Shader shader, int width, int height, int strokeWidth, int startAngle, int frameColor, int fillColor) {
		super(context, null);

		this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		this.width = width;
		this.height = height;
		this.strokeWidth = strokeWidth;
		this.startAngle = startAngle;
		this.maxValue = 100L;
		this.centerOffset = new Point(0, 0);

		if (this.colorBitmap == null) {
			final Paint paint = new Paint();
			paint.setShader(shader);
			this.colorBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			this.colorCanvas = new Canvas(this.colorBitmap);
			// The division is done on integers before conversion, so a width of 101 gives a centre
			// of 50.0.
			final float centerX = width / 2;
			final float centerY = height / 2;
			// The radius equals centerX, so the disk spans the full width; the dots are later
			// sampled inside it, at radius centerX - dotRadius.
			colorCanvas.drawCircle(centerX, centerY, centerX, paint);
		}

		// currentAngle is still 0 here, so the progress arc starts with no sweep.
		this.progressArc = new ArcView(context, shader, width, height, this.startAngle, this.currentAngle);
		addView(this.progressArc);

		int innerWidth = width - strokeWidth * 2;
		int innerHeight = height - strokeWidth * 2;
		// With a size of 100 and a stroke of 10, the views measure 100 (progress), 75 (frame), 90
		// (fill) and 85 (remainder), all centered.
		this.frameArc = new ArcView(context, frameColor, innerWidth - strokeWidth / 2, innerHeight - strokeWidth / 2, this.startAngle);
		addView(this.frameArc);

		this.fillArc = new ArcView(context, fillColor, width - strokeWidth, height - strokeWidth, this.startAngle);
		addView(this.fillArc);

		this.remainderArc = new ArcView(context, frameColor, width - strokeWidth * 3 / 2, height - strokeWidth * 3 / 2, this.startAngle);
		addView(this.remainderArc);

		// Rounds half the stroke up: a stroke of 9 gives 5 and a stroke of 10 gives 5.
		this.dotRadius = strokeWidth / 2 + strokeWidth % 2;

		int centerX = width / 2;
		int centerY = height / 2;
		// The dot centre sits dotRadius in from the outer edge, at the start angle. Angles run in
		// degrees clockwise from the positive x axis, because screen y grows downward; ArcShape
		// uses the same convention.
		setPointOnCircle(this.centerOffset, centerX - this.dotRadius, this.startAngle);
		final int centerDotColor = this.colorBitmap.getPixel(centerX + this.centerOffset.x, centerY + this.centerOffset.y);
		this.startDot = new CenterDotView(context, centerDotColor, centerX + this.centerOffset.x, centerY + this.centerOffset.y, this.dotRadius, width, height);
		addView(this.startDot);

		// The angle is still 0, so the end dot starts on top of the start dot, with the same
		// colour.
		setPointOnCircle(this.centerOffset, centerX - this.dotRadius, this.startAngle + this.currentAngle);
		this.endDot = new CenterDotView(context, centerDotColor, centerX + this.centerOffset.x, centerY + this.centerOffset.y, this.dotRadius, width, height);
		addView(this.endDot);

		// Both dots stay hidden until the progress first becomes nonzero.
		this.startDot.setVisibility(View.GONE);
		this.endDot.setVisibility(View.GONE);
	}

	public final void setMaxValue(long value) {
		if (this.maxValue == value) {
			return;
		}
		this.maxValue = value;
		// setCurrentValue always runs so the angle and arcs follow the new maximum, with the
		// current value kept in [0, max].
		long calculatedValue = Math.max(0L, Math.min(this.currentValue, this.maxValue));
		setCurrentValue(calculatedValue);
	}

	public final long getCurrentValue() {
		return this.currentValue;
	}

	public final void setCurrentValue(long value) {
		final long calculatedValue = Math.max(0L, Math.min(value, this.maxValue));
		this.currentValue = calculatedValue;
		// For example, 25 of 100 gives 90 degrees, while 100 of 100 gives 360 % 360 = 0, which is
		// restored to 360 just below. A maximum of zero or below gives 0.
		this.currentAngle = this.maxValue > 0L ? ((int)(((calculatedValue * 360L) / this.maxValue) % 360L)) : 0;
		// This is computed before the full-circle case is restored, so a full ring keeps
		// hasProgress at 0 and the fill arc gets a sweep of 0.
		this.hasProgress = this.currentAngle == 0 ? 0 : 1;

		if ((this.currentAngle == 0) && (this.maxValue > 0L) && (this.currentValue == this.maxValue)) {
			this.currentAngle = 360;
		}

		// The dots are shown once progress first becomes nonzero; this class does not hide them
		// again afterwards.
		if ((this.currentAngle != 0) && (this.startDot.getVisibility() == View.GONE)) {
			this.startDot.setVisibility(View.VISIBLE);
			this.endDot.setVisibility(View.VISIBLE);
		}

		this.progressArc.setArcAngles(this.startAngle, this.currentAngle);
		// With a start of -90 and an angle of 90, the fill arc begins at 1 and sweeps 268, leaving
		// a one-degree gap at each end of the progress.
		this.fillArc.setArcAngles(this.startAngle + this.currentAngle + this.hasProgress, 360 - this.currentAngle - this.hasProgress * 2);
		this.remainderArc.setArcAngles(this.startAngle + this.currentAngle, 360 - this.currentAngle);
		// Uses the same radius as at construction. The end dot is moved by rebuilding its path in
		// coordinates of the full widget, since the dot view spans width x height and is centered.
		setPointOnCircle(this.centerOffset, this.width / 2 - this.dotRadius, this.startAngle + this.currentAngle);
		final CenterDotView dotDrawable = this.endDot;
		final int x = this.width / 2 + this.centerOffset.x;
		final int y = this.height / 2 + this.centerOffset.y;

		dotDrawable.circlePath.reset();
		dotDrawable.circlePath.addCircle(x, y, dotDrawable.radius, Path.Direction.CW);
		dotDrawable.drawable.setShape(new PathShape(dotDrawable.circlePath, dotDrawable.width, dotDrawable.height));
		// The colour is taken from the shader bitmap at the new end point, so the cap matches the
		// gradient there.
		int centerDotColor = this.colorBitmap.getPixel(x, y);
		endDot.drawable.getPaint().setColor(centerDotColor);
		
	}

	public final long getMaximumValue() {
		return this.maxValue;
	}

	/**
	 * Writes into result instead of allocating a new point, rounding to whole pixels; a radius of
	 * 45 at -90 degrees gives (0, -45), straight up.
	 */
	private static void setPointOnCircle(Point result, int radius, float angle) {
		final double angleRadians = angle * (Math.PI / 180.0D);
		final int x = (int)Math.round(radius * Math.cos(angleRadians));
		final int y = (int)Math.round(radius * Math.sin(angleRadians));
		result.x = x;
		result.y = y;
	}

	static final class CenterDotView extends View {
		int width;
		int height;
		int radius;
		Path circlePath;
		ShapeDrawable drawable;

		/**
		 * x and y are measured from the view's top-left corner. The view fills the whole widget,
		 * so these are also widget coordinates.
		 */
		public CenterDotView(Context context, int color, int x, int y, int radius, int width, int height) {
			super(context, null);
			this.width = width;
			this.height = height;
			this.radius = radius;

			this.circlePath = new Path();
			this.circlePath.addCircle(x, y, radius, Path.Direction.CW);
			// The PathShape's standard size equals the view size, so the path is drawn without
			// scaling.
			this.drawable = new ShapeDrawable(new PathShape(circlePath, width, height));
			this.drawable.getPaint().setColor(color);
			this.drawable.getPaint().setFlags( Paint.ANTI_ALIAS_FLAG);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			setLayoutParams(lp);

			AppUtils.setBackgroundCompat(this, this.drawable);
		}
	}

	static final class ArcView extends View {
		private ShapeDrawable drawable;

		public ArcView(Context context, int color, int width, int height, int startAngle) {
			super(context, null);
			// Always a full 360-degree sweep, whatever the start angle.
			this.drawable = new ShapeDrawable(new ArcShape(startAngle, 360.0F));
			this.drawable.getPaint().setColor(color);
			this.drawable.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			setLayoutParams(lp);
			AppUtils.setBackgroundCompat(this, this.drawable);
		}

		public ArcView(Context context, Shader shader, int width, int height, int startAngle, int maxAngle) {
			super(context, null);
			this.drawable = new ShapeDrawable(new ArcShape(startAngle, maxAngle));
			this.drawable.getPaint().setShader(shader);
			this.drawable.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			setLayoutParams(lp);
			AppUtils.setBackgroundCompat(this, this.drawable);
		}

		/**
		 * maxAngle is the sweep in degrees from startAngle, not an end angle.
		 */
		public final void setArcAngles(int startAngle, int maxAngle) {
			final ShapeDrawable arcDrawable = this.drawable;
			arcDrawable.setShape(new ArcShape(startAngle, maxAngle));
		}
	}
}
