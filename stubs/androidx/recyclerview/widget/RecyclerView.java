/*
 * Stand-in for androidx.recyclerview's RecyclerView, which no registry here serves: a small working
 * horizontal list with only the members this app calls. Every item view is built and bound when the
 * adapter changes (no recycling); scroll listeners hear each scroll and then the idle state.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's RecyclerView, which extends ViewGroup and is laid out by its LayoutManager,
 * this stub is a HorizontalScrollView around one horizontal LinearLayout. Orientation set on the
 * manager therefore has no effect.
 */
public class RecyclerView extends HorizontalScrollView {
    public static final int SCROLL_STATE_IDLE = 0;

    private final LinearLayout row;
    private final List<OnScrollListener> listeners = new ArrayList<>();
    private LayoutManager layoutManager;
    private Adapter adapter;
    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            for (OnScrollListener l : new ArrayList<>(listeners))
                l.onScrollStateChanged(RecyclerView.this, SCROLL_STATE_IDLE);
        }
    };

    public RecyclerView(Context context) {
        super(context);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager manager) {
        layoutManager = manager;
        manager.recyclerView = this;
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        rebuild();
    }

    public void addOnScrollListener(OnScrollListener listener) {
        listeners.add(listener);
    }

    public void scrollToPosition(int position) {
        if (position >= 0 && position < row.getChildCount())
            scrollTo(row.getChildAt(position).getLeft(), 0);
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        row.removeAllViews();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(row, 0);
            adapter.onBindViewHolder(holder, i);
            row.addView(holder.itemView);
        }
    }

    int firstVisible() {
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i).getRight() > getScrollX())
                return i;
        }
        return -1;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : new ArrayList<>(listeners))
            listener.onScrolled(this, l - oldl, t - oldt);
        removeCallbacks(idle);
        postDelayed(idle, 100);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (recyclerView != null)
                recyclerView.rebuild();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    }
}
