package financial.atomic.transact.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.android.play.core.splitcompat.SplitCompat

import financial.atomic.events.ServiceBinding
import financial.atomic.events.TransactReceiver
import financial.atomic.transact.R
import financial.atomic.transact.Transact
import financial.atomic.transact.service.TransactService

class TransactActivity: AppCompatActivity() {
    lateinit var transact: Transact
    var bound = false

    /**
     * Receives event broadcasts.
     */
    private val eventReceiver = TransactReceiver(this)

    /**
     * Service connection callbacks.
     */
    private val serviceConnection = ServiceBinding(this)

    /**
     * Initializes the split compat mode for lazy loaded modules.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Called after super so the base context is attached when split code and resources are
        // installed.
        SplitCompat.installActivity(this)
    }

    /**
     * Handles activity creation. Sets the orientation to ignore the sensor so the screen does not rotate.
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        setContentView(R.layout.activity_transact)

        val intent = Intent(this, TransactService::class.java)
        // Creates the service if it is not running; bound tracks the connection for onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)

        // On API 33 and later the export flag is passed; below it ContextCompat guards the receiver
        // with the app's own signature permission. Either way broadcasts from other apps are not
        // delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(eventReceiver, IntentFilter(Transact.ACTION_EVENT), Context.RECEIVER_NOT_EXPORTED)
        } else {
            ContextCompat.registerReceiver(this, eventReceiver, IntentFilter(Transact.ACTION_EVENT), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    /**
     * Handles activity destruction. Unregisters the receiver and unbinds the service connection.
     */
    override fun onDestroy() {
        try {
            unregisterReceiver(eventReceiver)
        } catch (e: IllegalArgumentException) {
            // receiver was not registered
        }

        // Unbinding a connection that is not bound throws, so only unbind when bound.
        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }

        // Detaches every child of the frame before the activity finishes tearing down.
        val frame = findViewById<FrameLayout>(R.id.TransactLayout)
        frame.removeAllViews()
        super.onDestroy()
    }
}
