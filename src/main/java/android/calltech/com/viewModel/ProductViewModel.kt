/*
 * Fetches canteen data (products, orders, bookings, forbidden products and wallet balance) from
 * the remote API, and sends order and booking updates back to it. Each method builds a request,
 * runs it on the RxJava io scheduler and handles the reply on the Android main thread. Product
 * categories are saved locally through DataBaseRepository. The other results are pushed to
 * LiveData holders on EventsListners, which screens observe. All methods share the single
 * disposable field.
 */
package android.calltech.com.viewModel

import android.calltech.com.R
import android.calltech.com.helper.EventsListners
import android.calltech.com.launcher.AppDelegate
import android.calltech.com.model.BookingResponse
import android.calltech.com.model.CanteenOrder
import android.calltech.com.model.DataCanteen
import android.calltech.com.model.StudentProduct
import android.calltech.com.model.UpdateBooking
import android.calltech.com.network.ApiService
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.ViewModel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.realm.Realm

class ProductViewModel : ViewModel() {
    var realm = Realm.getDefaultInstance()
    /**
     * Every request method reassigns this, so it holds only the most recent subscription; earlier
     * ones are no longer referenced here.
     */
    var disposable: Disposable? = null
    fun syncProductsFromServer(){
        // The canteen id is read from the stored user each time the method is called, so a change
        // of user affects the next request.
        disposable = ApiService.create().GetProducts(DataCanteen(canteen_id = DataBaseRepository().getUser().canteen_id)).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                    response->
        if(response != null){
           // Unlike the other fetches, the result is stored locally rather than posted to a
           // listener, so screens read it from storage.
           DataBaseRepository().InsertCategories(response)
        }

    },{
            error ->

    })

    }

    fun syncOrdersFromServer(){
        disposable = ApiService.create().GetCanteenOrders(DataCanteen(canteen_id = DataBaseRepository().getUser().canteen_id)).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                response->
                if(response != null){
                // postValue hands the list to observers on the main thread and would also work if
                // called off it.
                EventsListners.refreshCanteenOrders.postValue(response)
                }

            },{
                error ->

            })

    }

    fun syncGetBookingOrders(){
        // Follows the same pattern as syncOrdersFromServer, but its result goes to
        // refreshBookingOrders.
        disposable = ApiService.create().GetBookingOrders(DataCanteen(canteen_id = DataBaseRepository().getUser().canteen_id)).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                response->
                if(response != null){

                EventsListners.refreshBookingOrders.postValue(response)

                }

            },{
                error ->

            })

    }

    fun GetPastBookingOrders(){
        // Follows the same fetch-and-post pattern as the sync methods, despite the different
        // naming, and fills refreshPastBookingOrders.
        disposable = ApiService.create().GetPastBookingOrders(DataCanteen(canteen_id = DataBaseRepository().getUser().canteen_id)).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                    response->
                if(response != null){
                    EventsListners.refreshPastBookingOrders.postValue(response)
                }
            },{
                    error ->
            })
    }

    fun syncGetFutureBookingOrders(){
        disposable = ApiService.create().GetFutureBookingOrders(DataCanteen(canteen_id = DataBaseRepository().getUser().canteen_id)).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                    response->
                if(response != null){
                    EventsListners.refreshFutureBookingOrders.postValue(response)
                }

            },{
                    error ->

            })

    }

    /**
     * The caller supplies the whole request body here, instead of the canteen id being taken from
     * the stored user.
     */
    fun syncForbiddenProducts(studentProduct: StudentProduct){
        disposable = ApiService.create().GetForbiddenProducts(studentProduct).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                    response->
                if(response != null){
                    EventsListners.refreshForbiddenProducts.postValue(response)
                }

            },{
                    error ->

            })

    }

    fun InsertUpdateOrder(canteenOrder: CanteenOrder){
        disposable = ApiService.create().InsertUpdateOrder(canteenOrder).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
               response->
                EventsListners.orderCompleted.value = response
            },{
                // The failure is logged and shown, and orderCompleted is left unchanged on error.
                error->
                Log.i("InsertUpdateOrder", error.toString())
                Toast.makeText(AppDelegate.getInstance(), R.string.common_error, Toast.LENGTH_LONG).show()
            })
    }

    fun GetCanteenWalletBalance(){
        // Calls the V2 balance endpoint, and a non-null result goes to refreshCanteenWallet.
        disposable = ApiService.create().GetCanteenWalletBalanceV2(DataCanteen(canteen_id = DataBaseRepository().getUser().canteen_id)).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                    response->
                if(response != null){
                    EventsListners.refreshCanteenWallet.postValue(response)
                }

            },{

            })
    }

    fun BookingOrderResponse(bookingResponse: BookingResponse){
        disposable = ApiService.create().BookingOrderResponse(bookingResponse).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                    response->
                EventsListners.orderCompleted.value = response
            },{
                // On failure only a toast is shown; unlike InsertUpdateOrder, nothing is logged
                // and no event is posted.
                Toast.makeText(AppDelegate.getInstance(), R.string.common_error, Toast.LENGTH_LONG).show()
            })

    }

    fun updateBookingOrderStatus(updateBooking: UpdateBooking){
        disposable = ApiService.create().UpdateBookingOrderStatus(updateBooking).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                    response->
                EventsListners.orderStatusUpdated.value = response
            },{
                Toast.makeText(AppDelegate.getInstance(), R.string.common_error, Toast.LENGTH_LONG).show()
            })

    }


}
