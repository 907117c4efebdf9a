package android.calltech.com.base;

import android.calltech.com.LoginActivity;
import android.calltech.com.R;
import android.calltech.com.Realm.tblCanteen;
import android.calltech.com.Realm.tblCart;
import android.calltech.com.Realm.tblCategories;
import android.calltech.com.Realm.tblCustomer;
import android.calltech.com.Realm.tblProducts;
import android.calltech.com.Realm.tblUser;
import android.calltech.com.launcher.AppDelegate;
import android.calltech.com.model.DataCanteen;
import android.calltech.com.model.DataStudentOrder;
import android.calltech.com.network.ApiService;
import android.calltech.com.utilities.Constants;
import android.calltech.com.viewModel.DataBaseRepository;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Locale;

import io.intercom.android.sdk.Intercom;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.realm.Realm;
import retrofit2.HttpException;

/**
 * The screen every activity of the app extends. It holds what the screens share: the server
 * client and the requests to dispose with the screen, the dialogs (message, no internet), device
 * and language checks, and the order in progress: the current customer (the scanned student) with
 * the totals of the cart and the left limit that decide whether one more product may be added.
 * <p>
 * Written in Java so that Kotlin callers can use each member both as a property and through its
 * getter (customer and getCustomer(), isLangArabic and isLangArabic(), apiServe and
 * getApiServe()).
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    /**
     * The request code of the permission requests, the same as BaseFragment's.
     */
    public final int PERMISSION_REQUEST_CODE = 100;

    /**
     * canAddProducts answers: the product may be added.
     */
    private static final int CAN_ADD = 1;
    /**
     * canAddProducts answers: one more unit would pass the left limit.
     */
    private static final int OVER_LIMIT = -1;
    /**
     * canAddProducts answers: nothing of the product is left in stock.
     */
    private static final int NO_STOCK = -2;

    /**
     * Paths where a su binary (or the Superuser app) sits on a rooted device.
     */
    private static final String[] ROOT_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    private ApiService apiServe;
    private Disposable disposable;
    private final CompositeDisposable disposables = new CompositeDisposable();

    private DataStudentOrder customer;
    private double totalPrice = 0.0;
    private double totalVat = 0.0;
    private double dailyLeftLimit = 0.0;

    @Override
    protected void onDestroy() {
        // Every request handed to setDisposable ends with the screen, so no answer reaches a
        // destroyed screen. A request set after this is disposed at once.
        disposables.dispose();
        super.onDestroy();
    }

    // region Server

    /**
     * The server client, made on first use.
     */
    public ApiService getApiServe() {
        if (apiServe == null) {
            apiServe = ApiService.Companion.create();
        }
        return apiServe;
    }

    /**
     * The last request handed to setDisposable.
     */
    public Disposable getDisposable() {
        return disposable;
    }

    /**
     * Keeps the request: it is disposed when the screen is destroyed. Earlier requests are kept
     * too, so a new one does not cut them off.
     */
    public void setDisposable(Disposable disposable) {
        this.disposable = disposable;
        if (disposable != null) {
            disposables.add(disposable);
        }
    }

    /**
     * Reports a failed request: it is recorded for Crashlytics and shown to the user (the
     * no-internet dialog when offline, else the common error). An HTTP 401 answer means the
     * session is no longer valid: the app then signs out through resetDefault.
     */
    public void handleExceptions(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        Log.e(TAG, "Request failed", throwable);
        try {
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } catch (Exception e) {
            Log.e(TAG, "Could not record the exception", e);
        }
        if (throwable instanceof HttpException && ((HttpException) throwable).code() == 401) {
            resetDefault();
            return;
        }
        if (!isNet(this)) {
            if (isShowing()) {
                showNoInternetMessage(this);
            }
        } else {
            showMessage(getString(R.string.common_error), getString(R.string.error));
        }
    }

    /**
     * Signs out: forgets the order in progress, clears the preferences (token, login flag), logs
     * the support chat out, empties the store, and opens the sign-in screen as a new task, so Back
     * cannot return to the signed-in screens. The installation id (Constants.getUniqueId) is kept.
     */
    public void resetDefault() {
        customer = null;
        totalPrice = 0.0;
        totalVat = 0.0;
        dailyLeftLimit = 0.0;
        try {
            AppDelegate.Companion.getInstance().clearPref();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            Intercom.client().logout();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        try {
            Realm.getDefaultInstance().executeTransaction(realm -> {
                realm.delete(tblCanteen.class);
                realm.delete(tblUser.class);
                realm.delete(tblCategories.class);
                realm.delete(tblProducts.class);
                realm.delete(tblCustomer.class);
                realm.delete(tblCart.class);
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finishAffinity();
    }

    // endregion

    // region Order in progress

    /**
     * The current customer: the one set on this screen, else the first stored customer row, read
     * from the store on each call (an empty DataStudentOrder when none is stored).
     */
    public DataStudentOrder getCustomer() {
        if (customer != null) {
            return customer;
        }
        try {
            return new DataBaseRepository().getCustomer();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public void setCustomer(DataStudentOrder customer) {
        this.customer = customer;
    }

    /**
     * Forgets the current customer and the order in progress, and empties the stored customer
     * rows and the cart, so the next card scan stores and finds only the new student.
     */
    public void clearCustomer() {
        customer = null;
        totalPrice = 0.0;
        totalVat = 0.0;
        dailyLeftLimit = 0.0;
        try {
            Realm.getDefaultInstance().executeTransaction(realm -> {
                realm.delete(tblCustomer.class);
                realm.delete(tblCart.class);
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The cart's total, kept up to date by the screen that shows the cart.
     */
    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    /**
     * The VAT of the cart, kept up to date by the screen that shows the cart.
     */
    public double getTotalVat() {
        return totalVat;
    }

    public void setTotalVat(double totalVat) {
        this.totalVat = totalVat;
    }

    /**
     * What the customer may still spend today: the lower of the left daily limit and the balance.
     */
    public double getDailyLeftLimit() {
        return dailyLeftLimit;
    }

    public void setDailyLeftLimit(double dailyLeftLimit) {
        this.dailyLeftLimit = dailyLeftLimit;
    }

    /**
     * Whether one more unit of the product may go into the cart:
     * 1 when it may; -1 when the cart's total plus the product's price would pass the left limit
     * (the lower of the customer's left daily limit and balance); -2 when none is left in stock.
     * The stored stock already has each unit in the cart taken out (DataBaseRepository.InsertCart
     * takes one out per unit added and puts it back per unit removed), so a product is in stock
     * while its product_stock is above 0. Amounts are compared in whole halalas, so a cart that
     * exactly reaches the limit is allowed.
     */
    public int canAddProducts(DataCanteen product) {
        DataStudentOrder current = getCustomer();
        if (current != null) {
            dailyLeftLimit = Math.min(current.getDaily_left_limit(), current.getBalance_amount());
        }
        long afterAdding = Math.round((totalPrice + product.getProduct_price()) * 100);
        long limit = Math.round(dailyLeftLimit * 100);
        if (afterAdding > limit) {
            return OVER_LIMIT;
        }
        if (product.getProduct_stock() <= 0) {
            return NO_STOCK;
        }
        return CAN_ADD;
    }

    // endregion

    // region Dialogs and messages

    public void showMessage(String message, String header) {
        // A dialog cannot be shown for a screen that is going away.
        if (!isShowing()) {
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(header);
        dialogBuilder.setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), (dialog, id) -> {
                });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * Shows the no-internet dialog when offline, then answers whether there is a connection.
     */
    public boolean isNetCheck(Context context) {
        boolean isNet = isNet(context);
        if (!isNet) {
            showNoInternetMessage(context);
        }
        return isNet;
    }

    private void showNoInternetMessage(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setTitle(R.string.net_header);
        // Not cancelable: the user picks Settings or Cancel.
        dialogBuilder.setMessage(R.string.net_message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Go_to_Settings), (dialog, id) ->
                        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)))
                .setNegativeButton(getString(R.string.cancel), (dialog, id) -> {
                });
        AlertDialog alert = dialogBuilder.create();
        alert.show();
    }

    /**
     * False when there is no active network or it is not connected yet.
     */
    private boolean isNet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void toast(Context context, int message) {
        Toast.makeText(context, context.getResources().getString(message), Toast.LENGTH_SHORT).show();
    }

    public void hideKeyBoard() {
        View view = getCurrentFocus();
        if (view == null) {
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private boolean isShowing() {
        return !isFinishing() && !isDestroyed();
    }

    // endregion

    // region Device and language

    /**
     * True when the app runs in Arabic (Constants.isLangArabic()).
     */
    public boolean isLangArabic() {
        return Constants.isLangArabic();
    }

    public boolean isRTL() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * True when the device shows signs of being rooted: a build signed with test keys, or a su
     * binary (or the Superuser app) in one of the usual places.
     */
    public boolean checkRoot() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : ROOT_PATHS) {
            try {
                if (new File(path).exists()) {
                    return true;
                }
            } catch (SecurityException e) {
                // Not allowed to look there: no sign found.
            }
        }
        return false;
    }

    /**
     * True when Google Play services are installed, enabled and up to date on this device.
     */
    public boolean isGooglePlayServicesAvailable(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
                    == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The app's version name, "" when it cannot be read.
     */
    public String getVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The device's maker and model, e.g. "Samsung SM-T295"; the maker is not repeated when the
     * model already starts with it.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        if (model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT))) {
            return capitalize(model);
        }
        return (capitalize(manufacturer) + " " + model).trim();
    }

    private static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
    }

    // endregion
}
