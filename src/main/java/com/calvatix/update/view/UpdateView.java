/*
 * Builds an update prompt entirely in code as a RelativeLayout. It stacks a title, a divider, a
 * message area and a separator, then two panels that share one slot below the separator: a
 * confirm/cancel button row and a download progress panel. Drawables and strings are looked up by
 * name at runtime through getResourceId, and construction throws IllegalArgumentException when any
 * of them is absent. Callers attach button listeners, set the message, switch panels with
 * showProgressLinear or showButtonLinear, and report progress directly with setProgress or from
 * another thread with setProgressAsync, which goes through UVHandler.
 */
package com.calvatix.update.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvatix.update.data.StaticData;

import java.lang.ref.WeakReference;

/**
 * Children are placed with RelativeLayout rules that reference the fixed ids set in init (1001 to
 * 1005 and 1008), so changing an id means updating every BELOW or RIGHT_OF rule that names it.
 */
public class UpdateView extends RelativeLayout {

	private final String RESOURCE_UPDATE_DIALOG_BG = "calvatix_update_dialog_bg";
	private final String RESOURCE_UPDATE_BUTTON_BG = "calvatix_update_button_bg";
	private final String RESOURCE_UPDATE_PROGRESS_BG = "calvatix_update_progress_bg";
	private final String RESOURCE_TITLE_CONTENT = "calvatix_update_title_content_string";
	private final String RESOURCE_CONFIRM_BUTTON_CONTENT = "calvatix_update_confirm_button_content_string";
	private final String RESOURCE_CANCEL_BUTTON_CONTENT = "calvatix_update_cancel_button_content_string";
	private final String RESOURCE_DOWNLOAD_CONTENT = "calvatix_update_download_content_string";

	private TextView title;
	private TextView content;
	private Button cancelBtn;
	private Button confirmBtn;
	private TextView notifyTv;
	private TextView progressTv;
	private ProgressBar progressBar;
	private RelativeLayout buttonLinear;
	private RelativeLayout progressLinear;

	/**
	 * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that constructs this view, and its messages are handled on that thread.
	 */
	private UVHandler handler = new UVHandler(this);

	public UpdateView(Context context) {
		super(context);
		init(context);
	}

	public UpdateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UpdateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * All three constructors delegate here. Each resource is checked right before it is used, and
	 * the first missing one aborts construction. Children are added top to bottom so that each
	 * BELOW rule names a view whose id is already set.
	 */
	@SuppressWarnings("deprecation")
	private void init(Context context) {
		int updateDialogBgResource = getResourceId(context, RESOURCE_UPDATE_DIALOG_BG, "drawable");
		// getResourceId returns 0 both for a null context and for a name that getIdentifier cannot
		// find, so 0 is treated as missing.
		if(updateDialogBgResource == 0) {
			throw new IllegalArgumentException("the resource of update dialog background is not found, you need add a resource named "+RESOURCE_UPDATE_DIALOG_BG+" in drawable folder.");
		}
		setBackgroundResource(updateDialogBgResource);

		StaticData mStaticData = StaticData.getInstance(context);

		title = new TextView(context);
		title.setTextColor(0xccffffff);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStaticData.getFontSize(36));
		int updateTitleContentResource = getResourceId(context, RESOURCE_TITLE_CONTENT, "string");
		if(updateTitleContentResource == 0) {
			throw new IllegalArgumentException("the resource of update dialog title is not found, you need add a resource named "+RESOURCE_TITLE_CONTENT+" in strings.xml");
		}
		title.setText(context.getString(updateTitleContentResource));
		title.setId(1001);
		LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(ALIGN_PARENT_TOP);
		titleParams.addRule(ALIGN_PARENT_LEFT);
		titleParams.leftMargin = mStaticData.getNumberWidth(46);
		titleParams.topMargin = mStaticData.getNumberHeight(22);
		addView(title, titleParams);

		View titleLine = new View(context);
		titleLine.setBackgroundColor(0x4CFFFFFF);
		titleLine.setId(1008);
		LayoutParams titleLineParams = new LayoutParams(LayoutParams.MATCH_PARENT, mStaticData.getNumberHeight(4));
		titleLineParams.addRule(ALIGN_PARENT_LEFT);
		// Anchors the divider under the title through id 1001. The content view is in turn
		// anchored under this divider through id 1008.
		titleLineParams.addRule(BELOW, 1001);
		titleLineParams.leftMargin = mStaticData.getNumberWidth(2);
		titleLineParams.topMargin = mStaticData.getNumberHeight(18);
		titleLineParams.rightMargin = mStaticData.getNumberWidth(2);
		addView(titleLine, titleLineParams);

		content = new TextView(context);
		content.setTextColor(0xccffffff);
		content.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStaticData.getFontSize(26));
		content.setId(1002);
		LayoutParams contentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		contentParams.addRule(ALIGN_PARENT_LEFT);
		contentParams.addRule(BELOW, 1008);
		contentParams.leftMargin = mStaticData.getNumberWidth(46);
		contentParams.topMargin = mStaticData.getNumberHeight(20);
		contentParams.rightMargin = mStaticData.getNumberWidth(46);
		addView(content, contentParams);

		View line = new View(context);
		line.setBackgroundColor(0x33FFFFFF);
		line.setId(1003);
		// Width goes through getNumberWidth, but the height is a raw 1 pixel and is not scaled.
		LayoutParams lineParams = new LayoutParams(mStaticData.getNumberWidth(560), 1);
		lineParams.addRule(CENTER_HORIZONTAL);
		lineParams.addRule(BELOW, 1002);
		lineParams.topMargin = mStaticData.getNumberHeight(22);
		addView(line, lineParams);

		buttonLinear = new RelativeLayout(context);
		LayoutParams buttonLinearParams = new LayoutParams(mStaticData.getNumberWidth(580), mStaticData.getNumberHeight(108));
		buttonLinearParams.addRule(CENTER_HORIZONTAL);
		buttonLinearParams.addRule(BELOW, 1003);
		addView(buttonLinear, buttonLinearParams);

		// Occupies the same BELOW 1003 slot as buttonLinear. It starts GONE, so only the button
		// row shows until showProgressLinear is called.
		progressLinear = new RelativeLayout(context);
		progressLinear.setVisibility(GONE);
		LayoutParams progressLinearParams = new LayoutParams(mStaticData.getNumberWidth(562), mStaticData.getNumberHeight(108));
		progressLinearParams.addRule(CENTER_HORIZONTAL);
		progressLinearParams.addRule(BELOW, 1003);
		addView(progressLinear, progressLinearParams);

		// Looked up once and shared as the background of both buttons.
		int updateButtonBgResource = getResourceId(context, RESOURCE_UPDATE_BUTTON_BG, "drawable");
		if(updateButtonBgResource == 0) {
			throw new IllegalArgumentException("the resource of update button background is not found, you need add a resource named "+RESOURCE_UPDATE_BUTTON_BG+" in drawable folder.");
		}

		confirmBtn = new Button(context);
		confirmBtn.setTextColor(0xccffffff);
		confirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStaticData.getFontSize(30));
		int updateConfirmButtonContentResource = getResourceId(context, RESOURCE_CONFIRM_BUTTON_CONTENT, "string");
		if(updateConfirmButtonContentResource == 0) {
			throw new IllegalArgumentException("the resource of update confirm button content is not found, you need add a resource named "+RESOURCE_CONFIRM_BUTTON_CONTENT+" in strings.xml");
		}
		confirmBtn.setText(context.getString(updateConfirmButtonContentResource));
		confirmBtn.setBackgroundResource(updateButtonBgResource);
		// This id is needed because cancelBtn is placed with RIGHT_OF 1004.
		confirmBtn.setId(1004);
		LayoutParams confirmParams = new LayoutParams(mStaticData.getNumberWidth(342), mStaticData.getNumberHeight(90));
		confirmParams.addRule(ALIGN_PARENT_LEFT);
		confirmParams.addRule(CENTER_VERTICAL);
		buttonLinear.addView(confirmBtn, confirmParams);

		cancelBtn = new Button(context);
		cancelBtn.setTextColor(0xccffffff);
		cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStaticData.getFontSize(30));
		int updateCancelButtonContentResource = getResourceId(context, RESOURCE_CANCEL_BUTTON_CONTENT, "string");
		if(updateCancelButtonContentResource == 0) {
			throw new IllegalArgumentException("the resource of update cancel button content is not found, you need add a resource named "+RESOURCE_CANCEL_BUTTON_CONTENT+" in strings.xml");
		}
		cancelBtn.setText(context.getString(updateCancelButtonContentResource));
		cancelBtn.setBackgroundResource(updateButtonBgResource);
		LayoutParams cancelParams = new LayoutParams(mStaticData.getNumberWidth(222), mStaticData.getNumberHeight(90));
		cancelParams.addRule(RIGHT_OF, 1004);
		cancelParams.addRule(CENTER_VERTICAL);
		cancelParams.leftMargin = mStaticData.getNumberWidth(16);
		buttonLinear.addView(cancelBtn, cancelParams);

		notifyTv = new TextView(context);
		notifyTv.setTextColor(0xccffffff);
		notifyTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStaticData.getFontSize(24));
		int updateDownloadContentResource = getResourceId(context, RESOURCE_DOWNLOAD_CONTENT, "string");
		if(updateDownloadContentResource == 0) {
			throw new IllegalArgumentException("the resource of update download title is not found, you need add a resource named "+RESOURCE_DOWNLOAD_CONTENT+" in strings.xml");
		}
		notifyTv.setText(context.getString(updateDownloadContentResource));
		notifyTv.setId(1005);
		LayoutParams notifyParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		notifyParams.addRule(ALIGN_PARENT_LEFT);
		notifyParams.addRule(ALIGN_PARENT_TOP);
		notifyParams.topMargin = mStaticData.getNumberHeight(20);
		progressLinear.addView(notifyTv, notifyParams);

		progressTv = new TextView(context);
		progressTv.setTextColor(0xb2ffffff);
		progressTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mStaticData.getFontSize(22));
		// Matches the initial setProgress(0) on the bar, so text and bar agree before any update
		// arrives.
		progressTv.setText("0%");
		LayoutParams progressTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressTextParams.addRule(ALIGN_PARENT_RIGHT);
		progressTextParams.addRule(ALIGN_PARENT_TOP);
		progressTextParams.topMargin = mStaticData.getNumberHeight(20);
		progressLinear.addView(progressTv, progressTextParams);

		// The horizontal style makes the bar determinate, so setMax and setProgress below take
		// effect.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		int updateProgressBgResource = getResourceId(context, RESOURCE_UPDATE_PROGRESS_BG, "drawable");
		if(updateProgressBgResource == 0) {
			throw new IllegalArgumentException("the resource of update progress background is not found, you need add a resource named "+RESOURCE_UPDATE_PROGRESS_BG+" in drawable folder.");
		}
		Drawable d = getResources().getDrawable(updateProgressBgResource);
		// Passes clip as false for the top-level drawable. If it is a LayerDrawable, tileify
		// chooses clipping per layer from each layer's id. The bounds use the same scaled size as
		// progressBarParams so that bitmaps are stretched to the bar's actual size.
		d = tileify(d, false, new Rect(0, 0, mStaticData.getNumberWidth(562), mStaticData.getNumberHeight(22)));

		progressBar.setProgressDrawable(d);
		progressBar.setMax(100);
		progressBar.setProgress(0);
		LayoutParams progressBarParams = new LayoutParams(mStaticData.getNumberWidth(562), mStaticData.getNumberHeight(22));
		progressBarParams.addRule(CENTER_HORIZONTAL);
		progressBarParams.addRule(BELOW, 1005);
		progressBarParams.topMargin = mStaticData.getNumberHeight(8);
		progressLinear.addView(progressBar, progressBarParams);
	}

	public void setOnConfirmBtnListener(OnClickListener listener) {
		confirmBtn.setOnClickListener(listener);
	}

	public void setOnCancelBtnListener(OnClickListener listener) {
		cancelBtn.setOnClickListener(listener);
	}

	public void setContent(String msg) {
		content.setText(msg);
	}

	/**
	 * Only arg1 carries the value. Clamping and view updates happen later in setProgress, on the
	 * handler's thread.
	 */
	public void setProgressAsync(int progress) {
		if(handler != null) {
			handler.sendMessage(handler.obtainMessage(UVHandler.MSG_UPDATE_PROGRESS, progress, 0));
		}
	}

	public void setProgress(int progress) {
		// Clamps to the bar's 0..100 range. For example, -5 shows "0%" and 150 shows "100%", with
		// the bar empty and full respectively.
		if(progress < 0) {
			progress = 0;
		}
		if(progress > 100) {
			progress = 100;
		}

		if(progressTv != null) {
			progressTv.setText(progress + "%");
		}
		if(progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	/**
	 * The two panels are always toggled together, so exactly one of them is visible after either
	 * call.
	 */
	public void showProgressLinear() {
		buttonLinear.setVisibility(View.GONE);
		progressLinear.setVisibility(View.VISIBLE);
	}

	public void showButtonLinear() {
		buttonLinear.setVisibility(View.VISIBLE);
		progressLinear.setVisibility(View.GONE);
	}

	public void requestConfirmBtnFocus() {
		confirmBtn.requestFocus();
	}

	public static int getResourceId(Context context, String name, String defType) {
		// getIdentifier resolves by name within the app's own package, so resources must be
		// declared under the exact names in the constants above.
		return context == null ? 0 : context.getResources().getIdentifier(name, defType, context.getPackageName());
	}

	// Scales bitmap layers to the given bounds and turns them into rounded, horizontally tiled shapes;
	// progress layers are additionally wrapped in a horizontal clip.
	public static Drawable tileify(Drawable drawable,
			boolean clip, Rect bounds) {

		// Rebuilds a layer list layer by layer. ProgressBar finds its layers by id, which is why
		// the ids are copied onto the new LayerDrawable afterwards.
		if (drawable instanceof LayerDrawable) {
			LayerDrawable background = (LayerDrawable) drawable;
			final int N = background.getNumberOfLayers();
			Drawable[] outDrawables = new Drawable[N];

			for (int i = 0; i < N; i++) {
				// Only the progress and secondaryProgress layers get clipping. The background
				// layer is tiled without it.
				int id = background.getId(i);
				outDrawables[i] = tileify(background.getDrawable(i),
						(id == android.R.id.progress || id == android.R.id.secondaryProgress), bounds);
			}

			LayerDrawable newBg = new LayerDrawable(outDrawables);

			// Without these ids, ProgressBar could not locate the progress layer and the bar would
			// not fill.
			for (int i = 0; i < N; i++) {
				newBg.setId(i, background.getId(i));
			}

			return newBg;
		} else if (drawable instanceof BitmapDrawable) {
			Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();
			// Scales the bitmap to the exact bounds. For example, bounds of 562 by 22 and a 281 by
			// 11 bitmap give wscale 2 and hscale 2.
			final float wscale = bounds.width() / (float)tileBitmap.getWidth();
			final float hscale = bounds.height() / (float)tileBitmap.getHeight();
			Matrix matrix = new Matrix();
			matrix.postScale(wscale, hscale);
			// If scaling throws, tileBitmap keeps the unscaled original, and that bitmap is used
			// by the shader below.
			try {
				tileBitmap = Bitmap.createBitmap(tileBitmap, 0, 0, tileBitmap.getWidth(), tileBitmap.getHeight(), matrix, true);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
			// Eight values are x and y radii for the four corners, giving every corner a 5 pixel
			// radius.
			float outerR[] = new float[] {5, 5, 5, 5, 5, 5, 5, 5};
			ShapeDrawable tileDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
			// Repeats the bitmap horizontally and clamps its edge rows vertically, so a bar wider
			// than the bitmap is still filled across its width.
			BitmapShader bitmapShader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
			tileDrawable.getPaint().setShader(bitmapShader);

			// A ClipDrawable anchored at the left shows a share of the width set by its level,
			// which ProgressBar updates as progress changes.
			return (clip) ? new ClipDrawable(tileDrawable, Gravity.LEFT,
					ClipDrawable.HORIZONTAL) : tileDrawable;
		}

		// Drawables that are neither layer lists nor bitmaps are returned unchanged.
		return drawable;
	}

	/**
	 * Static and holding only a WeakReference, so messages still queued in it do not keep the view
	 * alive.
	 */
	public static class UVHandler extends Handler {
		static final int MSG_UPDATE_PROGRESS = 1;

		private final WeakReference<UpdateView> mOwner;

		public UVHandler(UpdateView owner) {
			mOwner = new WeakReference<UpdateView>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			// The view may already be collected when a late message arrives, and such messages are
			// dropped.
			UpdateView uv = mOwner.get();
			if (uv == null) {
				return;
			}

			switch (msg.what) {
				case MSG_UPDATE_PROGRESS: {
					// arg1 is the value passed to setProgressAsync. setProgress clamps it before
					// updating the text and the bar.
					uv.setProgress(msg.arg1);
				}
				break;

				// Messages with any other what code are ignored.
				default:{

				}
				break;
			}
		}
	}
}
