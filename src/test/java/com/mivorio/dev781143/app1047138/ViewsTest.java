/*
 * Robolectric tests of the app's custom views, built in an Activity or the application context and
 * then measured, laid out or drawn by hand. Expected sizes are derived from the drawable's
 * intrinsic size and the material_padding dimension rather than fixed pixels. The private fields
 * duration, divider and Glide's decodeFormat are read by reflection, so renaming any of them
 * breaks these tests.
 */
package com.mivorio.dev781143.app1047138;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static AttributeSet attrs(int attr, String value) {
		return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
	}

	/**
	 * Sets only fitMode and gives the view a 160×90 bitmap, measured with an exact width and an
	 * at-most height, so the result shows how fitMode turns one bound into the other.
	 */
	private AspectRatioImageView measured(String fitMode, int width, int height) {
		AspectRatioImageView view = new AspectRatioImageView(context, attrs(R.attr.fitMode, fitMode));
		view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888)));
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
		return view;
	}

	@Test
	public void aspectRatioImageViewFollowsItsDrawable() {
		BitmapDrawable d = new BitmapDrawable(context.getResources(), Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
		// Intrinsic sizes are taken from the drawable, which scales the bitmap by the resources'
		// density, so the expectations hold at any density.
		int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		AspectRatioImageView byWidth = measured("width", 400, 1000);
		assertEquals(400, byWidth.getMeasuredWidth());
		// At 160×90 this is 400 × 90 / 160 = 225.
		assertEquals(Math.round(400f * h / w), byWidth.getMeasuredHeight());
		// Both flags fit the drawable inside both bounds: the height of 100 limits it.
		AspectRatioImageView both = measured("width|height", 400, 100);
		assertEquals(100, both.getMeasuredHeight());
		// At 160×90 this is round(100 × 160 / 90) = round(177.8) = 178, inside the 400 width.
		assertEquals(Math.round(100f * w / h), both.getMeasuredWidth());

		// A ratio parent that no ancestor carries caps nothing; the walk stops at the window's root.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView uncapped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.fitMode, "width").addAttribute(R.attr.ratioParent, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
		uncapped.setImageDrawable(d);
		// setContentView puts the view under the window's root, so the ancestor walk has a real
		// chain to climb before it finds no view with that id.
		activity.setContentView(uncapped);
		uncapped.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		assertEquals(Math.round(400f * h / w), uncapped.getMeasuredHeight());
	}

	@Test
	public void slidingPanelReadsItsDurationAndKeepsItsVisibility() throws Exception {
		SlidingPanel panel = new SlidingPanel(context, attrs(R.attr.slideDuration, "500"));
		Field duration = SlidingPanel.class.getDeclaredField("duration");
		duration.setAccessible(true);
		// 500 comes from the attribute; a panel built with no attributes falls back to 300.
		assertEquals(500, duration.getInt(panel));
		assertEquals(300, duration.getInt(new SlidingPanel(context, null)));

		// Hierarchy state is keyed by view id, so both panels need the same id for the restored
		// panel to find the saved entry.
		panel.setId(R.id.audio_download_notification);
		panel.setVisibility(View.GONE);
		SparseArray<Parcelable> state = new SparseArray<>();
		panel.saveHierarchyState(state);
		SlidingPanel restored = new SlidingPanel(context, null);
		restored.setId(R.id.audio_download_notification);
		restored.restoreHierarchyState(state);
		assertEquals(View.GONE, restored.getVisibility());
	}

	/**
	 * Reports a divider only for adapter position 2, so only the third row gets the divider's
	 * extra offset and drawing.
	 */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerProvider {
		Holder(View view) {
			super(view);
		}

		@Override
		public boolean hasDivider() {
			return getAdapterPosition() == 2;
		}
	}

	/**
	 * Four 50×50 rows with nothing to bind; 200 pixels fit in 600 either way, so children 0 to 3
	 * match positions 0 to 3.
	 */
	static class Rows extends RecyclerView.Adapter<Holder> {
		@Override
		public Holder onCreateViewHolder(ViewGroup parent, int type) {
			View row = new View(parent.getContext());
			row.setLayoutParams(new RecyclerView.LayoutParams(50, 50));
			return new Holder(row);
		}

		@Override
		public void onBindViewHolder(Holder holder, int position) {
		}

		@Override
		public int getItemCount() {
			return 4;
		}
	}

	@Test
	public void recyclerDropsItsAdapterAndDecorationSpacesAndDrawsDividersInTheGap() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		for (int orientation : new int[]{LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
			boolean vertical = orientation == LinearLayoutManager.VERTICAL;
			DetachingRecyclerView list = new DetachingRecyclerView(activity);
			list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
			SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
			list.addItemDecoration(decoration);
			list.setAdapter(new Rows());
			// Attaching the list to the window is what lets the later removeView detach it.
			root.addView(list, new FrameLayout.LayoutParams(600, 600));
			list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 600, 600);

			Drawable divider = dividerOf(decoration);
			// The divider's thickness along the list's axis: its height when vertical, its width
			// when horizontal.
			int size = vertical ? divider.getIntrinsicHeight() : divider.getIntrinsicWidth();
			// One Rect is reused across the three calls, so the exact comparisons show
			// getItemOffsets sets all four sides each time.
			Rect offsets = new Rect();
			// Position 1 gets only padding before it. Position 2 gets the divider size plus
			// padding. Position 3, the last, gets its padding after it instead.
			decoration.getItemOffsets(offsets, list.getChildAt(1), list, null);
			assertEquals(vertical ? new Rect(0, padding, 0, 0) : new Rect(padding, 0, 0, 0), offsets);
			decoration.getItemOffsets(offsets, list.getChildAt(2), list, null);
			assertEquals(vertical ? new Rect(0, size + padding, 0, 0) : new Rect(size + padding, 0, 0, 0), offsets);
			decoration.getItemOffsets(offsets, list.getChildAt(3), list, null);
			assertEquals(vertical ? new Rect(0, 0, 0, padding) : new Rect(0, 0, padding, 0), offsets);

			// The divider lies in the gap before the third item, ending at its leading edge.
			decoration.onDraw(new Canvas(Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888)), list, null);
			View third = list.getChildAt(2);
			// The bounds span the list's full 600-pixel cross axis and are size pixels thick, so
			// the padding part of the offset lies between the second row and the divider.
			assertEquals(vertical ? new Rect(0, third.getTop() - size, 600, third.getTop()) : new Rect(third.getLeft() - size, 0, third.getLeft(), 600), divider.getBounds());

			root.removeView(list);
			assertNull(list.getAdapter());
		}
	}

	/**
	 * Fetches the private divider field; a reflection failure is rethrown as AssertionError so the
	 * test fails plainly without declaring checked exceptions.
	 */
	private static Drawable dividerOf(SelectiveDividerItemDecoration decoration) {
		try {
			Field field = SelectiveDividerItemDecoration.class.getDeclaredField("divider");
			field.setAccessible(true);
			return (Drawable) field.get(decoration);
		} catch(ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
		Field format = Glide.class.getDeclaredField("decodeFormat");
		format.setAccessible(true);
		// Glide.get creates the singleton, which applies the module declared in the manifest;
		// assertSame suffices because DecodeFormat values are enum constants.
		assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(context)));
	}
}
