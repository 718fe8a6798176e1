/*
 * Manages the user's categories, which are shared with other screens through AppState. The list
 * first shows what AppState already holds. Every add, update or delete reported by CategoryDialog
 * triggers a full reload, and each reload builds a new adapter and marks the activity's result so
 * that the caller refreshes. Edit taps arrive as adapter positions, which index into the same
 * AppState list. The most recently opened dialog is tracked so that a colour picked in the picker
 * reaches it.
 */
package mv.com.stelco.adha;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import java.net.HttpURLConnection;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.Category;
import mv.com.stelco.adha.tariff.CategoryAdapter;

/**
 * Lists the categories in AppState. Add and edit open CategoryDialog; a change reloads the list
 * from the server into AppState. The colour picker that the dialog opens reports to this activity,
 * which passes the colour to the open dialog.
 */
public class CategoryActivity extends AppCompatActivity implements CategoryDialog.Listener, CategoryAdapter.OnCategoryEditListener, ColorPickerDialogListener {

    private RecyclerView categoryList;
    /**
     * The most recently opened dialog, which onColorSelected updates.
     */
    private CategoryDialog categoryDialog;

    private void loadCategories() {
        // The result is set before the request, so the caller learns of the change even if the
        // reload fails.
        setResult(RESULT_OK);
        ApiClient.getInstance(getApplicationContext()).getAuthenticatedApi().getCategories().enqueue(new Callback<Category[]>() {
            @Override
            public void onResponse(Call<Category[]> call, Response<Category[]> response) {
                if (response.code() == HttpURLConnection.HTTP_OK && response.body() != null) {
                    // A new adapter is built because the old one holds the previous list.
                    AppState.setAccounts(Arrays.asList(response.body()));
                    categoryList.setAdapter(new CategoryAdapter(AppState.getAccounts(), CategoryActivity.this, CategoryActivity.this));
                } else {
                    showError(getString(R.string.error_generic));
                }
            }

            @Override
            public void onFailure(Call<Category[]> call, Throwable t) {
                showError(getString(R.string.error_generic));
            }
        });
    }

    private void showCategoryDialog(Category category) {
        // A null category means a new one, which the second argument flags.
        categoryDialog = new CategoryDialog(this, category == null, category, this);
        categoryDialog.show();
    }

    @Override
    public void showError(String message) {
        // A toast shows above the dialog, which stays open for another try.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCategoryAdded(Category category) {
        loadCategories();
    }

    @Override
    public void onCategoryUpdated(Category category) {
        loadCategories();
    }

    @Override
    public void onCategoryDeleted(Category category) {
        loadCategories();
    }

    @Override
    public void onEditClick(int position) {
        // position indexes the AppState list that the current adapter was built from.
        showCategoryDialog(AppState.getAccounts().get(position));
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        // dialogId is not checked, so a colour from any picker goes to the current dialog.
        if (categoryDialog != null) {
            categoryDialog.setColor(color);
        }
    }

    /**
     * Closing the picker without choosing leaves the dialog's colour as it was.
     */
    @Override
    public void onDialogDismissed(int dialogId) {
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_categories);

        categoryList = findViewById(R.id.list_categories);
        categoryList.setLayoutManager(new LinearLayoutManager(this));
        // Shows the categories already in AppState without a request. The list reloads only after
        // a change.
        categoryList.setAdapter(new CategoryAdapter(AppState.getAccounts(), this, this));

        findViewById(R.id.button_add).setOnClickListener(v -> showCategoryDialog(null));
    }
}
