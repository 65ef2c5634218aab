/*
 * Clears the StaticData singleton before each test, so getInstance reads the display that these
 * qualifiers set. The test then checks the number helpers and the three compatView modes on a view
 * built with design sizes.
 */
package com.calvatix.update.data;

import static org.junit.Assert.assertEquals;

import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Screen scaling on a 640x540 display: widths scale by 0.5 and heights by 0.75 from the 1280x720 design.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h540dp-mdpi")
public class StaticDataTest {

	@Before
	public void forgetDisplay() throws Exception {
		// the singleton keeps the first display it sees inside one sandbox
		Field instance = StaticData.class.getDeclaredField("mStaticData");
		instance.setAccessible(true);
		// Setting the field to null makes the next getInstance measure the display afresh.
		instance.set(null, null);
	}

	@Test
	public void scalesDesignSizesToDisplay() {
		StaticData data = StaticData.getInstance(RuntimeEnvironment.getApplication());
		// 640 × 0.5 = 320 for width, 100 × 0.75 = 75 for height, and the font 36 × 0.75 = 27.
		assertEquals(320, data.getNumberWidth(640));
		assertEquals(75, data.getNumberHeight(100));
		assertEquals(27f, data.getFontSize(36), 0.001f);
	}

	/** A view of 200 wide and MATCH_PARENT high, margins and padding of 40, text of 40px. */
	private static TextView designed() {
		TextView view = new TextView(RuntimeEnvironment.getApplication());
		// MATCH_PARENT is a negative marker, not a size, so assertScaled checks that it comes
		// through unscaled.
		MarginLayoutParams params = new MarginLayoutParams(200, LayoutParams.MATCH_PARENT);
		params.setMargins(40, 40, 40, 40);
		view.setLayoutParams(params);
		view.setPadding(40, 40, 40, 40);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
		return view;
	}

	private static void assertScaled(TextView view, int width, int left, int top, int paddingLeft, int paddingTop) {
		MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
		assertEquals(width, params.width);
		assertEquals(LayoutParams.MATCH_PARENT, params.height);
		assertEquals(left, params.leftMargin);
		assertEquals(left, params.rightMargin);
		assertEquals(top, params.topMargin);
		assertEquals(top, params.bottomMargin);
		assertEquals(paddingLeft, view.getPaddingLeft());
		assertEquals(paddingLeft, view.getPaddingRight());
		assertEquals(paddingTop, view.getPaddingTop());
		assertEquals(paddingTop, view.getPaddingBottom());
		// text scales by the height ratio in every mode
		assertEquals(30f, view.getTextSize(), 0.001f);
	}

	@Test
	public void compatViewsRescaleMarginsSizePaddingAndText() {
		TextView auto = designed();
		StaticData.compatViewAuto(RuntimeEnvironment.getApplication(), auto);
		// Auto mode scales the width and horizontal sides by the width ratio, giving 200 × 0.5 =
		// 100 and 40 × 0.5 = 20. Vertical sides scale by the height ratio, 40 × 0.75 = 30.
		assertScaled(auto, 100, 20, 30, 20, 30);
		TextView byWidth = designed();
		StaticData.compatViewByWidth(RuntimeEnvironment.getApplication(), byWidth);
		// By width, every size uses 0.5: 200 becomes 100 and 40 becomes 20.
		assertScaled(byWidth, 100, 20, 20, 20, 20);
		TextView byHeight = designed();
		StaticData.compatViewByHeight(RuntimeEnvironment.getApplication(), byHeight);
		// By height, every size uses 0.75: 200 becomes 150 and 40 becomes 30.
		assertScaled(byHeight, 150, 30, 30, 30, 30);
	}
}
