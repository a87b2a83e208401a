/*
 * Hosts a vertical RecyclerView whose adapter puts a header at position 0, showing the activity
 * title, and then one row per cursor row. swapCursor replaces the adapter's cursor and asks for a
 * full rebind. The adapter reads the cursor only while binding, so the cursor has to stay open for
 * as long as the list shows it. Rows are Selectable holders, and SelectiveDividerItemDecoration
 * uses that to pick which rows get a divider.
 */
package com.mivorio.dev653135.app1048174;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a list above the ad panel (R.id.contentAdLayout): a header with the activity's title, then
 * a row for each row of the cursor that swapCursor hands in.
 */
public class MivorioRecyclerActivity extends FragmentActivity {

    private final ListAdapter adapter = new ListAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The decoration asks each holder whether it is Selectable; here only RowHolder implements
        // that, so the header never counts as selectable.
        list.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
        list.setAdapter(this.adapter);
    }

    /**
     * The list shows this cursor's rows from now on; null leaves only the header.
     */
    public void swapCursor(Cursor cursor) {
        this.adapter.cursor = cursor;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Called when the ads may load again.
     */
    public void onDelayedAdLoad() {
    }

    static class RowHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {

        final TextView title;
        final TextView pubdate;
        final TextView description;

        RowHolder(View view) {
            super(view);
            this.title = view.findViewById(R.id.title);
            this.pubdate = view.findViewById(R.id.pubdate);
            this.description = view.findViewById(R.id.description);
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Cursor cursor;

        @Override
        public int getItemCount() {
            // Adds one item for the header, so a null cursor still gives the header alone, and a
            // cursor of 3 rows gives 4 items.
            return this.cursor == null ? 1 : this.cursor.getCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The layout resource id doubles as the view type, so onCreateViewHolder can inflate
            // it directly and tell rows from the header by comparing it with R.layout.list_row.
            return position == 0 ? R.layout.list_header : R.layout.list_row;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return viewType == R.layout.list_row ? new RowHolder(view) : new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header layout's root view is cast to TextView and given the activity title.
            if (position == 0) {
                ((TextView) holder.itemView).setText(getTitle());
                return;
            }
            RowHolder row = (RowHolder) holder;
            // Item positions are shifted by one for the header, so item 2 reads cursor row 1. The
            // column lookups throw IllegalArgumentException when the cursor has no title, pubdate
            // or description column.
            this.cursor.moveToPosition(position - 1);
            row.title.setText(this.cursor.getString(this.cursor.getColumnIndexOrThrow("title")));
            row.pubdate.setText(this.cursor.getString(this.cursor.getColumnIndexOrThrow("pubdate")));
            row.description.setText(this.cursor.getString(this.cursor.getColumnIndexOrThrow("description")));
        }
    }
}
