/*
 * Renders a list of subscriptions as rows that show the product name, optional start and end
 * dates, a cancel button and a divider. The caller supplies the list, and optionally the license
 * ids, through either setItems overload. Neither overload notifies the adapter, so the caller must
 * trigger the refresh. onBindViewHolder reads each row from the current list. It shows the cancel
 * button only when the row's license id is in the license list, the payment method is not a
 * voucher and the subscription reports it can be cancelled. The last row swaps its row divider for
 * a list divider.
 */
package com.garnelix.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garnelix.R;
import com.garnelix.constants.enums.PaymentTypeName;
import com.garnelix.models.responses.Subscriptions;
import com.garnelix.utilities.TextUtil;
import com.garnelix.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class ActiveSubscriptionsAdapter extends RecyclerView.Adapter {
    private List<Subscriptions> subscriptionsList;
    private Context context;
    /**
     * Null until the two-argument setItems is called; while it is null or empty, no row shows a
     * cancel button.
     */
    private ArrayList<String> licenses;
    public ActiveSubscriptionsAdapter(Context context) {
        this.context = context;
        subscriptionsList = new ArrayList<>();
    }

    /**
     * Leaves licenses untouched, so a list set here keeps whatever license ids an earlier call
     * stored.
     */
    public void setItems(List<Subscriptions> subscriptionsList) {
        this.subscriptionsList = subscriptionsList;
    }
    public void setItems(List<Subscriptions> subscriptionsList, ArrayList<String> licenses) {
        this.subscriptionsList = subscriptionsList;
        this.licenses = licenses;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_active_subscriptions, parent, false);
        return new ActiveSubscriptions(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ActiveSubscriptions viewHolder = (ActiveSubscriptions) holder;
        // If the list shrank without a notify and the position is now past its end, nothing is
        // bound and the row keeps its previous content.
        if (subscriptionsList != null && subscriptionsList.size() > position) {
            viewHolder.description.setText(TextUtil.checkNullEmpty(subscriptionsList.get(position).getProductName()));
            if (TextUtil.isNotNullEmpty(subscriptionsList.get(position).getStartDate())) {
                // Both branches set visibility, so a recycled row hidden earlier shows again.
                viewHolder.txtFrom.setVisibility(View.VISIBLE);
                viewHolder.txtFrom.setText(context.getResources().getString(R.string.from) + " " + Utils.getDateString(subscriptionsList.get(position).getStartDate()));
            } else {
                viewHolder.txtFrom.setVisibility(View.GONE);
            }
            if (TextUtil.isNotNullEmpty(subscriptionsList.get(position).getEndDate())) {
                viewHolder.txtTo.setVisibility(View.VISIBLE);
                viewHolder.txtTo.setText(context.getResources().getString(R.string.to) + " " + Utils.getDateString(subscriptionsList.get(position).getEndDate()));
            } else {
                viewHolder.txtTo.setVisibility(View.GONE);
            }
            // Matching uses List.contains, so ids are compared with equals; a null license id
            // matches only if the list itself holds null.
            if (licenses != null && licenses.size()>0 && licenses.contains(subscriptionsList.get(position).getLicenseId())) {
                // A null payment method name is not a voucher.
                if(PaymentTypeName.VOUCHER.name().equalsIgnoreCase(subscriptionsList.get(position).getPaymentMethodName())) {
                    viewHolder.btnCancel.setVisibility(View.GONE);
                } else if (!subscriptionsList.get(position).isCanCancel()) {
                    viewHolder.btnCancel.setVisibility(View.GONE);
                } else {
                    viewHolder.btnCancel.setVisibility(View.VISIBLE);
                    // The listener is replaced on each bind, so a recycled row never keeps the
                    // click action of the item it showed before.
                    viewHolder.btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Sends an ACTION_VIEW intent for a fixed subscription-management web
                            // address, which the system hands to whichever app handles that link.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions"));
                            context.startActivity(browserIntent);
                        }
                    });
                }
            } else {
                viewHolder.btnCancel.setVisibility(View.GONE);
            }

            // Example: with three items, position 2 shows dividerList and hides dividerRow, while
            // positions 0 and 1 do the reverse. Both branches set both views so recycled rows are
            // corrected.
            if (position == subscriptionsList.size() - 1) {
                viewHolder.dividerList.setVisibility(View.VISIBLE);
                viewHolder.dividerRow.setVisibility(View.GONE);
            } else {
                viewHolder.dividerList.setVisibility(View.GONE);
                viewHolder.dividerRow.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return subscriptionsList != null ? subscriptionsList.size() : 0;
    }

    /**
     * Looks up the row's views once at creation, so binding reuses them without new searches.
     */
    public class ActiveSubscriptions extends RecyclerView.ViewHolder {
        TextView txtFrom, txtTo;
        TextView description;
        View dividerList, dividerRow;
        Button btnCancel;

        public ActiveSubscriptions(View itemView) {
            super(itemView);
            description = itemView.findViewById(R.id.txt_account_description);
            txtFrom = itemView.findViewById(R.id.txt_account_from);
            txtTo = itemView.findViewById(R.id.txt_account_to);
            dividerList = itemView.findViewById(R.id.divider_account_list);
            btnCancel = itemView.findViewById(R.id.btn_cancel_subscription);
            dividerRow = itemView.findViewById(R.id.divider_account_row);
        }
    }
}
