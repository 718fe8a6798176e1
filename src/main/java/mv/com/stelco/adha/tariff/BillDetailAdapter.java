/*
 * Shows the line items of one bill with description, quantity, rate and MVR amount, choosing how
 * to format quantity and rate from keywords in the description.
 */
package mv.com.stelco.adha.tariff;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.List;

import mv.com.stelco.adha.R;
import mv.com.stelco.adha.api.BillItem;

public class BillDetailAdapter extends RecyclerView.Adapter<BillDetailAdapter.BillDetailViewHolder> {
    private List<BillItem> billDetails;

    public BillDetailAdapter(Context context, List<BillItem> data) {
        billDetails = data;
    }

    @Override
    public int getItemCount() {
        return billDetails.size();
    }

    @Override
    public void onBindViewHolder(BillDetailViewHolder holder, int position) {

        View v = holder.itemView;
        BillItem detail = billDetails.get(position);

        TextView titleView = v.findViewById(R.id.text_bill_detail_title);
        TextView quantityView = v.findViewById(R.id.text_bill_detail_quantity);
        TextView rateView = v.findViewById(R.id.text_bill_detail_rate);
        TextView amountView = v.findViewById(R.id.text_bill_detail_amount);

        titleView.setText(detail.getDescription());
        amountView.setText(new DecimalFormat("MVR #,##0.00").format(detail.getAmount()));

        DecimalFormat format;

        // Checks run in order on the lowercased description: "for 30 days" wins over "fuel" and
        // "credit", and those win over "fine", so a line matching several takes the first branch.
        if(detail.getDescription().toLowerCase().contains("for 30 days")) {
            // Quantity here is energy with two decimals, so 312.5 shows as "312.50 kWh", and the
            // rate is an MVR amount.
            quantityView.setText(new DecimalFormat("#,##0.00 kWh").format(detail.getQuantity()));
            format = new DecimalFormat("MVR #,##0.00");
        } else if(detail.getDescription().toLowerCase().contains("fuel") ||
                detail.getDescription().toLowerCase().contains("credit")) {
            // Both fields are blanked, not left alone, so a row reused from another item shows no
            // old values; returning early skips the rate line.
            rateView.setText("");
            quantityView.setText("");
            return;
        } else {
            if(detail.getDescription().toLowerCase().contains("fine")) {
                quantityView.setText(new DecimalFormat("#,##0").format(detail.getQuantity()));
                // The percent pattern multiplies by 100, so a rate of 0.05 shows as "5.00%".
                format = new DecimalFormat("#,##0.00%");
            } else {
                // Other items show a whole-number quantity and a plain two-decimal rate.
                quantityView.setText(new DecimalFormat("#,##0").format(detail.getQuantity()));
                format = new DecimalFormat("#,##0.00");
            }
        }

        rateView.setText(format.format(detail.getRate()));
    }

    @Override
    public BillDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bill_detail, parent, false);

        return new BillDetailViewHolder(v);
    }

    public static class BillDetailViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        public BillDetailViewHolder(View v) {
            super(v);
            this.itemView = v;
        }
    }
}
