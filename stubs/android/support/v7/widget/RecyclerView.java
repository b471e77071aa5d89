// Stand-in for the Android support library (android.support.v7.widget.RecyclerView), which no
// registry here serves. A small own list: it creates and binds a view holder for every item (no
// recycling), lays the rows out in the layout manager's columns with the decorations' offsets, and
// scrolls them with a vertical drag. Taps go on to the rows.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Each adapter item gets its own holder and child view, created when first needed and kept while
 * the count allows, so nothing is recycled as in the support RecyclerView; rows run only top to
 * bottom, and a drag scrolls with no fling after release.
 */
public class RecyclerView extends ViewGroup {

    public static abstract class Adapter<VH extends ViewHolder> {
        private final ArrayList<RecyclerView> hosts = new ArrayList<RecyclerView>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Binds every item again, creating or dropping rows when the count changed. */
        public final void notifyDataSetChanged() {
            // Rebinds at once on each host, where the support class only marks the data changed
            // and rebinds at the next layout.
            for (RecyclerView host : hosts) {
                host.populate(false);
            }
        }
    }

    public static abstract class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /**
     * With no onDraw or onDrawOver here, a decoration can only leave space around an item, never
     * paint it.
     */
    public static abstract class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static abstract class LayoutManager {
        /** Columns of the layout: 1 for a list, the span count for a grid. */
        int spanCount = 1;
    }

    public static class State {
    }

    private final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
    private final ArrayList<ItemDecoration> decorations = new ArrayList<ItemDecoration>();
    private final State state = new State();
    private final int touchSlop;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    /** Per child, set in onMeasure: its top-left corner, decoration offsets included. */
    private int[] lefts = new int[0];
    private int[] tops = new int[0];
    private int contentHeight;
    private float lastY;
    private boolean dragging;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Shows the adapter's items in new rows (none until a layout manager is set). */
    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.hosts.remove(this);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.hosts.add(this);
        }
        populate(true);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        populate(false);
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    /** Only a size hint: every change here is laid out anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** The adapter position of a row (children are kept in adapter order), or -1. */
    public int getChildAdapterPosition(View child) {
        return indexOfChild(child);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void populate(boolean fresh) {
        if (fresh) {
            holders.clear();
            removeAllViews();
        }
        int count = adapter == null || layoutManager == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            holders.remove(holders.size() - 1);
            removeViewAt(holders.size());
        }
        for (int position = 0; position < count; position++) {
            if (position == holders.size()) {
                // This stub has no getItemViewType, so every holder is created for view type 0.
                ViewHolder holder = adapter.onCreateViewHolder(this, 0);
                holders.add(holder);
                addView(holder.itemView);
            }
            ((Adapter) adapter).onBindViewHolder(holders.get(position), position);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int columns = layoutManager == null ? 1 : layoutManager.spanCount;
        int cellWidth = (width - getPaddingLeft() - getPaddingRight()) / columns;
        int count = getChildCount();
        lefts = new int[count];
        tops = new int[count];
        int rowTop = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            Rect offset = new Rect();
            Rect one = new Rect();
            for (ItemDecoration decoration : decorations) {
                one.setEmpty();
                decoration.getItemOffsets(one, child, this, state);
                offset.left += one.left;
                offset.top += one.top;
                offset.right += one.right;
                offset.bottom += one.bottom;
            }
            LayoutParams lp = child.getLayoutParams();
            int childWidth = Math.max(0, cellWidth - offset.left - offset.right);
            child.measure(lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(childWidth, lp.width == LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST),
                    lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            lefts[i] = getPaddingLeft() + (i % columns) * cellWidth + offset.left;
            tops[i] = rowTop + offset.top;
            rowHeight = Math.max(rowHeight, offset.top + child.getMeasuredHeight() + offset.bottom);
            if (i % columns == columns - 1 || i == count - 1) {
                rowTop += rowHeight;
                rowHeight = 0;
            }
        }
        contentHeight = rowTop + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < Math.min(getChildCount(), tops.length); i++) {
            View child = getChildAt(i);
            child.layout(lefts[i], tops[i], lefts[i] + child.getMeasuredWidth(), tops[i] + child.getMeasuredHeight());
        }
        scrollTo(0, Math.max(0, Math.min(getScrollY(), contentHeight - getHeight())));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return drag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        drag(event);
        return true;
    }

    /** Scrolls with a vertical drag past the touch slop; returns whether a drag is on. */
    private boolean drag(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = lastY - event.getY();
            if (!dragging && Math.abs(dy) > touchSlop) {
                dragging = true;
            }
            if (dragging) {
                scrollTo(0, Math.max(0, Math.min(getScrollY() + (int) dy, contentHeight - getHeight())));
                lastY = event.getY();
            }
        }
        return dragging;
    }
}
