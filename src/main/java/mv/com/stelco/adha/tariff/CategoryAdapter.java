/*
 * Lists the user's account categories for editing: each row shows the label and an opaque colour
 * swatch, and the edit button reports the row's position to OnCategoryEditListener. A null list is
 * treated as empty.
 */
package mv.com.stelco.adha.tariff;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mv.com.stelco.adha.R;
import mv.com.stelco.adha.api.Category;

public class CategoryAdapter  extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private OnCategoryEditListener listener;

    private List<Category> categories;

    /**
     * The context argument is not kept; inflation uses the parent view's context.
     */
    public CategoryAdapter(List<Category> data, Context mContext, OnCategoryEditListener listener) {
        categories = data;
        if(categories == null) {
            categories = new ArrayList<>();
        }
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, final int position) {

        View v = holder.itemView;
        Category category = categories.get(position);

        TextView labelView = v.findViewById(R.id.text_category);
        View viewCategory = v.findViewById(R.id.view_category);
        ImageView imageView = v.findViewById(R.id.button_edit);

        labelView.setText(category.getLabel());
        // Rebuilding the colour with alpha 255 makes the swatch fully opaque even when the stored
        // colour is translucent.
        viewCategory.setBackgroundColor(Color.argb(255, Color.red(category.getColor()), Color.green(category.getColor()), Color.blue(category.getColor())));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured at this row's latest bind, so the listener gets
                // an index into the list as it was then.
                listener.onEditClick(position);
            }
        });
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_category, parent, false);

        return new CategoryViewHolder(v);
    }

    /**
     * Callback for the edit button, given the category's position.
     */
    public interface OnCategoryEditListener {
        void onEditClick(int position);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        public CategoryViewHolder(View v) {
            super(v);
            this.itemView = v;
        }
    }
}
