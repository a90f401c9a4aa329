package de.evlator.ui.util;

import android.graphics.Point;
import android.view.View;

/**
 * Static helpers that turn a content size and the parent's MeasureSpecs into a measured size, as
 * used from View.onMeasure.
 */
public final class MeasureUtils {
    /**
     * EXACTLY returns the spec size even when pRequiredSize is larger, AT_MOST caps the required
     * size at the spec size, and UNSPECIFIED returns pRequiredSize unchanged. Example: required
     * 300 with AT_MOST 200 gives 200, and with EXACTLY 400 gives 400.
     */
    public static int getMeasuredSize(final int pRequiredSize, final int pMeasureSpec) {
        int ret = pRequiredSize;

        int mode = View.MeasureSpec.getMode(pMeasureSpec);

        switch (mode) {
            case View.MeasureSpec.AT_MOST:
                ret = Math.min(ret, View.MeasureSpec.getSize(pMeasureSpec));
                break;
            case View.MeasureSpec.EXACTLY:
                ret = View.MeasureSpec.getSize(pMeasureSpec);
                break;
        }

        return ret;
    }

    /**
     * Measures the dimensions (without any padding) so that the aspect ratio is preserved.
     *
     * @param pSourceWidth  width of the unscaled element
     * @param pSourceHeight height of the unscaled element
     * @param outDimension  the measured dimension, may be null
     * @return The value passed with outDimension, or a new point if it was null.
     */
    public static Point measureDimensionWithAspectRatio(
            final int pSourceWidth, final int pSourceHeight,
            final int pParentWidthMeasureSpec, final int pParentHeightMeasureSpec,
            final Point outDimension) {
        // All padding is zero, so the result covers only the scaled content.
        return measureDimensionWithAspectRatio(pSourceWidth, pSourceHeight, 0, 0, 0, 0,
                pParentWidthMeasureSpec, pParentHeightMeasureSpec, outDimension);
    }

    /**
     * Measures the dimensions so that the aspect ratio is preserved.
     *
     * @param pSourceWidth        width of the unscaled element
     * @param pSourceHeight       height of the unscaled element
     * @param pPaddingLeft        left padding of this element
     * @param pPaddingTop         top padding of this element
     * @param pPaddingRight       right padding of this element
     * @param pPaddingBottom      bottom padding of this element
     * @param pParentWidthSpec    the measure spec for the element's width as passed by the parent
     * @param pParentHeightSpec   the measure spec for the element's height as passed by the parent
     * @param outDimension        the measured dimension, may be null
     * @return                    The value passed with outDimension, or a new point if it was null.
     */
    public static Point measureDimensionWithAspectRatio(
            final int pSourceWidth, final int pSourceHeight,
            final int pPaddingLeft, final int pPaddingTop, final int pPaddingRight, final int pPaddingBottom,
            final int pParentWidthSpec, final int pParentHeightSpec,
            final Point outDimension) {

        final int mWspecMode = View.MeasureSpec.getMode(pParentWidthSpec);
        final int mWspecSize = View.MeasureSpec.getSize(pParentWidthSpec);
        final int mHspecMode = View.MeasureSpec.getMode(pParentHeightSpec);
        final int mHspecSize = View.MeasureSpec.getSize(pParentHeightSpec);
        final Point outDim = (outDimension != null) ? outDimension : new Point();

        // When both sides are EXACTLY, the parent fixes the size and the source aspect ratio is
        // ignored, so the result can be distorted.
        if (mWspecMode == View.MeasureSpec.EXACTLY && mHspecMode == View.MeasureSpec.EXACTLY) {
            outDim.x = mWspecSize;
            outDim.y = mHspecSize;
        } else if (mWspecMode == View.MeasureSpec.UNSPECIFIED && mHspecMode == View.MeasureSpec.UNSPECIFIED) {
            outDim.x = pSourceWidth + pPaddingLeft + pPaddingRight;
            outDim.y = pSourceHeight + pPaddingTop + pPaddingBottom;
        } else {
            float scale;

            // Integer.MAX_VALUE stands in for an unbounded width, so only the available height
            // limits the scale.
            if (mWspecMode == View.MeasureSpec.UNSPECIFIED) {
                scale = GraphicUtils.measureScale(Integer.MAX_VALUE, mHspecSize - pPaddingTop - pPaddingBottom, pSourceWidth, pSourceHeight);
            } else if (mHspecMode == View.MeasureSpec.UNSPECIFIED) {
                // With an unbounded height, only the width ratio decides the scale.
                scale = GraphicUtils.measureScale(mWspecSize - pPaddingLeft - pPaddingRight, pSourceWidth);
            } else {
                // Padding is taken off the spec sizes before scaling, so the scale fits the
                // content area only. If the padding is larger than the spec size, the available
                // size passed in is negative.
                scale = GraphicUtils.measureScale(mWspecSize - pPaddingLeft - pPaddingRight, mHspecSize - pPaddingTop - pPaddingBottom, pSourceWidth, pSourceHeight);
            }

            // Each axis is resolved on its own. An EXACTLY axis takes the spec size even when the
            // other axis was scaled, so the aspect ratio holds only for the non-EXACTLY axis.
            if (mWspecMode == View.MeasureSpec.EXACTLY) {
                outDim.x = mWspecSize;
            } else if (mWspecMode == View.MeasureSpec.AT_MOST) {
                // Padding is added back after rounding the scaled content. Example: source 100,
                // scale 1.5, padding 10 plus 10 gives 170, which is capped by an AT_MOST size of
                // 160 to 160.
                outDim.x = Math.min(mWspecSize, Math.round(pSourceWidth * scale) + pPaddingLeft + pPaddingRight);
            } else {
                outDim.x = Math.round(pSourceWidth * scale) + pPaddingLeft + pPaddingRight;
            }

            if (mHspecMode == View.MeasureSpec.EXACTLY) {
                outDim.y = mHspecSize;
            } else if (mHspecMode == View.MeasureSpec.AT_MOST) {
                outDim.y = Math.min(mHspecSize, Math.round(pSourceHeight * scale) + pPaddingTop + pPaddingBottom);
            } else {
                outDim.y = Math.round(pSourceHeight * scale) + pPaddingTop + pPaddingBottom;
            }
        }

        return outDim;
    }

    /**
     * Measures the dimensions so that the aspect ratio is preserved, using the overscan scale.
     *
     * @param pSourceWidth          width of the unscaled element
     * @param pSourceHeight         height of the unscaled element
     * @param pPaddingLeft          left padding of this element
     * @param pPaddingTop           top padding of this element
     * @param pPaddingRight         right padding of this element
     * @param pPaddingBottom        bottom padding of this element
     * @param pParentWidthMeasureSpec   the measure spec for the element's width as passed by the parent
     * @param pParentHeightMeasureSpec  the measure spec for the element's height as passed by the parent
     * @param outDimension          the measured dimension, may be null
     * @return                      The value passed as the outDimension parameter, or a new point if it was null.
     */
    public static Point measureDimensionWithAspectRatioOverscan(
            final int pSourceWidth, final int pSourceHeight,
            final int pPaddingLeft, final int pPaddingTop, final int pPaddingRight, final int pPaddingBottom,
            final int pParentWidthMeasureSpec, final int pParentHeightMeasureSpec,
            final Point outDimension) {

        final int mWspecMode = View.MeasureSpec.getMode(pParentWidthMeasureSpec);
        final int mWspecSize = View.MeasureSpec.getSize(pParentWidthMeasureSpec);
        final int mHspecMode = View.MeasureSpec.getMode(pParentHeightMeasureSpec);
        final int mHspecSize = View.MeasureSpec.getSize(pParentHeightMeasureSpec);
        final Point outDim = (outDimension != null) ? outDimension : new Point();

        if (mWspecMode == View.MeasureSpec.EXACTLY && mHspecMode == View.MeasureSpec.EXACTLY) {
            outDim.x = mWspecSize;
            outDim.y = mHspecSize;
        } else if (mWspecMode == View.MeasureSpec.UNSPECIFIED && mHspecMode == View.MeasureSpec.UNSPECIFIED) {
            outDim.x = pSourceWidth + pPaddingLeft + pPaddingRight;
            outDim.y = pSourceHeight + pPaddingTop + pPaddingBottom;
        } else {
            float scale;

            if (mWspecMode == View.MeasureSpec.UNSPECIFIED) {
                // The overscan scale is used here and in the two-axis case, while the
                // height-unspecified case below uses the plain width scale.
                scale = GraphicUtils.measureScaleOverscan(Integer.MAX_VALUE, mHspecSize - pPaddingTop - pPaddingBottom, pSourceWidth, pSourceHeight);
            } else if (mHspecMode == View.MeasureSpec.UNSPECIFIED) {
                scale = GraphicUtils.measureScale(mWspecSize - pPaddingLeft - pPaddingRight, pSourceWidth);
            } else {
                scale = GraphicUtils.measureScaleOverscan(mWspecSize - pPaddingLeft - pPaddingRight, mHspecSize - pPaddingTop - pPaddingBottom, pSourceWidth, pSourceHeight);
            }

            // Both axes are computed from the scale first, then clamped, so an AT_MOST axis is
            // cropped to the spec size instead of rescaling the other axis.
            outDim.x = Math.round(pSourceWidth * scale) + pPaddingLeft + pPaddingRight;
            outDim.y = Math.round(pSourceHeight * scale) + pPaddingTop + pPaddingBottom;

            // The && binds tighter than ||, so this means EXACTLY, or else AT_MOST with an
            // overflowing result.
            if (mWspecMode == View.MeasureSpec.EXACTLY || (mWspecMode == View.MeasureSpec.AT_MOST) && outDim.x > mWspecSize) {
                outDim.x = mWspecSize;
            }

            if (mHspecMode == View.MeasureSpec.EXACTLY || (mHspecMode == View.MeasureSpec.AT_MOST) && outDim.y > mHspecSize) {
                outDim.y = mHspecSize;
            }
        }

        return outDim;
    }

    /**
     * Not instantiable; only the static methods are meant to be used.
     */
    private MeasureUtils() {
	}
}
