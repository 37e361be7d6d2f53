/*
 * Shows and edits the per-door settings of one garage door on a device: door name, custom door
 * image, open and close pulse counts, open, close and partial-open pulse times, and a disable flag
 * with an optional "until" time. Every setting lives as a Realm Meta row whose key is a setting
 * prefix plus the garage id. Each edit is sent to the web service, and the web service response
 * replaces the local Meta table. The screen is then redrawn from Realm and the door's settings are
 * published over MQTT as a JSON object whose keys carry the door-number suffix instead of the
 * garage id. On resume, the screen first draws from cached Meta and then fetches fresh Meta from
 * the server, and that response triggers the publish.
 */
package com.calralor.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.calralor.AppConstant
import com.calralor.R
import com.calralor.adapter.DoorCustomImageAdapter
import com.calralor.interfaces.OnDoubleButtonDialogClickListener
import com.calralor.interfaces.OnItemClickListener
import com.calralor.model.Attributes
import com.calralor.model.Device
import com.calralor.model.DoorSettingMeta.DoorSetting
import com.calralor.model.Garage
import com.calralor.model.Meta
import com.calralor.utility.Utility
import com.calralor.utility.Utils
import com.calralor.utility.Validation
import com.calralor.ws.WebserviceWrapper
import com.calralor.ws.helper.ResponseHandler
import com.calralor.ws.helper.SingletonMQTTObject
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion

import io.realm.Case
import io.realm.Realm

import java.io.File
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.eclipse.paho.android.service.MqttAndroidClient

/**
 * Acts as the click listener for its own views, the checked-change listener for the disable
 * checkbox, and the callback for every web service request it starts, with the three requests told
 * apart by API code.
 */
class DoorSettingsActivity : AppCompatActivity(), View.OnClickListener, CompoundButton.OnCheckedChangeListener, WebserviceWrapper.WebserviceResponse {
    var TAG: String = "DoorSettingsActivity"
    var idRvDoorCustomImageList: RecyclerView? = null
    var idTvSetOpenDoorPulses: TextView? = null
    var idTvSetCloseDoorPulses: TextView? = null
    var idTvSetDoorOpenPulses: TextView? = null
    var idTvSetDoorClosePulses: TextView? = null
    var idTvResetDoorImage: TextView? = null
    var idChkDoorDisable: AppCompatCheckBox? = null
    var idLLDoorDisabledUntilWrapper: LinearLayout? = null
    var idTvDoorDisabledUntilTime: TextView? = null
    var idTvEditDoorName: TextView? = null
    /**
     * Holds the pulse-count chooser. It is assigned before the dialog is shown, so the choice
     * callback that dismisses it always sees an initialised value.
     */
    private lateinit var setWidgetDeviceDialog: AlertDialog
    var adapter: DoorCustomImageAdapter? = null
    var realm: Realm? = null
    /**
     * Horizontal 0 to 100 progress dialog shown only while a custom door image zip is being
     * downloaded.
     */
    var mProgressDialog: ProgressDialog? = null
    /**
     * Holds the millisecond-entry dialog. It is reassigned on each open, so only the most recent
     * dialog is reachable from this field.
     */
    private lateinit var mSPickerDialog: Dialog
    var garage: Garage? = null
    var device: Device? = null
    /**
     * MQTT client taken from the shared singleton in onResume. Publishing in settingReload is
     * skipped with a popup when it is null or disconnected.
     */
    private var client: MqttAndroidClient? = null
    var txt_title: TextView? = null
    /**
     * Suffix appended to every Meta key this screen reads or writes, so each garage door keeps its
     * own settings rows.
     */
    private var garageId: String? = ""
    var deviceId: String? = ""
    /**
     * Door suffix used on keys in the MQTT payload, for example "_2" for door 2. It is "_0" when
     * the intent carries no door number.
     */
    var doorNumber: String? = ""
    /**
     * Starts as the stored garage name and is overwritten with the name just submitted. The
     * update-name response writes this value into Realm and the UI.
     */
    var doorName: String? = ""
    var idTvSetDoorOpenPartialTime: TextView? = null
    var idTvPartialOpenTimeError: TextView? = null
    /**
     * When true, the image, disable, pulse and partial-open sections are hidden and nothing is
     * published to the device.
     */
    var isSharedDevice: Boolean? = false

    /**
     * Returns this instance typed as Activity, so the anonymous listeners below can pass it to
     * helpers.
     */
    val activity: Activity
        get() = this

    /**
     * Looks up the device and garage by the ids in the intent. The non-null assertions mean both
     * rows must already exist in Realm before this screen opens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_door_settings)

        mProgressDialog = ProgressDialog(this)
        mProgressDialog!!.setMessage(getString(R.string.downloading_))
        mProgressDialog!!.setTitle(getString(R.string.please_wait))
        mProgressDialog!!.isIndeterminate = false
        mProgressDialog!!.max = 100
        mProgressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        // This Realm instance is shared by every query and transaction in the class and is closed
        // in onDestroy.
        realm = Realm.getDefaultInstance()
        garageId = intent.getStringExtra("garage_id")
        deviceId = intent.getStringExtra("device_id")
        // Door number 3 becomes "_3", which is later appended to the keys of the MQTT
        // device_details object.
        doorNumber = "_" + intent.getIntExtra("door_no", 0)
        device = realm!!.where(Device::class.java).equalTo("id", deviceId).findFirst()
        garage = realm!!.where(Garage::class.java).equalTo("id", garageId).findFirst()

        if (device!!.isIs_shared_device) {
            isSharedDevice = true
        }
        doorName = garage!!.garageName
        val backButton = findViewById<ImageView>(R.id.img_back)
        val helpButton: ImageView = findViewById(R.id.idIvHelp)
        helpButton.visibility = View.VISIBLE
        txt_title = findViewById(R.id.txt_title)
        // The title shows device and garage name on two lines. The update-name response rebuilds
        // it the same way after a rename.
        txt_title!!.text = getString(R.string.toolbar_two_line_title,device?.device_name,garage?.garageName)
        txt_title!!.textSize = 14f
        backButton.setOnClickListener(this)
        helpButton.setOnClickListener(this)

        initViews()

        // initViews has already wired the listeners, so hiding these sections only removes them
        // from view. For shared devices, settingReload still runs over them but never publishes.
        if(isSharedDevice!!){
            findViewById<View>(R.id.idLLDoorCustomImage).visibility = View.GONE
            findViewById<View>(R.id.idLLDoorDisabled).visibility = View.GONE
            findViewById<View>(R.id.idLLOpenPulse).visibility = View.GONE
            findViewById<View>(R.id.idLLClosePulse).visibility = View.GONE
            findViewById<View>(R.id.idLLPartialDoorOpen).visibility = View.GONE

        }
    }

    /**
     * Binds the views and registers this activity as their listener. Their text is filled later by
     * settingReload from onResume, so values are not final here.
     */
    fun initViews() {
        idTvSetOpenDoorPulses = findViewById(R.id.idTvSetOpenDoorPulses)
        idTvSetCloseDoorPulses = findViewById(R.id.idTvSetCloseDoorPulses)
        idTvSetDoorOpenPulses = findViewById(R.id.idTvSetDoorOpenPulses)
        idTvSetDoorClosePulses = findViewById(R.id.idTvSetDoorClosePulses)
        idTvSetDoorOpenPartialTime = findViewById(R.id.idTvSetDoorOpenPartialTime)
        idTvPartialOpenTimeError = findViewById(R.id.idTvPartialOpenTimeError)
        idRvDoorCustomImageList = findViewById(R.id.idRvDoorCustomImageList)
        idChkDoorDisable = findViewById(R.id.idChkDoorDisable)
        idTvDoorDisabledUntilTime = findViewById(R.id.idTvDoorDisabledUntilTime)
        idTvEditDoorName = findViewById(R.id.idTvEditDoorName)

        idRvDoorCustomImageList!!.setNestedScrollingEnabled(true)
        idTvEditDoorName!!.setText(garage!!.garageName)
        idLLDoorDisabledUntilWrapper = findViewById(R.id.idLLDoorDisabledUntilWrapper)
        idTvResetDoorImage = findViewById(R.id.idTvResetDoorImage)
        // The custom image list scrolls horizontally. settingReload installs a new horizontal
        // manager again each time it rebuilds the adapter.
        idRvDoorCustomImageList!!.setLayoutManager(LinearLayoutManager(this, RecyclerView.HORIZONTAL,
                false))
        // INVISIBLE rather than GONE keeps the space for the partial-open error, so the layout
        // does not shift when settingReload toggles it.
        idTvPartialOpenTimeError!!.visibility = View.INVISIBLE

        idTvSetOpenDoorPulses!!.setOnClickListener(this)
        idTvSetCloseDoorPulses!!.setOnClickListener(this)
        idTvSetDoorOpenPulses!!.setOnClickListener(this)
        idTvSetDoorClosePulses!!.setOnClickListener(this)
        idTvResetDoorImage!!.setOnClickListener(this)
        idTvEditDoorName!!.setOnClickListener(this)
        idTvSetDoorOpenPartialTime!!.setOnClickListener(this)
        idTvDoorDisabledUntilTime!!.setOnClickListener(this)
        // settingReload detaches this listener while it sets the checkbox from stored Meta and
        // reattaches it afterwards.
        idChkDoorDisable!!.setOnCheckedChangeListener(this)
    }

    /**
     * Routes web service results by the code passed to execute(). Codes 19 and 20 share one
     * handler because both return the full Meta set. An exception from a handler is only logged.
     */
    override fun onResponse(apiCode: Int, `object`: Any?, error: Exception?) {
        try {
            // 19: get user meta, 20: change user meta, 14: update garage
            when (apiCode) {

                19, 20 -> onResponseUserMeta(`object`, error)

                14 -> onResponseUpdateDoorName(`object`, error)
            }

        } catch (e: Exception) {
            Log.e(TAG, "onResponse Exception : $e")
        }

    }

    /**
     * Handles both the get and change user-meta responses. Status 1 swaps the local Meta table for
     * the server copy, and any non-null response then redraws and publishes.
     */
    private fun onResponseUserMeta(`object`: Any?, error: Exception?) {
        // Dismisses the progress dialog opened by callApiGetUserMeta or callApiChangeUserMeta
        // before any popup is shown.
        if (Utility.progressDialog != null) {
            Utility.progressDialog.dismiss()
        }
        try {
            if (`object` != null) {
                val handler = `object` as ResponseHandler
                if (handler.status == 0) {
                    Utils.showSingleButtonPopupWindow(activity, handler.responseMessage)
                }
                if (handler.status == 1) {
                    // Deletes every Meta row and inserts the returned set in one transaction. Keys
                    // the server no longer returns disappear locally, and their screen fields fall
                    // back to defaults.
                    realm?.beginTransaction()
                    realm?.delete(Meta::class.java)
                    realm?.copyToRealmOrUpdate(handler.meta)
                    realm?.commitTransaction()
                }
                // Runs for status 0 as well as status 1, so the device receives a publish of
                // whatever Meta is currently stored, even after a rejected change.
                settingReload(true)
            } else if (error != null) {
                if (error is UnknownHostException) {
                    Utils.appendLog(activity, TAG, "Server unreachable" + error.message, AppConstant.COLOR_RED)
                    Utils.showSingleButtonPopupWindow(activity, "Make sure network connection is ON.")
                } else if (error is SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(activity, "Connection time out, please try again.")
                } else {
                    Utils.showSingleButtonPopupWindow(activity, "Something went wrong, please try again.")
                }
            }
            // A null result with no exception is treated as failed authentication rather than as a
            // network error.
            if (error == null && `object` == null) {
                Utils.showSingleButtonPopupWindow(activity, " Authentication failed")
            }
        } catch (exp: Exception) {
            activity.finish()
        }

    }

    /**
     * Applies a successful rename to the Realm garage row, the name label and the two-line title,
     * using the name saved in doorName when the request was made.
     */
    private fun onResponseUpdateDoorName(`object`: Any?, error: Exception?) {
        Utility.dismissProgressDialog()
        try {
            if (`object` != null) {
                val handler = `object` as ResponseHandler
                if (handler.status == 0) {
                    Utils.showSingleButtonPopupWindow(activity, handler.responseMessage)
                }
                if (handler.status == 1) {
                    Utils.showSingleButtonPopupWindow(activity, handler.responseMessage)
                    // Begins a transaction only when none is open, and then always commits. The
                    // Realm garage field is assigned inside that transaction.
                    if (!realm!!.isInTransaction) {
                        realm!!.beginTransaction()
                    }
                    garage!!.garageName = doorName
                    // The garage object is already managed by this Realm, so the field write above
                    // is persisted by the commit. copyToRealmOrUpdate reasserts the same row.
                    realm!!.copyToRealmOrUpdate(garage!!)
                    realm!!.commitTransaction()
                    idTvEditDoorName!!.setText(doorName)
                    txt_title!!.text = getString(R.string.toolbar_two_line_title, device?.device_name,garage?.garageName)
                }
            } else if (error != null) {
                if (error is UnknownHostException) {
                    Utils.appendLog(activity, TAG, "Server unreachable" + error.message, AppConstant.COLOR_RED)
                    Utils.showSingleButtonPopupWindow(activity, "Make sure network connection is ON.")
                } else if (error is SocketTimeoutException) {
                    Utils.showSingleButtonPopupWindow(activity, "Connection time out, please try again.")
                } else {
                    Utils.showSingleButtonPopupWindow(activity, "Something went wrong, please try again.")
                }
            }
            if (error == null && `object` == null) {
                Utils.showSingleButtonPopupWindow(activity, "Make sure network connection is ON.")
            }
        } catch (exp: Exception) {
            Utils.showSingleButtonPopupWindow(activity, " Authentication failed")
            exp.printStackTrace()
        }

    }

    /**
     * Redraws every setting from Realm Meta and, while doing so, collects the same values into
     * object1 under door-suffixed keys. With requireSendCommand true and a non-shared device, it
     * publishes them to the device over MQTT. Missing Meta rows show placeholder text and add
     * nothing to the payload, except the disable flag, which is always sent.
     */
    private fun settingReload(requireSendCommand: Boolean) {
        val `object` = JsonObject()
        // Collects the per-door key/value pairs. It is nested under "device_details" inside the
        // outer object only at publish time.
        val object1 = JsonObject()
        // The image catalogue is one Meta row holding JSON. Without it, the image list is left as
        // it was and the method continues with the pulse settings.
        val meta = realm!!.where(Meta::class.java).equalTo(AppConstant.META_KEY, AppConstant.META_KEY_DOOR_CUSTOM_IMAGES, Case.INSENSITIVE).findFirst()
        if (meta != null) {
            val doorImageDetails = Gson().fromJson(meta.meta_value, DoorSetting::class.java).doorImageDetails
            // The row storing the selected image id for this garage. Its value "0" means the
            // default door image.
            val meta1 = realm!!.where(Meta::class.java).equalTo(AppConstant.META_KEY, AppConstant.META_KEY_DOOR_CUSTOM_IMAGES_SELECTED + garageId, Case.INSENSITIVE).findFirst()

            val doorImageDetails1 = Gson().fromJson(meta.meta_value, DoorSetting::class.java).doorImageDetails
            // The catalogue is ordered by id, highest first, before the selected image is marked.
            // Example: ids 7, 3, 9 become 9, 7, 3.
            val iterable = doorImageDetails1.sortedWith(compareByDescending { it.id })
            for (details in iterable) {
                val id = details.id
                // Only the selected image gets order -1. It therefore sorts ahead of any image
                // whose order is greater than -1.
                if (meta1 != null && meta1.meta_value != null && id == meta1.meta_value.toLong()) {
                    details.order = -1
                }
            }

            // sortedWith is a stable sort, so images with equal order keep their id-descending
            // position. Example: with 7 selected and all orders 0, the list 9, 7, 3 becomes 7, 9,
            // 3.
            val list = iterable.sortedWith(compareBy { it.order })

            val manager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            idRvDoorCustomImageList?.setLayoutManager(manager)

            // A missing selection row maps to 0, the same value that is stored when the image is
            // reset to default.
            val selectedId = if (meta1 == null) 0L else meta1.meta_value.toLong()

            // The adapter receives the selected id so the click handler can tell a tap on the
            // current image from a tap on a different one.
            adapter = DoorCustomImageAdapter(realm, activity, list, selectedId, object : OnItemClickListener {
                override fun onItemClick(childView: View?, imageId: Long, position: Int) {

                    val msg: Int
                    var newValue: String? = ""
                    // Tapping the currently selected image offers a reset and stores "0". Tapping
                    // any other image stores that image's id.
                    if (selectedId == imageId) {
                        msg = R.string.are_you_sure_to_reset_this_door_to_default_door
                        newValue = "0"

                    } else {
                        newValue = imageId.toString()
                        msg = R.string.are_you_sure_to_select_this_door
                    }

                    val finalNewValue = newValue
                    Utils.showDoubleButtonPopupWindowWithClickEvent(activity, getString(msg),
                            object : OnDoubleButtonDialogClickListener {
                                override fun onOkClick(dialog: Dialog) {
                                    if (dialog.isShowing) {
                                        dialog.dismiss()
                                    }
                                    // Each image's zip is cached under
                                    // cacheDir/tailwind/<id>/<id>.zip. When the file already
                                    // exists, the download is skipped and only the selection is
                                    // sent.
                                    val path = applicationContext.cacheDir.absolutePath + "/tailwind/" + imageId
                                    val directory = File(path)
                                    if (!directory.exists()) {
                                        // Create it if it doesn't exist
                                        val success = directory.mkdirs()
                                        if (!success) {
                                            Utils.showSingleButtonPopupWindow(activity, getString(R.string.could_not_create_directory))
                                            return
                                        }
                                    }

                                    val file = applicationContext.cacheDir.absolutePath + "/tailwind/" + imageId + "/" + imageId + ".zip"
                                    val zip = File(file)

                                    // A cached zip skips the download and only sends the selection
                                    // change. After a download, the selection is sent first and
                                    // the unzip follows.
                                    if (zip.exists()) {
                                        val attributes = Attributes()
                                        attributes.setMeta_key(AppConstant.META_KEY_DOOR_CUSTOM_IMAGES_SELECTED + "" + garageId)
                                        attributes.setMeta_value(finalNewValue)
                                        callApiChangeUserMeta(attributes)
                                    } else {
                                        val url = "https://connect.example/garage_app_ws/images/door_variant/$imageId/$imageId.zip"
                                        mProgressDialog!!.show()
                                        // Ion performs the download and writes it into the zip
                                        // file. The callback below sends the meta change only when
                                        // no exception was reported.
                                        Ion.with(activity)
                                                .load(url)
                                                .progress { downloaded, total ->
                                                    val per = downloaded.toDouble() / total.toDouble() * 100.0
                                                    mProgressDialog!!.setProgress(per.toInt())
                                                    Log.e(TAG, "Downloaded .. $per ")
                                                }
                                                .write(zip)
                                                .setCallback(object : FutureCallback<File> {
                                                    override fun onCompleted(e: Exception?, file: File?) {
                                                        if (mProgressDialog!!.isShowing)
                                                            mProgressDialog!!.dismiss()
                                                        if (e == null) {
                                                            val attributes = Attributes()
                                                            attributes.setMeta_key(AppConstant.META_KEY_DOOR_CUSTOM_IMAGES_SELECTED + "" + garageId)
                                                            attributes.setMeta_value(finalNewValue)
                                                            callApiChangeUserMeta(attributes)
                                                            // Extracts into the image's own cache directory,
                                                            // next to the zip. It runs after the meta change
                                                            // request has been started.
                                                            Utils.unzipTrusted(zip.absolutePath, directory.canonicalPath)
                                                        } else {
                                                            Utils.showSingleButtonPopupWindow(activity, getString(R.string.error_on_download_the_file))
                                                            Utils.appendLog(activity, TAG, e.message, AppConstant.COLOR_RED)
                                                        }
                                                    }
                                                })
                                    }
                                }

                                override fun onCancelClick(dialog: Dialog) {
                                    if (dialog.isShowing) {
                                        dialog.dismiss()
                                    }
                                }
                            })
                }
            })
            idRvDoorCustomImageList?.setAdapter(adapter)
        }


        // Each setting is looked up with its prefix plus garageId, but written into the payload
        // with its prefix plus doorNumber.
        val metaSetOpenPulses = realm!!.where(Meta::class.java).equalTo(AppConstant.META_KEY, AppConstant.META_KEY_OPEN_DOOR_SETTINGS_PULSE + garageId, Case.INSENSITIVE).findFirst()
        if (metaSetOpenPulses == null) {
            idTvSetOpenDoorPulses?.setText(getString(R.string.set_pulses))
        } else {
            idTvSetOpenDoorPulses?.setText(getString(R.string.pulse_with_value, metaSetOpenPulses.meta_value))
            // Pulse counts are sent as integers, while the millisecond times below are sent as the
            // stored strings.
            object1.addProperty(AppConstant.META_KEY_OPEN_DOOR_SETTINGS_PULSE + doorNumber, metaSetOpenPulses.meta_value.toInt())

        }

        val metaSetDoorOpenPulses = realm!!.where(Meta::class.java).equalTo(AppConstant.META_KEY, "Open_Pulse_Time" + garageId, Case.INSENSITIVE).findFirst()
        if (metaSetDoorOpenPulses == null) {
            idTvSetDoorOpenPulses?.setText(getString(R.string.set_open_pulse_time))
            // The tag carries the open pulse time in ms, and the partial-open picker reads it as
            // its lower bound. Without a stored value it defaults to 100.
            idTvSetDoorOpenPulses?.setTag(100)
        } else {
            idTvSetDoorOpenPulses?.setText(getString(R.string.ms, metaSetDoorOpenPulses.meta_value))
            idTvSetDoorOpenPulses?.setTag(metaSetDoorOpenPulses.meta_value)
            object1.addProperty("Open_Pulse_Time" + doorNumber, metaSetDoorOpenPulses.meta_value)
        }

        val metaSetClosePulses = realm!!.where(Meta::class.java).equalTo(AppConstant.META_KEY, AppConstant.META_KEY_CLOSE_DOOR_SETTINGS_PULSE + garageId, Case.INSENSITIVE).findFirst()
        if (metaSetClosePulses == null) {
            idTvSetCloseDoorPulses?.setText(getString(R.string.set_pulses))
        } else {
            idTvSetCloseDoorPulses?.setText(getString(R.string.pulse_with_value, metaSetClosePulses.meta_value))
            object1.addProperty(AppConstant.META_KEY_CLOSE_DOOR_SETTINGS_PULSE + doorNumber, metaSetClosePulses.meta_value.toInt())
        }

        val metaSetDoorClosePulses = realm!!.where(Meta::class.java).equalTo(AppConstant.META_KEY, "Close_Pulse_Time" + garageId, Case.INSENSITIVE).findFirst()
        if (metaSetDoorClosePulses == null) {
            idTvSetDoorClosePulses?.setText(getString(R.string.set_close_pulse_time))
        } else {
            idTvSetDoorClosePulses?.setText(getString(R.string.ms, metaSetDoorClosePulses.meta_value))
            object1.addProperty("Close_Pulse_Time" + doorNumber, metaSetDoorClosePulses.meta_value)
        }

        val metaSetDoorOpenPartialTime = realm!!.where(Meta::class.java).equalTo(AppConstant.META_KEY, "Partial_Open_Time" + garageId, Case.INSENSITIVE).findFirst()
        if (metaSetDoorOpenPartialTime == null) {
            idTvSetDoorOpenPartialTime?.setText(getString(R.string.set_time))
        } else {
            idTvSetDoorOpenPartialTime?.setText(getString(R.string.ms, metaSetDoorOpenPartialTime.meta_value))
            object1.addProperty("Partial_Open_Time" + doorNumber, metaSetDoorOpenPartialTime.meta_value)
        }

        // Partial open time must be at least the open pulse time plus 500 ms. Example: open 800
        // and partial 1200 give a threshold of 1300, so the error is shown.
        if (metaSetDoorOpenPulses != null && metaSetDoorOpenPartialTime != null) {
            val sum = metaSetDoorOpenPulses.meta_value.toInt() + 500
            if (metaSetDoorOpenPartialTime.meta_value.toInt() >= sum) {
                idTvPartialOpenTimeError!!.visibility = View.INVISIBLE
            } else {
                idTvPartialOpenTimeError!!.visibility = View.VISIBLE
            }
        } else {
            // Without both values there is nothing to compare, so the error stays hidden.
            idTvPartialOpenTimeError!!.visibility = View.INVISIBLE
        }

        // Detached so that setting isChecked from stored Meta does not trigger onCheckedChanged
        // and send another meta change.
        idChkDoorDisable!!.setOnCheckedChangeListener(null)
        val metaDoorDisabled = realm!!.where(Meta::class.java).equalTo(AppConstant.META_KEY, AppConstant.META_KEY_DOOR_DISABLED + garageId, Case.INSENSITIVE).findFirst()
        // The disable meta value is "0" for enabled, "1" for disabled permanently, or otherwise a
        // UTC epoch millisecond at which the disable ends.
        if (metaDoorDisabled == null) {
            idLLDoorDisabledUntilWrapper!!.visibility = View.GONE
            idChkDoorDisable!!.isChecked = false
            // Unlike the other settings, the disable flag is always included in the payload, as
            // "0" when no row exists.
            object1.addProperty(AppConstant.META_KEY_DOOR_DISABLED + doorNumber, "0")
        } else {
            idChkDoorDisable!!.isChecked = metaDoorDisabled.meta_value != "0"
            if (metaDoorDisabled.meta_value != "0") {
                idLLDoorDisabledUntilWrapper!!.visibility = View.VISIBLE
                if (metaDoorDisabled.meta_value == "1") {
                    idTvDoorDisabledUntilTime!!.text = getString(R.string.disabled_permanantly)
                } else {
                    // An "until" time already in the past is shown as unchecked with the wrapper
                    // hidden. The stored value and the payload still carry the old timestamp.
                    if (System.currentTimeMillis() > metaDoorDisabled.meta_value.toLong()) {
                        idChkDoorDisable!!.isChecked = false
                        idLLDoorDisabledUntilWrapper!!.visibility = View.GONE
                        Utils.appendLog(activity, TAG, "Millisecond:=" + System.currentTimeMillis().toString() + " > " + metaDoorDisabled.meta_value + " = " + (System.currentTimeMillis() > metaDoorDisabled.meta_value.toLong()), AppConstant.COLOR_RED)
                        idTvDoorDisabledUntilTime!!.text = getString(R.string.disabled_permanantly)
                    } else {
                        // Show the time in the format yyyy-MM-dd hh:mm a
                        var localDateTime = Utils.getLocalDateByUTCMillisecond(activity, device!!.device_time_zone, metaDoorDisabled.meta_value.toLong(), "yyyy-MM-dd hh:mm a")
                        try {
                            val YYYYMMDDHHMMA = "yyyy-MM-dd hh:mm a"
                            val HHMMA = "hh:mm a"
                            Utils.appendLog(activity, TAG, "Device=" + device!!.device_time_zone + ",meta_value=" + metaDoorDisabled.meta_value.toLong() + ",YYYYMMDDHHMMA=" + YYYYMMDDHHMMA + ",localDateTime=" + localDateTime + ",HHMMA=" + HHMMA, AppConstant.COLOR_RED)

                        } catch (e: Exception) {
                            Utils.appendLog(activity, TAG, "Catch=>" + e.toString(), AppConstant.COLOR_RED)
                        }
                        // The label shows the end time converted into the device's time zone.
                        idTvDoorDisabledUntilTime!!.text = localDateTime
                    }
                }

            } else {
                idLLDoorDisabledUntilWrapper!!.visibility = View.GONE
            }
            // Sends the raw stored value, so the device receives "1", "0" or the epoch millisecond
            // string.
            object1.addProperty(AppConstant.META_KEY_DOOR_DISABLED + doorNumber, metaDoorDisabled.meta_value)

        }
        idChkDoorDisable!!.setOnCheckedChangeListener(this)
        // The connection check runs after the UI has been fully redrawn, so a missing MQTT
        // connection leaves the screen current and only skips the publish.
        if (!isSharedDevice!! && requireSendCommand) {
            if (client == null || !client!!.isConnected) {
                Utils.showSingleButtonPopupWindowWithClick(activity, getString(R.string.please_check_connection), object : OnDoubleButtonDialogClickListener {
                    override fun onOkClick(dialog: Dialog) {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                    }

                    override fun onCancelClick(dialog: Dialog) {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                    }
                })
                return
            }
            `object`.add("device_details", object1)
            // The topic comes from the device_setting string resource filled with the device id.
            // The body looks like {"device_details":{"<key>_<door>":value,...}}.
            Utils.publish(activity, client, getString(R.string.device_setting, deviceId), Gson().toJson(`object`))
        }
    }

    /**
     * Every tap either opens an editor dialog or sends a meta change. No setting is written to
     * Realm here, because values reach Realm only through the web service response.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.img_back -> {
                Utils.hideSoftKeyboard(activity)
                onBackPressed()
            }
            R.id.idIvHelp -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://help.garageapp.example")))

            R.id.idTvSetOpenDoorPulses -> {
                val key1 = AppConstant.META_KEY_OPEN_DOOR_SETTINGS_PULSE
                // The key is passed without the garage id. The dialog appends garageId both when
                // reading the current value and when saving.
                showPulseSelectionDialog(key1)
            }
            R.id.idTvSetDoorOpenPulses -> showOpenClosePulseTimeSelectionPickerDialog("Open_Pulse_Time")

            R.id.idTvSetCloseDoorPulses -> {
                val key = AppConstant.META_KEY_CLOSE_DOOR_SETTINGS_PULSE
                showPulseSelectionDialog(key)
            }

            R.id.idTvSetDoorClosePulses -> showOpenClosePulseTimeSelectionPickerDialog("Close_Pulse_Time")

            // Resets the selected image to default by storing "0" for this garage without opening
            // a confirmation dialog.
            R.id.idTvResetDoorImage -> {
                val attributes = Attributes()
                attributes.setMeta_key(AppConstant.META_KEY_DOOR_CUSTOM_IMAGES_SELECTED + garageId)
                attributes.setMeta_value("0")
                callApiChangeUserMeta(attributes)
            }

            R.id.idTvEditDoorName -> showDoubleButtonPopupWindow(garage!!)

            R.id.idTvSetDoorOpenPartialTime -> showOpenClosePulseTimeSelectionPickerDialog("Partial_Open_Time")

            // The picker opens at the phone's current local time. The selected time is then read
            // as a time in the device's zone by onCreateTimeDialog.
            R.id.idTvDoorDisabledUntilTime -> {
                val c = Calendar.getInstance()
                val hour = c.get(Calendar.HOUR_OF_DAY)
                val minute = c.get(Calendar.MINUTE)
                onCreateTimeDialog(idTvDoorDisabledUntilTime, hour, minute)?.show()
            }
        }
    }

    /**
     * Edits the garage door name. The name is trimmed, checked against the length range and
     * checked for uniqueness on the same device before the rename request is sent.
     */
    fun showDoubleButtonPopupWindow(garageDoor: Garage) {
        try {
            val dialog = Dialog(activity, R.style.CustomDialogTheme)
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            dialog.setContentView(R.layout.edit_garage_door_input_dialog)
            val editText = dialog.findViewById<View>(R.id.idEtGarageDoorName) as EditText
            editText.setText(garageDoor.garageName)
            val btnYes = dialog.findViewById<View>(R.id.idBtnYes) as TextView
            btnYes.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    var name = editText.text.toString()
                    // Strips leading and trailing characters at or below a space, the same rule as
                    // String.trim. Example: "  Bay 1 " becomes "Bay 1", and an input of only
                    // spaces becomes "".
                    run {
                        var start = 0
                        var end = name.length - 1
                        var startedToTrim = false

                        while (start <= end) {
                            // start on first end on last character
                            val index = if (!startedToTrim) start else end
                            val match = name[index] <= ' '

                            if (!startedToTrim) {
                                // skip leading whitespace until the first other character
                                if (!match) {
                                    startedToTrim = true
                                } else {
                                    start++
                                }
                            } else {
                                // skip trailing whitespace until the last other character
                                if (!match) break
                                end--
                            }
                        }

                        // it can happen that all characters of the string
                        // are whitespace this is why the start index
                        // should greater than the last index
                        // otherwise return an empty string
                        name = if (start > end) "" else name.subSequence(start, end + 1).toString()
                    }
                    // The length is checked after trimming, so whitespace padding cannot bring a
                    // short name into range.
                    if (AppConstant.minDoorNameLength > name.length || AppConstant.maxDoorNameLength < name.length) {
                        editText.error = getString(R.string.GARAGE_NAME_RANGE_REQUIRED, AppConstant.minDoorNameLength, AppConstant.maxDoorNameLength)
                    } else {
                        try {
                            // Matches other garages on the same device whose name equals the new
                            // one ignoring case, excluding this garage, so re-saving the current
                            // name is allowed.
                            val garages = realm!!.where(Garage::class.java).equalTo("device_id", garageDoor.device_id).equalTo("garageName", name, Case.INSENSITIVE).notEqualTo("id", garageDoor.id).findAll()
                            if (garages != null && garages.size > 0) {
                                editText.error = getString(R.string.PLEASE_ENTER_VALID_DOOR_NAME)
                            } else {
                                dialog.dismiss()
                                Utils.hideSoftKeyboard(activity)
                                val attributes = Attributes()
                                // The garage id is passed through setDeviceId for the
                                // update-garage request.
                                attributes.setDeviceId(garageDoor.id)
                                attributes.setGarage_name(name)
                                callApiUpdateGarage(attributes)
                                // Stored so that onResponseUpdateDoorName can apply the accepted
                                // name to Realm and the views.
                                doorName = name

                            }
                        } catch (exp: Exception) {
                            Log.e("@@@@@@ ", "onClick: $exp")
                        }

                    }
                }
            })

            val btnNo = dialog.findViewById<View>(R.id.idBtnNo) as TextView
            btnNo.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Utils.hideKeyboard(activity, v)
                    dialog.dismiss()
                }
            })
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Offers 1 or 2 pulses for the open or close key. Picking one updates the label immediately
     * and sends the change. The dialog closes on the first pick.
     */
    private fun showPulseSelectionDialog(key: String?) {
        val meta = realm!!.where(Meta::class.java).equalTo(AppConstant.META_KEY, key + garageId, Case.INSENSITIVE).findFirst()
        var checkedItem = -1
        if (meta != null) {
            // A stored count maps to a list index: "2" gives 1. With no row it stays -1, so
            // nothing is preselected.
            checkedItem = meta.meta_value.toInt() - 1
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(getString(R.string.choose_pulses))
        val choices = arrayOf("1", "2")
        builder.setSingleChoiceItems(choices, checkedItem) { dialog, which ->
            if (key.equals(AppConstant.META_KEY_OPEN_DOOR_SETTINGS_PULSE, ignoreCase = false)) {
                idTvSetOpenDoorPulses?.setText(getString(R.string.pulse_with_value, choices[which]))
            } else {
                idTvSetCloseDoorPulses?.setText(getString(R.string.pulse_with_value, choices[which]))
            }

            val attributes = Attributes()
            attributes.setMeta_key(key + "" + garageId)
            attributes.setMeta_value(choices[which])
            callApiChangeUserMeta(attributes)
            setWidgetDeviceDialog.dismiss()
        }
        setWidgetDeviceDialog = builder.create()
        setWidgetDeviceDialog.show()
    }

    /**
     * Edits one millisecond setting for the given key. Open and close pulse times accept 100 to
     * 4500. Partial open time accepts the open pulse time plus 500 up to 5000. Valid input is sent
     * as a meta change.
     */
    private fun showOpenClosePulseTimeSelectionPickerDialog(key: String?) {
        try {
            val editText: EditText
            val label: TextInputLayout
            val title: TextView
            val btnOk: TextView

            // Example: with an open pulse time of 800, the partial-open range is 1300 to 5000.
            // Open and close pulse times always use 100 to 4500.
            var lower = 100;
            var maxValue = 5000
            if (key!!.equals("Partial_Open_Time", ignoreCase = false)) {
                // Reads the tag set by settingReload, which is either the stored open pulse time
                // or 100.
                lower = idTvSetDoorOpenPulses?.tag.toString().toInt() + 500
            }else{
                maxValue = maxValue - 500
            }
            mSPickerDialog = Dialog(activity, R.style.CustomDialogTheme)
            mSPickerDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            mSPickerDialog.setContentView(R.layout.edittext_input_dialog)
            title = mSPickerDialog.findViewById(R.id.idTvTitle)
            label = mSPickerDialog.findViewById(R.id.idEtLabel)
            editText = mSPickerDialog.findViewById(R.id.idEt)
            btnOk = mSPickerDialog.findViewById(R.id.idBtnYes)
            //Get meta value from realm
            val meta = realm!!.where(Meta::class.java).equalTo(AppConstant.META_KEY, key + "" + garageId, Case.INSENSITIVE).findFirst()
            if (meta != null) {
                editText.setText(meta.meta_value.toString())
            }else{
                // With no stored value, the field starts at the lower bound, which is within the
                // allowed range.
                editText.setText(lower.toString() + "")
            }
            if (key.equals("Partial_Open_Time", ignoreCase = false)) {
                title.text = getString(R.string.choose_partial_open_time)
            } else if (key.equals("Close_Pulse_Time", ignoreCase = false)) {
                title.text = getString(R.string.choose_close_pulses)
            } else {
                title.text = getString(R.string.choose_open_pulses)
            }
            label.hint = getString(R.string.time_in_ms)
            editText.inputType = InputType.TYPE_CLASS_NUMBER

            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Re-runs the range check on every keystroke so the field's error stays
                    // current while typing.
                    Validation.chkRangeWithEditTextError(activity, editText, label, editText.parent as ViewGroup, lower, maxValue)
                }

                override fun afterTextChanged(s: Editable) {

                }
            })


            btnOk.setOnClickListener(View.OnClickListener {

                // The same range check gates saving, so an out-of-range value keeps the dialog
                // open and sends nothing.
                if (Validation.chkRangeWithEditTextError(activity, editText, label, editText.parent as ViewGroup, lower, maxValue)) {
                    if (mSPickerDialog.isShowing) mSPickerDialog.dismiss()
                    val attributes = Attributes()
                    // Saves under the key plus garageId. The label updates only after the server
                    // response, through settingReload.
                    attributes.setMeta_key(key + "" + garageId)
                    attributes.setMeta_value(editText.text.toString())
                    callApiChangeUserMeta(attributes)
                }
            })

            val btnNo = mSPickerDialog.findViewById<View>(R.id.idBtnNo) as TextView
            btnNo.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Utils.hideKeyboard(activity, v)
                    mSPickerDialog.dismiss()
                }
            })

            mSPickerDialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }


    /**
     * Shows a progress dialog and starts the update-garage request, code 14. Its result arrives in
     * onResponse. Without a connection, only a popup is shown.
     */
    private fun callApiUpdateGarage(attributes: Attributes) {
        if (Utility.isConnected(activity)) {
            try {
                Utility.setProgressDialog(activity, "Please wait...")
                WebserviceWrapper(activity, attributes, this, true).WebserviceCaller().execute(14)
            } catch (e: Exception) {
                Utility.dismissProgressDialog()
            }

        } else {
            Utils.showSingleButtonPopupWindow(activity, "Make sure network connection is ON.")
        }
    }

    /**
     * Requests all user Meta with code 19. The response replaces local Meta and triggers a redraw
     * and publish.
     */
    private fun callApiGetUserMeta(attributes: Attributes) {
        if (Utility.isConnected(activity)) {
            try {
                Utility.setProgressDialog(activity, getString(R.string.getting_user_settings))
                WebserviceWrapper(activity, attributes, this, true).WebserviceCaller().execute(19)
            } catch (e: Exception) {
                Utility.dismissProgressDialog()
            }

        } else {
            Utils.showSingleButtonPopupWindow(activity, "Make sure network connection is ON.")
        }
    }

    /**
     * Sends one changed meta key/value with code 20. The response carries the full Meta set, which
     * replaces the local table.
     */
    private fun callApiChangeUserMeta(attributes: Attributes) {
        if (Utility.isConnected(activity)) {
            try {
                Utility.setProgressDialog(activity, getString(R.string.changing_door_setting))
                WebserviceWrapper(activity, attributes, this, true).WebserviceCaller().execute(20)
            } catch (e: Exception) {
                Utility.dismissProgressDialog()
            }

        } else {
            Utils.showSingleButtonPopupWindow(activity, "Make sure network connection is ON.")
        }
    }

    /**
     * Reconnects the shared MQTT client when it exists but is disconnected. It then draws from
     * cached Meta without publishing and fetches fresh Meta, whose response publishes.
     */
    override fun onResume() {
        super.onResume()
        // The client is read fresh on each resume, so settingReload always checks the singleton's
        // current client.
        client = SingletonMQTTObject.getInstance(activity).client
        if (client != null) {
            if (!client!!.isConnected) {
                SingletonMQTTObject.getInstance(activity).connectMQTT(Utils.getLoginUser())
            }
        }
        settingReload(false)
        callApiGetUserMeta(Attributes())
    }

    /**
     * Recreates the activity on any configuration change that reaches it. onDestroy then closes
     * this Realm, and the new instance reloads everything.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        this.recreate()
    }

    /**
     * Closes the Realm opened in onCreate. Managed device, garage and Meta objects must not be
     * used after this point.
     */
    override fun onDestroy() {
        super.onDestroy()
        realm?.close()
    }

    /**
     * Fires only when the user toggles the checkbox, because settingReload detaches the listener
     * while it sets the state.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        when (buttonView!!.id) {

            // Checking stores "1", meaning disabled permanently. A time can then be chosen through
            // the "until" label, which replaces that value with an end timestamp.
            R.id.idChkDoorDisable -> if (idChkDoorDisable!!.isChecked) {
                idLLDoorDisabledUntilWrapper!!.visibility = View.VISIBLE
                val attributes = Attributes()
                attributes.setMeta_key(AppConstant.META_KEY_DOOR_DISABLED + garageId)
                attributes.setMeta_value("1")
                callApiChangeUserMeta(attributes)
            } else {
                idLLDoorDisabledUntilWrapper!!.visibility = View.GONE
                val attributes = Attributes()
                attributes.setMeta_key(AppConstant.META_KEY_DOOR_DISABLED + garageId)
                attributes.setMeta_value("0")
                callApiChangeUserMeta(attributes)
            }
        }

    }

    /**
     * Builds a time picker whose chosen hour and minute are read as the next occurrence of that
     * time in the device's time zone. That moment is converted to a UTC epoch millisecond and
     * stored as the door-disabled "until" value.
     */
    fun onCreateTimeDialog(timeView: TextView?, hour: Int, minute: Int): Dialog? {
        return TimePickerDialog(activity,
                TimePickerDialog.OnTimeSetListener { timePicker, i, i1 ->
                    // Display Selected time in textbox
                    try {
                        // Formats now in the device zone and parses it back, which gives a
                        // calendar set to the device's current date and minute with seconds
                        // cleared.
                        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                        sdf.timeZone = TimeZone.getTimeZone(device!!.device_time_zone)
                        val currentDateTime = sdf.format(Date())
                        val cal = Calendar.getInstance(TimeZone.getTimeZone(device!!.device_time_zone))
                        cal.time = sdf.parse(currentDateTime)
                        Utils.appendLog(activity, TAG, Utility.formatDate(currentDateTime, "yyyy-MM-dd HH:mm", "HH:mm") + "," + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE), AppConstant.COLOR_RED)
                        val sCurrentTime = Utility.formatDate(currentDateTime, "yyyy-MM-dd HH:mm", "HH:mm")
                        val currentTime = sCurrentTime.split(":").toList()
                        // Moves the date forward one day when the chosen time has already passed
                        // today in the device zone. Example: at 14:30, picking 14:10 gives
                        // tomorrow.
                        if (currentTime[0].toInt() == i && currentTime[1].toInt() > i1) {
                            cal.add(Calendar.DAY_OF_MONTH, 1)
                        }
                        // Example: at 14:30, picking 13:00 gives tomorrow, while picking 15:00 or
                        // 14:45 stays today.
                        if (currentTime[0].toInt() > i) {
                            cal.add(Calendar.DAY_OF_MONTH, 1)
                        }
                        cal.set(Calendar.HOUR_OF_DAY, i)
                        cal.set(Calendar.MINUTE, i1)
                        val sdf2 = SimpleDateFormat("yyyy-MM-dd HH:mm")
                        sdf2.timeZone = cal.timeZone

                        val dateTime = sdf2.format(cal.time)
                        // Converts the device-local date-time string into UTC. An empty or null
                        // result leaves the label and the stored value unchanged.
                        val outputDateTimeCurrent = Utils.getDateTimeFromOneTimeZoneToAnother(activity, "yyyy-MM-dd HH:mm", dateTime, device!!.device_time_zone, "UTC")
                        if (outputDateTimeCurrent != null && outputDateTimeCurrent != "") {
                            sdf2.timeZone = TimeZone.getTimeZone("UTC")
                            // The UTC string is parsed with a UTC formatter, so the resulting
                            // millisecond value is the actual instant.
                            val dateInms = sdf2.parse(outputDateTimeCurrent)
                            val timeInms = dateInms.time

                            // The label shows the time in the device zone in 12-hour form,
                            // matching how settingReload displays a stored end time.
                            timeView!!.text = Utility.formatDate(dateTime, "yyyy-MM-dd HH:mm", "yyyy-MM-dd hh:mm a")
                            val attributes = Attributes()
                            attributes.setMeta_key(AppConstant.META_KEY_DOOR_DISABLED + garageId)
                            attributes.setMeta_value(timeInms.toString())
                            callApiChangeUserMeta(attributes)
                        }

                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }


                }, hour, minute, DateFormat.is24HourFormat(activity))
    }
}
