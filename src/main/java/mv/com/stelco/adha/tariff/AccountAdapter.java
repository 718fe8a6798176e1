/*
 * Binds e-bill accounts into rows of an account list. Each row shows the account label, a
 * title-cased premises summary, the road summary and the outstanding total. A long press opens the
 * system share sheet with the premises, account number and meter number. AccountCategoryAdapter
 * creates one instance per category and resolves tapped rows through getAccount, so positions here
 * follow the order of the list passed in.
 */
package mv.com.stelco.adha.tariff;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

import mv.com.stelco.adha.AccountRules;
import mv.com.stelco.adha.R;
import mv.com.stelco.adha.api.EBillAccount;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountViewHolder> {

    private Context context;
    private List<EBillAccount> accounts;

    AccountAdapter(List<EBillAccount> data, Context context, int backgroundColor)
    {
        accounts = data;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return accounts.size();
    }

    /**
     * Returns the account at an adapter position; the parent category list uses it to turn a
     * tapped inner row into its account.
     */
    EBillAccount getAccount(int pos)
    {
        return accounts.get(pos);
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {

        View v = holder.itemView;
        EBillAccount account = accounts.get(position);

        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Locale.ENGLISH keeps the account number in Western digits whatever the device
                // locale; the text is the premises followed by account and meter lines, separated
                // by newlines.
                String shareValue = String.format(Locale.ENGLISH, "%s\nAccount: %d\nMeter: %s",
                        account.getPremises(),
                        account.getAccountNo(),
                        account.getMeterNo());

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareValue);
                sendIntent.setType("text/plain");

                Intent shareIntent = Intent.createChooser(sendIntent, "Share account via");
                context.startActivity(shareIntent);

                return false;
            }
        });

        TextView accountLabelView = v.findViewById(R.id.text_account);
        TextView premisesView = v.findViewById(R.id.text_premise);
        TextView roadView = v.findViewById(R.id.text_road);
        TextView outstandingView = v.findViewById(R.id.text_account_outstanding);

        accountLabelView.setText(account.getLabel());
        // The meter icon is drawn at the end of the label only when AccountRules allows a reading
        // to be submitted; the else branch clears it so a reused row doesn't keep another
        // account's icon.
        if(AccountRules.canSubmitReading(account)) {
            accountLabelView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_meter_submit_bold, 0);
        } else {
            accountLabelView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Capitalize first letters
        String[] words = account.getPremisesSummary().split(" ");
        StringBuilder builder = new StringBuilder();
        // Each word becomes its first letter upper-cased plus the rest lower-cased, then a space.
        // An empty word from doubled spaces makes substring(0, 1) throw, and the empty catch skips
        // it, so "GREEN  ROAD" becomes "Green Road" once the trailing space is trimmed.
        for (String word : words) {
            try {
                builder.append(word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase() + " ");
            } catch (Exception e) { }
        }

        premisesView.setText(builder.toString().trim());
        roadView.setText(account.getPremisesRoadSummary());
        outstandingView.setText(new DecimalFormat("#,##0.00").format(account.getTotalOutstanding()));
        // The total is red whenever it is not exactly 0, so a balance below zero is red too; a
        // zero total uses the normal day/night text colour.
        outstandingView.setTextColor(ContextCompat.getColor(context, account.getTotalOutstanding() == 0 ? R.color.daynight_text_color : R.color.shaheed_red));
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_account, parent, false);

        AccountViewHolder vh = new AccountViewHolder(v);
        return vh;
    }

    static class AccountViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        AccountViewHolder(View v) {
            super(v);
            this.itemView = v;
        }
    }
}
