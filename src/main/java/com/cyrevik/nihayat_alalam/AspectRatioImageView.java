/*
 * Measures an ImageView so that its drawable keeps its aspect ratio inside the space it is
 * offered. The constructor reads from XML attributes which axes to scale, an optional ancestor id,
 * and width and height ratios. onMeasure first derives a content budget from the measure specs
 * minus padding. It may then shrink that budget to a fraction of the ancestor's size. Finally it
 * turns the drawable's intrinsic size into EXACTLY specs for ImageView.onMeasure, and falls back
 * to ImageView's own measuring when no scaling applies.
 */
package com.cyrevik.nihayat_alalam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Inflation constructor; it passes defStyle 0 so that all attribute reading happens in the
     * three-argument constructor.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private final boolean scaleWidth;
    private final boolean scaleHeight;
    /**
     * These are fractions of the ancestor's width and height used to cap the budget. Both default
     * to 1, and when both are exactly 1 the ancestor is ignored entirely.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Id of an ancestor whose size caps the budget; View.NO_ID, the default, turns the ancestor
     * lookup off.
     */
    private final int targetParentId;

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // scaleMode is a bit set: 1 scales the width, 2 scales the height, and 3 scales both.
        // The default 0 leaves measuring to ImageView.
        scaleWidth = (attributes.getInt(R.styleable.AspectRatioImageView_scaleMode, 0) & 1) == 1;
        scaleHeight = (attributes.getInt(R.styleable.AspectRatioImageView_scaleMode, 0) & 2) == 2;
        targetParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_targetParent, View.NO_ID);
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // TypedArray instances are pooled, so this one is recycled only after every value has been
        // copied into the final fields.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Budgets are content sizes: the spec size minus padding. A budget goes negative when the
        // padding exceeds the spec size.
        double budgetWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double budgetHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (targetParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The walk ends at the view hierarchy's root, whose parent is the window and no View.
            for (ViewParent ancestor = this.getParent(); ancestor instanceof View; ancestor = ancestor.getParent()) {
                View parent = (View) ancestor;
                // Only the nearest ancestor with a matching id is used; the break below ends the
                // walk even when that ancestor has no layout params.
                if (parent.getId() == targetParentId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();
                    if (lp != null) {
                        double computedWidth;
                        double computedHeight;
                        // A positive lp.width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the parent's latest measured
                        // width. Example: lp.width 600, widthRatio 0.5 and padding 20 give 280.
                        if (lp.width > 0) {
                            computedWidth = (lp.width * widthRatio) - horizontalPadding;
                        } else {
                            computedWidth = (parent.getMeasuredWidth() * widthRatio) - horizontalPadding;
                        }
                        if (lp.height > 0) {
                            computedHeight = (lp.height * heightRatio) - verticalPadding;
                        } else {
                            computedHeight = (parent.getMeasuredHeight() * heightRatio) - verticalPadding;
                        }
                        // The cap only ever shrinks the budget, and a non-positive result, such as
                        // one from a parent not yet measured, is ignored.
                        if (computedHeight > 0 && budgetHeight > computedHeight) {
                            budgetHeight = computedHeight;
                        }
                        if (computedWidth > 0 && budgetWidth > computedWidth) {
                            budgetWidth = computedWidth;
                        }
                    }
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // When both axes scale, a single factor keeps the drawable's proportions and fits it
            // to the tighter budget. Example: budget 300x400 and image 100x200 give scaleX 3 and
            // scaleY 2, so the factor is 2 and the content is 200x400 plus padding.
            if (scaleWidth && scaleHeight) {
                double imageWidth = drawable.getIntrinsicWidth();
                double imageHeight = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so they fall back to ImageView's own
                // measuring.
                if (imageWidth > 0 && imageHeight > 0) {
                    // Math.abs turns a negative budget into its magnitude instead of producing a
                    // negative size.
                    double scaleX = Math.abs(budgetWidth / imageWidth);
                    double scaleY = Math.abs(budgetHeight / imageHeight);

                    double resizeFactor = Math.min(scaleX, scaleY);

                    // Adding 0.5 before the int cast rounds non-negative sizes to the nearest
                    // pixel. Padding is added back because a measure spec covers the whole view.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + imageWidth * resizeFactor) + horizontalPadding, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + imageHeight * resizeFactor) + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleWidth) {
                double imageWidth = drawable.getIntrinsicWidth();

                if (imageWidth > 0) {
                    double imageHeight = drawable.getIntrinsicHeight();
                    // When only the width scales, the width spec passes through unchanged and the
                    // height follows the budget width. Example: budget 300 and image 100x50 give
                    // 150 plus vertical padding.
                    double scaledHeight = budgetWidth * imageHeight / imageWidth;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + scaledHeight) + verticalPadding, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (scaleHeight) {
                double imageHeight = drawable.getIntrinsicHeight();

                if (imageHeight > 0) {
                    double imageWidth = drawable.getIntrinsicWidth();
                    // This is the mirror case: image 100x50 with a budget height of 200 gives a
                    // width of 400 plus horizontal padding.
                    double scaledWidth = budgetHeight * imageWidth / imageHeight;

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + scaledWidth) + horizontalPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
