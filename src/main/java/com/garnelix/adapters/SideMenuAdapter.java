/*
 * Lists side-menu entries and highlights the row whose categoryName equals rowTextClicked. The
 * selection starts as the first entry's name, can be set from outside through setRowTextClicked,
 * and changes when a section row is clicked. Every click passes the row's text to
 * MainActivity.menuClicked.
 */
package com.garnelix.adapters;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.garnelix.R;
import com.garnelix.activities.MainActivity;
import com.garnelix.models.responses.ResMenuItem;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.UserHelper;

import java.util.List;

public class SideMenuAdapter extends RecyclerView.Adapter {

    private MainActivity mainActivity;
    private List<ResMenuItem> items;
    /**
     * Name of the highlighted row. onBindViewHolder calls equals on it, so it has to stay
     * non-null; an empty value means no row is highlighted.
     */
    private String rowTextClicked;

    public SideMenuAdapter(MainActivity mainActivity, List<ResMenuItem> items) {
        this.mainActivity = mainActivity;
        this.items = items;

        if (items != null && items.size() > 0) {
            rowTextClicked = items.get(0).categoryName;
        } else {
            rowTextClicked = "";
        }
    }

    /**
     * Replaces the list but keeps the current selection. Only an empty selection is reset to the
     * first entry's name, and a null or empty list leaves it empty.
     */
    public void setItems(List<ResMenuItem> items) {
        this.items = items;

        if (TextUtils.isEmpty(rowTextClicked)) {
            if (items != null && items.size() > 0) {
                rowTextClicked = items.get(0).categoryName;
            }
        }
    }

    /**
     * A null argument makes the next bind throw, because the bind calls equals on this field.
     */
    public void setRowTextClicked(String clickedRowText) {
        rowTextClicked = clickedRowText;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.side_menu_row, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

        // A row with a missing or null item, or one bound without a MainActivity, keeps whatever
        // the recycled view showed before.
        if (mainActivity != null && items != null && items.size() > position && items.get(position) != null) {
            final ResMenuItem menuItem = items.get(position);
            itemViewHolder.itemText.setText(TextUtil.checkNullEmpty(menuItem.categoryName));

            // Matching is by name, so two entries with the same categoryName would both be
            // highlighted.
            if (rowTextClicked.equals(menuItem.categoryName)) {
                itemViewHolder.selection.setBackgroundColor(ContextCompat.getColor(mainActivity, R.color.primaryAccent));
            } else {
                itemViewHolder.selection.setBackgroundColor(Color.TRANSPARENT);
            }

            // root click
            itemViewHolder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (menuItem != null && mainActivity != null) {

                        String rowText = TextUtil.checkNullEmpty(menuItem.categoryName);

                        // Help, logout, privacy policy and my account are actions, not sections,
                        // so clicking them leaves the highlight on the current row. A null
                        // categoryName counts as "".
                        if (!(rowText.equals(mainActivity.getString(R.string.menu_help))
                                || rowText.equals(mainActivity.getString(R.string.menu_logout))
                                || rowText.equals(mainActivity.getString(R.string.menu_privacy_policy))
                                || rowText.equals(mainActivity.getString(R.string.menu_my_account)))) {

                            // The new highlight shows only after the rows are rebound, because
                            // this listener does not notify the adapter itself.
                            rowTextClicked = rowText;
                        }

                        mainActivity.menuClicked(rowText);
                    }

                }
            });

            // separator shown for the first row, privacy policy (Etisalat flavor) and my account
            if (position == 0 || (UserHelper.isFlavorEtisalat() && mainActivity.getString(R.string.menu_privacy_policy).equals(menuItem.categoryName))
                    || mainActivity.getString(R.string.menu_my_account).equals(menuItem.categoryName)) {
                itemViewHolder.separator.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the separator's space, so every row keeps the same height.
                itemViewHolder.separator.setVisibility(View.INVISIBLE);
            }


        }
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else
            return 0;
    }

    /**
     * Holds the row's views, looked up once for each inflated side_menu_row layout.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        LinearLayout root, selection;
        TextView itemText;
        View separator;

        public ItemViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.side_menu_row_root);
            selection = itemView.findViewById(R.id.side_menu_row_selection);
            itemText = itemView.findViewById(R.id.side_menu_row_text);
            separator = itemView.findViewById(R.id.side_menu_separator);
        }
    }

}
