/*
 * A RecyclerView that shows an arbitrary list of objects either as a grid or as a linear list,
 * with the visible text, icons and row type supplied per item by caller-set listeners. Callers
 * must pick a layout with asGrid or asLinear before anything that notifies the adapter, then
 * supply items through setData. Each bind tags the row view with its item, and the click handlers
 * use that tag to find the item and its index. A selection list shared by both adapters decides
 * which rows show the select icon, and every selection change triggers a full rebind.
 */
package io.valvito.slimtv2.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import io.valvito.slimtv2.R;

import java.util.ArrayList;
import java.util.List;

public class DataView extends RecyclerView {

    /**
     * View type values that an OnTypeListener returns; 0 is also what RecyclerView.Adapter returns
     * by default, so untyped rows are plain items.
     */
    public static final int DATA_TYPE_ITEM = 0;
    public static final int DATA_TYPE_CATEGORY = 1;

    /**
     * The list passed to setData is held as is, so later changes to it by the caller show after
     * the next notify.
     */
    private List<Object> data = new ArrayList<>();
    /**
     * Holds elements of data, matched with equals; it is not cleared when setData swaps the list,
     * so old selections can remain.
     */
    private ArrayList<Object> selectedItems = new ArrayList<>();

    private LayoutManager layoutManager;
    /**
     * Stays null until asGrid or asLinear runs, so setData, select and the notify calls must come
     * after one of them.
     */
    private Adapter adapter;

    /**
     * Each of these maps an item to the value for one part of its row and receives the view that
     * value will fill; a null listener leaves that part empty or at its default.
     */
    private OnDataListener onDataIconListener;
    private OnDataListener onDataIconResListener;
    private OnDataListener onDataTitleListener;
    private OnDataListener onDataSubtitleListener;
    private OnDataListener onDataInfoListener;

    private OnItemLongClickListener onItemLongClickListener;
    private OnItemClickListener onItemClickListener;

    /**
     * Only the list adapter asks this for row types; the grid uses a single layout.
     */
    private OnTypeListener onTypeListener;

    public DataView(Context context) {
        super(context);
        init();
    }

    public DataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DataView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DataView.OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(DataView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public OnItemLongClickListener getOnItemLongClickListener() {
        return onItemLongClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public OnDataListener getOnDataIconListener() {
        return onDataIconListener;
    }

    public void setOnDataIconListener(OnDataListener onDataIconListener) {
        this.onDataIconListener = onDataIconListener;
    }

    public OnDataListener getOnDataIconResListener() {
        return onDataIconResListener;
    }

    public void setOnDataIconResListener(OnDataListener onDataIconResListener) {
        this.onDataIconResListener = onDataIconResListener;
    }

    public OnDataListener getOnDataTitleListener() {
        return onDataTitleListener;
    }

    public void setOnDataTitleListener(OnDataListener onDataTitleListener) {
        this.onDataTitleListener = onDataTitleListener;
    }

    public OnDataListener getOnDataSubtitleListener() {
        return onDataSubtitleListener;
    }

    public void setOnDataSubtitleListener(OnDataListener onDataSubtitleListener) {
        this.onDataSubtitleListener = onDataSubtitleListener;
    }

    public OnDataListener getOnDataInfoListener() {
        return onDataInfoListener;
    }

    public void setOnDataInfoListener(OnDataListener onDataInfoListener) {
        this.onDataInfoListener = onDataInfoListener;
    }

    public OnTypeListener getOnTypeListener() {
        return onTypeListener;
    }

    public void setOnTypeListener(OnTypeListener onTypeListener) {
        this.onTypeListener = onTypeListener;
    }

    /**
     * Returns the live list, so edits made through it bypass the adapter notification done by
     * select and deselect.
     */
    public ArrayList<Object> getSelectedItems() {
        return selectedItems;
    }

    public List<Object> getData() {
        return data;
    }

    /**
     * Keeps the new list and rebinds all rows; the adapter must already exist.
     */
    public void setData(List<Object> data) {
        this.data = data;
        adapter.notifyDataSetChanged();
    }

    private void init() {

    }

    /**
     * A fresh adapter and grid manager replace any previous ones; for example asGrid(3) lays items
     * out three per row.
     */
    public void asGrid(int columns) {
        adapter = new GridAdapter();
        setAdapter(adapter);
        layoutManager = new GridLayoutManager(getContext(), columns);
        setLayoutManager(layoutManager);
        invalidate();
    }

    /**
     * Switches to the list adapter, which also supports category rows through the type listener.
     */
    public void asLinear() {
        adapter = new ListAdapter();
        setAdapter(adapter);
        layoutManager = new LinearLayoutManager(getContext());
        setLayoutManager(layoutManager);
        invalidate();
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return data.get(position);
    }

    public int dataSize() {
        return data.size();
    }

    /**
     * Uses equals and returns the first match, or -1 when the object is absent.
     */
    public int indexOf(Object dat) {
        return data.indexOf(dat);
    }

    public int selectedSize() {
        return selectedItems.size();
    }

    /**
     * Checks the item at this position against the selection by equals, so an equal but distinct
     * object counts as selected.
     */
    public boolean isSelected(int position) {
        return selectedItems.contains(data.get(position));
    }

    public void select(int position) {
        select(data.get(position));
    }

    /**
     * Items not in data, or already selected, are ignored, which keeps the selection free of
     * repeats and avoids a needless rebind.
     */
    public void select(Object dat) {
        if (data.contains(dat) && !selectedItems.contains(dat)) {
            selectedItems.add(dat);
            adapter.notifyDataSetChanged();
        }
    }

    public void deselect(int position) {
        deselect(data.get(position));
    }

    /**
     * Removes only the first equal entry; nothing is rebound when the object was not selected.
     */
    public void deselect(Object dat) {
        if (selectedItems.contains(dat)) {
            selectedItems.remove(dat);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clearing first keeps earlier selections from being added twice; afterwards the selection
     * mirrors data, including any repeats data holds.
     */
    public void selectAll() {
        selectedItems.clear();
        for (Object o : data) {
            selectedItems.add(o);
        }
        adapter.notifyDataSetChanged();
    }

    public void deselectAll() {
        selectedItems.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Should return DATA_TYPE_ITEM or DATA_TYPE_CATEGORY, the two types the list adapter builds
     * rows for.
     */
    public interface OnTypeListener {
        int onType(Object data);
    }

    /**
     * The returned value is turned into text with toString, parsed as a resource id, or loaded as
     * an image, depending on which listener it is set as.
     */
    public interface OnDataListener {
        Object onData(Object data, View view);
    }

    /**
     * The index is data.indexOf of the tagged item, so with repeated equal items it is the first
     * one's position, and -1 once the item has left the list.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Object data, int index);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, Object data, int index);
    }

    public class ListAdapter extends RecyclerView.Adapter<ListAdapter.DataViewHolder> {

        @Override
        public DataViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            // Only the two type constants create a holder here.
            DataViewHolder dataViewHolder = null;
            View view;

            switch (type) {
                case DATA_TYPE_ITEM:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.dataview_linear_item, viewGroup, false);
                    dataViewHolder = new DataViewHolder(view);
                    // The item comes from the view tag, which onBindViewHolder sets, so the click
                    // reports whatever item the row shows at that moment.
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getOnItemClickListener() != null) {
                                getOnItemClickListener().onItemClick(view, view.getTag(), data.indexOf(view.getTag()));
                            }
                        }
                    });
                    // Returning the listener's result lets it consume the long press; with no
                    // listener false lets the click proceed as usual.
                    view.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (getOnItemLongClickListener() != null) {
                                return getOnItemLongClickListener().onItemLongClick(view, view.getTag(), data.indexOf(view.getTag()));
                            }
                            return false;
                        }
                    });
                    break;
                case DATA_TYPE_CATEGORY:
                    view = LayoutInflater.from(getContext()).inflate(R.layout.dataview_category_item, viewGroup, false);
                    // Category rows inflate a separate layout but keep the same click handling as
                    // item rows.
                    dataViewHolder = new CategoryViewHolder(view);
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (getOnItemClickListener() != null) {
                                getOnItemClickListener().onItemClick(view, view.getTag(), data.indexOf(view.getTag()));
                            }
                        }
                    });
                    view.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            if (getOnItemLongClickListener() != null) {
                                return getOnItemLongClickListener().onItemLongClick(view, view.getTag(), data.indexOf(view.getTag()));
                            }
                            return false;
                        }
                    });
                    break;
            }
            return dataViewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            // Falls back to the default type 0, a plain item row, when no type listener is set.
            if (onTypeListener != null) {
                return onTypeListener.onType(getItem(position));
            }
            return super.getItemViewType(position);
        }

        @Override
        public void onBindViewHolder(final DataViewHolder dataViewHolder, int position) {
            final Object object = data.get(position);
            int type = getItemViewType(position);
            switch (type) {
                case DATA_TYPE_ITEM:
                    // A title listener, when set, must return a non-null value since its toString
                    // is used directly.
                    dataViewHolder.title.setText((onDataTitleListener != null) ? onDataTitleListener.onData(object, dataViewHolder.title).toString() : "");
                    dataViewHolder.subtitle.setText((onDataSubtitleListener != null) ? onDataSubtitleListener.onData(object, dataViewHolder.subtitle).toString() : "");
                    dataViewHolder.info.setText((onDataInfoListener != null) ? onDataInfoListener.onData(object, dataViewHolder.info).toString() : "");
                    // The placeholder is set first so a recycled row does not keep the previous
                    // item's image while the new one loads.
                    dataViewHolder.icon.setImageResource(R.drawable.favorite_grid_item_background);
                    AsyncTask load = new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] args) {
                            // The icon listener runs on a background thread here, unlike the other
                            // listeners, so it may do slow work but should not touch views.
                            return (onDataIconListener != null) ? onDataIconListener.onData(object, dataViewHolder.icon) : null;
                        }

                        @Override
                        protected void onPostExecute(Object dIcon) {
                            super.onPostExecute(dIcon);
                            // A row recycled for another item before this task finished keeps
                            // the icon of the item it now shows.
                            if (dIcon != null && dataViewHolder.view.getTag() == object) {
                                // A non-empty String is loaded through Ion as an image source, a
                                // Bitmap is shown directly, and any other type leaves the
                                // placeholder.
                                if (dIcon instanceof String && dIcon.toString().length() > 0) {
                                    Ion.with(getContext()).load(dIcon.toString()).intoImageView(dataViewHolder.icon);
                                } else if (dIcon instanceof Bitmap) {
                                    dataViewHolder.icon.setImageBitmap((Bitmap) dIcon);
                                }
                            }
                        }
                    };
                    // The tag set below is already in place when onPostExecute runs, because that
                    // callback runs on the main thread only after this bind returns.
                    load.execute();

                    // The result's string form is parsed as a drawable id, so returning an Integer
                    // resource id works; a null result hides the view.
                    Object dIconRes = (onDataIconResListener != null) ? onDataIconResListener.onData(object, dataViewHolder.iconRes) : null;
                    if (dIconRes != null) {
                        dataViewHolder.iconRes.setImageResource(Integer.parseInt(dIconRes.toString()));
                        dataViewHolder.iconRes.setVisibility(View.VISIBLE);
                    } else {
                        dataViewHolder.iconRes.setVisibility(View.GONE);
                    }
                    // Sets the tag that the click handlers and the async icon check read.
                    dataViewHolder.view.setTag(object);

                    // A selected row swaps its icon for the select icon; INVISIBLE keeps the
                    // icon's space so the row layout does not shift.
                    if (selectedItems.contains(object)) {
                        dataViewHolder.selectIcon.setVisibility(View.VISIBLE);
                        dataViewHolder.icon.setVisibility(View.INVISIBLE);
                    } else {
                        dataViewHolder.selectIcon.setVisibility(View.GONE);
                        dataViewHolder.icon.setVisibility(View.VISIBLE);
                    }
                    break;
                case DATA_TYPE_CATEGORY:
                    // Category rows show only a title; the other listeners are not called for
                    // them.
                    dataViewHolder.title.setText((onDataTitleListener != null) ? onDataTitleListener.onData(object, dataViewHolder.title).toString() : "");
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Reads the current list each time, so a list swapped in by setData is counted on the
            // next layout.
            return getData().size();
        }

        /**
         * Looks up every field once per created row, so binds reuse them without further view
         * lookups.
         */
        public class DataViewHolder extends RecyclerView.ViewHolder {
            private final View view;
            private final ImageView icon;
            private final ImageView iconRes;
            private final ImageView selectIcon;
            private final TextView title;
            private final TextView subtitle;
            private final TextView info;

            public DataViewHolder(View view) {
                super(view);
                this.view = view;
                this.icon = (ImageView) view.findViewById(R.id.icon);
                this.iconRes = (ImageView) view.findViewById(R.id.icon_res);
                this.selectIcon = (ImageView) view.findViewById(R.id.select_icon);
                this.title = (TextView) view.findViewById(R.id.title);
                this.subtitle = (TextView) view.findViewById(R.id.subtitle);
                this.info = (TextView) view.findViewById(R.id.info);
            }
        }

        /**
         * Declares its own title, taken from the same id, which the parent's title already covers.
         */
        public class CategoryViewHolder extends DataViewHolder {
            private final TextView title;

            public CategoryViewHolder(View view) {
                super(view);
                this.title = (TextView) view.findViewById(R.id.title);
            }
        }
    }

    /**
     * Builds every cell from one layout and calls every listener on the main thread during bind.
     */
    public class GridAdapter extends RecyclerView.Adapter<GridAdapter.DataViewHolder> {

        @Override
        public DataViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dataview_grid_item, viewGroup, false);
            DataViewHolder dataViewHolder = new DataViewHolder(view);
            // Like the list rows, the item and index come from the tag set in bind.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getOnItemClickListener() != null) {
                        getOnItemClickListener().onItemClick(view, view.getTag(), data.indexOf(view.getTag()));
                    }
                }
            });
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (getOnItemLongClickListener() != null) {
                        return getOnItemLongClickListener().onItemLongClick(view, view.getTag(), data.indexOf(view.getTag()));
                    }
                    return false;
                }
            });
            return dataViewHolder;
        }

        @Override
        public void onBindViewHolder(final DataViewHolder dataViewHolder, int position) {
            // Unlike the list, the icon here is resolved synchronously and any non-empty string
            // form is loaded, not only Strings.
            final Object object = data.get(position);
            dataViewHolder.title.setText((onDataTitleListener != null) ? onDataTitleListener.onData(object, dataViewHolder.title).toString() : "");
            // The result's string form is loaded as an image source. With no listener, or an empty
            // string, or a null result, the placeholder is shown.
            Object dIcon = (onDataIconListener != null) ? onDataIconListener.onData(object, dataViewHolder.icon) : "";
            if (dIcon != null && dIcon.toString().length() > 0) {
                Ion.with(getContext()).load(dIcon.toString()).intoImageView(dataViewHolder.icon);
            } else {
                dataViewHolder.icon.setImageResource(R.drawable.favorite_grid_item_background);
            }

            // With no listener, 0 is parsed and set as the resource and the view stays visible;
            // only a null listener result hides it.
            Object dIconRes = (onDataIconResListener != null) ? onDataIconResListener.onData(object, dataViewHolder.iconRes) : 0;
            if (dIconRes != null) {
                dataViewHolder.iconRes.setImageResource(Integer.parseInt(dIconRes.toString()));
                dataViewHolder.iconRes.setVisibility(View.VISIBLE);
            } else {
                dataViewHolder.iconRes.setVisibility(View.GONE);
            }
            // The tag ties this cell to its item for the click handlers.
            dataViewHolder.view.setTag(object);

            // The select icon is shown over the regular icon, which stays visible in the grid.
            if (selectedItems.contains(object)) {
                dataViewHolder.selectIcon.setVisibility(View.VISIBLE);
            } else {
                dataViewHolder.selectIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return getData().size();
        }

        /**
         * The grid layout names its text view label, which this holder exposes as title.
         */
        public class DataViewHolder extends RecyclerView.ViewHolder {
            private final View view;
            private final TextView title;
            private final ImageView icon;
            private final ImageView iconRes;
            private final ImageView selectIcon;

            public DataViewHolder(View view) {
                super(view);
                this.view = view;
                this.title = (TextView) view.findViewById(R.id.label);
                this.icon = (ImageView) view.findViewById(R.id.icon);
                this.iconRes = (ImageView) view.findViewById(R.id.icon_res);
                this.selectIcon = (ImageView) view.findViewById(R.id.select_icon);
            }
        }
    }
}
