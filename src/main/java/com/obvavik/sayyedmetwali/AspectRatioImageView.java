/*
 * Sizes an ImageView so its drawable keeps its aspect ratio within the space it is offered. The
 * constructor reads the constrain flags, an optional ancestor id and two scale factors from the
 * layout attributes once, into final fields. Each onMeasure pass then works in two steps. First it
 * takes the offered size minus padding and may lower it to a fraction of the named ancestor's
 * size. Then it turns that limit into EXACTLY measure specs scaled from the drawable's intrinsic
 * size and hands them to ImageView's own measuring.
 */
package com.obvavik.sayyedmetwali;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean constrainWidth;

    private final boolean constrainHeight;

    private final int relativeToId;

    /**
     * Fraction of the ancestor's width used as a cap. With both factors at the default 1.0,
     * onMeasure skips the ancestor lookup entirely, even if relativeToId is set.
     */
    private final double widthFactor;

    private final double heightFactor;

    public AspectRatioImageView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);

    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
            int defStyle) {

        super(context, attrs, defStyle);

        // The TypedArray must be recycled once the values are copied, which the last step of this
        // constructor does.
        TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // constrainMode is a flag set: bit 1 constrains width and bit 2 constrains height. Value 3
        // fits the image inside both limits. The default 0 gives plain ImageView measuring.
        constrainWidth = (array.getInt(R.styleable.AspectRatioImageView_constrainMode, 0) & 1) == 1;

        constrainHeight = (array.getInt(R.styleable.AspectRatioImageView_constrainMode, 0) & 2) == 2;

        // View.NO_ID means no ancestor limit; onMeasure checks for exactly this value.
        relativeToId = array.getResourceId(R.styleable.AspectRatioImageView_relativeToId, View.NO_ID);

        widthFactor = array.getFloat(R.styleable.AspectRatioImageView_widthFactor, 1.0f);

        heightFactor = array.getFloat(R.styleable.AspectRatioImageView_heightFactor, 1.0f);

        array.recycle();

    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        // Padding is taken off so the scaling works on the content area only; it is added back
        // when the EXACTLY specs are built.
        final int hPadding = getPaddingLeft() + getPaddingRight();

        final int vPadding = getPaddingTop() + getPaddingBottom();

        // The spec mode is ignored here, so an AT_MOST or UNSPECIFIED size is used as the limit
        // just like an EXACTLY size.
        double maxWidth = MeasureSpec.getSize(widthSpec) - hPadding;

        double maxHeight = MeasureSpec.getSize(heightSpec) - vPadding;

        if (relativeToId != View.NO_ID && (widthFactor != 1.0 || heightFactor != 1.0)) {

            // The search starts at the direct parent, so this view's own id never matches.
            View relativeToView = (View) getParent();

            while (relativeToView != null) {

                if (relativeToView.getId() == relativeToId) {

                    ViewGroup.LayoutParams params = relativeToView
                            .getLayoutParams();

                    if (params != null) {

                        // A fixed positive layout size is used first. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the ancestor's measured
                        // size. Example: ancestor width 400, widthFactor 0.5 and hPadding 20 give
                        // 400 * 0.5 - 20 = 180.
                        double width = params.width > 0 ? params.width
                                : relativeToView.getMeasuredWidth();

                        double height;

                        width *= widthFactor;

                        width -= hPadding;

                        if (params.height > 0) {

                            height = params.height * heightFactor;

                        } else {

                            height = relativeToView.getMeasuredHeight()
                                    * heightFactor;

                        }

                        height -= vPadding;

                        // The ancestor can only lower the limits. A result of zero or less, for
                        // instance when padding exceeds the scaled size, is ignored.
                        if (width > 0 && maxWidth > width) {

                            maxWidth = width;

                        }

                        if (height > 0 && maxHeight > height) {

                            maxHeight = height;

                        }

                    }

                    // The walk stops at the first matching ancestor; if that ancestor has no
                    // LayoutParams, no limit is applied.
                    break;

                }

                // The root's parent is not a View, so the walk ends there.
                relativeToView = relativeToView.getParent() instanceof View
                        ? (View) relativeToView.getParent() : null;

            }

        }

        // The image drawable's intrinsic size gives the aspect ratio.
        final Drawable drawable = getDrawable();

        if (null == drawable) {

            super.onMeasure(widthSpec, heightSpec);

        } else {

            if (constrainWidth && constrainHeight) {

                final double iw = drawable.getIntrinsicWidth();

                final double ih = drawable.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall back to plain
                // measuring.
                if (iw > 0 && ih > 0) {

                    // Math.abs keeps the scale positive when padding larger than the spec size
                    // made the limit negative. Example: limits 300x300 and drawable 200x100 give
                    // sw 1.5, sh 3 and s 1.5, so the view is 300x150 plus padding; adding 0.5
                    // rounds to the nearest pixel.
                    final double sw = Math.abs(maxWidth / iw);

                    final double sh = Math.abs(maxHeight / ih);

                    final double s = Math.min(sw, sh);

                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) (s * iw + 0.5) + hPadding,
                            MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int) (s * ih + 0.5) + vPadding,
                                    MeasureSpec.EXACTLY));

                } else {

                    super.onMeasure(widthSpec, heightSpec);

                }

            } else if (constrainWidth) {

                final double iw = drawable.getIntrinsicWidth();

                if (iw > 0) {

                    final double ih = drawable.getIntrinsicHeight();

                    // Height follows width while the width spec is passed on unchanged. Example:
                    // maxWidth 300 and drawable 200x100 give nh 150.
                    final double nh = maxWidth * ih / iw;

                    final int finalHeight = (int) (nh + 0.5) + vPadding;

                    super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(
                            finalHeight, MeasureSpec.EXACTLY));

                } else {

                    super.onMeasure(widthSpec, heightSpec);

                }

            } else if (constrainHeight) {

                final double ih = drawable.getIntrinsicHeight();

                if (ih > 0) {

                    final double iw = drawable.getIntrinsicWidth();

                    // The mirror case: width follows height. Example: maxHeight 300 and drawable
                    // 200x100 give nw 600.
                    final double nw = maxHeight * iw / ih;

                    final int finalWidth = (int) (nw + 0.5) + hPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth,
                            MeasureSpec.EXACTLY), heightSpec);

                } else {

                    super.onMeasure(widthSpec, heightSpec);

                }

            } else {

                super.onMeasure(widthSpec, heightSpec);

            }

        }

    }

}
