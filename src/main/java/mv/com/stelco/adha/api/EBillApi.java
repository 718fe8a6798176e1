/*
 * Declares the eBill HTTP endpoints for Retrofit, with relative paths resolved against ApiClient's
 * base URL. Responses are turned into the model classes by Gson. Token and login calls post form
 * fields. Account and category calls mix paths, form fields and queries.
 */
package mv.com.stelco.adha.api;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

// Retrofit definition of the eBill REST endpoints.
public interface EBillApi {

    @GET("payment/{id}")
    Call<Payment> getPayment(@Path("id") String id);

    @FormUrlEncoded
    @POST("../../Token")
    Call<TokenResponse> refreshToken(
        @Field("grant_type") String grantType,
        @Field("refresh_token") String refreshToken,
        @Field("deviceId") String deviceId
    );

    /**
     * Posts to the same token endpoint as refreshToken; the caller supplies the grant type and the
     * SMS code.
     */
    @FormUrlEncoded
    @POST("../../Token")
    Call<TokenResponse> login(
        @Field("grant_type") String grantType,
        @Field("username") String username,
        @Field("id") String id,
        @Field("smstoken") String smsToken,
        @Field("deviceId") String deviceId
    );

    @GET("EBillAccounts/{id}/details")
    Call<AccountDetails> getAccountDetails(@Path("id") String id);

    /**
     * Read through the Gson converter, so the body must be a JSON string literal, not plain text.
     */
    @GET("Account/EmailAddress")
    Call<String> getEmailAddress();

    @FormUrlEncoded
    @POST("Account/SendVerificationEmail")
    Call<VerificationResponse> sendVerificationEmail(
        @Field("EmailAddress") String emailAddress,
        @Field("DeviceId") String deviceId
    );

    @FormUrlEncoded
    @POST("Account/SendVerificationSMS")
    Call<VerificationResponse> sendVerificationSms(
        @Field("MobileNumber") String mobileNumber,
        @Field("DeviceId") String deviceId
    );

    @FormUrlEncoded
    @POST("Account/ConfirmEmail")
    Call<Void> confirmEmail(
        @Field("EmailAddress") String emailAddress,
        @Field("Token") String token
    );

    @FormUrlEncoded
    @POST("Account/RegisterEmail")
    Call<Void> registerEmail(
            @Field("EmailAddress") String emailAddress,
            @Field("DeviceId") String deviceId,
            @Field("DeviceName") String deviceName,
            @Field("EmailTokenId") String emailTokenId,
            @Field("EmailTokenCode") String emailTokenCode
    );

    @FormUrlEncoded
    @POST("Account/RegisterPhone")
    Call<Void> registerPhone(
            @Field("MobileNumber") String mobileNumber,
            @Field("DeviceId") String deviceId,
            @Field("DeviceName") String deviceName,
            @Field("SmsTokenId") String smsTokenId,
            @Field("SmsTokenCode") String smsTokenCode
    );

    @FormUrlEncoded
    @POST("Account/UpdateFirebaseToken")
    Call<Void> updateFirebaseToken(
            @Field("DeviceId") String deviceId,
            @Field("Token") String token
    );

    @FormUrlEncoded
    @POST("Account/AddEmail")
    Call<Void> addEmail(
        @Field("EmailAddress") String emailAddress
    );

    /**
     * An array response; ApiClient applies its date pattern to any Date fields in the parsed
     * types.
     */
    @GET("Category")
    Call<Category[]> getCategories();

    @FormUrlEncoded
    @POST("Category")
    Call<Category> createCategory(
            @Field("Label") String label,
            @Field("Color") Integer color
    );

    @FormUrlEncoded
    @PUT("Category/{Id}")
    Call<Category> updateCategory(
            @Path("Id") String id,
            @Field("Label") String label,
            @Field("Color") Integer color
    );

    @DELETE("Category/{Id}")
    Call<Void> deleteCategory(@Path("Id") String id);

    @GET("EBillAccounts/{AccountNo}/bills")
    Call<Bill[]> getBills(@Path("AccountNo") Long accountNo);

    @GET("EBillAccounts/{accountNo}/bills/{billNo}")
    Call<BillItem[]> getBillDetails(
        @Path("accountNo") Long accountNo,
        @Path("billNo") Long billNo
    );

    /**
     * AccountNo and BillNo are sent as Doubles here, while the path-based calls take a Long
     * account number.
     */
    @FormUrlEncoded
    @POST("EBillAccounts")
    Call<EBillAccount> addEbillAccount(
        @Field("AccountNo") Double accountNo,
        @Field("BillNo") Double billNo,
        @Field("MeterNo") String meterNo,
        @Field("Label") String label,
        @Field("CategoryId") String categoryId
    );

    /**
     * A partial update that sends only the Favorite field.
     */
    @FormUrlEncoded
    @PATCH("EBillAccounts/{Id}")
    Call<EBillAccount> updateFavorite(
            @Path("Id") String id,
            @Field("Favorite") boolean favorites
    );

    @FormUrlEncoded
    @PUT("EBillAccounts/{Id}")
    Call<EBillAccount> updateAccount(
            @Path("Id") String id,
            @Field("Label") String label,
            @Field("CategoryId") String categoryId
    );

    @DELETE("EBillAccounts/{Id}")
    Call<Void> deleteAccount(@Path("Id") String id);

    /**
     * The caller builds the multipart part, including its field name and content type.
     */
    @Multipart
    @POST("EBillAccounts/{Id}/meter_readings")
    Call<ResponseBody> postMeterReadings(
            @Path("Id") String id,
            @Part MultipartBody.Part body
    );

    @GET("EBillAccounts/{Id}/notifications")
    Call<Notification[]> getNotifications(@Path("Id") String id);

    /**
     * Every input is an int query parameter, so the readings must be whole numbers.
     */
    @GET("calculatebill")
    Call<BillItem[]> calculateBill(
        @Query("location") int location,
        @Query("category") int category,
        @Query("previous") int previous,
        @Query("current") int current,
        @Query("days") int days
    );

    @GET("tariffrates")
    Call<TariffPlan[]> getTariffRates();

    @GET("version/android")
    Call<VersionInfo> getAndroidVersion();
}
