package app.evsabex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.MainActivity;

import java.util.ArrayList;

/**
 * Tools tab page: a three-column grid of the tool functions, the saved tools menu or, when none is
 * saved, the available default tool ids (as IncomeFragment does for its menu).
 */
public class ToolsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new GridLayoutManager(inflater.getContext(), 3));
        MenuAdapter menuAdapter = new MenuAdapter();
        menuAdapter.setOnItemClickListener((itemView, position, item) -> {
            if (getActivity() instanceof MainActivity) {
                DphFunctions.Companion.openFunction(((DphFunctionItem) item).getId(), (MainActivity) getActivity());
            }
        });
        menuAdapter.setItems(loadToolsMenu());
        list.setAdapter(menuAdapter);
        return list;
    }

    private ArrayList<DphFunctionItem> loadToolsMenu() {
        try {
            return DphFunctions.Companion.loadSavedFunctions(getContext(), MenuKey.TOOLS_MENU_KEY);
        } catch (Exception ex) {
            ArrayList<DphFunctionItem> tools = new ArrayList<>();
            for (MenuItemId id : DphFunctions.Companion.getToolFunctionIds()) {
                DphFunctionItem item = DphFunctions.Companion.getFunctionItem(id);
                if (item != null && DphFunctions.Companion.isFunctionAvailable(id, getContext())) {
                    tools.add(item);
                }
            }
            return tools;
        }
    }
}
