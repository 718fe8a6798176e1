/*
 * Supplies categories to a spinner. The closed spinner shows only the selected category's label,
 * while the drop-down rows show a colour swatch beside each label. A null list counts as zero
 * items.
 */
package mv.com.stelco.adha.tariff;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import mv.com.stelco.adha.R;
import mv.com.stelco.adha.api.Category;

public class SpinnerCategoryAdapter extends BaseAdapter {
    private Context context;
    private List<Category> categories;

    public SpinnerCategoryAdapter(Context context, List<Category> data) {
        this.context = context;
        this.categories = data;
    }

    @Override
    public int getCount() {
        return categories != null ? categories.size() : 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Each call inflates a new row, and the swatch colour is applied as stored, alpha
        // included.
        View view = LayoutInflater.from(context).inflate(R.layout.spinner_category, null);

        View colorView = view.findViewById(R.id.view_category);
        TextView labelView = view.findViewById(R.id.text_category);

        colorView.setBackgroundColor(categories.get(position).getColor());
        labelView.setText(categories.get(position).getLabel());

        return view;
    }

    @Override
    public Object getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        view = LayoutInflater.from(context).inflate(R.layout.spinner_category_selected, null);

        TextView labelView = view.findViewById(R.id.text_category);

        // A position outside the list leaves the label as inflated.
        if(position < categories.size()) {
            labelView.setText(categories.get(position).getLabel());
        }

        return view;
    }
}
