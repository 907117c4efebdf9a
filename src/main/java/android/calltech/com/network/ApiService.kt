/*
 * Declares the canteen server's endpoints as a Retrofit interface, with create() building the
 * client that carries them out. A caller gets an ApiService from create(), calls one method and
 * subscribes to the returned RxJava 2 Observable, which sends the request and emits the
 * Gson-parsed reply; downloadFile instead returns a Call that the caller enqueues or executes. The
 * interceptor reads the auth token on every request, so a token stored after create() still goes
 * with later requests. create() reads Constants.baseUrl only when it runs, so a client built
 * before that address changes keeps talking to the old server.
 */
package android.calltech.com.network

import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.*
import android.calltech.com.utilities.Constants
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.*

/**
 * The canteen server's calls. Each is a POST of the model as JSON to api/<name>, answered with
 * JSON; the stored auth token goes with each request in the Authorization header.
 */
interface ApiService {

    // Starts sign-up: the reply's user_id is what checkOTP and setPassword are then called with,
    // as AccountTest's sign-up does.
    @POST("api/CanteenCheckUserExist")
    fun CanteenCheckUserExist(@Body body: MobileModel): Observable<DataLogin>

    @POST("api/checkOTP")
    fun checkOTP(@Body body: OTPModel): Observable<DataLogin>

    @POST("api/setPassword")
    fun setPassword(@Body body: DataLogin): Observable<Login>

    @POST("api/CanteenLogin")
    fun CanteenLogin(@Body body: DataLogin): Observable<Login>

    // The UserDevices reply decides whether the stored session is kept.
    @POST("api/ValidateCanteenDevice")
    fun ValidateCanteenDevice(@Body body: CheckDevice): Observable<UserDevices>

    @POST("api/updateToken")
    fun updateToken(@Body body: TokenModel): Observable<ResponseBody>

    // The reply is taken as a raw ResponseBody, so nothing in it is parsed.
    @POST("api/recordLogOut")
    fun recordLogOut(@Body body: UserDeviceInfo): Observable<ResponseBody>

    @POST("api/notificationlistner")
    fun notificationlistner(@Body body: NotificationListnerModel): Observable<ResponseBody>

    @POST("api/ChangePassword")
    fun ChangePassword(@Body body: ChangePassword): Observable<ChangePasswordResponse>

    @POST("api/GetProducts")
    fun GetProducts(@Body body: DataCanteen): Observable<ResponseCategories>

    // Each part is sent as a field of one multipart/form-data body; no JSON conversion is applied
    // to the parts.
    @Multipart
    @POST("api/InsertUpdateProducts")
    fun InsertUpdateProducts(@Part parts: List<MultipartBody.Part>): Observable<ResponseCategories>

    @POST("api/DeleteProductImage")
    fun DeleteProductImage(@Body body: DataCanteen): Observable<ResponseCategories>

    @POST("api/DeleteProduct")
    fun DeleteProduct(@Body body: DataCanteen): Observable<ResponseCategories>

    // The reply is a bare JSON array of ints, not an object.
    @POST("api/GetForbiddenProducts")
    fun GetForbiddenProducts(@Body body: StudentProduct): Observable<ArrayList<Int>>

    // The card id is the tag id as upper-case hex, as NFCDataHelper.byteArrayToHexString builds
    // it.
    @POST("api/GetWalletDetailByCardId")
    fun GetWalletDetailByCardId(@Body body: StudentDetailRequest): Observable<DataStudentOrder>

    @POST("api/InsertUpdateOrder")
    fun InsertUpdateOrder(@Body body: CanteenOrder): Observable<CanteenOrder>

    @POST("api/GetCanteenOrders")
    fun GetCanteenOrders(@Body body: DataCanteen): Observable<CanteenOrderResponse>

    @POST("api/GetBookingOrders")
    fun GetBookingOrders(@Body body: DataCanteen): Observable<OrderBookingResponse>

    @POST("api/GetFutureBookingOrders")
    fun GetFutureBookingOrders(@Body body: DataCanteen): Observable<OrderBookingResponse>

    @POST("api/GetPastBookingOrders")
    fun GetPastBookingOrders(@Body body: DataCanteen): Observable<OrderBookingResponse>

    @POST("api/BookingOrderResponse")
    fun BookingOrderResponse(@Body body: BookingResponse): Observable<CanteenOrder>

    @POST("api/UpdateBookingOrderStatus")
    fun UpdateBookingOrderStatus(@Body body: UpdateBooking): Observable<CanteenOrder>

    @POST("api/GetCanteenWalletBalanceV2")
    fun GetCanteenWalletBalanceV2(@Body body: DataCanteen): Observable<CanteenWalletResponse>

    @POST("api/GetCanteenToSeller")
    fun GetCanteenToSeller(@Body body: School): Observable<ArrayList<DataCanteen>>

    // GET on the given URL: an absolute URL replaces baseUrl, and a relative one is resolved
    // against it.
    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>

    companion object {
        fun create(): ApiService {
            // The header is set inside the interceptor, so each request sent through this client
            // gets it.
            val client = OkHttpClient.Builder().addInterceptor { chain ->
                val token = AppDelegate.instance.getStringFromPref(Constants.KEY_AUTH_TOKEN)
                // header() replaces any Authorization header the request already has, rather than
                // adding a second one.
                chain.proceed(chain.request().newBuilder().header("Authorization", token).build())
            }.build()
            // RxJava2CallAdapterFactory.create() makes synchronous Observables, so the request
            // runs on whichever thread subscribes unless the caller adds subscribeOn.
            return Retrofit.Builder().baseUrl(Constants.baseUrl).client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(ApiService::class.java)
        }
    }
}
