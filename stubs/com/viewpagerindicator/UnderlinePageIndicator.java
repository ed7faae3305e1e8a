// Stand-in for ViewPagerIndicator's UnderlinePageIndicator; not the real library, a small
// replacement written for this app.
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Fills the current page's slot (width / page count) with a coloured bar that follows the
 * pager while it scrolls. Fading is not done; the setting is only kept.
 */
public class UnderlinePageIndicator extends View {
    private final Paint paint = new Paint();
    private ViewPager viewPager;
    private int position;
    private float positionOffset;
    private boolean fades = true;

    public UnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF33B5E5);
    }

    public void setFades(boolean fades) {
        this.fades = fades;
    }

    /**
     * The pager must already have its adapter.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        position = pager.getCurrentItem();
        pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                invalidate();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float offset, int offsetPixels) {
                position = pos;
                positionOffset = offset;
                invalidate();
            }

            @Override
            public void onPageSelected(int pos) {
                position = pos;
                positionOffset = 0;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PagerAdapter adapter = (viewPager == null) ? null : viewPager.getAdapter();
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        float slot = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) adapter.getCount();
        float left = getPaddingLeft() + (position + positionOffset) * slot;
        canvas.drawRect(left, getPaddingTop(), left + slot, getHeight() - getPaddingBottom(), paint);
    }
}
