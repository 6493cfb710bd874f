/*
 * Shows one stored communication's exchanges as a chat-style list and lets the user connect, send
 * commands, answer an ssh password prompt, and select messages to copy or remove. onCreate loads
 * the communication by the intent's id, and onPostCreate wires the toolbar, input row and list
 * only when every view and that communication were found. Between onStart and onStop a receiver
 * takes socket-service broadcasts for the same id and moves the screen between disconnected,
 * credentials, connecting and connected states. Outgoing actions go through
 * SocketUtils.trigSocketService. The selection fields editing, editingcMessageList and
 * isAlreadySelected are shared by the adapter's click handlers, the options menu and resetMenu.
 */
package com.lorrano.terminus;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorrano.terminus.Classes.CMessage;
import com.lorrano.terminus.Classes.Communication;
import com.lorrano.terminus.Classes.CommunicationManager;
import com.lorrano.terminus.Classes.Database;
import com.lorrano.terminus.Classes.DateUtils;
import com.lorrano.terminus.Classes.DialogManager;
import com.lorrano.terminus.Classes.DimensManager;
import com.lorrano.terminus.Classes.MenuManager;
import com.lorrano.terminus.Classes.SocketUtils;
import com.lorrano.terminus.Classes.ThemeManager;
import com.lorrano.terminus.Classes.UtilsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;

public class CommunicationActivity extends AppCompatActivity {
    /**
     * Log tag; the receiver logs under this tag with ".SocketServiceReceiver" appended.
     */
    private static String TAG = "CommunicationActivity";

    /**
     * Captured in onCreateOptionsMenu; the menu helpers called from the receiver, the selection
     * handlers and resetMenu all act on this reference.
     */
    private Menu mMenu;

    private SocketServiceReceiver socketServiceReceiver;

    /**
     * Remembers whether the toolbar elevation is currently raised, so the scroll listener switches
     * it only on a change between flat and raised rather than on every scroll callback.
     */
    private boolean isSetToolbarElevation;

    /**
     * Loaded once in onCreateIntent and stays null when the intent carries no id; checkIntent
     * tests it before the lifecycle and menu code touch it. Connection state and a password saved
     * from the credentials dialog are set on this in-memory object.
     */
    private Communication communication;
    /**
     * Exchanges keyed by a timestamp, each holding the messages of one exchange in order. Reloaded
     * from the communication whenever the list is rebuilt, and edited in place by the remove
     * action.
     */
    private NavigableMap<Long, List<CMessage>> communicationExchanges;
    /**
     * Messages picked in selection mode. Null outside selection: the first long press creates it,
     * a tap may add or drop entries, and resetMenu sets it back to null.
     */
    private List<CMessage> editingcMessageList;

    /**
     * Stays null until the communication has at least one exchange, because
     * onPostCreateListViewExchanges builds it only in its non-empty branch.
     */
    private AdapterManagerExchanges adapterManagerExchanges;

    /**
     * Progress dialog of the current connect attempt; each throwDialogLoading replaces it with a
     * new one, and the receiver updates and dismisses whichever is current.
     */
    private Dialog dialogLoading;
    //Controllers
    private ConstraintLayout layoutCommunication;
    private TextView textViewCredentials;
    private ListView listViewExchanges;
    private RelativeLayout layoutError;
    private ImageView imageViewCommandsHistory;
    private EditText editTextInput;
    private ImageView imageViewSend;
    //Operations
    private boolean editing;
    /**
     * editing, declared above, is true while a selection is active and decides whether back, home
     * and bubble taps act on the selection. isAlreadySelected is only a scratch result of one
     * bubble tap's membership test.
     */
    private boolean isAlreadySelected = false;

    /**
     * Init
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout id is handed to ThemeManager here instead of to setContentView, so this call
        // has to run before onCreateControllers looks the views up.
        ThemeManager.onCreateTheme(this, R.layout.activity_communication, getWindow());
        ThemeManager.setNavigationBarSolid(this, getWindow());

        //On Create
        onCreateControllers();
        // Runs after the views are looked up; when it leaves communication null, onPostCreate
        // skips all wiring.
        onCreateIntent();
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // When a view is missing or no communication was loaded, the screen gets no toolbar,
        // listeners or list; onStop and the receiver then guard on communication themselves.
        if (checkControllers() && checkIntent()) {
            //Toolbar
            MenuManager.onCreateToolbar(this, communication.getFullAddress());
            MenuManager.enableBackButton(this);

            //Post Create
            onPostCreateControllers();
            // Passes the field loaded in onCreateIntent, so the list, adapter and menus all work
            // on the same communication object.
            onPostCreateListViewExchanges(communication);
            // Gives the list a toolbar header and a navigation-bar footer so its first and last
            // rows are not drawn under those bars.
            onPostCreateListViewFullScreen();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshes the context held by Database before the receiver starts, since the receiver's
        // handlers read and write through Database.
        Database.actualizeContext(this);

        //Receiver
        onStartReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();

        //Keyboard
        UtilsManager.closeSoftKeyboard(this, UtilsManager.getRootView(this));

        //Reset (a screen opened with an unknown id has no menu state to reset)
        if (checkIntent()) resetMenu();

        //Receiver
        onStopReceiver();
    }

    @Override
    public void onBackPressed() {
        // While messages are selected, back only leaves selection mode; a second back then
        // finishes the screen.
        if (editing) {
            resetMenu();
        } else {
            finish();
        }
    }


    /**
     * Receiver
     */

    private void onStartReceiver() {
        //SocketServiceReceiver
        socketServiceReceiver = new SocketServiceReceiver();
        // Every action added here has a case in onReceive. A new broadcast action needs both an
        // addAction line and a case, or it is never delivered or silently ignored.
        IntentFilter socketServiceIntentFilter = new IntentFilter();
        //Actions = Transitions
        socketServiceIntentFilter.addAction("reachable");
        socketServiceIntentFilter.addAction("unreachable");
        socketServiceIntentFilter.addAction("loadHandler");
        socketServiceIntentFilter.addAction("didConnect");
        socketServiceIntentFilter.addAction("didReceiveData");
        socketServiceIntentFilter.addAction("errorHandler");
        socketServiceIntentFilter.addAction("warningHandler");
        socketServiceIntentFilter.addAction("didDisconnect");
        //Register receiver
        this.registerReceiver(socketServiceReceiver, socketServiceIntentFilter);
    }

    private void onStopReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that case is logged instead of crashing onStop.
        try {
            if (socketServiceReceiver != null) {
                unregisterReceiver(socketServiceReceiver);
            }
        } catch (IllegalArgumentException ile) {
            Log.e(TAG, ile.toString());
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and may touch views
     * directly. Broadcasts whose id does not match the open communication are dropped before any
     * view changes.
     */
    private class SocketServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //Properties
            String action = intent.getAction();
            // A broadcast without the id extra reads as 0 and is compared with the open
            // communication's id like any other value.
            int communicationId = intent.getIntExtra(Communication.intent, 0);

            Log.i(TAG + ".SocketServiceReceiver", "broadcast received, action = " + action);

            //check same communication
            if (action != null && checkIntent(communicationId)) {
                switch (action) {
                    // Starts the credentials step: the list is hidden, the credentials transcript
                    // is shown, and handleCredentialsPassword switches the input to password entry
                    // and rebinds the send button to the save-password dialog.
                    case "reachable": {
                        //disable list view exchanges
                        disableListViewExchanges();
                        //enable credentials text view
                        enableCredentialsTextView();
                        //handle credentials
                        handleCredentialsPassword(communication);
                        break;
                    }
                    // Only updates the text of a loading dialog that already exists;
                    // updateDialogLoading does nothing while dialogLoading is null.
                    case "loadHandler": {
                        //Update dialog
                        updateDialogLoading(getResources().getString(R.string.communication_content_legend_connecting));
                        break;
                    }
                    // Marks the communication connected before the menu and controls change,
                    // because enableMenuConnected and later menu rebuilds read that flag to decide
                    // which connect item to show.
                    case "didConnect": {
                        //Communication
                        communication.setConnected(true);

                        //Dialog
                        updateDialogLoading(getResources().getString(R.string.communication_content_legend_connected));
                        // The connected legend is written just before the dialog is dismissed, so
                        // it only changes the text of a closing dialog.
                        disableDialogLoading();

                        //Menu
                        enableMenuConnected(mMenu);

                        //Toast success
                        DialogManager.throwToast(CommunicationActivity.this, getResources().getString(R.string.new_communication_activity_legend_communication_success));

                        //Disable inputs
                        disableCredentialsTextView();

                        //Controllers
                        enableListViewExchanges();
                        // Rebinds the send button to handleExchange, replacing the connect or
                        // save-password listener set earlier, and returns the input to plain
                        // visible text.
                        onConnectedControllers();

                        //Update listView
                        updateListViewExchanges(communication, false);
                        break;
                    }
                    case "didReceiveData": {
                        //Update communication exchanges
                        communication.setExchanges(Objects.requireNonNull(Database.selectCommunication(communication.getId())).getExchanges());

                        //Update listView
                        updateListViewExchanges(communication, false);
                        break;
                    }
                    // All three failure actions share this handling: mark disconnected, switch the
                    // menu and send button back to connecting, show the error, and close a loading
                    // dialog still on screen.
                    case "warningHandler":
                    case "unreachable":
                    case "errorHandler": {
                        //Communication
                        communication.setConnected(false);

                        //Errors and messages
                        String errorsMessages = getResources().getString(R.string.communication_content_legend_error) + intent.getStringExtra("error");

                        //Menu
                        enableMenuDisconnected(mMenu);

                        //Controllers
                        onDisconnectedControllers();

                        //Error
                        DialogManager.throwUserError(CommunicationActivity.this, errorsMessages);

                        //Dialogs
                        if (dialogLoading != null && dialogLoading.isShowing()) {
                            // The error text is put into the loading dialog and the dialog is then
                            // dismissed in the same pass.
                            updateDialogLoading(errorsMessages);
                            disableDialogLoading();
                        }

                        //Credentials text view
                        if (textViewCredentials.getVisibility() == View.VISIBLE) {
                            // A failure during the credentials step runs the prompt again:
                            // username and password lines are appended to the transcript once more
                            // and the input returns to password mode, so the user can retry.
                            handleCredentialsPassword(communication);
                        }
                        break;
                    }
                    // Unlike the failure cases, a normal disconnect leaves any loading dialog and
                    // the credentials view as they are and only shows a toast.
                    case "didDisconnect": {
                        //Communication
                        communication.setConnected(false);

                        //Menu
                        enableMenuDisconnected(mMenu);

                        //Controllers
                        onDisconnectedControllers();

                        //toast
                        DialogManager.throwToast(CommunicationActivity.this, getResources().getString(R.string.communication_content_legend_disconnected));
                        break;
                    }
                }
            }
        }

        private boolean checkIntent(int communicationId) {
            // A screen opened with an unknown id has no communication and takes no broadcast.
            return communication != null && communicationId == communication.getId();
        }
    }


    /**
     * Create
     */

    private void onCreateControllers() {
        //Controllers
        layoutCommunication = findViewById(R.id.layout_communication);

        //Credentials
        textViewCredentials = findViewById(R.id.text_view_credentials);

        //Exchanges
        listViewExchanges = findViewById(R.id.list_view_exchanges);

        //Input
        imageViewCommandsHistory = findViewById(R.id.image_view_commands_history);
        editTextInput = findViewById(R.id.edit_text_input);
        imageViewSend = findViewById(R.id.image_view_send);

        //Layout error
        layoutError = findViewById(R.id.layout_error);
    }

    /**
     * An id of 0 is treated as no id, so no Database lookup happens and communication stays null.
     */
    private void onCreateIntent() {
        //Get intent
        int communicationId = getIntent().getIntExtra(Communication.intent, 0);
        if (communicationId != 0) {
            this.communication = Database.selectCommunication(communicationId);
        }
    }

    /**
     * True only when all seven views were found in the layout; onPostCreate needs every one of
     * them because the later wiring dereferences them without further checks.
     */
    private boolean checkControllers() {
        boolean condition = true;

        //Controllers
        if (layoutCommunication == null) condition = false;

        //Credentials
        if (textViewCredentials == null) condition = false;

        //Exchanges
        if (listViewExchanges == null) condition = false;

        //Input
        if (imageViewCommandsHistory == null) condition = false;
        if (editTextInput == null) condition = false;
        if (imageViewSend == null) condition = false;

        //Layout error
        if (layoutError == null) condition = false;

        return condition;
    }

    private boolean checkIntent() {
        return communication != null;
    }


    /**
     * PostCreate
     */

    private void enableMenuConnected(Menu menu) {
        // The visible connect item always shows the current state, while selecting it does the
        // opposite transition: action_connected disconnects and action_disconnected starts
        // handleConnection.
        MenuManager.hideOption(menu, R.id.action_disconnected);
        MenuManager.showOption(menu, R.id.action_connected);
    }


    private void enableMenuDisconnected(Menu menu) {
        MenuManager.hideOption(menu, R.id.action_connected);
        MenuManager.showOption(menu, R.id.action_disconnected);
    }

    /**
     * Starts with the send button disabled; the text watcher added by onConnectedControllers or
     * onDisconnectedControllers enables it once the input holds text.
     */
    private void onPostCreateControllers() {
        //Input
        disableImageViewSendCommand();
        imageViewCommandsHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCommandsHistory returns a list, possibly empty, never null, so every tap
                // opens the dialog; an empty list gets a single legend row instead of commands.
                List<String> commandsHistory = getCommandsHistory();

                if (commandsHistory != null) {
                    // A fresh dialog is built on each tap from dialog_linear_layout; its negative
                    // button is hidden and its positive button only dismisses.
                    final Dialog dialog = new Dialog(CommunicationActivity.this);
                    dialog.setContentView(R.layout.dialog_linear_layout);

                    //Controllers
                    TextView textViewTitle = dialog.findViewById(R.id.text_view_title);
                    LinearLayout linearLayout = dialog.findViewById(R.id.linear_layout);
                    Button buttonCancel = dialog.findViewById(R.id.button_negative);
                    Button buttonConnect = dialog.findViewById(R.id.button_positive);

                    //Update title
                    textViewTitle.setText(getResources().getString(R.string.communication_content_commands_history));

                    //Hide cancel button
                    buttonCancel.setVisibility(View.GONE);

                    //Dims
                    final int dimenSecondaryPx = DimensManager.getPxFromDp(CommunicationActivity.this, DimensManager.secondaryDimen);
                    final int dimenPrimaryPx = DimensManager.getPxFromDp(CommunicationActivity.this, DimensManager.primaryDimen);

                    //History list
                    if (commandsHistory.size() > 0) {
                        //Text view
                        //Text Size with dims
                        final int textViewTextSize = DimensManager.primaryDimen;
                        final int textViewTextColor = ThemeManager.getXmlAttrColor(CommunicationActivity.this, R.attr.colorOnChatBubbleOutcome);
                        LinearLayout.LayoutParams textViewLayoutParams;
                        //Values
                        for (final String command : commandsHistory) {
                            TextView textView = new TextView(CommunicationActivity.this);
                            //Set text
                            textView.setText(command);
                            //Text size
                            textView.setTextSize(textViewTextSize);
                            //Text color
                            textView.setTextColor(textViewTextColor);
                            //Padding
                            textView.setPadding(dimenPrimaryPx, dimenSecondaryPx, dimenPrimaryPx, dimenSecondaryPx);
                            //Single line
                            textView.setSingleLine(true);
                            //Ellipsize
                            textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                            //Gravity
                            textView.setGravity(Gravity.CENTER);
                            //Background
                            textView.setBackground(getDrawable(R.drawable.bubble_outcoming_top));
                            //Layout Params
                            textViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DimensManager.getPxFromDp(CommunicationActivity.this, DimensManager.minHeightDimen));
                            // The same secondary margin is applied on all four sides of every
                            // command row.
                            textViewLayoutParams.leftMargin = dimenSecondaryPx;
                            textViewLayoutParams.topMargin = dimenSecondaryPx;
                            textViewLayoutParams.rightMargin = dimenSecondaryPx;
                            textViewLayoutParams.bottomMargin = dimenSecondaryPx;
                            textViewLayoutParams.gravity = Gravity.END;
                            textView.setLayoutParams(textViewLayoutParams);
                            //Listener
                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    //isConnected?
                                    if (communication.isConnected()) {
                                        //Write
                                        SocketUtils.trigSocketService(CommunicationActivity.this, communication, "write", command);

                                        //Clean input
                                        editTextInput.setText("");
                                    } else {
                                        // While disconnected, tapping a past command starts a
                                        // connection instead of sending it; the command itself is
                                        // dropped and has to be picked again after connecting.
                                        handleConnection(communication);
                                    }

                                    //Dismiss dialog
                                    dialog.dismiss();
                                }
                            });
                            //Add value
                            linearLayout.addView(textView);
                        }
                    } else {
                        //Text Size with dims
                        final int textViewTextSize = DimensManager.primaryDimen;
                        final int textViewTextColor = ThemeManager.getXmlAttrColor(CommunicationActivity.this, R.attr.colorOnBackground);
                        //Text view
                        TextView textView = new TextView(CommunicationActivity.this);
                        //Set padding
                        textView.setPadding(dimenSecondaryPx, dimenSecondaryPx, dimenSecondaryPx, dimenSecondaryPx);
                        //Set text size
                        textView.setTextSize(textViewTextSize);
                        //Set text color
                        textView.setTextColor(textViewTextColor);
                        //Set text
                        textView.setText(getResources().getString(R.string.communication_content_no_commands));
                        //Add value
                        linearLayout.addView(textView);
                    }

                    // The positive button is the dialog's only visible button and just closes it.
                    buttonConnect.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        });

        //Ok button
        editTextInput.setOnKeyListener(new View.OnKeyListener() {
            // Acts on ACTION_DOWN only, so one Enter press sends once rather than on both down and
            // up. It clicks the send button, so Enter follows whichever listener send currently
            // has, and returning true keeps Enter from inserting a newline.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        imageViewSend.performClick();
                        return true;
                    }
                }
                return false;
            }
        });

        //Controllers
        if (communication.isConnected()) {
            // Initial wiring follows the connected flag stored with the communication, before any
            // broadcast has arrived.
            onConnectedControllers();
        } else {
            onDisconnectedControllers();
        }
    }

    /**
     * Builds either the list with a new adapter, scroll listener and one-shot pre-draw listener,
     * or the empty-state legend. It is called again from updateListViewExchanges when no adapter
     * exists yet or when removals empty the list.
     */
    private void onPostCreateListViewExchanges(Communication communication) {
        //CommunicationExchanges
        communicationExchanges = communication.getExchanges();

        // The empty branch never creates the adapter, which is why updateListViewExchanges calls
        // this method again when it finds the adapter null.
        if (communicationExchanges.size() != 0) {
            //Error layout
            layoutError.setVisibility(View.GONE);
            //Exchanges list view
            listViewExchanges.setVisibility(View.VISIBLE);

            //adapter and list
            adapterManagerExchanges = new AdapterManagerExchanges(this, this.communication, communicationExchanges);
            // The adapter is created only here and only for a non-empty map;
            // updateListViewExchanges comes here while it is null.
            listViewExchanges.setAdapter(adapterManagerExchanges);

            //Listeners
            listViewExchanges.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Only onScroll is needed; scroll state changes are ignored.
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                    // Elevation changes only while row 0 is the first visible row. For example,
                    // row 0 scrolled up so its top is -12 raises elevation once, with the flag
                    // blocking repeats, and row 0 back at top 0 lowers it. Farther down, neither
                    // branch runs and elevation stays raised.
                    if (listViewExchanges.getChildAt(0) != null) {
                        if (!isSetToolbarElevation && listViewExchanges.getFirstVisiblePosition() == 0 && listViewExchanges.getChildAt(0).getTop() != 0) {
                            MenuManager.enableToolbarElevation(CommunicationActivity.this);
                            isSetToolbarElevation = true;
                        } else if (listViewExchanges.getFirstVisiblePosition() == 0 && listViewExchanges.getChildAt(0).getTop() == 0) {
                            MenuManager.disableToolbarElevation(CommunicationActivity.this);
                            isSetToolbarElevation = false;
                        }
                    }
                }
            });
            // Checks the first row's offset at the first draw, before any scroll callback has run.
            listViewExchanges.getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
        } else {
            //list view
            listViewExchanges.setVisibility(View.GONE);
            //Controllers
            ImageView imageViewLayout = layoutError.findViewById(R.id.image_view);
            // The empty-state legend is shown only when both child views exist in layout_error;
            // otherwise the error layout keeps its current visibility.
            TextView textViewLayout = layoutError.findViewById(R.id.text_view_legend);
            //Update values
            if (imageViewLayout != null && textViewLayout != null) {
                //View image
                imageViewLayout.setVisibility(View.GONE);
                //Update text
                textViewLayout.setText(getResources().getString(R.string.communication_content_no_exchanges));
                //View error layout
                layoutError.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onPostCreateListViewFullScreen() {
        // The header argument is 0 while the footer adds room for one minimum-height row plus the
        // primary spacing, both converted from dp to px.
        ThemeManager.onCreateListViewToolbarHeader(this, listViewExchanges, 0);
        int marginBottom = DimensManager.getPxFromDp(this, DimensManager.minHeightDimen + DimensManager.primaryDimen);
        ThemeManager.onCreateListViewNavigationBarFooter(this, listViewExchanges, marginBottom);
    }

    /**
     * Refreshes the list from the communication's current exchanges. isEdit true, after a removal
     * or a selection reset, keeps the scroll position. isEdit false, after connecting or receiving
     * data, sticks the list to the bottom.
     */
    private void updateListViewExchanges(Communication communication, boolean isEdit) {
        // A communication with no exchanges when the screen opened has no adapter yet.
        if (adapterManagerExchanges == null) onPostCreateListViewExchanges(communication);
        if (adapterManagerExchanges != null) {
            //Error layout
            if (layoutError.getVisibility() == View.VISIBLE) {
                layoutError.setVisibility(View.GONE);
                enableListViewExchanges();
            }

            // While Database reports a write in progress, the refresh is skipped and the list
            // keeps its current rows until the next update call.
            if (!Database.isWriting()) {
                //Notify dataSet changed
                communicationExchanges = communication.getExchanges();
                // The adapter keeps its own copy of the map's entries, so it must be handed the
                // new entries before notifyDataSetChanged, or it would redraw the old rows.
                adapterManagerExchanges.setmCommunicationExchanges(communicationExchanges);
                adapterManagerExchanges.notifyDataSetChanged();

                // When a removal has emptied the communication, this call falls into the empty
                // branch and shows the no-exchanges legend.
                if (adapterManagerExchanges.getCount() == 0) {
                    onPostCreateListViewExchanges(this.communication);
                } else {
                    if (isEdit) {
                        //Fix current position with scrolled top
                        int index = listViewExchanges.getFirstVisiblePosition();
                        int top = listViewExchanges.getChildAt(0).getTop();

                        if (index != 0) {
                            if (listViewExchanges.getTranscriptMode() != ListView.TRANSCRIPT_MODE_NORMAL) {
                                listViewExchanges.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
                            }
                            listViewExchanges.setSelectionFromTop(index, top);
                        }
                    } else {
                        //set toolbar elevation enabled when from disabled to enabled
                        if (!isSetToolbarElevation) {
                            MenuManager.enableToolbarElevation(CommunicationActivity.this);
                            isSetToolbarElevation = true;
                        }

                        //Keep at bottom always when receiving data
                        if (listViewExchanges.getTranscriptMode() != ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL) {
                            listViewExchanges.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        }
                    }
                }
            }
        }
    }

    private void enableListViewExchanges() {
        // Only a GONE list is shown again; an INVISIBLE one keeps its visibility.
        if (listViewExchanges.getVisibility() == View.GONE) {
            listViewExchanges.setVisibility(View.VISIBLE);
        }
    }

    private void disableListViewExchanges() {
        if (listViewExchanges.getVisibility() == View.VISIBLE) {
            listViewExchanges.setVisibility(View.GONE);
        }
    }

    /**
     * Each connect attempt gets a new dialog. It can be cancelled with back but not by touching
     * outside, and starts with the initializing legend until broadcasts replace it.
     */
    private void throwDialogLoading() {
        dialogLoading = new Dialog(this);
        dialogLoading.setContentView(R.layout.dialog_progress_bar);
        updateDialogLoading(getResources().getString(R.string.communication_content_legend_initializing));
        dialogLoading.setCanceledOnTouchOutside(false);
        dialogLoading.setCancelable(true);
        dialogLoading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Cancelling leaves the screen, as back does; its receiver is then unregistered,
                // so the attempt's answer reaches no screen.
                finish();
                DialogManager.throwToast(CommunicationActivity.this, getResources().getString(R.string.new_communication_activity_legend_communication_canceled));
            }
        });
        dialogLoading.show();
    }

    /**
     * Does nothing before throwDialogLoading has run, e.g. on a screen reopened while a cancelled
     * attempt goes on.
     */
    private void updateDialogLoading(String message) {
        // Assumes the dialog's layout has a text_view_loading view, as dialog_progress_bar is set
        // in throwDialogLoading.
        if (dialogLoading != null) ((TextView) dialogLoading.findViewById(R.id.text_view_loading)).setText(message);
    }

    private void disableDialogLoading() {
        // Dismisses only a showing dialog, so repeated error or connect broadcasts do nothing once
        // it is gone.
        if (dialogLoading != null && dialogLoading.isShowing()) {
            dialogLoading.dismiss();
        }
    }

    /**
     * Runs once at the first draw after being added and then removes itself. If row 0 is already
     * offset, for example top -8, the toolbar starts elevated and the flag is set so onScroll does
     * not raise it again. Returning true lets the draw go ahead.
     */
    private final ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (listViewExchanges.getChildAt(0) != null && listViewExchanges.getChildAt(0).getTop() != 0) {
                MenuManager.setToolbarElevationVisible(CommunicationActivity.this);
                isSetToolbarElevation = true;
            }
            listViewExchanges.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
    };


    /**
     * Controllers
     */

    private void onConnectedControllers() {
        // Puts the input back to plain visible text, undoing the password mode from the
        // credentials step. The watcher enables send only while the input is non-empty: typing
        // "ls" enables it, and deleting both characters disables it.
        editTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
        editTextInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        editTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    enableImageViewSendCommand();
                } else {
                    disableImageViewSendCommand();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // While connected, send and Enter deliver the typed text through handleExchange.
        imageViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleExchange();
            }
        });
    }

    /**
     * Same input setup as the connected state, but send starts a connection instead; text typed
     * while disconnected is not sent and stays in the field.
     */
    private void onDisconnectedControllers() {
        editTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
        editTextInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        editTextInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    enableImageViewSendCommand();
                } else {
                    disableImageViewSendCommand();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        imageViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleConnection(communication);
            }
        });
    }


    /**
     * Operations
     */

    private void handleConnection(Communication communication) {
        // The protocol is compared lower-cased. An ssh communication with no stored password sends
        // "ping" without a loading dialog, and the password prompt in this screen appears only
        // from the receiver's "reachable" case. Protocols other than ssh, ssl and telnet match no
        // case and do nothing.
        switch (communication.getProtocol().toLowerCase()) {
            case "ssh": {
                //check password
                if (communication.getPassword() == null) {
                    SocketUtils.trigSocketService(this, communication, "ping", null);
                } else {
                    throwDialogLoading();
                    //initialize new connection
                    SocketUtils.trigSocketService(CommunicationActivity.this, communication, "connect", null);
                }
                break;
            }
            // ssl and telnet always connect directly behind a loading dialog, without a
            // credentials step.
            case "ssl":
            case "telnet": {
                //loading
                throwDialogLoading();
                //initialize new connection
                SocketUtils.trigSocketService(CommunicationActivity.this, communication, "connect", null);
                break;
            }
        }
    }

    /**
     * Reads the input before clearing it, then sends the raw text as a "write"; the reply arrives
     * later as a didReceiveData broadcast that refreshes the list.
     */
    private void handleExchange() {
        UtilsManager.closeSoftKeyboard(this, UtilsManager.getRootView(this));
        String input = editTextInput.getText().toString();
        //Clean input
        editTextInput.setText("");
        //Write
        SocketUtils.trigSocketService(CommunicationActivity.this, communication, "write", input);
    }

    private void enableCredentialsTextView() {
        // Only a GONE transcript is made visible, so repeated prompts do not reset its state.
        if (textViewCredentials.getVisibility() == View.GONE) {
            textViewCredentials.setVisibility(View.VISIBLE);
        }
    }

    private void disableCredentialsTextView() {
        if (textViewCredentials.getVisibility() == View.VISIBLE) {
            textViewCredentials.setVisibility(View.GONE);
        }
    }

    /**
     * Appends a username line and a "user@address" password line to the transcript, then turns the
     * input into a masked password field. It rebinds Enter and send so that submitting opens a
     * save-password dialog instead of sending a command.
     */
    private void handleCredentialsPassword(Communication communication) {
        // Clears anything already typed so earlier command text cannot be submitted as the
        // password.
        editTextInput.setText("");
        //Set input step username/password
        String output = "\n" + getResources().getString(R.string.new_communication_activity_legend_output_username) + communication.getUsername();
        textViewCredentials.append(output);
        output = "\n" + communication.getUsername() + "@" + communication.getFullAddress() + getResources().getString(R.string.new_communication_activity_legend_output_password);
        textViewCredentials.append(output);
        //update edit text
        editTextInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editTextInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        editTextInput.setHint(getResources().getString(R.string.new_communication_activity_legend_hint_password));
        editTextInput.requestFocus();
        editTextInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        imageViewSend.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        //Listener
        imageViewSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Append new line
                textViewCredentials.append("\n");

                // Cannot be dismissed without a choice, because both buttons are the only path
                // that restores the input and starts the connect attempt.
                final Dialog dialog = new Dialog(CommunicationActivity.this);
                dialog.setContentView(R.layout.dialog_text_view);
                //Controllers
                TextView textViewTitle = dialog.findViewById(R.id.text_view_title);
                TextView textViewLegend = dialog.findViewById(R.id.text_view_legend);
                Button buttonNegative = dialog.findViewById(R.id.button_negative);
                Button buttonPositive = dialog.findViewById(R.id.button_positive);
                //Update title
                textViewTitle.setText(getResources().getString(R.string.communication_content_save_password_title));
                //Update legend
                textViewLegend.setText(getResources().getString(R.string.communication_content_save_password_legend));
                //Change button do not save text
                buttonNegative.setText(getResources().getString(R.string.dialog_do_not_save));
                //Change button save text
                buttonPositive.setText(getResources().getString(R.string.dialog_save));
                //Listeners
                buttonNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Save temporary password
                        SocketUtils.tmpPassword = editTextInput.getText().toString();
                        //Clear edit text
                        editTextInput.setText("");
                        //Reset edit type to normal text
                        editTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        editTextInput.setHint(getResources().getString(R.string.communication_content_hint_input));
                        //Disable send command button
                        disableImageViewSendCommand();

                        //Handle ssh unsaved password communication
                        handleSshUnsavedPasswordCommunication();

                        //Dismiss dialog
                        dialog.dismiss();
                    }
                });
                buttonPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //Save password
                        CommunicationActivity.this.communication.setPassword(editTextInput.getText().toString());
                        //Clear edit text
                        editTextInput.setText("");
                        //Reset edit type to normal text
                        editTextInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        editTextInput.setHint(getResources().getString(R.string.communication_content_hint_input));
                        //Disable send command button
                        disableImageViewSendCommand();

                        //Handle ssh unsaved password communication
                        handleSshUnsavedPasswordCommunication();

                        //Dismiss dialog
                        dialog.dismiss();
                    }
                });
                //Set cancelable
                dialog.setCancelable(false);
                //show dialog
                dialog.show();
            }
        });
    }

    private void handleSshUnsavedPasswordCommunication() {
        // The loading dialog is created before the connect trigger, so the loadHandler and
        // didConnect broadcasts find a dialog to update and dismiss.
        throwDialogLoading();
        SocketUtils.trigSocketService(CommunicationActivity.this, communication, "connect", null);
    }

    private void enableImageViewSendCommand() {
        // Enabled state and tint always change together, so a disabled send button also looks
        // disabled.
        imageViewSend.setEnabled(true);
        imageViewSend.setColorFilter(ThemeManager.getXmlAttrColor(this, R.attr.colorSecondaryVariant));
    }

    private void disableImageViewSendCommand() {
        imageViewSend.setEnabled(false);
        imageViewSend.setColorFilter(getColor(R.color.colorDisabled));
    }

    private void enableViewEdit(TextView view) {
        // Gives a bubble the editing colours; disableViewEdit restores them from the message
        // origin.
        view.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getXmlAttrColor(this, R.attr.colorChatBubbleEditing)));
        view.setTextColor(ThemeManager.getXmlAttrColor(this, R.attr.colorOnChatBubbleEditing));
    }

    private void disableViewEdit(TextView view, CMessage cMessage) {
        // Only client and server origins are restored; a bubble of any other origin keeps the
        // editing colours.
        if (cMessage.getOrigin().equals(CMessage.originClient)) {
            view.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getXmlAttrColor(this, R.attr.colorChatBubbleOutcome)));
            view.setTextColor(ThemeManager.getXmlAttrColor(this, R.attr.colorOnChatBubbleOutcome));
        } else if (cMessage.getOrigin().equals(CMessage.originServer)) {
            view.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getXmlAttrColor(this, R.attr.colorChatBubbleIncome)));
            view.setTextColor(ThemeManager.getXmlAttrColor(this, R.attr.colorOnChatBubbleIncome));
        }
    }

    /**
     * Restores the non-selection toolbar: address title, back arrow, the connect item matching the
     * connected flag, and archive, with copy and remove hidden.
     */
    private void onChangeMenuDefault() {
        //Title
        MenuManager.onChangeToolbarTitle(this, communication.getFullAddress());
        MenuManager.hideOption(mMenu, R.id.action_copy);
        MenuManager.hideOption(mMenu, R.id.action_remove);
        MenuManager.setHomeOptionIcon(this, R.drawable.ic_arrow_back_black_24dp, ThemeManager.getXmlAttrColor(CommunicationActivity.this, R.attr.colorOnPrimary));
        MenuManager.showToolbarTitle(CommunicationActivity.this);

        if (communication.isConnected()) {
            enableMenuConnected(mMenu);
        } else {
            enableMenuDisconnected(mMenu);
        }

        MenuManager.showOption(mMenu, R.id.action_archive);
    }

    /**
     * Switches the toolbar to selection mode: a close icon replaces the back arrow, the legend
     * shows the selected count, and connect and archive give way to copy and remove.
     */
    private void onChangeMenuEdit() {
        //Legend
        MenuManager.onChangeToolbarLegend(this, String.valueOf(editingcMessageList.size()));
        MenuManager.hideOption(mMenu, R.id.action_disconnected);
        MenuManager.hideOption(mMenu, R.id.action_connected);
        MenuManager.hideOption(mMenu, R.id.action_archive);
        MenuManager.setHomeOptionIcon(this, R.drawable.ic_close_black_24dp, ThemeManager.getXmlAttrColor(this, R.attr.colorSecondaryVariant));
        MenuManager.showHomeOption(this);
        MenuManager.setOptionIcon(this, mMenu, R.id.action_copy, R.drawable.ic_content_copy_black_24dp, ThemeManager.getXmlAttrColor(this, R.attr.colorSecondaryVariant));
        MenuManager.showOption(mMenu, R.id.action_copy);
        MenuManager.setOptionIcon(this, mMenu, R.id.action_remove, R.drawable.ic_delete_black_24dp, ThemeManager.getXmlAttrColor(this, R.attr.colorSecondaryVariant));
        MenuManager.showOption(mMenu, R.id.action_remove);
    }

    /**
     * Copy is offered only for exactly one message. For example, size 1 shows copy, while 2 or 3
     * hide it; remove stays visible for any size.
     */
    private void updateMenuTitleEdit(int selectedSize) {
        //Legend
        MenuManager.onChangeToolbarLegend(this, String.valueOf(selectedSize));
        if (selectedSize == 1) {
            MenuManager.showOption(mMenu, R.id.action_copy);
        } else {
            MenuManager.hideOption(mMenu, R.id.action_copy);
        }
    }

    /**
     * Clears all selection state before redrawing, so getView rebuilds every bubble without
     * editing tint; isEdit true keeps the current scroll position.
     */
    private void resetMenu() {
        //Reset edit attributes if set
        editing = false;
        isAlreadySelected = false;
        editingcMessageList = null;
        //Change menu
        MenuManager.onChangeToolbarTitle(this, "");
        onChangeMenuDefault();
        //Update listView
        updateListViewExchanges(communication, true);
    }

    /**
     * Walks the exchanges in key order, keeps each client message value once at its first
     * occurrence, and then reverses the list. For example, sends "ls", "pwd", "ls" collect as
     * ["ls", "pwd"] and display as ["pwd", "ls"], so a repeated command is ranked by its earliest
     * use.
     */
    private List<String> getCommandsHistory() {
        List<String> commandsHistory = new ArrayList<>();

        //Communication
        Map<Long, List<CMessage>> communicationExchanges = communication.getExchanges();
        if (communicationExchanges != null && communicationExchanges.size() > 0) {
            //Exchanges
            List<CMessage> messages;
            //Iterate main object
            for (Map.Entry<Long, List<CMessage>> cExchanges : communicationExchanges.entrySet()) {
                //Exchanges
                messages = cExchanges.getValue();
                //Check exchanges
                if (messages.size() > 0) {
                    //iterate exchanges
                    for (CMessage cMessage : messages) {
                        //Origin client
                        String origin = cMessage.getOrigin();

                        if (origin.equals(CMessage.originClient) && !commandsHistory.contains(cMessage.getValue())) {
                            //Add value
                            commandsHistory.add(cMessage.getValue());
                        }
                    }
                }
            }
        }

        // Reversing puts commands from later exchanges first; a list of zero or one entries is
        // returned as is.
        if (commandsHistory.size() > 1) {
            Collections.reverse(commandsHistory);
        }

        return commandsHistory;
    }


    /**
     * Menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept before inflating, because the menu helpers used later by the receiver and the
        // selection handlers all act on this field.
        mMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_communication, menu);
        // Without a loaded communication the inflated menu is left as it is; otherwise the connect
        // item follows the connected flag and the archive item's title follows the status.
        if (checkIntent()) {
            //Connected?
            if (communication.isConnected()) {
                enableMenuConnected(menu);
            } else {
                enableMenuDisconnected(menu);
            }
            //Set title
            if (communication.getStatus().equals(Communication.statusDefault)) {
                MenuManager.setOptionTitle(menu, R.id.action_archive, getResources().getString(R.string.action_archive));
            } else {
                MenuManager.setOptionTitle(menu, R.id.action_archive, getResources().getString(R.string.action_unarchive));
            }
            MenuManager.showOption(menu, R.id.action_archive);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_remove: {
                // Remove is ignored when nothing is selected; otherwise a confirmation dialog
                // shows the count.
                if(editingcMessageList != null && editingcMessageList.size() > 0){
                    // The confirmed selection, which onStop's resetMenu may clear while the dialog is open.
                    final List<CMessage> selectedcMessageList = editingcMessageList;
                    final Dialog dialog = new Dialog(this);
                    dialog.setContentView(R.layout.dialog_text_view);
                    //Controllers
                    TextView textViewTitle = dialog.findViewById(R.id.text_view_title);
                    TextView textViewLegend = dialog.findViewById(R.id.text_view_legend);
                    Button buttonNegative = dialog.findViewById(R.id.button_negative);
                    Button buttonPositive = dialog.findViewById(R.id.button_positive);
                    //Legend
                    String s = (editingcMessageList.size() > 1) ? "messages" : "message";
                    //Update title
                    textViewTitle.setText("Remove " + editingcMessageList.size() + " " + s);
                    //Update legend
                    textViewLegend.setText(getResources().getString(R.string.warning_legend_irreversible_action));
                    //Change button cancel text
                    buttonNegative.setText(getResources().getString(R.string.dialog_cancel));
                    //Change button ok text
                    buttonPositive.setText(getResources().getString(R.string.dialog_ok));

                    buttonNegative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    buttonPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            List<CMessage> exchanges;
                            int sizeBefore, sizeAfter;
                            // Removal uses the iterator, so entries that end up empty can be
                            // dropped from the map while it is being walked.
                            for (Iterator<Map.Entry<Long, List<CMessage>>> it = communicationExchanges.entrySet().iterator(); it.hasNext(); ) {
                                // Map.Entry links key-value pair.
                                Map.Entry<Long, List<CMessage>> entry = it.next();

                                Long timestamp = entry.getKey();
                                exchanges = entry.getValue();

                                // Entries keyed 0 or holding a null list are left unchanged.
                                if(timestamp != 0 && exchanges != null){
                                    sizeBefore = exchanges.size();
                                    // removeAll matches the selected messages by equals; comparing
                                    // sizes before and after tells whether this exchange held any
                                    // of them.
                                    exchanges.removeAll(selectedcMessageList);
                                    sizeAfter = exchanges.size();

                                    if(sizeAfter == sizeBefore){
                                        continue;
                                    }else{
                                        if(exchanges.size() == 0){
                                            // An exchange left with no messages is removed
                                            // entirely, so no empty row remains in the list.
                                            it.remove();
                                        }else{
                                            // Writes the shortened list back under the same key;
                                            // since that key already exists, the map's structure
                                            // does not change during iteration.
                                            communicationExchanges.put(timestamp, exchanges);
                                        }
                                    }
                                }
                            }

                            //Update communication
                            communication.setExchanges(communicationExchanges);

                            //Update static list
                            Database.updateCommunication(communication.getId(), communication);

                            //Update listView
                            updateListViewExchanges(communication, true);
                            resetMenu();
                            dialog.dismiss();
                        }
                    });

                    // Back or an outside touch closes the dialog without removing anything.
                    dialog.setCancelable(true);
                    dialog.show();
                }

                return true;
            }
            case R.id.action_copy: {
                // Copy acts only when exactly one message is selected, matching the menu's rule
                // that shows copy for a single selection.
                if (editingcMessageList != null && editingcMessageList.size() == 1) {
                    CMessage message = editingcMessageList.get(0);

                    if (message != null) {
                        String textToCopy = message.getValue();

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("label", textToCopy);

                        if (clipboard != null) {
                            clipboard.setPrimaryClip(clip);
                            // Selection mode ends only when a clipboard service was found and the
                            // text copied.
                            resetMenu();
                        }
                    }
                }
                return true;
            }
            case R.id.action_archive: {
                // Toggles between the default and archived status, persists it through Database,
                // and closes the screen.
                if (communication.getStatus().equals(Communication.statusDefault)) {
                    //archive communication
                    communication.setStatus(Communication.statusArchived);
                    //Update static list
                    Database.updateCommunication(communication.getId(), communication);
                } else {
                    //unarchive communication
                    communication.setStatus(Communication.statusDefault);
                    //Update static list
                    Database.updateCommunication(communication.getId(), communication);
                }

                //Back up
                finish();

                return true;
            }
            case R.id.action_connected: {
                // The connected item disconnects; the menu and controls change only when the
                // resulting didDisconnect broadcast arrives.
                SocketUtils.trigSocketService(this, communication, "disconnect", null);
                return true;
            }
            case R.id.action_disconnected: {
                //Handle connection
                handleConnection(communication);
                return true;
            }
            case android.R.id.home: {
                // Home shows a close icon during selection and clears the selection; otherwise it
                // behaves like back, which then finishes because editing is false.
                if(editing){
                    resetMenu();
                }else{
                    onBackPressed();
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Adapter
     */

    public class AdapterManagerExchanges extends BaseAdapter {
        //Context
        private Context context;

        //Objects
        private Communication communication;
        /**
         * Each row is one exchange entry, in the map's key order. The adapter fills this list from
         * the map's entry set, so setmCommunicationExchanges must be called whenever the map
         * changes.
         */
        private final ArrayList<Map.Entry<Long, List<CMessage>>> mCommunicationExchanges;
        private LayoutInflater inflater;

        /**
         * Captures the entries of the map given at creation; later changes to the map reach the
         * rows only through setmCommunicationExchanges.
         */
        AdapterManagerExchanges(Context context, Communication communication, Map<Long, List<CMessage>> mCommunicationExchanges) {
            this.context = context;
            this.communication = communication;
            this.mCommunicationExchanges = new ArrayList<>();
            this.mCommunicationExchanges.addAll(mCommunicationExchanges.entrySet());
            this.inflater = LayoutInflater.from(context);
        }

        public Context getContext() {
            return context;
        }

        public Communication getCommunication() {
            return communication;
        }

        @Override
        public int getCount() {
            return mCommunicationExchanges.size();
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so the list cannot tell rows apart by id.
            return 0;
        }

        @Override
        public Map.Entry<Long, List<CMessage>> getItem(int i) {
            return mCommunicationExchanges.get(i);
        }

        /**
         * Replaces the row entries in place, so the list passed in at construction is no longer
         * used.
         */
        private void setmCommunicationExchanges(Map<Long, List<CMessage>> communicationExchanges) {
            this.mCommunicationExchanges.clear();
            this.mCommunicationExchanges.addAll(communicationExchanges.entrySet());
        }

        /**
         * Formats the timestamp of the exchange's last message. A null entry or an empty message
         * list formats timestamp 0.
         */
        private String getTimeLastValueInList(Map.Entry<Long, List<CMessage>> exchanges) {
            //Last timestamp
            long timestamp = 0L;

            if (exchanges != null) {
                //List of messages
                List<CMessage> messages = exchanges.getValue();

                if (messages != null && messages.size() > 0) {
                    timestamp = messages.get(messages.size() - 1).getTimestamp();
                }
            }

            return DateUtils.getTimeFromTimeStamp(timestamp);
        }

        @Override
        public View getView(int i, View view, final ViewGroup viewGroup) {
            Map.Entry<Long, List<CMessage>> exchanges = getItem(i);

            if (exchanges != null) {
                //Timestamp
                long timestamp = exchanges.getKey();

                //Exchanges
                final CMessage[] messages = exchanges.getValue().toArray(new CMessage[0]);

                inflater = LayoutInflater.from(viewGroup.getContext());
                //Root
                view = inflater.inflate(R.layout.layout_list_view_exchange, viewGroup, false);

                //First line
                TextView textViewStrip = view.findViewById(R.id.text_view_strip_new_communication);
                // The strip is hidden on every exchange row.
                textViewStrip.setVisibility(View.GONE);

                //Second line
                TextView textViewDateTime = view.findViewById(R.id.text_view_date_time_exchange);
                String date = DateUtils.getDateTimeFromTimeStamp(timestamp);
                textViewDateTime.setText(date);

                //Exchanges
                LinearLayout linearLayout = view.findViewById(R.id.linear_layout_exchange);

                //Layouts
                View messageView;
                for (int index = 0; index < messages.length; index++) {
                    final CMessage cMessage = messages[index];
                    // A placeholder that the client and server cases replace; a message of any
                    // other origin adds this empty View.
                    messageView = new View(getContext());

                    // Bubble shape follows neighbours of the same origin. For example, client,
                    // client, client, server gives client top, middle and bottom, then server top;
                    // a lone client between server messages stays top.
                    switch (cMessage.getOrigin().toLowerCase()) {
                        case "client": {
                            messageView = inflater.inflate(R.layout.layout_list_view_message_outcoming, viewGroup, false);

                            TextView textViewMessageOutComing = messageView.findViewById(R.id.text_view_message_out_coming);

                            //Check if is start of sequence
                            if (index == 0) {
                                textViewMessageOutComing.setBackground(getContext().getDrawable(R.drawable.bubble_outcoming_top));
                            } else {
                                //Check if previous origin was client
                                if (messages[index - 1].getOrigin().equals("client")) {
                                    //check if next exist
                                    if (index + 1 < messages.length) {
                                        //check if next origin is client
                                        if (messages[index + 1].getOrigin().equals("client")) {
                                            textViewMessageOutComing.setBackground(getContext().getDrawable(R.drawable.bubble_outcoming_middle));
                                        } else {
                                            textViewMessageOutComing.setBackground(getContext().getDrawable(R.drawable.bubble_outcoming_bottom));
                                        }
                                    } else {
                                        textViewMessageOutComing.setBackground(getContext().getDrawable(R.drawable.bubble_outcoming_bottom));
                                    }
                                } else {
                                    textViewMessageOutComing.setBackground(getContext().getDrawable(R.drawable.bubble_outcoming_top));
                                }
                            }

                            // Selection is matched by timestamp, so a redrawn bubble stays tinted
                            // when any selected message shares its timestamp.
                            if (editing) {
                                if (editingcMessageList != null && editingcMessageList.size() > 0) {
                                    for (CMessage message : editingcMessageList) {
                                        if (cMessage.getTimestamp() == message.getTimestamp()) {
                                            enableViewEdit(textViewMessageOutComing);
                                        }
                                    }
                                }
                            }

                            //set text
                            textViewMessageOutComing.setText(cMessage.getValue());

                            //Set onLongClickListener
                            textViewMessageOutComing.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    if (!editing) {
                                        editing = true;

                                        //Lists
                                        if (editingcMessageList == null) {
                                            editingcMessageList = new ArrayList<>();
                                        }

                                        //Controllers
                                        editingcMessageList.add(cMessage);
                                        enableViewEdit(textViewMessageOutComing);
                                        onChangeMenuEdit();

                                        //Update menu title
                                        updateMenuTitleEdit(editingcMessageList.size());
                                    }
                                    return true;
                                }
                            });

                            //Set onClickListener
                            textViewMessageOutComing.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (editing) {
                                        //Iterate editing list
                                        if (editingcMessageList != null && editingcMessageList.size() > 0) {
                                            for (CMessage message : editingcMessageList) {
                                                //If is removing current element
                                                if (message.getTimestamp() == cMessage.getTimestamp()) {
                                                    isAlreadySelected = true;
                                                }
                                            }
                                        }

                                        if (isAlreadySelected) {
                                            //Remove value
                                            if (editingcMessageList != null) {
                                                editingcMessageList.remove(cMessage);

                                                // Emptying the selection returns the toolbar to its
                                                // default state but leaves the list as an empty
                                                // object instead of null.
                                                if (editingcMessageList.size() == 0) {
                                                    editing = false;
                                                    onChangeMenuDefault();
                                                } else {
                                                    //Update menu title
                                                    updateMenuTitleEdit(editingcMessageList.size());
                                                }

                                                // isAlreadySelected is a per-tap scratch flag. It is cleared
                                                // here so the next tap starts from false.
                                                isAlreadySelected = false;
                                            }

                                            disableViewEdit(textViewMessageOutComing, cMessage);

                                        } else {
                                            //Add value
                                            //Lists
                                            if (editingcMessageList == null) {
                                                editingcMessageList = new ArrayList<>();
                                            }

                                            editingcMessageList.add(cMessage);
                                            enableViewEdit(textViewMessageOutComing);

                                            //Controllers
                                            updateMenuTitleEdit(editingcMessageList.size());
                                        }
                                    }
                                }
                            });
                            break;
                        }
                        case "server": {
                            messageView = inflater.inflate(R.layout.layout_list_view_message_incoming, viewGroup, false);

                            //Controllers
                            //Relative Layout
                            RelativeLayout relativeLayoutIcon = messageView.findViewById(R.id.relative_layout_icon);
                            //Icon
                            ImageView imageViewIcon = messageView.findViewById(R.id.image_view_icon);
                            //Letter
                            TextView textViewIcon = messageView.findViewById(R.id.text_view_icon);
                            //Message incoming
                            TextView textViewMessageIncoming = messageView.findViewById(R.id.text_view_message_incoming);

                            //Set color
                            relativeLayoutIcon.setBackgroundTintList(ColorStateList.valueOf(CommunicationManager.getColorCode(getCommunication(), getContext())));

                            // The avatar shows a storage icon when CommunicationManager reports a
                            // special first character, and otherwise the first character of the
                            // url as a letter.
                            if (CommunicationManager.isFirstCharSpecialChar(getCommunication())) {
                                textViewIcon.setVisibility(View.GONE);
                                imageViewIcon.setVisibility(View.VISIBLE);
                                //Set icon
                                imageViewIcon.setImageResource(R.drawable.ic_storage_black_24dp);
                            } else {
                                imageViewIcon.setVisibility(View.GONE);
                                textViewIcon.setVisibility(View.VISIBLE);
                                //Set letter
                                textViewIcon.setText(getCommunication().getUrl().substring(0, 1));
                            }

                            //check if is start to sequence
                            if (index == 0) {
                                textViewMessageIncoming.setBackground(getContext().getDrawable(R.drawable.bubble_incoming_top));
                            } else {
                                //check if previous origin was server
                                if (messages[index - 1].getOrigin().equals("server")) {
                                    //check if next exist
                                    if (index + 1 < messages.length) {
                                        //check if next origin is server
                                        if (messages[index + 1].getOrigin().equals("server")) {
                                            textViewMessageIncoming.setBackground(getContext().getDrawable(R.drawable.bubble_incoming_middle));
                                        } else {
                                            textViewMessageIncoming.setBackground(getContext().getDrawable(R.drawable.bubble_incoming_bottom));
                                        }
                                    } else {
                                        textViewMessageIncoming.setBackground(getContext().getDrawable(R.drawable.bubble_incoming_bottom));
                                    }
                                } else {
                                    textViewMessageIncoming.setBackground(getContext().getDrawable(R.drawable.bubble_incoming_top));
                                }
                            }

                            // Same timestamp matching as client bubbles, so selected server
                            // messages keep their tint across redraws.
                            if (editing) {
                                if (editingcMessageList != null && editingcMessageList.size() > 0) {
                                    for (CMessage message : editingcMessageList) {
                                        if (cMessage.getTimestamp() == message.getTimestamp()) {
                                            enableViewEdit(textViewMessageIncoming);
                                        }
                                    }
                                }
                            }

                            //set text
                            textViewMessageIncoming.setText(cMessage.getValue());

                            //Set onLongClickListener
                            textViewMessageIncoming.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    if (!editing) {
                                        editing = true;

                                        //Lists
                                        if (editingcMessageList == null) {
                                            editingcMessageList = new ArrayList<>();
                                        }

                                        //Controllers
                                        editingcMessageList.add(cMessage);
                                        enableViewEdit(textViewMessageIncoming);
                                        onChangeMenuEdit();

                                        //Update menu title
                                        updateMenuTitleEdit(editingcMessageList.size());
                                    }
                                    return true;
                                }
                            });

                            //Set onClickListener
                            textViewMessageIncoming.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (editing) {
                                        //Iterate editing list
                                        if (editingcMessageList != null && editingcMessageList.size() > 0) {
                                            for (CMessage message : editingcMessageList) {
                                                //If is removing current element
                                                if (message.getTimestamp() == cMessage.getTimestamp()) {
                                                    isAlreadySelected = true;
                                                }
                                            }
                                        }

                                        if (isAlreadySelected) {
                                            //Remove value
                                            if (editingcMessageList != null) {
                                                editingcMessageList.remove(cMessage);

                                                if (editingcMessageList.size() == 0) {
                                                    editing = false;
                                                    onChangeMenuDefault();
                                                } else {
                                                    //Update menu title
                                                    updateMenuTitleEdit(editingcMessageList.size());
                                                }

                                                isAlreadySelected = false;
                                            }

                                            disableViewEdit(textViewMessageIncoming, cMessage);
                                        } else {
                                            //Add value
                                            //Lists
                                            if (editingcMessageList == null) {
                                                editingcMessageList = new ArrayList<>();
                                            }

                                            editingcMessageList.add(cMessage);
                                            enableViewEdit(textViewMessageIncoming);

                                            //Controllers
                                            updateMenuTitleEdit(editingcMessageList.size());
                                        }
                                    }
                                }
                            });
                            break;
                        }
                    }

                    // The avatar is shown only on the last server message of a consecutive run.
                    // For example, server, server, client hides the first avatar with INVISIBLE,
                    // which keeps its space, and shows the second.
                    if (cMessage.getOrigin().equals(CMessage.originServer)) {
                        //Check if is start or middle start ending element
                        if (index + 1 < messages.length && messages[index + 1].getOrigin().equals(messages[index].getOrigin())) {
                            //Icon
                            RelativeLayout relativeLayoutIcon = messageView.findViewById(R.id.relative_layout_icon);
                            if (relativeLayoutIcon != null) {
                                relativeLayoutIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    // A message whose origin differs from the previous one gets a top margin,
                    // separating client and server runs; the first message of an exchange keeps
                    // the layout's own params.
                    if (index > 0 && (!messages[index - 1].getOrigin().equals(messages[index].getOrigin()))) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.topMargin = DimensManager.getPxFromDp(getContext(), DimensManager.tertiaryDimen);
                        messageView.setLayoutParams(layoutParams);
                    }

                    //Check if is end of list
                    if (index == messages.length - 1) {
                        //Layout date time
                        LinearLayout linearLayoutDateTimeMessage = messageView.findViewById(R.id.linear_layout_date_time_last_content_in_list);
                        TextView textViewDateTimeMessage = messageView.findViewById(R.id.text_view_date_time_last_content_in_list);

                        //Set visibility
                        linearLayoutDateTimeMessage.setVisibility(View.VISIBLE);

                        //Set text
                        String time = getTimeLastValueInList(exchanges);
                        textViewDateTimeMessage.setText(time);
                    }

                    //is seen?
                    if (!cMessage.isSeen()) {
                        //Mark as read
                        cMessage.setSeen(true);
                        Database.updateExchange(getCommunication().getId(), cMessage.getTimestamp(), cMessage);
                    }

                    //Add linear layout
                    linearLayout.addView(messageView);
                }
            }

            return view;
        }
    }
}
