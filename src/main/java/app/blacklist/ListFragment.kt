/*
 * Shows the trips returned by WorkListFetcher in a vertical RecyclerView, and a tap on a row
 * passes that trip to BlackListSetter.setBlack. The coroutine flow matches ItemListFragment:
 * loadItems fetches on the IO dispatcher, and submitItems moves to the main dispatcher to update
 * the nullable adapter built in onViewCreated. onStart triggers a fetch every time the fragment
 * starts.
 */
package app.blacklist

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.ListEmptyBinding
import com.zalsalix.onedrv.onedrive.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import reserve.BaseFragment

class ListFragment : BaseFragment()
{
	private var hostActivity: MainActivity? = null
	private lateinit var rootBinding: ListEmptyBinding
	private var adapter: BlackTripAdapter? = null
	private val onDriverClickListener: (View, Int, Trip?) -> Unit = { view: View, _: Int, trip: Trip? ->
		lifecycleScope.launch(coroutineContext){ awaitClick(trip!!) }
	}
	/**
	 * The work list is fetched again only after setBlack returns, so the refreshed rows reflect
	 * the tapped trip's new state.
	 */
	private suspend fun awaitClick(trip: Trip) = withContext(Dispatchers.IO){
		BlackListSetter().setBlack(trip)
		loadItems()
	}
	private suspend fun loadItems() = withContext(Dispatchers.IO) {
		// Unlike the black-list screen, this source is the work list, so the same tap action
		// updates a different list.
		val itemList = WorkListFetcher().fetchWorkList()
		submitItems(itemList)
	}
	/**
	 * Runs on the main dispatcher, and the safe call does nothing while the adapter is still null.
	 */
	private suspend fun submitItems(list: ArrayList<Trip>) = withContext(Dispatchers.Main) {
		adapter?.submitList(list)
	}
	override fun onAttach(context: Context) {
		super.onAttach(context)
		hostActivity = context as? MainActivity
	}
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
	                 ): View {
		rootBinding = ListEmptyBinding.inflate(inflater, container, false)
		return rootBinding.root
	}
	override fun onStart() {
		super.onStart()
		lifecycleScope.launch(coroutineContext){ loadItems() }
	}
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val layoutManager = LinearLayoutManager(activity)
		rootBinding.recyclerView.layoutManager = layoutManager
		// Stays null when the fragment has no activity, and in that case every later submit is a
		// no-op.
		adapter = activity?.let { BlackTripAdapter(it) { v, p, item -> onDriverClickListener(v, p, item as Trip?) } }
		rootBinding.recyclerView.adapter = adapter
		rootBinding.recyclerView.setHasFixedSize(true)
	}
}
