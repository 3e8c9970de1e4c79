/*
 * Shows the text passed in the "content" argument in the layout's message text view.
 */
package app.message;

import app.binding.ConstraintTextBinding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class ContentFragment extends Fragment {
    private ConstraintTextBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ConstraintTextBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getArguments();
        String content = "";
        if (arguments != null) {
            // With no arguments or an empty value, setText is not called, so the view keeps the
            // text from its layout.
            content = arguments.getString("content", "");
            if (!content.isEmpty()) {
                binding.messageText.setText(content);
            }
        }

    }
}
