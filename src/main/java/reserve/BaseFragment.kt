package reserve

import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext

/**
 * Base of the plain fragments: a coroutine scope on the main thread that ends with the fragment.
 */
open class BaseFragment : Fragment(), CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    override fun onDestroy() {
        super.onDestroy()
        coroutineContext.cancel()
    }
}
