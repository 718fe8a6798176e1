/*
 * Lists tariff bands, one row per rate, showing the band text and its rate formatted as an MVR
 * amount. A null list is replaced by an empty one, so the list then shows no rows.
 */
package mv.com.stelco.adha.tariff;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import mv.com.stelco.adha.R;
import mv.com.stelco.adha.api.TariffPlan;

public class BandAdapter extends RecyclerView.Adapter<BandAdapter.BandViewHolder> {

    private List<TariffPlan.TariffRate> bands;

    /**
     * The context argument is not kept; rows take their inflater from the parent view.
     */
    public BandAdapter(List<TariffPlan.TariffRate> data, Context mContext) {
        bands = data;
        if(bands == null) {
            bands = new ArrayList<>();
        }
    }

    @Override
    public int getItemCount() {
        return bands.size();
    }

    @Override
    public void onBindViewHolder(BandViewHolder holder, int position) {

        View v = holder.itemView;
        TariffPlan.TariffRate band = bands.get(position);

        TextView bandView = v.findViewById(R.id.text_band);
        TextView rateView = v.findViewById(R.id.text_rate);

        bandView.setText(band.getBand());
        // getRate returns text, so it is parsed to a double before formatting; "1.5" shows as "MVR
        // 1.50" and "1234" as "MVR 1,234.00".
        rateView.setText(new DecimalFormat("MVR #,##0.00").format(Double.parseDouble(band.getRate())));
    }

    @Override
    public BandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_band, parent, false);


        BandViewHolder vh = new BandViewHolder(v);

        return vh;
    }

    public static class BandViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        public BandViewHolder(View v) {
            super(v);
            this.itemView = v;
        }
    }

}
