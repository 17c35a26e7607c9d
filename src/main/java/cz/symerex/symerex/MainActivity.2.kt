package cz.symerex.symerex

import android.os.Bundle
import android.view.ViewTreeObserver
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.navigation.findNavController
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : AppCompatActivity() {
    private val viewModel: MainActivityViewModel by viewModel()
    
    /**
     * Registered as a field initializer so it exists before the activity starts. The permission
     * results are ignored.
     */
    private val requestPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
            
    /**
     * Evaluated on every call, so it reads the current status: false only while the auth session
     * status is Unknown.
     */
    private val requestKeptStatus = ViewTreeObserver.OnPreDrawListener {
        when (viewModel.authSessionStatus.value) {
            is AuthSessionStatus.Unknown ->  false
            else -> true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the view model receive this activity's lifecycle events.
        this.lifecycle.addObserver(viewModel)
        installSplashScreen().apply{
            setKeepOnScreenCondition {
                requestKeptStatus.onPreDraw()
            }
        }
        setContentView(R.layout.activity_main)
    }

    override fun onNavigateUp(): Boolean {
        return findNavController(R.id.nav_host_fragment).navigateUp()
    }

    fun requestPermissions(permissions: Array<out String>) {
        requestPermissionsLauncher.launch(permissions)
    }

    fun startQrScannerScreen() {
        startActivity(NativeComponentsActivity.getStartIntent(this, NativeComponentsActivity.Companion.Component.QrScanner))
    }
}
