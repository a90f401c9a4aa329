/*
 * Splits the menu children into pages that fit the view's height and shows one page at a time.
 * onFinishInflate sets aside the children tagged back and more and keeps the rest in order. Each
 * onLayout rebuilds the pages from the current height, swaps in the current page's views and
 * spaces them evenly. showNextPage and showPreviewPage move mCurrentChildPage and swap the shown
 * views, and the following layout pass pages and positions them again.
 */
package de.evlator.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import de.caltatec.gwo.R;
import de.evlator.gwo.model.GWOViewEnum;

import java.util.ArrayList;

public class SimpleNavMenuVertical extends LinearLayout 
{

    View aBackBtn;
    View aMoreBtn;
    ArrayList<View> aAllChilds = new ArrayList<View>();
    /**
     * Each array is one page's views in display order, including the back and more buttons where
     * that page has them.
     */
    ArrayList<View[]> aChildPages = new ArrayList<View[]>();
    /**
     * Number of menu items on each page, not counting navigation buttons; stays empty when all
     * items fit on one page.
     */
    ArrayList<Integer> mChildPerPage = new ArrayList<Integer>();

    /**
     * Kept across layouts, so a height change keeps the page index, which addChildPage clamps to
     * the last page.
     */
    int mCurrentChildPage = 0;

    int aElementDimen;


    public SimpleNavMenuVertical(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SimpleNavMenuVertical(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
    
    public SimpleNavMenuVertical(Context context)
    {
        this(context, null);
    }
    
    public SimpleNavMenuVertical(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    
    /**
     * Children without a GWOViewEnum tag, or tagged with anything other than back or more, become
     * the menu items in XML order.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        int cc = getChildCount();
        
        for (int idx = 0; idx < cc; idx++)
        {
            View v = getChildAt(idx);
            if (v.getTag(R.id.gwoViewTag) != null)
            {
                Object tag = v.getTag(R.id.gwoViewTag);
                if (tag instanceof GWOViewEnum)
                {
                    if (tag == GWOViewEnum.back)
                    {
                        aBackBtn = v;
                    }
                    else if (tag == GWOViewEnum.more)
                    {
                        aMoreBtn = v;
                    }
                    else
                        aAllChilds.add(v);
                }
                else
                    aAllChilds.add(v);
            }
            else
                aAllChilds.add(v);
        }
    }
    
    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b)
    {
        int availableHeight = (b - t) - getPaddingTop() - getPaddingBottom();
        int heightNeeded = 0;
        boolean allFit = false;

        aChildPages.clear();
        mChildPerPage.clear();

        removeAllViews();

        //the first child's height is used as the height of every element
        aElementDimen = aAllChilds.get(0).getMeasuredHeight();

        int i = 0;

        // Counts how many elements fit while one element height stays reserved; with 500 px
        // available and 100 px elements, i ends at 3 because 400 is not less than 400.
        while(aElementDimen + heightNeeded < availableHeight - aElementDimen)
        {
            heightNeeded += aElementDimen;
            i++;
        }

        int allChildCount = aAllChilds.size();
        // Up to i+1 items fit, since the reserved slot can hold one more item; the single page
        // then has no back or more button.
        allFit = i >= allChildCount - 1;

        if (allFit)
        {
            View[] tmp = new View[allChildCount];
            View[] pageViews = aAllChilds.toArray(tmp);
            aChildPages.add(pageViews);
        }
        else
        {
            // The first page holds i items plus a more button. Every middle page holds i-1 items
            // between back and more. The last page holds the remainder plus back. For example,
            // with i=4 and 10 children the page sizes are 4, 3, 3. A page holds at least one
            // item, and with one a page there are no middle pages.
            i = Math.max(i, 1);
            mChildPerPage.add(i);

            while (i > 1 && (i - 1) + i + ((i - 1) * (mChildPerPage.size() - 1)) < allChildCount)
            {
                mChildPerPage.add(i - 1);
            }
            if (((i - 1) * (mChildPerPage.size() - 1)) + i < allChildCount)
            {
                mChildPerPage.add(allChildCount - (((i-1)*(mChildPerPage.size()-1)) + i));
            }

            View[] tmp = null;
            int currChildOnPage = 0;
            int childPage = 0;

            for (int idx = 0; idx < allChildCount; idx++)
            {
                View v = aAllChilds.get(idx);

                // A page is closed once it holds its item count. Page 0 holds its items and then
                // more, middle pages hold back, items and more, and the last page holds back and
                // its items, so items start at index 0 on page 0 and at index 1 after it.
                if (currChildOnPage == mChildPerPage.get(childPage) || idx == 0)
                {
                    if (idx > 0)
                    {
                        // Every page but the last ends with the more button, placed right after
                        // its items.
                        if (childPage < mChildPerPage.size() - 1)
                            tmp[childPage == 0 ? mChildPerPage.get(childPage) : mChildPerPage.get(childPage)+1] = aMoreBtn;

                        aChildPages.add(tmp);

                        currChildOnPage = 0;
                        childPage++;

                        tmp = new View[mChildPerPage.get(childPage) + (childPage == mChildPerPage.size() - 1 ? 1 : 2)];
                    }
                    else
                    {
                        tmp = new View[mChildPerPage.get(childPage) + 1];
                    }

                    if (idx > 0)
                        tmp[0] = aBackBtn;
                }

                if (childPage == 0)
                    tmp[currChildOnPage++] = v;
                else
                    tmp[++currChildOnPage] = v;

                if (idx == allChildCount - 1)
                    aChildPages.add(tmp);
            }
        }

        addChildPage(mCurrentChildPage);
        //layout the children
        int cc = getChildCount();
        // Splits the leftover height into cc+1 equal gaps; 500 px with three 100 px children gives
        // 50 px gaps and tops at 50, 200 and 350 from the view's top edge. A negative remainder
        // gives no gap.
        int vertSpacing = Math.max(0, (availableHeight - (aElementDimen * cc)) / (cc + 1));

        int h = vertSpacing;

        for (int idx = 0; idx < cc; idx++)
        {
            View child = getChildAt(idx);
            // Children keep their current left edge and all get the first child's height.
            child.layout(child.getLeft(), h, child.getLeft() + child.getMeasuredWidth(), h + aElementDimen);

            h += aElementDimen + vertSpacing;
        }
    }

    /**
     * Clears the view and adds the views of page idx, with idx clamped to the existing pages.
     */
    private void addChildPage(int idx)
    {
        if (aChildPages == null || aChildPages.get(0).length == 0)
            return;

        removeAllViews();
        final int max = Math.max(0, Math.min(idx, aChildPages.size() - 1));
        View[] tmp = aChildPages.get(max);
        for (int i = 0; i < tmp.length; i++)
        {
            addView(tmp[i]);
        }
    }

    public void showNextPage()
    {
        if (aChildPages == null || aChildPages.get(0).length == 0)
            return;

        // Stops at the last page; addChildPage's addView calls request a layout, which pages and
        // positions the new views.
        if (mCurrentChildPage + 1 > aChildPages.size() - 1)
            return;

        mCurrentChildPage++;
        addChildPage(mCurrentChildPage);
    }

    public void showPreviewPage()
    {
        if (aChildPages == null || aChildPages.get(0).length == 0)
            return;

        if (mCurrentChildPage == 0)
            return;

        mCurrentChildPage--;
        addChildPage(mCurrentChildPage);
    }
}
