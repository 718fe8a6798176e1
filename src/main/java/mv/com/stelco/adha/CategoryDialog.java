/*
 * Creates, edits or deletes a category through the authenticated API, all from one dialog. With a
 * null category the dialog adds: the delete button is hidden, and save calls saveNewCategory with
 * a random opaque color. With a category it edits: its label and color are loaded, and save calls
 * updateCategory. Each network action shows a non-cancelable progress dialog, then either passes
 * the result to the Listener and closes this dialog, or reports a generic error and stays open.
 * Outside code can change the stored color only through setColor.
 */
package mv.com.stelco.adha;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import java.net.HttpURLConnection;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.Category;

public class CategoryDialog extends Dialog implements View.OnClickListener {
    private final Context context;
    private final Category category;
    /**
     * Only picks the title text; whether save creates or updates depends on whether category is
     * null.
     */
    private final boolean isAdding;
    private final Listener listener;
    
    private EditText nameInput;
    private AppCompatButton colorButton;
    
    /**
     * ARGB color sent on save. It is random at first, replaced in onCreate by the edited
     * category's color, and changed later only by setColor.
     */
    private int color;

    public CategoryDialog(Context context, boolean isAdding, Category category, Listener listener) {
        super(context);

        Random r = new Random();

        // Each channel is (int)(nextFloat() * 255), so it lies in 0..254; nextFloat() = 0.5 gives
        // 127. Alpha is fixed at 255, so the color is opaque.
        color = Color.argb(
                255,
                (int)(r.nextFloat() * 255),
                (int)(r.nextFloat() * 255),
                (int)(r.nextFloat() * 255)
        );

        this.context = context;
        this.category = category;
        this.listener = listener;

        this.isAdding = isAdding;
    }

    private void saveNewCategory() {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Adding...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        InputMethodManager inputManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        }

        // The label is sent exactly as typed; an empty name is not checked here.
        ApiClient.getInstance(context.getApplicationContext()).getAuthenticatedApi().createCategory(
                nameInput.getText().toString(),
                color
        ).enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call,Response<Category> response) {
                // Only 201 is treated as a successful create.
                if (response.code() == HttpURLConnection.HTTP_CREATED) {
                    listener.onCategoryAdded(response.body());
                    cancel();
                }
                else {
                    listener.showError("An error occured. Please try again.");
                }

                // Closed after either branch, so the progress dialog never stays up once a
                // response arrives.
                progressDialog.cancel();
            }

            @Override
            public void onFailure(Call<Category> call,Throwable t) {
                listener.showError("An error occured. Please try again.");
                progressDialog.cancel();
            }
        });
    }
    
    /**
     * Only reachable when editing: the delete button is INVISIBLE when adding, and invisible views
     * receive no clicks, so category is non-null here.
     */
    private void deleteCategory() {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Deleting...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        ApiClient.getInstance(context.getApplicationContext()).getAuthenticatedApi().deleteCategory(
                category.getId()
        ).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call,Response<Void> response) {
                // Delete success is a 200 status, with an empty body.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    listener.onCategoryDeleted(category);
                    cancel();
                }
                else {
                    listener.showError("An error occured. Please try again.");
                }

                progressDialog.cancel();
            }

            @Override
            public void onFailure(Call<Void> call,Throwable t) {
                listener.showError("An error occured. Please try again.");
                progressDialog.cancel();
            }
        });
    }

    private void updateCategory() {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Updating...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        InputMethodManager inputManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        }

        ApiClient.getInstance(context.getApplicationContext()).getAuthenticatedApi().updateCategory(
                category.getId(),
                nameInput.getText().toString(),
                color
        ).enqueue(new Callback<Category>() {
            @Override
            public void onResponse(Call<Category> call,Response<Category> response) {
                // Update success is a 200 status, unlike the 201 expected for a create.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    listener.onCategoryUpdated(response.body());
                    cancel();
                }
                else {
                    listener.showError("An error occured. Please try again.");
                }

                progressDialog.cancel();
            }

            @Override
            public void onFailure(Call<Category> call,Throwable t) {
                listener.showError("An error occured. Please try again.");
                progressDialog.cancel();
            }
        });
    }

    /**
     * Requires onCreate to have run, because colorButton is null before then. The value is stored
     * as given, without the alpha forcing used in onCreate.
     */
    public void setColor(int color) {
        this.color = color;
        colorButton.setBackgroundColor(color);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_save:
                if (category == null) {
                    saveNewCategory();
                }
                else {
                    updateCategory();
                }
                break;
            case R.id.button_delete:
                deleteCategory();
                break;
            case R.id.button_color:
                // Hide the keyboard
                InputMethodManager inputManager =
                        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
                }

                ColorPickerDialog.Builder colorPickerDialog = ColorPickerDialog.newBuilder();
                // The picker starts from the fully opaque version of the current color.
                colorPickerDialog.setColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
                // The dialog's Context must be a FragmentActivity, or this cast throws
                // ClassCastException.
                colorPickerDialog.show((androidx.fragment.app.FragmentActivity)context);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_add_category);
        
        TextView title = findViewById(R.id.text_title);
        title.setText(isAdding ? R.string.title_add_category : R.string.title_edit_category);

        nameInput = findViewById(R.id.edit_category_label);
        colorButton = findViewById(R.id.button_color);
        
        Button saveButton = findViewById(R.id.button_save);
        Button deleteButton = findViewById(R.id.button_delete);

        colorButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // Replaces the random constructor color, so an edit keeps the existing color unless a new
        // one is picked.
        if (category != null) {
            // Editing - use this category's color
            color = category.getColor();
            nameInput.setText(category.getLabel());
        }
        else {
            // Adding - hide the delete button
            deleteButton.setVisibility(View.INVISIBLE);
        }

        // Alpha is forced to 255, so a translucent stored color still shows solid on the button.
        colorButton.setBackgroundColor(Color.argb(255, Color.red(color), Color.green(color), Color.blue(color)));
    }

    /**
     * Implemented by the host; each callback fires only after the matching server success.
     */
    public interface Listener {
        void showError(String message);
        void onCategoryAdded(Category category);
        void onCategoryUpdated(Category category);
        void onCategoryDeleted(Category category);
    }
}
