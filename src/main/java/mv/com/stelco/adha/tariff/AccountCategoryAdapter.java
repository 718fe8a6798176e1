/*
 * Shows categories of e-bill accounts as collapsible sections. Each section has a tinted header
 * with the label, account count and total amount, and an inner list of accounts built with
 * AccountAdapter. expandedStates keeps one flag per position. expandCategory opens the tapped
 * section, collapses the one remembered in selectedHolder and selectedPosition, and reports the
 * change to the listener. Tapping an inner account stores it through AppState.setSelectedAccount
 * before the listener's onAccountClick runs.
 */
package mv.com.stelco.adha.tariff;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.aakira.expandablelayout.ExpandableLayout;
import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

import mv.com.stelco.adha.AppState;
import mv.com.stelco.adha.R;
import mv.com.stelco.adha.api.Category;
import mv.com.stelco.adha.api.EBillAccount;

public class AccountCategoryAdapter extends RecyclerView.Adapter<AccountCategoryAdapter.AccountCategoryViewHolder> {

    private AccountCategoryListener listener;

    private List<Category> categories = null;
    /**
     * Holder and position of the open section, set when an expanded section is bound or a section
     * is expanded; used to collapse it when another one opens.
     */
    private AccountCategoryViewHolder selectedHolder;
    private int selectedPosition;
    private Context context;

    /**
     * Expansion flag per category position, kept apart from the views so each bind can redraw a
     * section as open or closed.
     */
    private SparseBooleanArray expandedStates = new SparseBooleanArray();

    public AccountCategoryAdapter(List<Category> data, int expandedIndex, Context context, AccountCategoryListener listener) {
        this.context = context;
        categories = data;
        this.listener = listener;

        // All positions start collapsed, and expandedIndex is opened only if it is below the
        // category count; with 3 categories, an index of 3 or more leaves every section closed.
        for(int index = 0; index < categories.size(); index++) {
            expandedStates.append(index, false);
        }

        if(categories.size() > expandedIndex) {
            expandedStates.put(expandedIndex, true);
        }
    }

    private void expandCategory(ExpandableLayout expandableLinearLayout, AccountCategoryViewHolder holder, int position) {

        Log.d("", "xpand");

        // A tap on a section that is already open does nothing, so a section closes only when
        // another one opens.
        if (!expandedStates.get(position)) {
            expandedStates.put(position, true);
            // The header tint is the label colour at alpha 35 of 255, about 14% opacity, so a
            // label of 255,0,0 gives a faint red bar.
            holder.titleBar.setBackgroundColor(Color.argb(35, Color.red(holder.labelView.getCurrentTextColor()), Color.green(holder.labelView.getCurrentTextColor()), Color.blue(holder.labelView.getCurrentTextColor())));
            expandableLinearLayout.expand();

            // Reset the previously selected category
            if (selectedHolder != null)
            {
                selectedHolder.titleBar.setBackgroundColor(Color.TRANSPARENT);
                selectedHolder.expandableLayout.collapse();
                // Clears the previous position's flag so that a later bind draws it collapsed.
                expandedStates.append(selectedPosition, false);
            }

            selectedHolder = holder;
            selectedPosition = position;

            listener.onCategoryExpanded(position);
        }
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public interface AccountCategoryListener {
        void onCategoryExpanded(int position);
        void onAccountClick(EBillAccount account);
    }

    @Override
    public void onBindViewHolder(AccountCategoryViewHolder holder, int position) {

        Category category = categories.get(position);
        // Holders are never reused, so each one keeps its own inner list, decoration, touch
        // listener and expansion state instead of carrying them over to another category.
        holder.setIsRecyclable(false);

        holder.labelView.setText(category.getLabel()  + " (" + category.getEbillAccounts().length + ")");
        // Alpha is forced to 255 so the label is opaque whatever alpha the category colour
        // carries; the count text uses the colour unchanged.
        holder.labelView.setTextColor(Color.argb(255, Color.red(category.getColor()), Color.green(category.getColor()), Color.blue(category.getColor())));
        holder.countView.setTextColor(category.getColor());
        holder.accountList.setLayoutManager(new LinearLayoutManager(context));

        DividerItemDecoration itemDecorator = new DividerItemDecoration(holder.accountList.getContext());

        holder.accountList.addItemDecoration(itemDecorator);

        if (category.getEbillAccounts() != null) {
            holder.accountList.setAdapter(new AccountAdapter(Arrays.asList(category.getEbillAccounts()), context, category.getColor()));

            holder.accountList.addOnItemTouchListener(new RecyclerItemTouchListener(context, holder.accountList, new RecyclerItemTouchListener.OnItemClickListener() {
                @Override
                public void onItemClick(View itemView, int position) {
                    // The inner position is resolved through the inner adapter, and the account is
                    // saved in AppState before the listener is told.
                    EBillAccount account = ((AccountAdapter) holder.accountList.getAdapter()).getAccount(position);
                    AppState.setSelectedAccount(account);
                    listener.onAccountClick(account);
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            }));
        }

        holder.expandableLayout.setInRecyclerView(true);
        // Open or closed state is restored from expandedStates on every bind, not from the
        // layout's own state.
        holder.expandableLayout.setExpanded(expandedStates.get(position));
        holder.expandableLayout.setListener(new ExpandableLayoutListenerAdapter() {
            @Override
            public void onClosed() {
            }

            @Override
            public void onOpened() {
            }
        });
        holder.titleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the one captured at this bind.
                expandCategory(holder.expandableLayout, holder, position);
            }
        });

        DecimalFormat format = new DecimalFormat("MVR #,##0.00");
        holder.countView.setText(format.format(category.getTotalAmount()));

        // Rebinding an open section makes it the remembered selection again, so the next expand
        // collapses this holder.
        if(expandedStates.get(position)) {
            holder.titleBar.setBackgroundColor(Color.argb(35, Color.red(holder.labelView.getCurrentTextColor()), Color.green(holder.labelView.getCurrentTextColor()), Color.blue(holder.labelView.getCurrentTextColor())));
            selectedHolder = holder;
            selectedPosition = position;
        }
    }

    @Override
    public AccountCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // The context is replaced by the parent's; later binds use it for the inner layout
        // managers, adapters and touch listeners.
        context = parent.getContext();

        View v = LayoutInflater.from(context)
                .inflate(R.layout.item_account_category, parent, false);

        return new AccountCategoryViewHolder(v);
    }

    public static class AccountCategoryViewHolder extends RecyclerView.ViewHolder {

        public TextView labelView;
        public ExpandableLinearLayout expandableLayout;
        public ConstraintLayout titleBar;
        public RecyclerView accountList;
        public TextView countView;

        public AccountCategoryViewHolder(View v) {
            super(v);
            titleBar = v.findViewById(R.id.layout_title_bar);
            labelView = v.findViewById(R.id.text_account_label);
            expandableLayout = v.findViewById(R.id.expandableLayout);
            accountList = v.findViewById(R.id.rv_ebill_accounts);
            countView = v.findViewById(R.id.text_account_count);
        }
    }
}
