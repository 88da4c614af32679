/*
 * Vertical letter index drawn as 28 equal slots over the view's height. A touch-down or move maps
 * its Y position to one label. The label is then looked up among the sections of the attached
 * ListView's adapter, unwrapping a HeaderViewListAdapter first, through SectionIndexer. The
 * matching section's first row is selected, offset past the list headers. setListView must be
 * called first; until then touches are consumed but do nothing.
 */
package com.veltera.im.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.veltera.im.R;

/**
 * 字母索引条：竖排 "↑", "A"–"Z", "#"，按下或滑动到某个字母时列表跳到该段的第一行。
 */
public class Sidebar extends View {

    private static final String[] LETTERS = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ListView listView;

    public Sidebar(Context context) {
        this(context, null);
    }

    public Sidebar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.text_light));
        paint.setTextAlign(Paint.Align.CENTER);
        // 11sp is converted to pixels with the current display density.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
                context.getResources().getDisplayMetrics()));
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a height of 560 gives slots of 20 pixels.
        float itemHeight = (float) getHeight() / LETTERS.length;
        float x = getWidth() / 2f;
        for (int i = 0; i < LETTERS.length; i++) {
            // The baseline sits half the text size below each slot's middle, so the glyphs sit
            // roughly centered in their slot.
            canvas.drawText(LETTERS[i], x, itemHeight * i + (itemHeight + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Example: y = 95 on a height of 560 gives 95/560×28 = 4.75, truncated to 4, which is
            // "D". The clamp keeps moves above or below the view on "↑" or "#".
            int index = (int) (event.getY() / getHeight() * LETTERS.length);
            scrollTo(LETTERS[Math.max(0, Math.min(LETTERS.length - 1, index))]);
        }
        // Returning true for every event, including DOWN, keeps MOVE events coming to this view.
        return true;
    }

    private void scrollTo(String letter) {
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // Adapters that do not implement SectionIndexer make the index inert.
        if (!(adapter instanceof SectionIndexer)) {
            return;
        }
        SectionIndexer indexer = (SectionIndexer) adapter;
        Object[] sections = indexer.getSections();
        for (int i = 0; i < sections.length; i++) {
            // Sections must be Strings equal to a label; a label with no matching section, for
            // example "↑", does nothing.
            if (letter.equals(sections[i])) {
                int position = indexer.getPositionForSection(i);
                if (position != -1) {
                    // SectionIndexer positions count only the wrapped adapter's rows, so the
                    // header count is added to get the ListView position.
                    listView.setSelection(position + listView.getHeaderViewsCount());
                }
                return;
            }
        }
    }
}
