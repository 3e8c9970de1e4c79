/*
 * Binds the chat_input layout to final fields: a RelativeLayout root with a chat input, a message
 * list, a recycler view, two image buttons, a toolbar row, a composer and five text views. inflate
 * builds the tree and calls bind, which finds twelve children in a fixed order and throws with the
 * name of the first id it cannot find. The root is cast to RelativeLayout partway through the
 * lookups. It is exposed both by getRoot and as container, so callers can reach the same object
 * through either.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.zalsalix.onedrv.onedrive.R;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;

public final class ChatInputBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final MessageInput messageInput;

  /**
   * Not a child: bind assigns the root itself to this field.
   */
  @NonNull
  public final RelativeLayout container;

  @NonNull
  public final ImageButton attachmentButton;

  @NonNull
  public final ImageButton sendButton;

  @NonNull
  public final LinearLayout toolbar;

  @NonNull
  public final ConstraintLayout composer;

  @NonNull
  public final MessagesList messagesList;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView nameView;

  @NonNull
  public final TextView statusView;

  @NonNull
  public final TextView timeView;

  @NonNull
  public final TextView dateView;

  /**
   * Filled from the view with id caption.
   */
  @NonNull
  public final TextView emptyView;

  private ChatInputBinding(@NonNull RelativeLayout rootView,
      @NonNull MessageInput messageInput, @NonNull RelativeLayout container,
      @NonNull ImageButton attachmentButton, @NonNull ImageButton sendButton,
      @NonNull LinearLayout toolbar, @NonNull ConstraintLayout composer,
      @NonNull MessagesList messagesList, @NonNull RecyclerView recyclerView,
      @NonNull TextView nameView, @NonNull TextView statusView, @NonNull TextView timeView,
      @NonNull TextView dateView, @NonNull TextView emptyView) {
    this.rootView = rootView;
    this.messageInput = messageInput;
    this.container = container;
    this.attachmentButton = attachmentButton;
    this.sendButton = sendButton;
    this.toolbar = toolbar;
    this.composer = composer;
    this.messagesList = messagesList;
    this.recyclerView = recyclerView;
    this.nameView = nameView;
    this.statusView = statusView;
    this.timeView = timeView;
    this.dateView = dateView;
    this.emptyView = emptyView;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatInputBinding inflate(@NonNull LayoutInflater inflater) {
    // Single-argument form: the inflated root gets no parent-derived layout params and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so the value returned here is always the layout root, never
    // parent.
    View root = inflater.inflate(R.layout.chat_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatInputBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so the first missing one can be reported by name.
    int id;
    missingId: {
      // The lookup order decides which id is reported when several are absent: message_input is
      // checked first and caption last.
      id = R.id.message_input;
      MessageInput messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout throws ClassCastException here, after message_input
      // was found but before any other child is checked.
      RelativeLayout container = (RelativeLayout) rootView;

      id = R.id.attachmentButton;
      ImageButton attachmentButton = ViewBindings.findChildViewById(rootView, id);
      if (attachmentButton == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.toolbar;
      LinearLayout toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.composer;
      ConstraintLayout composer = ViewBindings.findChildViewById(rootView, id);
      if (composer == null) {
        break missingId;
      }

      id = R.id.messagesList;
      MessagesList messagesList = ViewBindings.findChildViewById(rootView, id);
      if (messagesList == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.nameView;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.statusView;
      TextView statusView = ViewBindings.findChildViewById(rootView, id);
      if (statusView == null) {
        break missingId;
      }

      id = R.id.timeView;
      TextView timeView = ViewBindings.findChildViewById(rootView, id);
      if (timeView == null) {
        break missingId;
      }

      id = R.id.dateView;
      TextView dateView = ViewBindings.findChildViewById(rootView, id);
      if (dateView == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      // This RelativeLayout cast repeats the one above on the same object, so it cannot fail here.
      return new ChatInputBinding((RelativeLayout) rootView, messageInput, container,
          attachmentButton, sendButton, toolbar, composer, messagesList, recyclerView, nameView,
          statusView, timeView, dateView, emptyView);
    }
    // The break leaves id at the failing lookup; e.g. if everything up to statusView resolves but
    // timeView does not, the message names the timeView id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
