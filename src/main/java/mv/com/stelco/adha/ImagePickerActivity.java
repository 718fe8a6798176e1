/*
 * Lets the user attach a meter photo and a reading to the selected account and upload them.
 * onCreate fills in the account details and at once launches either the gallery picker or the
 * camera. onActivityResult decodes the returned image into selectedBitmap and shows it. The submit
 * button runs submitReading, which checks the reading and the image, re-encodes the bitmap as a
 * JPEG in the internal cache and posts it as a multipart upload, finishing with RESULT_OK on
 * success. The camera writes to a file in the external cache reached through a FileProvider URI,
 * so the same file name is used when launching and when reading back.
 */
package mv.com.stelco.adha;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import mv.com.stelco.adha.api.ApiClient;
import mv.com.stelco.adha.api.EBillAccount;

public class ImagePickerActivity extends AppCompatActivity {

	private ImageView imageSelected;
	private AppCompatButton submitButton;
	private TextView accountText;
	private TextView meterText;
	private EditText readingEdit;
	
	/**
	 * Holds the last image loaded in onActivityResult; it stays null until a load succeeds, and
	 * submitReading refuses to upload while it is null.
	 */
	Bitmap selectedBitmap = null;

	/**
	 * Builds a content URI for a file under the external cache's meter_images folder, creating the
	 * folder first. The URI is handed to the camera app as its output target and later reopened to
	 * read the photo, so both calls pass the same name. FileProvider.getUriForFile throws if the
	 * path is not covered by the provider registered under this authority.
	 */
	private Uri getMeterImageUri(String filename) {
		File imageDirectory = new File(getExternalCacheDir(), "meter_images");
		if (!imageDirectory.exists()) {
			imageDirectory.mkdirs();
		}
		File path = new File(imageDirectory, filename);
		return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", path);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// 204: photo taken with the camera, 203: image picked from the gallery
		try {
			// For the camera, the picture is read from the EXTRA_OUTPUT file rather than from the
			// returned data, which camera apps often leave out.
			if (requestCode == 204 && resultCode == RESULT_OK) {
				Bitmap bitmap = loadBitmap(getMeterImageUri("meter.jpg"));
				selectedBitmap = bitmap;
				imageSelected.setImageBitmap(bitmap);
			} else if (requestCode != 203 || resultCode != RESULT_OK || data == null) {
				finish();
			} else {
				Uri uri = data.getData();
				Bitmap bitmap = loadBitmap(uri);
				selectedBitmap = bitmap;
				imageSelected.setImageBitmap(bitmap);
			}
		} catch (Exception e) {
			// the image could not be loaded
			Snackbar.make(findViewById(android.R.id.content), "The image could not be loaded.", Snackbar.LENGTH_SHORT).show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Decodes through a read-only file descriptor from the content resolver, which serves both the
	 * FileProvider URI and gallery URIs. No decoding options are passed, so the image is decoded
	 * at full size. BitmapFactory returns null rather than throwing when the data is not a
	 * decodable image.
	 */
	private Bitmap loadBitmap(Uri uri) throws IOException {
		ParcelFileDescriptor parcelFileDescriptor =
				getContentResolver().openFileDescriptor(uri, "r");
		FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
		Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
		parcelFileDescriptor.close();
		return image;
	}

	/**
	 * Accepts any text Double.parseDouble can read whose value is zero or more. For example,
	 * "12.5" passes, "-3" fails the comparison, and "" or "abc" throw and fall through to false.
	 */
	private boolean isReadingValid() {
		try {
			if (Double.parseDouble(readingEdit.getText().toString()) >= 0) {
				return true;
			}
		} catch (Exception e) {
			// do nothing
		}
		return false;
	}

	/**
	 * Checks run in order, reading first and image second, so only the first problem is reported.
	 */
	private void submitReading() {
		if (!isReadingValid()) {
			Snackbar.make(findViewById(android.R.id.content), "Invalid Meter Reading.", Snackbar.LENGTH_SHORT).show();
		} else if (selectedBitmap == null) {
			Snackbar.make(findViewById(android.R.id.content), "Please select image.", Snackbar.LENGTH_SHORT).show();
		} else {
			File photoDirectory = new File(getCacheDir(), "meter_photos");
			// The upload copy lives in the internal cache, apart from the camera's output file.
			// Any earlier meter.jpg is deleted so the new JPEG goes to a fresh file.
			if (photoDirectory.exists() || photoDirectory.mkdirs()) {
				File photo = new File(photoDirectory, "meter.jpg");
				if (photo.exists()) {
					if (!photo.delete()) {
						Snackbar.make(findViewById(android.R.id.content), "Error processing image.", Snackbar.LENGTH_SHORT).show();
						return;
					}
				}
				FileOutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(photo);
					// Quality 90 on a scale of 0 to 100.
					selectedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
					outputStream.flush();
				} catch (FileNotFoundException e) {
					Snackbar.make(getWindow().getDecorView().getRootView(), "Error accessing image!", Snackbar.LENGTH_SHORT).show();
					return;
				} catch (IOException e) {
					Snackbar.make(getWindow().getDecorView().getRootView(), "Error accessing image!", Snackbar.LENGTH_SHORT).show();
					return;
				} finally {
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (IOException e) {
							Snackbar.make(getWindow().getDecorView().getRootView(), "Error accessing image!", Snackbar.LENGTH_SHORT).show();
							return;
						}
					}
				}
				okhttp3.MultipartBody.Part part =
						okhttp3.MultipartBody.Part.createFormData("meter_photo", "meter.jpg", okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/jpeg"), photo));

				// With no selected account the method returns without a message, after the file
				// has already been written.
				if (AppState.getSelectedAccount() == null) return;
				Log.d("Upload", "account id: " + AppState.getSelectedAccount().getId());
				ApiClient.getInstance(getApplicationContext()).getAuthenticatedApi().postMeterReadings(
						AppState.getSelectedAccount().getId(),
						part
				).enqueue(new Callback<okhttp3.ResponseBody>() {
					@Override
					public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
						// Only a 2xx response counts as success: the caller receives RESULT_OK and
						// this screen closes. Other codes and network failures keep the screen
						// open so the user can try again.
						if (response.isSuccessful()) {
							setResult(RESULT_OK);
							finish();
						} else {
							Snackbar.make(getWindow().getDecorView().getRootView(), "Could not submit meter reading.", Snackbar.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
						Snackbar.make(getWindow().getDecorView().getRootView(), "Could not submit meter reading.", Snackbar.LENGTH_SHORT).show();
					}
				});
			} else {
				Snackbar.make(findViewById(android.R.id.content), "Error processing image.", Snackbar.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_picker);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Submit Meter Reading");

		imageSelected = findViewById(R.id.image_selected);
		submitButton = findViewById(R.id.button_submit);
		accountText = findViewById(R.id.text_account);
		meterText = findViewById(R.id.text_meter);
		readingEdit = findViewById(R.id.edit_reading);

		EBillAccount selectedAccount = AppState.getSelectedAccount();
		if (selectedAccount == null) {
			finish();
		} else {
			// The account's fields are read only when one is selected. Otherwise finish() is
			// requested, and the statements below still run because finish() does not end
			// onCreate.
			accountText.setText(AppState.valueOrDash(selectedAccount.getAccountNo().toString()));
			meterText.setText(selectedAccount.getMeterNo());
		}

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitReading();
			}
		});

		int requestCode;
		Intent intent;
		// An "option" extra of 1 opens the gallery with request code 203. Any other value,
		// including a missing extra read as 0, opens the camera with request code 204 and points
		// its output at meter.jpg in the external cache.
		if (getIntent().getIntExtra("option", 0) == 1) {
			requestCode = 203;
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else {
			requestCode = 204;
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, getMeterImageUri("meter.jpg"));
		}
		// The picker is launched each time onCreate runs, and its result comes back through
		// onActivityResult.
		startActivityForResult(intent, requestCode);
	}
}
