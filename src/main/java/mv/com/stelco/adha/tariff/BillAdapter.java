/*
 * Shows a customer's bills, each row with the bill number, bill date, amount, usage and a due line
 * whose text and colour depend on payment. Unpaid bills, those with no paid date, are red. Their
 * due line counts days from today's midnight to the due date and turns to the red-notice date once
 * the due date has passed. Paid bills are green and show the paid date. A tap on a row hands the
 * bill to the OnBillClickListener.
 */
package mv.com.stelco.adha.tariff;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mv.com.stelco.adha.R;
import mv.com.stelco.adha.api.Bill;

public class BillAdapter extends RecyclerView.Adapter<BillAdapter.BillViewHolder> {

    private Context context;
    private List<Bill> bills;
    private OnBillClickListener listener;

    public BillAdapter(Context context, List<Bill> data, OnBillClickListener listener) {
        this.context = context;
        bills = data;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return bills.size();
    }

    @Override
    public void onBindViewHolder(BillViewHolder holder, int position) {

        View v = holder.itemView;
        Bill bill = bills.get(position);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBillSelected(bill);
            }
        });

        TextView billNumberView = v.findViewById(R.id.text_bill_number);
        TextView billDateView = v.findViewById(R.id.text_bill_date);
        TextView amountView = v.findViewById(R.id.text_bill_amount);
        TextView usageView = v.findViewById(R.id.text_bill_usagekwh);
        TextView dueDateView = v.findViewById(R.id.text_bill_due);

        billNumberView.setText("#" + bill.getBillNo());

        // Dates arrive as dd/MM/yyyy text and are shown as day, short month name and year; if
        // parsing fails, the raw text is shown instead.
        DateFormat inputDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat outputDateFormat = new SimpleDateFormat("dd MMM yyyy");
        try {
            billDateView.setText(outputDateFormat.format(inputDateFormat.parse(bill.getBillDate())));
        } catch (Exception e) {
            billDateView.setText(bill.getBillDate());
        }

        // Stays null when the notice date is missing or cannot be parsed, which selects the plain
        // overdue message below.
        Date noticeDueDate = null;
        try {
            noticeDueDate = inputDateFormat.parse(bill.getNoticeDueDate());
        } catch (Exception ex) { }

        amountView.setText(new DecimalFormat("#,##0.00").format(bill.getAmount()));
        usageView.setText(bill.getUsageKwh() + " kWh in " + bill.getDays() + " day(s)");
        // A null paid date is what marks the bill as unpaid.
        if(bill.getDatePaid() == null) {
            amountView.setTextColor(ContextCompat.getColor(context, R.color.shaheed_red));
            dueDateView.setTextColor(ContextCompat.getColor(context, R.color.shaheed_red));
            Date actualDue = null;
            try {
                actualDue = inputDateFormat.parse(bill.getBillDueDate());
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(Calendar.getInstance().getTime());
                // Today is cut to midnight so that both dates sit on day boundaries.
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                Date today = calendar.getTime();

                // The millisecond gap is divided by one day and rounded, so a 23- or 25-hour day
                // across a clock change still counts as one. A bill due three days ahead gives 3
                // and "Due in 3 day(s)"; a bill due yesterday gives -1.
                int days = (int) Math.round((actualDue.getTime() - today.getTime()) / (1000.0 * 60 * 60 * 24));
                if(days > 0)
                    dueDateView.setText(String.format("Due in %d day(s)", Math.abs(days)));
                else if(days == 0)
                    dueDateView.setText("Due today");
                else {
                    // Once past due, a notice date 2 days away shows "Red notice expires in 2
                    // day(s)", and 0 or fewer days shows "Red notice expired"; with no notice
                    // date, -4 shows "Overdue by 4 day(s)".
                    if(noticeDueDate != null) {
                        days = (int) Math.round((noticeDueDate.getTime() - today.getTime()) / (1000.0 * 60 * 60 * 24));
                        if(days > 0)
                            dueDateView.setText(String.format("Red notice expires in %d day(s)", Math.abs(days)));
                        else
                            dueDateView.setText(String.format("Red notice expired", Math.abs(days)));
                    } else {
                        dueDateView.setText(String.format("Overdue by %d day(s)", Math.abs(days)));
                    }
                }
            } catch (ParseException e) {
                // A due date that cannot be parsed is shown as given.
                dueDateView.setText("Due on "  + bill.getBillDueDate());
            }
        } else {
            dueDateView.setTextColor(ContextCompat.getColor(context, R.color.shaheed_green));
            amountView.setTextColor(ContextCompat.getColor(context, R.color.shaheed_green));
            try {
                // The paid date is reformatted the same way as the bill date.
                dueDateView.setText("Paid on "  + outputDateFormat.format(inputDateFormat.parse(bill.getDatePaid())));
            } catch (ParseException e) {
                dueDateView.setText("Paid on "  + bill.getDatePaid());
            }
        }
    }

    @Override
    public BillViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bill, parent, false);

        BillViewHolder vh = new BillViewHolder(v);

        return vh;
    }

    public static class BillViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        public BillViewHolder(View v) {
            super(v);
            this.itemView = v;
        }
    }

    /**
     * Receives the bill behind a tapped row.
     */
    public interface OnBillClickListener {
        void onBillSelected(Bill bill);
    }
}
