/*
 * Shows the trips returned by BlackListFetcher in a vertical RecyclerView, and a tap on a row
 * passes that trip to BlackListSetter.setBlack and then reloads. onViewCreated builds the adapter
 * and the list, and onStart launches loadItems, which fetches on the IO dispatcher and then moves
 * to the main dispatcher in submitItems to hand the list to the adapter. The adapter is nullable,
 * so a submit that runs before onViewCreated, or when there was no activity, is silently skipped.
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
import kotlinx.coroutines.flow.MutableStateFlow
import reserve.BaseFragment

class ItemListFragment : BaseFragment()
{
	private var hostActivity: MainActivity? = null
	private lateinit var rootBinding: ListEmptyBinding
	private var adapter: BlackTripAdapter? = null
	private val itemsFlow = MutableStateFlow<ArrayList<Trip>>(arrayListOf())
	private val onDriverClickListener: (View, Int, Trip?) -> Unit = { view: View, _: Int, trip: Trip? ->
		lifecycleScope.launch(coroutineContext){ awaitClick(trip!!) }
	}
	/**
	 * setBlack finishes before loadItems starts, so the list shown after a tap is fetched after
	 * the change.
	 */
	private suspend fun awaitClick(trip: Trip) = withContext(Dispatchers.IO){
		BlackListSetter().setBlack(trip)
		loadItems()
	}
	private suspend fun loadItems() = withContext(Dispatchers.IO) {
		val itemList = BlackListFetcher().fetchBlackList()
		submitItems(itemList)
	}
	/**
	 * The adapter is a UI object, so the list is handed over on the main dispatcher.
	 */
	private suspend fun submitItems(list: ArrayList<Trip>) = withContext(Dispatchers.Main)  {
		adapter?.submitList(list)
	}
	override fun onAttach(context: Context) {
		super.onAttach(context)
		// The `as?` cast leaves this null instead of throwing when the host is not a MainActivity.
		hostActivity = context as? MainActivity
	}
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
	                 ): View {
		rootBinding = ListEmptyBinding.inflate(inflater, container, false)
		return rootBinding.root
	}
	override fun onStart() {
		super.onStart()
		// onStart runs each time the fragment becomes visible again, so returning to this screen
		// fetches the list again.
		lifecycleScope.launch(coroutineContext) {
			loadItems()
		}
	}
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		val layoutManager = LinearLayoutManager(activity)
		rootBinding.recyclerView.layoutManager = layoutManager
		// The adapter reports items without a type, so each one is cast to Trip? before reaching
		// the click listener.
		adapter = activity?.let { BlackTripAdapter(it) { v, p, item -> onDriverClickListener(v, p, item as Trip?) } }
		rootBinding.recyclerView.adapter = adapter
		rootBinding.recyclerView.setHasFixedSize(true)
		// Pushes every list emitted by itemsFlow to the adapter for as long as the view lives
		viewLifecycleOwner.lifecycleScope.launch {
			itemsFlow.collect { adapter?.submitList(it) }
		}
	}
}
