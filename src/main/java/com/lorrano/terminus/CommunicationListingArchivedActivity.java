/*
 * Shows the archived communications from Database in a sorted ListView and lets the user open one,
 * or select several and unarchive or permanently delete them. A long press puts the screen into
 * selection mode, where taps toggle rows and the toolbar swaps to a count with unarchive and
 * remove options. The activity and its inner adapter share the selection state: editing,
 * editingCommunicationList and isAlreadySelected. The adapter's click listeners write that state,
 * and the menu handlers, back handling and onStop read it and end selection mode through
 * resetMenu. The list is rebuilt from the database on each restart. The scroll position is saved
 * in onStop and reapplied after that rebuild, and a broadcast receiver registered between onStart
 * and onStop redraws rows when data arrives.
 */
package com.lorrano.terminus;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrano.terminus.Classes.Communication;
import com.lorrano.terminus.Classes.CommunicationManager;
import com.lorrano.terminus.Classes.Database;
import com.lorrano.terminus.Classes.DialogManager;
import com.lorrano.terminus.Classes.MenuManager;
import com.lorrano.terminus.Classes.ThemeManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommunicationListingArchivedActivity extends AppCompatActivity {

    /**
     * Log tag; the broadcast receiver appends ".SocketServiceReceiver" to it.
     */
    public static String TAG = "CommunicationListingArchivedActivity";

    /**
     * A new receiver is created in each onStart and unregistered in onStop, so one registration is
     * live while the activity is started.
     */
    private SocketServiceReceiver socketServiceReceiver;

    /**
     * Set in onCreateOptionsMenu; the MenuManager show and hide calls read it, so they rely on the
     * options menu having been created.
     */
    private Menu mMenu;

    /**
     * Remembers whether elevation is on, so the scroll listener enables it once per change instead
     * of on every scroll event.
     */
    private boolean isSetToolbarElevation;
    /**
     * True while selection mode is on. A long press sets it; resetMenu, or tapping off the last
     * selected row, clears it. While it is true, back, home and onStop leave selection mode
     * instead of navigating.
     */
    private boolean editing;
    private boolean isAlreadySelected = false;
    /**
     * Loaded and sorted from the database; the adapter is given this same list object, so removals
     * here reach the rows without copying.
     */
    private ArrayList<Communication> communicationArrayList;
    /**
     * Selected communications; null outside selection mode because resetMenu nulls it, and created
     * lazily on the first selection.
     */
    private List<Communication> editingCommunicationList;

    private RelativeLayout layoutEmptyData;
    private ListView listViewCommunicationsAdvanced;

    private AdapterManagerCommunicationsAdvanced adapterManagerCommunicationsAdvanced;
    /**
     * positionScroll is the first visible row index and positionFromTop that row's pixel offset; a
     * positionScroll of 0 is read as nothing to restore.
     */
    private int positionScroll, positionFromTop;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that entering or leaving selection mode can show or hide the unarchive and
        // remove options.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu_communication_listing_archived, menu);
        MenuManager.enableBackButton(CommunicationListingArchivedActivity.this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // In selection mode onChangeMenuEdit shows a close icon here, so the home button
                // cancels the selection rather than leaving the screen.
                if (editing) {
                    resetMenu();
                }
                else {
                    this.onBackPressed();
                }
                return true;

            case R.id.action_unarchive:
                // Each selected communication gets the default status, is written back by id and
                // is dropped from the visible list. This needs editingCommunicationList to be set;
                // onChangeMenuEdit, which shows this option, only runs after a row has been added
                // to it.
                for (Communication editingCommunication : editingCommunicationList) {
                    editingCommunication.setStatus(Communication.statusDefault);
                    Database.updateCommunication(editingCommunication.getId(), editingCommunication);
                    communicationArrayList.remove(editingCommunication);
                    adapterManagerCommunicationsAdvanced.notifyDataSetChanged();
                }
                // resetMenu ends selection mode and redraws. When no rows remain, the list is
                // rebuilt from the database so the empty-data layout appears.
                resetMenu();
                if (communicationArrayList.size() == 0) {
                    onPostCreateListViewAdvancedCommunications();
                }
                return true;

            case R.id.action_remove:
                // With nothing selected the option does nothing and no dialog opens.
                if (editingCommunicationList != null && editingCommunicationList.size() > 0) {
                    // The confirmed selection, which onStop's resetMenu may clear while the dialog is open.
                    final List<Communication> selectedCommunicationList = editingCommunicationList;
                    final Dialog dialog = new Dialog(CommunicationListingArchivedActivity.this);
                    dialog.setContentView(R.layout.dialog_text_view);
                    TextView textViewTitle = dialog.findViewById(R.id.text_view_title);
                    TextView textViewLegend = dialog.findViewById(R.id.text_view_legend);
                    Button buttonNegative = dialog.findViewById(R.id.button_negative);
                    Button buttonPositive = dialog.findViewById(R.id.button_positive);
                    String itemRemoved = "communication";
                    // Pluralises the title: one row gives "Remove 1 communication", three give
                    // "Remove 3 communications".
                    if (editingCommunicationList.size() > 1) {
                        itemRemoved += "s";
                    }
                    textViewTitle.setText("Remove " + editingCommunicationList.size() + " " + itemRemoved);
                    textViewLegend.setText(getResources().getString(R.string.warning_legend_irreversible_action));
                    buttonNegative.setText(getResources().getString(R.string.dialog_cancel));
                    buttonPositive.setText(getResources().getString(R.string.dialog_ok));
                    buttonNegative.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    buttonPositive.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Each confirmed row is deleted from the database by id and removed
                            // from the visible list; the follow-up steps match the unarchive path.
                            for (Communication editingCommunication : selectedCommunicationList) {
                                Database.deleteCommunication(editingCommunication.getId());
                                communicationArrayList.remove(editingCommunication);
                                adapterManagerCommunicationsAdvanced.notifyDataSetChanged();
                            }
                            resetMenu();
                            if (communicationArrayList.size() == 0) {
                                onPostCreateListViewAdvancedCommunications();
                            }
                            dialog.dismiss();
                        }
                    });
                    // Being cancelable, back or a touch outside closes the dialog without
                    // deleting, just as the negative button does.
                    dialog.setCancelable(true);
                    dialog.show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreateControllers runs after this call, which receives the activity layout id, so the
        // views it looks up can be found.
        ThemeManager.onCreateTheme(CommunicationListingArchivedActivity.this, R.layout.activity_communication_listing_archived, getWindow());
        onCreateControllers();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // If either view is missing, neither the toolbar nor the list is set up and the adapter
        // stays null, which also makes onStart skip its reload.
        if (checkControllers()) {
            MenuManager.onCreateToolbar(CommunicationListingArchivedActivity.this, getResources().getString(R.string.communication_listing_archived_activity_title));
            // First load of the list. onPostCreate runs after the first onStart, so on that start
            // the adapter is still null and onStart's guard skips the reload.
            onPostCreateListViewAdvancedCommunications();
            onPostCreateListViewAdvancedCommunicationsFullScreen();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // set context
        Database.actualizeContext(CommunicationListingArchivedActivity.this);

        // initiate broadcast receiver filters
        onStartReceiver();

        // On later starts, such as returning from CommunicationActivity, the list is reloaded so
        // changes made elsewhere show. Because the reload builds a new adapter, the position saved
        // in onStop is reapplied afterwards.
        if (adapterManagerCommunicationsAdvanced != null && listViewCommunicationsAdvanced != null) {
            onPostCreateListViewAdvancedCommunications();
            if (positionScroll != 0) {
                onStartListViewLastPosition();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen drops any selection, so a return always starts outside selection
        // mode.
        if (editing) {
            resetMenu();
        }

        // unregister broadcast receiver
        onStopReceiver();

        if (listViewCommunicationsAdvanced != null && adapterManagerCommunicationsAdvanced != null) {
            // Only a visible list with rows is measured, because onStopListViewLastPosition reads
            // the top of child 0.
            if (listViewCommunicationsAdvanced.getVisibility() == View.VISIBLE && adapterManagerCommunicationsAdvanced.getCount() > 0) {
                onStopListViewLastPosition();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; a second press finishes the activity.
        if (editing) {
            resetMenu();
        }
        else {
            // Back button pressed
            finish();
        }
    } //on back

    /**
     * On a "didReceiveData" broadcast it redraws rows from the objects already in the list; it
     * does not query the database again.
     */
    private class SocketServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG + ".SocketServiceReceiver", "broadcast received, action = " + action);
            if(action != null) {
                if ("didReceiveData".equals(action)) {
                    adapterManagerCommunicationsAdvanced.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called from onStart and paired with onStopReceiver in onStop.
     */
    private void onStartReceiver() {
        // Register receiver used to receive data events
        socketServiceReceiver = new SocketServiceReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("didReceiveData");
        registerReceiver(socketServiceReceiver, filter);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is logged and ignored.
     */
    private void onStopReceiver() {
        // unregister receiver
        try {
            if (socketServiceReceiver != null) {
                unregisterReceiver(socketServiceReceiver);
            }
        }
        catch(IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void onCreateControllers() {
        layoutEmptyData = findViewById(R.id.layout_empty_data);
        listViewCommunicationsAdvanced = findViewById(R.id.list_view_communications_advanced);
    }

    private boolean checkControllers() {
        // True only when both views were found; all list setup depends on it.
        return ((layoutEmptyData != null) && (listViewCommunicationsAdvanced != null));
    }

    /**
     * Rebuilds from scratch: a new query, sort, adapter and scroll listener. It runs on first
     * creation, on each later onStart, and after unarchive or delete leaves no rows. The new
     * adapter shows the full list, so a filter set on the old adapter does not carry over.
     */
    private void onPostCreateListViewAdvancedCommunications() {
        // query all archived communications of the database
        communicationArrayList = (ArrayList<Communication>) Database.selectAllArchivedCommunications();
        // The order is whatever Communication's own comparison defines.
        Collections.sort(communicationArrayList);
        listViewCommunicationsAdvanced.setVisibility(View.VISIBLE);
        adapterManagerCommunicationsAdvanced = new AdapterManagerCommunicationsAdvanced(CommunicationListingArchivedActivity.this, communicationArrayList);
        listViewCommunicationsAdvanced.setAdapter(adapterManagerCommunicationsAdvanced);
        listViewCommunicationsAdvanced.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int scrollState) { }
            // Elevation follows the first row. With row 0 first and its top at -12 px, part way
            // scrolled, elevation turns on once; when that top is back at exactly 0, it turns off.
            // When a later row is first, neither branch runs and the last state stays.
            @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // No child means the list is empty or not laid out yet, so there is nothing to
                // measure.
                if (listViewCommunicationsAdvanced.getChildAt(0) != null) {
                    if (!isSetToolbarElevation &&
                            listViewCommunicationsAdvanced.getFirstVisiblePosition() == 0 &&
                            listViewCommunicationsAdvanced.getChildAt(0).getTop() != 0) {
                        MenuManager.enableToolbarElevation(CommunicationListingArchivedActivity.this);
                        isSetToolbarElevation = true;
                    }
                    else if (listViewCommunicationsAdvanced.getFirstVisiblePosition() == 0 && listViewCommunicationsAdvanced.getChildAt(0).getTop() == 0) {
                        MenuManager.disableToolbarElevation(CommunicationListingArchivedActivity.this);
                        isSetToolbarElevation = false;
                    }
                }
            }
        });

        // An empty result shows the empty-data layout with a list icon and the archived-empty
        // legend; otherwise the layout is hidden.
        if (communicationArrayList.size() != 0) {
            layoutEmptyData.setVisibility(View.GONE);
        }
        else {
            layoutEmptyData.setVisibility(View.VISIBLE);
            DialogManager.throwLayoutEmptyData(CommunicationListingArchivedActivity.this, R.drawable.ic_format_list_bulleted_black_24dp, R.string.communication_listing_archived_activity_empty_data_legend);
        }
    }

    private void onPostCreateListViewAdvancedCommunicationsFullScreen() {
        // Runs only from onPostCreate; later reloads replace just the adapter and keep what these
        // calls add to the list view.
        ThemeManager.onCreateListViewToolbarHeader(CommunicationListingArchivedActivity.this, listViewCommunicationsAdvanced, 0);
        ThemeManager.onCreateListViewNavigationBarFooter(CommunicationListingArchivedActivity.this, listViewCommunicationsAdvanced, 0);
    }

    /**
     * Keeps two views of the list: originalValues, the full set used for filtering, and
     * displayedValues, what the rows show. Both start as the list passed in, so until a filter
     * publishes, removals from that list reach the rows directly. Its click listeners read and
     * write the activity's selection fields.
     */
    private class AdapterManagerCommunicationsAdvanced extends BaseAdapter implements Filterable {

        private LayoutInflater inflater;
        private ArrayList<Communication> originalValues;
        private ArrayList<Communication> displayedValues;

        private AdapterManagerCommunicationsAdvanced(Context context, ArrayList<Communication> arrayList) {
            this.originalValues = arrayList;
            this.displayedValues = arrayList;
            inflater = LayoutInflater.from(context);
        }

        Context context;

        public Context getContext() {
            return context;
        }

        @Override public int getCount() {
            // Counts displayedValues, so after filtering only the matches are counted.
            return displayedValues.size();
        }

        @Override public Object getItem(int position) {
            // Returns the position rather than a Communication; the rows read displayedValues
            // directly.
            return position;
        } //get item

        @Override public long getItemId(int position) {
            return position;
        } //get item id

        private class ViewHolder {
            LinearLayout linearLayoutMain;
            RelativeLayout parentIcon;
            ImageView icon;
            TextView labelIcon;
            TextView label;
            TextView subLabel;
            TextView legend;
        }

        /**
         * Storage icon in place of the letter, used for rows whose first character counts as
         * special.
         */
        private void enableIcon(ImageView icon, TextView labelIcon) {
            labelIcon.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(R.drawable.ic_storage_black_24dp);
        } //enable icon

        private void enableLabel(ImageView icon, TextView labelIcon, String letter) {
            icon.setVisibility(View.GONE);
            labelIcon.setVisibility(View.VISIBLE);
            labelIcon.setText(letter);
        } //enable label

        /**
         * Selected look: a check icon in the on-secondary colour on a secondary-tinted circle. The
         * tint stays on a recycled view until it is overwritten, so getView resets it on every
         * bind.
         */
        private void enableEditing(ImageView icon, TextView labelIcon, RelativeLayout parentIcon) {
            labelIcon.setVisibility(View.GONE);
            icon.setVisibility(View.VISIBLE);
            parentIcon.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getXmlAttrColor(CommunicationListingArchivedActivity.this, R.attr.colorSecondary)));
            icon.setImageResource(R.drawable.ic_check_black_24dp);
            icon.setColorFilter(ThemeManager.getXmlAttrColor(CommunicationListingArchivedActivity.this, R.attr.colorOnSecondary), PorterDuff.Mode.SRC_IN);
        } //enable editing

        /**
         * Undoes enableEditing for a row that was tapped off. It restores the row's own colour and
         * the background-colour filter, then shows the storage icon or the first letter by the
         * same rule as getView.
         */
        private void disableEditing(ImageView icon, TextView labelIcon, RelativeLayout parentIcon, String letter, int color, Communication communication) {
            icon.setColorFilter(ThemeManager.getXmlAttrColor(CommunicationListingArchivedActivity.this, R.attr.colorBackground), PorterDuff.Mode.SRC_IN);
            icon.setVisibility(View.GONE);
            parentIcon.setBackgroundTintList(ColorStateList.valueOf(color));
            if (CommunicationManager.isFirstCharSpecialChar(communication)) {
                enableIcon(icon, labelIcon);
            } else {
                enableLabel(icon, labelIcon, letter);
            }
        } //disable editing

        @SuppressWarnings("squid:S3776")
        @Override public View getView(final int position, View view, ViewGroup parent) {
            // View holder pattern
            final ViewHolder viewHolder;
            // ListView reuses row views, so inflating and finding the children happen only for new
            // views; the results are cached in a ViewHolder tag.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.layout_list_view_communication, parent, false);
                viewHolder.linearLayoutMain = view.findViewById(R.id.linear_layout_main);
                viewHolder.parentIcon = view.findViewById(R.id.relative_layout_icon);
                viewHolder.icon = view.findViewById(R.id.image_view_icon);
                viewHolder.labelIcon = view.findViewById(R.id.text_view_icon);
                viewHolder.label = view.findViewById(R.id.text_view_label);
                viewHolder.subLabel = view.findViewById(R.id.text_view_sub_label);
                viewHolder.legend = view.findViewById(R.id.text_view_legend);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Each property below is set in both branches, because a recycled view still carries
            // the previous row's state, including a selection check.
            viewHolder.parentIcon.setBackgroundTintList(ColorStateList.valueOf(CommunicationManager.getColorCode(displayedValues.get(position), CommunicationListingArchivedActivity.this)));
            if (CommunicationManager.isFirstCharSpecialChar(displayedValues.get(position))) {
                viewHolder.labelIcon.setVisibility(View.GONE);
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageResource(R.drawable.ic_storage_black_24dp);
                viewHolder.icon.setColorFilter(ThemeManager.getXmlAttrColor(CommunicationListingArchivedActivity.this, R.attr.colorBackground), PorterDuff.Mode.SRC_IN);
            } else {
                // get label
                String letter = displayedValues.get(position).getUrl().substring(0, 1);
                viewHolder.icon.setVisibility(View.GONE);
                viewHolder.labelIcon.setVisibility(View.VISIBLE);
                viewHolder.labelIcon.setText(letter);
                viewHolder.labelIcon.setTextColor(ThemeManager.getXmlAttrColor(CommunicationListingArchivedActivity.this, R.attr.colorBackground));
            }

            viewHolder.label.setText(displayedValues.get(position).getFullAddress());
            viewHolder.subLabel.setText(CommunicationManager.getCommunicationContentLastTimestamp(displayedValues.get(position)));
            // Unseen exchanges make the label and legend bold, give the legend the accent colour
            // and allow it three lines; otherwise text is normal weight on one ellipsized line.
            if (CommunicationManager.isUnseenExchangeInCommunication(displayedValues.get(position))) {
                viewHolder.label.setTypeface(Typeface.DEFAULT_BOLD);
                viewHolder.legend.setTypeface(Typeface.DEFAULT_BOLD);
                viewHolder.legend.setTextColor(ThemeManager.getXmlAttrColor(CommunicationListingArchivedActivity.this, R.attr.colorOnBackgroundAccent));
                viewHolder.legend.setSingleLine(false);
                viewHolder.legend.setMaxLines(3);
                viewHolder.legend.setEllipsize(TextUtils.TruncateAt.END);
            }
            else {
                viewHolder.label.setTypeface(Typeface.DEFAULT);
                viewHolder.legend.setTypeface(Typeface.DEFAULT);
                viewHolder.legend.setTextColor(ThemeManager.getXmlAttrColor(CommunicationListingArchivedActivity.this, R.attr.colorOnBackground));
                viewHolder.legend.setSingleLine(true);
                viewHolder.legend.setMaxLines(1);
                viewHolder.legend.setEllipsize(TextUtils.TruncateAt.END);
            }
            viewHolder.legend.setText(CommunicationManager.getCommunicationContentLastValue(displayedValues.get(position)));

            // A long press starts selection mode with this row as the first pick; while selection
            // mode is already on it changes nothing. Returning true consumes the press, so the
            // click listener does not also fire.
            viewHolder.linearLayoutMain.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!editing) {
                        editing = true;
                        if (editingCommunicationList == null) {
                            editingCommunicationList = new ArrayList<>();
                        }
                        editingCommunicationList.add(displayedValues.get(position));
                        enableEditing(viewHolder.icon, viewHolder.labelIcon, viewHolder.parentIcon);
                        onChangeMenuEdit();
                        updateMenuTitleEdit(editingCommunicationList.size());
                    }
                    return true;
                }
            });
            // In selection mode a tap toggles this row, matched by id; outside it a tap opens the
            // communication.
            viewHolder.linearLayoutMain.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (editing) {
                        if (editingCommunicationList != null && editingCommunicationList.size() > 0) {
                            for (Communication editingCommunication : editingCommunicationList) {
                                if (editingCommunication.getId() == displayedValues.get(position).getId()) {
                                    // isAlreadySelected is a scratch flag shared across rows. It must be
                                    // set back to false after use (below and in resetMenu), or the
                                    // next tap would deselect instead of select.
                                    isAlreadySelected = true;
                                }
                            }
                        }

                        // Tapping off the last selected row leaves selection mode through
                        // onChangeMenuDefault, with the list emptied but not set to null;
                        // otherwise only the count is updated.
                        if (isAlreadySelected) {
                            // item already selected: deselect it
                            if (editingCommunicationList != null) {
                                editingCommunicationList.remove(displayedValues.get(position));
                                if (editingCommunicationList.size() == 0) {
                                    editing = false;
                                    onChangeMenuDefault();
                                }
                                else {
                                    updateMenuTitleEdit(editingCommunicationList.size());
                                }
                                isAlreadySelected = false;

                            }
                            // Restores the unselected look at once, without waiting for a redraw.
                            disableEditing(viewHolder.icon, viewHolder.labelIcon, viewHolder.parentIcon, displayedValues.get(position).getUrl().substring(0, 1),
                                    CommunicationManager.getColorCode(displayedValues.get(position), CommunicationListingArchivedActivity.this), displayedValues.get(position));
                        }
                        else {
                            // item not selected yet: select it
                            if (editingCommunicationList == null) {
                                editingCommunicationList = new ArrayList<>();
                            }
                            editingCommunicationList.add(displayedValues.get(position));
                            enableEditing(viewHolder.icon, viewHolder.labelIcon, viewHolder.parentIcon);
                            updateMenuTitleEdit(editingCommunicationList.size());
                        }
                    } else {
                        // not editing: open the communication
                        openCommunication(displayedValues.get(position).getId());
                    }
                }
            });

            // Reapplies the check to rows selected earlier, so a recycled or redrawn view still
            // shows the selection. Matching is by id: a row with id 7 shows checked while any
            // selected entry has id 7.
            if (editing && (editingCommunicationList != null && editingCommunicationList.size() > 0)) {
                for (Communication editingCommunication : editingCommunicationList) {
                    if (displayedValues.get(position).getId() == editingCommunication.getId()) {
                        enableEditing(viewHolder.icon, viewHolder.labelIcon, viewHolder.parentIcon);
                    }
                }
            }

            return view;
        } //get view

        /**
         * Matches on a case-insensitive prefix of the full address; a new Filter object is
         * returned on each call.
         */
        @Override public Filter getFilter() {
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override protected void publishResults(CharSequence charSequence, Filter.FilterResults filterResults) {
                    // Only displayedValues is replaced; originalValues keeps the full list for the
                    // next query.
                    displayedValues = (ArrayList<Communication>) filterResults.values;
                    if (displayedValues.size() != 0) {
                        layoutEmptyData.setVisibility(View.GONE);
                    }
                    else {
                        layoutEmptyData.setVisibility(View.VISIBLE);
                        DialogManager.throwLayoutEmptyData(CommunicationListingArchivedActivity.this, 0, R.string.communication_listing_activity_filter_no_results);
                    }
                    notifyDataSetChanged(); //refresh data
                }

                // Runs on Filter's worker thread. A null or empty query returns originalValues
                // itself; otherwise matches are copied into new Communication objects. For the
                // query "Ho", "HOST:22" lowercases to "host:22" and matches, while "myhost" does
                // not.
                @Override protected FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults results = new FilterResults();
                    ArrayList<Communication> arrayList = new ArrayList<>();
                    if (originalValues == null) {
                        originalValues = new ArrayList<>(displayedValues); //save the original values
                    }
                    if (charSequence == null || charSequence.length() == 0) {
                        results.count = originalValues.size();
                        results.values = originalValues;
                    }
                    else {
                        charSequence = charSequence.toString().toLowerCase();
                        for (int i = 0; i < originalValues.size(); i++) {
                            String data = originalValues.get(i).getFullAddress();
                            if (data.toLowerCase().startsWith(charSequence.toString())) {
                                Communication communication = new Communication(
                                        originalValues.get(i).getId(),
                                        originalValues.get(i).getUrl(),
                                        originalValues.get(i).getPort(),
                                        originalValues.get(i).getProtocol(),
                                        originalValues.get(i).getUsername(),
                                        originalValues.get(i).getPassword(),
                                        originalValues.get(i).getExchanges(),
                                        originalValues.get(i).getColorId(),
                                        originalValues.get(i).isConnected()
                                );
                                arrayList.add(communication);
                            }
                        }
                        results.count = arrayList.size();
                        results.values = arrayList;
                    }
                    return results;
                }
            };
        }

    }

    /**
     * Normal toolbar: the archived title, unarchive and remove hidden, and a back-arrow home icon
     * in the on-primary colour.
     */
    private void onChangeMenuDefault() {
        MenuManager.onChangeToolbarTitle(CommunicationListingArchivedActivity.this, getResources().getString(R.string.communication_listing_archived_activity_title));
        MenuManager.hideOption(mMenu, R.id.action_unarchive);
        MenuManager.hideOption(mMenu, R.id.action_remove);
        MenuManager.setHomeOptionIcon(CommunicationListingArchivedActivity.this, R.drawable.ic_arrow_back_black_24dp, ThemeManager.getXmlAttrColor(CommunicationListingArchivedActivity.this, R.attr.colorOnPrimary));
        MenuManager.showToolbarTitle(CommunicationListingArchivedActivity.this);
    }

    /**
     * Selection toolbar: the count as legend, a close icon on home, and unarchive and remove
     * shown. It reads editingCommunicationList.size(), so it must run after the first row is
     * added.
     */
    private void onChangeMenuEdit() {
        MenuManager.onChangeToolbarLegend(CommunicationListingArchivedActivity.this, String.valueOf(editingCommunicationList.size()));
        MenuManager.setHomeOptionIcon(CommunicationListingArchivedActivity.this, R.drawable.ic_close_black_24dp, ThemeManager.getXmlAttrColor(CommunicationListingArchivedActivity.this, R.attr.colorSecondaryVariant));
        MenuManager.showHomeOption(CommunicationListingArchivedActivity.this);
        MenuManager.setOptionIcon(CommunicationListingArchivedActivity.this, mMenu, R.id.action_unarchive, R.drawable.ic_unarchive_black_24dp, ThemeManager.getXmlAttrColor(CommunicationListingArchivedActivity.this, R.attr.colorSecondaryVariant));
        MenuManager.showOption(mMenu, R.id.action_unarchive);
        MenuManager.setOptionIcon(CommunicationListingArchivedActivity.this, mMenu, R.id.action_remove, R.drawable.ic_delete_black_24dp, ThemeManager.getXmlAttrColor(CommunicationListingArchivedActivity.this, R.attr.colorSecondaryVariant));
        MenuManager.showOption(mMenu, R.id.action_remove);
    }

    /**
     * Single exit from selection mode: it clears the flags and the selection, restores the toolbar
     * and redraws so check icons give way to letters or icons. The adapter must exist, which holds
     * whenever selection mode was entered.
     */
    private void resetMenu() {
        editing = false;
        isAlreadySelected = false;
        editingCommunicationList = null;
        MenuManager.onChangeToolbarTitle(CommunicationListingArchivedActivity.this, "");
        onChangeMenuDefault();
        adapterManagerCommunicationsAdvanced.notifyDataSetChanged();
    }

    /**
     * Only the count changes; a second selected row shows 2.
     */
    private void updateMenuTitleEdit(int listSize) {
        MenuManager.onChangeToolbarLegend(CommunicationListingArchivedActivity.this, String.valueOf(listSize));
    }

    /**
     * The id travels under the Communication.intent key.
     */
    private void openCommunication(int communicationId) {
        // When the user comes back from this screen, onStart reloads the list.
        Intent intent = new Intent(CommunicationListingArchivedActivity.this, CommunicationActivity.class);
        intent.putExtra(Communication.intent, communicationId);
        startActivity(intent);
    }

    private void onStopListViewLastPosition() {
        // Save ListView state
        positionScroll = listViewCommunicationsAdvanced.getFirstVisiblePosition();
        positionFromTop = listViewCommunicationsAdvanced.getChildAt(0).getTop();
    }

    private void onStartListViewLastPosition() {
        // Restore previous state (including selected item index and scroll position)
        listViewCommunicationsAdvanced.setSelectionFromTop(positionScroll, positionFromTop);
        // Reset so that a later start with nothing saved does not jump.
        positionScroll = 0;
    }

}
