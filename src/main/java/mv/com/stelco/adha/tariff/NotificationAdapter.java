/*
 * Lists notifications, one row each with title, body and issue date; the date text is shown
 * exactly as received, without parsing. The context argument is not kept, and rows inflate from
 * the parent view's context.
 */
package mv.com.stelco.adha.tariff;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mv.com.stelco.adha.R;
import mv.com.stelco.adha.api.Notification;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {
    private List<Notification> notifications;

    public NotificationAdapter(Context context, List<Notification> data) {
        notifications = data;
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    @Override
    public void onBindViewHolder(NotificationViewHolder holder, int position) {

        View v = holder.itemView;
        // Each bind looks up the three text views by id again, because the holder stores only the
        // row's root view.
        Notification notification = notifications.get(position);

        TextView titleView = v.findViewById(R.id.text_title);
        TextView dateView = v.findViewById(R.id.text_date);
        TextView bodyView = v.findViewById(R.id.text_body);

        titleView.setText(notification.getTitle());
        bodyView.setText(notification.getBody());
        dateView.setText(notification.getDateIssued());
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notification, parent, false);

        return new NotificationViewHolder(v);
    }

    /**
     * Holds only the inflated row; views inside it are found at bind time.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        public NotificationViewHolder(View v) {
            super(v);
            this.itemView = v;
        }
    }
}
