/*
 * Scales pixel sizes designed for a 1280x720 reference screen to the device's real screen. A
 * lazily created singleton records the display's pixel width and height once, from the first
 * Context it is given. Every size helper multiplies by the real-to-reference ratio on one axis.
 * The static compatView methods rewrite a view's margins, fixed width and height, padding and text
 * size in place using those helpers; they differ only in which axis ratio each dimension uses.
 * Each call scales the view's current values, so applying one to the same view twice scales it
 * twice.
 */
package com.calvatix.update.data;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

public class StaticData {
  /**
   * Shared instance, null until getInstance or one of the compatView methods first runs.
   */
  private static StaticData mStaticData;

  /** 屏幕宽度 */
  public float screenWidth = 1280;

  /** 屏幕高度 */
  public float screenHeight = 720;

  /**
   * Reference screen the layout values are designed for; each ratio is the real size divided by
   * these, e.g. 1920/1280 = 1.5.
   */
  private float standardScreenWidth = 1280;
  private float standardScreenHeight = 720;

  public enum ConvertMode {
    COMPUTE_BY_WIDTH, COMPUTE_BY_HEIGHT, COMPUTE_BY_RATIO
  }

  private StaticData() {
  }

  /**
   * Only the first call creates the instance and copies the display size from its Context; later
   * calls return the cached instance and ignore their Context, so the stored size is never
   * refreshed.
   */
  public static StaticData getInstance(Context ctx) {
    if (mStaticData == null) {
      mStaticData = new StaticData();
      mStaticData.screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
      mStaticData.screenHeight = ctx.getResources().getDisplayMetrics().heightPixels;
    }
    return mStaticData;
  }

  // ==========================计算大小功能,getNumber系列===========================//
  private float computeSize(float dpMeasure, float ratio) {
    return dpMeasure * ratio;
  }

  /**
   * Horizontal scaling: on a 1920-pixel-wide screen the ratio is 1920/1280 = 1.5, so 100 becomes
   * 150.
   */
  private float computeWidth(float width) {
    float wRatio = screenWidth / standardScreenWidth;
    return computeSize(width, wRatio);
  }

  /**
   * Vertical scaling: on a 360-pixel-high screen the ratio is 360/720 = 0.5, so 30 becomes 15.
   */
  private float computeHeight(float height) {
    float hRatio = screenHeight / standardScreenHeight;
    return computeSize(height, hRatio);
  }

  public float getNumberWidth(float width) {
    return computeWidth(width);
  }

  /**
   * The int overload truncates toward zero: on a 720-wide screen the ratio is 0.5625, so 10
   * becomes 5.625 and then 5.
   */
  public int getNumberWidth(int width) {
    return (int) computeWidth(width);
  }

  /**
   * Same truncation vertically, so with a ratio of 0.5 a value of 1 shrinks to 0.
   */
  public int getNumberHeight(int height) {
    return (int) computeHeight(height);
  }

  public float getNumberHeight(float height) {
    return computeHeight(height);
  }

  /**
   * 按高度比例获取字号的转换大小
   */
  public float getFontSize(float size) {
    // Font sizes follow the height ratio only, whichever axis the caller uses for layout; the
    // compatView methods pass in getTextSize pixels and set the result back with COMPLEX_UNIT_PX
    // so it is not multiplied by density again.
    return computeHeight(size);
  }

  /**
   * 获取屏幕的宽度
   */
  public float getScreenWidth() {
    return screenWidth;
  }

  /**
   * 获取屏幕的高度
   */
  public float getScreenHeight() {
    return screenHeight;
  }

  /**
   * 获取宽度变化比率
   */
  public float getWidthScale() {
    // Same ratio that computeWidth multiplies by, and getHeightScale below matches computeHeight.
    return screenWidth / standardScreenWidth;
  }

  /**
   * 获取高度变换比率
   */
  public float getHeightScale() {
    return screenHeight / standardScreenHeight;
  }

  /**
   * 兼容当前view的大小问题，水平方向按宽度、竖直方向按高度转换
   * 
   * @param ctx
   * @param compatView
   *          需要被兼容的view，如果当前的view只需要使用宽度的转换，建议使用compatViewByWidth
   */
  public static void compatViewAuto(Context ctx, View compatView) {
    // 首次调用时初始化
    if (mStaticData == null) {
      // Ensures mStaticData exists before it is dereferenced below; ctx is used only for this.
      getInstance(ctx);
    }

    // MarginLayoutParams:
    ViewGroup.LayoutParams lp = compatView.getLayoutParams();
    // Margins are scaled only for MarginLayoutParams: left and right use the width ratio, top and
    // bottom the height ratio.
    if (lp != null && lp instanceof MarginLayoutParams) {
      ((MarginLayoutParams) lp).leftMargin = mStaticData.getNumberWidth(((MarginLayoutParams) lp).leftMargin);
      ((MarginLayoutParams) lp).rightMargin = mStaticData.getNumberWidth(((MarginLayoutParams) lp).rightMargin);
      ((MarginLayoutParams) lp).topMargin = mStaticData.getNumberHeight(((MarginLayoutParams) lp).topMargin);
      ((MarginLayoutParams) lp).bottomMargin = mStaticData.getNumberHeight(((MarginLayoutParams) lp).bottomMargin);
    }

    // LayoutParams:
    if (lp != null && lp instanceof android.view.ViewGroup.LayoutParams) {
      // MATCH_PARENT and WRAP_CONTENT are negative sentinel values rather than sizes, so they are
      // skipped; scaling them would change them into other values.
      if (lp.height != LayoutParams.MATCH_PARENT && lp.height != LayoutParams.WRAP_CONTENT) {
        lp.height = mStaticData.getNumberHeight(lp.height);
      }
      if (lp.width != LayoutParams.MATCH_PARENT && lp.width != LayoutParams.WRAP_CONTENT) {
        lp.width = mStaticData.getNumberWidth(lp.width);
      }
    }

    if (lp != null) {
      // The modified params are set back so the view lays itself out again with them.
      compatView.setLayoutParams(lp);
    }

    // padding: 水平按宽度、竖直按高度等比例缩放
    compatView.setPadding(mStaticData.getNumberWidth(compatView.getPaddingLeft()), mStaticData.getNumberHeight(compatView.getPaddingTop()),
        mStaticData.getNumberWidth(compatView.getPaddingRight()), mStaticData.getNumberHeight(compatView.getPaddingBottom()));

    // 字号:
    if (compatView instanceof TextView) {
        ((TextView) compatView).setTextSize(TypedValue.COMPLEX_UNIT_PX, mStaticData.getFontSize(((TextView) compatView).getTextSize()));
    }
  }

  /**
   * 兼容当前view的大小问题，间距和宽高均按宽度比例转换
   * 
   * @param ctx
   * @param compatView
   *          需要被兼容的view
   */
  public static void compatViewByWidth(Context ctx, View compatView) {
    // 首次调用时初始化
    if (mStaticData == null) {
      getInstance(ctx);
    }

    // MarginLayoutParams:
    ViewGroup.LayoutParams lp = compatView.getLayoutParams();
    // Every margin, including top and bottom, uses the width ratio here, tying the view's
    // proportions to screen width.
    if (lp != null && lp instanceof MarginLayoutParams) {
      ((MarginLayoutParams) lp).leftMargin = mStaticData.getNumberWidth(((MarginLayoutParams) lp).leftMargin);
      ((MarginLayoutParams) lp).rightMargin = mStaticData.getNumberWidth(((MarginLayoutParams) lp).rightMargin);
      ((MarginLayoutParams) lp).topMargin = mStaticData.getNumberWidth(((MarginLayoutParams) lp).topMargin);
      ((MarginLayoutParams) lp).bottomMargin = mStaticData.getNumberWidth(((MarginLayoutParams) lp).bottomMargin);
    }

    // LayoutParams:
    if (lp != null && lp instanceof android.view.ViewGroup.LayoutParams) {
      if (lp.height != LayoutParams.MATCH_PARENT && lp.height != LayoutParams.WRAP_CONTENT) {
        // Height is scaled by the width ratio too, so on a 1920x1200 screen a 100x100 view becomes
        // 150x150 instead of 150x166.
        lp.height = mStaticData.getNumberWidth(lp.height);
      }
      if (lp.width != LayoutParams.MATCH_PARENT && lp.width != LayoutParams.WRAP_CONTENT) {
        lp.width = mStaticData.getNumberWidth(lp.width);
      }
    }

    // Padding below also follows the width ratio, but text size still goes through getFontSize and
    // so follows the height ratio.
    if (lp != null) {
      compatView.setLayoutParams(lp);
    }

    // padding: 按照宽度等比例缩放
    compatView.setPadding(mStaticData.getNumberWidth(compatView.getPaddingLeft()), mStaticData.getNumberWidth(compatView.getPaddingTop()),
        mStaticData.getNumberWidth(compatView.getPaddingRight()), mStaticData.getNumberWidth(compatView.getPaddingBottom()));

    // 字号:
    if (compatView instanceof TextView) {
        ((TextView) compatView).setTextSize(TypedValue.COMPLEX_UNIT_PX, mStaticData.getFontSize(((TextView) compatView).getTextSize()));
    }
  }

  /**
   * 兼容当前view的大小问题，间距和宽高均按高度比例转换
   * 
   * @param ctx
   * @param compatView
   *          需要被兼容的view
   */
  public static void compatViewByHeight(Context ctx, View compatView) {
    // 首次调用时初始化
    if (mStaticData == null) {
      getInstance(ctx);
    }

    // MarginLayoutParams:
    ViewGroup.LayoutParams lp = compatView.getLayoutParams();
    // All four margins use the height ratio, the mirror of compatViewByWidth.
    if (lp != null && lp instanceof MarginLayoutParams) {
      ((MarginLayoutParams) lp).leftMargin = mStaticData.getNumberHeight(((MarginLayoutParams) lp).leftMargin);
      ((MarginLayoutParams) lp).rightMargin = mStaticData.getNumberHeight(((MarginLayoutParams) lp).rightMargin);
      ((MarginLayoutParams) lp).topMargin = mStaticData.getNumberHeight(((MarginLayoutParams) lp).topMargin);
      ((MarginLayoutParams) lp).bottomMargin = mStaticData.getNumberHeight(((MarginLayoutParams) lp).bottomMargin);
    }

    // LayoutParams:
    if (lp != null && lp instanceof android.view.ViewGroup.LayoutParams) {
      if (lp.height != LayoutParams.MATCH_PARENT && lp.height != LayoutParams.WRAP_CONTENT) {
        lp.height = mStaticData.getNumberHeight(lp.height);
      }
      if (lp.width != LayoutParams.MATCH_PARENT && lp.width != LayoutParams.WRAP_CONTENT) {
        // Width follows the height ratio as well: on a 1280x1080 screen a width of 200 becomes 300
        // rather than staying 200.
        lp.width = mStaticData.getNumberHeight(lp.width);
      }
    }

    // Padding below uses the height ratio too, and text size follows it through getFontSize, so
    // this variant scales every dimension by the same factor.
    if (lp != null) {
      compatView.setLayoutParams(lp);
    }

    // padding: 按照高度等比例缩放
    compatView.setPadding(mStaticData.getNumberHeight(compatView.getPaddingLeft()), mStaticData.getNumberHeight(compatView.getPaddingTop()), mStaticData
        .getNumberHeight(compatView.getPaddingRight()), mStaticData.getNumberHeight(compatView.getPaddingBottom()));

    // 字号:
    if (compatView instanceof TextView) {
        ((TextView) compatView).setTextSize(TypedValue.COMPLEX_UNIT_PX, mStaticData.getFontSize(((TextView) compatView).getTextSize()));
    }
  }
}
