/*
 * Lists the communications returned by Database.selectAllDefaultCommunications in a ListView, with
 * a search box that narrows the rows by address, a floating button that opens
 * CommunicationNewActivity, and a selection mode for archiving or deleting several rows at once.
 * onCreate finds the views, onPostCreate opens the database and builds the list, onStart reloads
 * the list and restores the saved scroll position, and onStop saves that position and leaves
 * selection mode. The activity and its adapter share state: communicationArrayList is also the
 * adapter's originalValues, and the editing flag with editingCommunicationList decides how each
 * row answers a click. A broadcast receiver redraws the rows when data arrives.
 */
package com.lorrano.terminus;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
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
import androidx.appcompat.widget.SearchView;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.lorrano.terminus.Classes.Communication;
import com.lorrano.terminus.Classes.CommunicationManager;
import com.lorrano.terminus.Classes.Database;
import com.lorrano.terminus.Classes.DialogManager;
import com.lorrano.terminus.Classes.DimensManager;
import com.lorrano.terminus.Classes.MenuManager;
import com.lorrano.terminus.Classes.SocketUtils;
import com.lorrano.terminus.Classes.ThemeManager;
import com.lorrano.terminus.Classes.UtilsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CommunicationListingActivity extends AppCompatActivity {

	/**
	 * Used as the log tag, and as the prefix of the receiver's log tag.
	 */
	public static String TAG = "CommunicationListingActivity";

	private Menu mMenu;

	/**
	 * Remembers whether the toolbar elevation is on, so that it is turned on once each time the
	 * list leaves the top and not on every scroll event.
	 */
	private boolean isSetToolbarElevation;
	/**
	 * True while selection mode is active. A long click sets it. resetMenu clears it, and so does
	 * deselecting the last selected row. While it is true, a row click toggles selection instead
	 * of opening the communication.
	 */
	private boolean editing;
	private boolean isAlreadySelected = false;

	/**
	 * The selected communications. It is null outside selection mode and is created on the first
	 * selection.
	 */
	private List<Communication> editingCommunicationList;

	private RelativeLayout layoutEmptyData;
	private ListView listViewCommunicationsAdvanced;
	
	/**
	 * Reloaded from the database on each rebuild, and passed to the adapter as originalValues.
	 * When no filter is active, displayedValues is this same list, so the second remove in the
	 * archive and delete loops finds nothing left to remove.
	 */
	private ArrayList<Communication> communicationArrayList;
	private AdapterManagerCommunicationsAdvanced adapterManagerCommunicationsAdvanced;
	
	private ExtendedFloatingActionButton extendedFloatingActionButton;
	
	/**
	 * scrollingDown and scrollingUp keep the button's last state, so that shrink and extend run
	 * once per change of direction. fittingListView is set while the saved position is restored,
	 * so the scroll that this restore causes does not resize the button.
	 */
	private boolean scrollingDown, scrollingUp, fittingListView;

	/* Last ListView position, kept in pair:
	 * the first visible position of the listview and the pixel offset from the top of the listview */

	private int positionScroll;
	private int positionFromTop;

	/**
	 * A new receiver is created on every onStart and unregistered in onStop.
	 */
	private SocketServiceReceiver socketServiceReceiver;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Kept so that onChangeMenuDefault and onChangeMenuEdit can show and hide items when the
		// selection changes.
		mMenu = menu;
		getMenuInflater().inflate(R.menu.menu_communication_listing, menu);

		SearchView searchViewAdvanced =  (SearchView) menu.findItem(R.id.action_search).getActionView();
		
		searchViewAdvanced.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves the submit to SearchView's default handling. Filtering
				// already happens on every change of the text.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText){
				// Each keystroke starts the adapter's filter. The filter runs the match in the
				// background and then swaps the displayed rows.
				if (adapterManagerCommunicationsAdvanced != null){
					adapterManagerCommunicationsAdvanced.getFilter().filter(newText);
				}
				return true;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case android.R.id.home:
				// In selection mode the home button shows a close icon (see onChangeMenuEdit), so
				// pressing it ends the selection.
				resetMenu();
				return true;
			case R.id.action_archive:
				// Each selected communication gets the archived status and is written to the
				// database, then leaves both in-memory lists. The rows are redrawn after every
				// removal.
				for (Communication communication : editingCommunicationList) {
					communication.setStatus(Communication.statusArchived);
					Database.updateCommunication(communication.getId(), communication);
					communicationArrayList.remove(communication);
					adapterManagerCommunicationsAdvanced.displayedValues.remove(communication);
					adapterManagerCommunicationsAdvanced.notifyDataSetChanged();
				}
				resetMenu();
				// When the last row goes, the list is rebuilt so that the empty-data layout
				// appears.
				if (communicationArrayList.size() == 0) {
					onPostCreateListViewAdvancedCommunications();
				}
				return true;
			case R.id.action_remove:

				if (editingCommunicationList != null && editingCommunicationList.size() > 0) {

					// The confirmed selection, which onStop's resetMenu may clear while the dialog is open.
					final List<Communication> selectedCommunicationList = editingCommunicationList;
					final Dialog dialog = new Dialog(this);
					dialog.setContentView(R.layout.dialog_text_view);

					TextView dialogTitle = dialog.findViewById(R.id.text_view_title);
					TextView dialogLegend = dialog.findViewById(R.id.text_view_legend);
					Button dialogButtonNegative = dialog.findViewById(R.id.button_negative);
					Button dialogButtonPositive = dialog.findViewById(R.id.button_positive);

					// The title is pluralised from the count: with 3 selected it reads "Remove 3
					// communications", and with 1 it reads "Remove 1 communication".
					String communicationName = editingCommunicationList.size() > 1 ? "communications" : "communication";
					dialogTitle.setText("Remove " + editingCommunicationList.size() + " " + communicationName);
					dialogLegend.setText(getResources().getString(R.string.warning_legend_irreversible_action));

                    dialogButtonNegative.setText(getResources().getString(R.string.dialog_cancel));
                    dialogButtonPositive.setText(getResources().getString(R.string.dialog_ok));

					dialogButtonNegative.setOnClickListener(new View.OnClickListener() {
					@Override
						public void onClick(View view) {
							dialog.dismiss();
					}
					});

					dialogButtonPositive.setOnClickListener(new View.OnClickListener() {
					@Override
						public void onClick(View view) {
							// Deletes from the database and from both lists the selection captured
							// when the dialog opened, then leaves selection mode and shows the
							// empty layout if nothing is left.
							for (Communication communication : selectedCommunicationList) {
								Database.deleteCommunication(communication.getId());
								communicationArrayList.remove(communication);
								adapterManagerCommunicationsAdvanced.displayedValues.remove(communication);
								adapterManagerCommunicationsAdvanced.notifyDataSetChanged();
							}
							resetMenu();
							if (communicationArrayList.size() == 0) {
								onPostCreateListViewAdvancedCommunications();
							}
							dialog.dismiss();
						}
					});

					// A cancelled or negative dialog leaves the selection and the menu unchanged.
					dialog.setCancelable(true);
					dialog.show();
				}

				return true;
			case R.id.action_archived:
				Intent intent = new Intent(this, CommunicationListingArchivedActivity.class);
				startActivity(intent);
				return true;
			case R.id.action_help_and_comments:
				final String appPackageName = getPackageName();
				// First tries the Play Store app through the market scheme. If no app handles that
				// scheme, startActivity throws ActivityNotFoundException and the web store page
				// opens instead.
				Uri uri = Uri.parse("market://details?id=" + appPackageName);
				Intent intentPlay = new Intent(Intent.ACTION_VIEW, uri);
				intentPlay.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					startActivity(intentPlay);
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
				}

				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The content view is installed through ThemeManager with this layout, so the view lookups
		// in onCreateControllers must come after this call.
		ThemeManager.onCreateTheme(this, R.layout.activity_communication_listing, this.getWindow());
		onCreateControllers();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Opens the database before the list below queries it.
		Database.initDatabase(this);

		SocketUtils.resetAsleepConnections();

		// The list and the toolbar are built only when all three views were found. Otherwise the
		// screen stays unpopulated.
		if (checkControllers()) {
			MenuManager.onCreateToolbar(this, getResources().getString(R.string.communication_listing_activity_title));
			onPostCreateControllers();
			// The adapter must exist before onPostCreateListViewFullScreen adds the header and
			// footer to the same ListView.
			onPostCreateListViewAdvancedCommunications();
			onPostCreateListViewFullScreen();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		Database.actualizeContext(this);

		onStartReceiver();

		// onStart runs before onPostCreate, so on the first start the adapter is still null and
		// the list is built in onPostCreate. On later returns, the list is reloaded so that it
		// shows changes made in other screens.
		if (adapterManagerCommunicationsAdvanced != null && listViewCommunicationsAdvanced != null) {
			onPostCreateListViewAdvancedCommunications();
			// A value of 0 means no position was saved, or that it was already restored. A saved
			// first position of 0 is therefore never restored, whatever its pixel offset.
			if (positionScroll != 0) {
				onStartListViewLastPosition();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Leaving the screen drops any selection, so the confirm dialog acts on the list it
		// captured when it opened.
		if (editing) {
			resetMenu();
		}

		onStopReceiver();

		// The position is saved only when the list is visible and has rows, because
		// onStopListViewLastPosition reads the first child view, which must exist.
		if (listViewCommunicationsAdvanced != null && adapterManagerCommunicationsAdvanced != null &&
				listViewCommunicationsAdvanced.getVisibility() == View.VISIBLE && adapterManagerCommunicationsAdvanced.getCount() > 0) {
			onStopListViewLastPosition();
		}
	}

	@Override
    public void onBackPressed() {
		// Back first leaves selection mode. Only a second press closes the activity.
		if (editing) {
			resetMenu();
		}
		else {
			finish();
		}
    }

	private void onStartReceiver() {
		socketServiceReceiver = new SocketServiceReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("didReceiveData");
        intentFilter.addAction("newCommunication");
        registerReceiver(socketServiceReceiver, intentFilter);
	}

	private void onStopReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. The exception is logged and ignored.
		try {
            if (socketServiceReceiver != null) {
                unregisterReceiver(socketServiceReceiver);
            }
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.toString());
        }
	}

	private void onCreateControllers() {
		layoutEmptyData = findViewById(R.id.layout_empty_data);
		listViewCommunicationsAdvanced = findViewById(R.id.list_view_communications_advanced);
		extendedFloatingActionButton = findViewById(R.id.extended_floating_action_button);
	}

	/**
	 * Confirms that the layout holds the empty-data layout, the list and the floating button
	 * before onPostCreate wires them.
	 */
	private boolean checkControllers() {
		return layoutEmptyData != null && listViewCommunicationsAdvanced != null && extendedFloatingActionButton != null;
	}

	private void onPostCreateControllers() {
	UtilsManager.closeSoftKeyboard(this, UtilsManager.getRootView(this));
		extendedFloatingActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CommunicationListingActivity.this, CommunicationNewActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Rebuilds from the database, re-sorts, and replaces the adapter and the scroll listener. The
	 * new adapter starts with the full list, and the new listener's last first-visible item starts
	 * at 0.
	 */
	private void onPostCreateListViewAdvancedCommunications() {
		communicationArrayList = (ArrayList<Communication>) Database.selectAllDefaultCommunications();

		// The order comes from Communication's own comparison.
		Collections.sort(communicationArrayList);

		listViewCommunicationsAdvanced.setVisibility(View.VISIBLE);
		adapterManagerCommunicationsAdvanced = new AdapterManagerCommunicationsAdvanced(this, communicationArrayList);
		listViewCommunicationsAdvanced.setAdapter(adapterManagerCommunicationsAdvanced);

		listViewCommunicationsAdvanced.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int mLastFirstVisibleItem;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any change of scroll state, such as a user touch, a fling or a return to idle,
				// ends the restore phase, so later scrolls again resize the button.
				fittingListView = false;
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				if (!fittingListView) {

					// For example, when the first visible item moves from 3 to 5 while the list
					// scrolls down, the button shrinks once, and it stays shrunk until the list
					// scrolls up.
					if (mLastFirstVisibleItem < firstVisibleItem) {
						if (!scrollingDown) {
							extendedFloatingActionButton.shrink();
							scrollingDown = true;
							scrollingUp = false;
						}
					}
					if (mLastFirstVisibleItem > firstVisibleItem) {
						if (!scrollingUp) {
							// The height is set back to the action size before extend, so the
							// extended button returns to full size.
							extendedFloatingActionButton.setHeight(DimensManager.getPxFromDp(CommunicationListingActivity.this, DimensManager.actionDimen));
							extendedFloatingActionButton.extend();
							scrollingUp = true;
							scrollingDown = false;
						}
					}

					mLastFirstVisibleItem = firstVisibleItem;
				}

				if (listViewCommunicationsAdvanced.getChildAt(0) != null) {

					// The toolbar gets elevation when the top row is partly scrolled under it (top
					// offset not 0), and loses it once the first row sits flush with the top
					// again.
					if (!isSetToolbarElevation && listViewCommunicationsAdvanced.getFirstVisiblePosition() == 0 && listViewCommunicationsAdvanced.getChildAt(0).getTop() != 0) {
						MenuManager.enableToolbarElevation(CommunicationListingActivity.this);
						isSetToolbarElevation = true;
					} else if (listViewCommunicationsAdvanced.getFirstVisiblePosition() == 0 && listViewCommunicationsAdvanced.getChildAt(0).getTop() == 0) {
						MenuManager.disableToolbarElevation(CommunicationListingActivity.this);
						isSetToolbarElevation = false;
					}
				}
			}
		});

		// SHOW/HIDE EMPTY DATA LAYOUT
		if (communicationArrayList.size() != 0) {
			layoutEmptyData.setVisibility(View.GONE);
		} else {
			layoutEmptyData.setVisibility(View.VISIBLE);
			DialogManager.throwLayoutEmptyData(this, R.drawable.ic_format_list_bulleted_black_24dp, R.string.communication_listing_activity_empty_data_legend);
		}
	}

	private void onPostCreateListViewFullScreen() {
		// Adds a toolbar-height header and a navigation-bar footer, so the first and last rows are
		// not hidden under those bars.
		ThemeManager.onCreateListViewToolbarHeader(this, listViewCommunicationsAdvanced, 0);
		ThemeManager.onCreateListViewNavigationBarFooter(this, listViewCommunicationsAdvanced, 0);
	}

	/**
	 * Restores the browsing menu: the toolbar title, search, the archived list and help. The
	 * selection actions and the home button are hidden.
	 */
	private void onChangeMenuDefault() {
		MenuManager.onChangeToolbarTitle(this, getResources().getString(R.string.communication_listing_activity_title));

		MenuManager.hideOption(mMenu, R.id.action_archive);
		MenuManager.hideOption(mMenu, R.id.action_remove);

		MenuManager.hideHomeOption(this);
		MenuManager.showToolbarTitle(this);

		MenuManager.showOption(mMenu, R.id.action_search);
		MenuManager.showOption(mMenu, R.id.action_archived);
		MenuManager.showOption(mMenu, R.id.action_help_and_comments);
	}

	/**
	 * Switches to the selection menu: the toolbar legend shows the count, and the archive, remove
	 * and close actions take the theme's secondary variant colour.
	 */
	private void onChangeMenuEdit() {
		MenuManager.onChangeToolbarLegend(this, String.valueOf(editingCommunicationList.size()));

		MenuManager.hideOption(mMenu,R.id.action_search);
		MenuManager.hideOption(mMenu, R.id.action_archived);
		MenuManager.hideOption(mMenu, R.id.action_help_and_comments);

		MenuManager.setHomeOptionIcon(this, R.drawable.ic_close_black_24dp, ThemeManager.getXmlAttrColor(this, R.attr.colorSecondaryVariant));
		MenuManager.showHomeOption(this);

		MenuManager.setOptionIcon(this, mMenu, R.id.action_archive, R.drawable.ic_archive_black_24dp, ThemeManager.getXmlAttrColor(this, R.attr.colorSecondaryVariant));
		MenuManager.showOption(mMenu, R.id.action_archive);
		MenuManager.setOptionIcon(this, mMenu, R.id.action_remove, R.drawable.ic_delete_black_24dp, ThemeManager.getXmlAttrColor(this, R.attr.colorSecondaryVariant));
		MenuManager.showOption(mMenu, R.id.action_remove);
	}


	/**
	 * Leaves selection mode and clears the selection. The redraw at the end makes getView draw
	 * every row with its letter or icon again instead of the check mark. The adapter must already
	 * exist when this is called.
	 */
	private void resetMenu() {
		editing = false;
		isAlreadySelected = false;
		editingCommunicationList = null;
		MenuManager.onChangeToolbarTitle(this, "");
		onChangeMenuDefault();
		adapterManagerCommunicationsAdvanced.notifyDataSetChanged();
	}

	private void updateMenuTitleEdit(int newValue) {
		MenuManager.onChangeToolbarLegend(this, String.valueOf(newValue));
	}

	private void openCommunication(int communicationId) {
		Intent intent = new Intent(CommunicationListingActivity.this, CommunicationActivity.class);
		intent.putExtra(Communication.intent, communicationId);
		startActivity(intent);
	}

	/**
	 * Saves the first visible position and the pixel offset of its view from the top, so that
	 * onStart can bring back the same spot after the list is rebuilt.
	 */
	private void onStopListViewLastPosition() {
		positionScroll = listViewCommunicationsAdvanced.getFirstVisiblePosition();
		positionFromTop = listViewCommunicationsAdvanced.getChildAt(0).getTop();
	}

	private void onStartListViewLastPosition() {
		 // Set before the jump, so the onScroll that setSelectionFromTop triggers does not shrink
		 // or extend the button.
		 fittingListView = true;
		listViewCommunicationsAdvanced.setSelectionFromTop(positionScroll, positionFromTop);
		// Zeroed so that a later onStart does not restore again unless onStop saves a new
		// position.
		positionScroll = 0;
	}

	private class SocketServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i(TAG + ".SocketServiceReceiver", "broadcast received, action = " + action);
			if (action != null) {
				// Only redraws the current rows with notifyDataSetChanged. The list is not
				// reloaded from the database here.
				if ("didReceiveData".equals(action)) {
					adapterManagerCommunicationsAdvanced.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Draws each communication row and filters the rows by address prefix. originalValues keeps
	 * the full list, and displayedValues holds what is currently shown. getView indexes into
	 * displayedValues.
	 */
	private class AdapterManagerCommunicationsAdvanced extends BaseAdapter implements Filterable
	{
		/**
		 * originalValues is the full list, which is the activity's communicationArrayList.
		 * displayedValues starts as the same list and is replaced by each filter result.
		 */
		ArrayList<Communication> originalValues;
		ArrayList<Communication> displayedValues;
		LayoutInflater inflater;
		Context context;
		// One filter for the adapter, so that each new query cancels the one still pending.
		private Filter filter;

		private class ViewHolder {
			LinearLayout linearLayoutMain;
			RelativeLayout parentIcon;
			ImageView icon;
			TextView labelIcon;
			TextView label;
			TextView subLabel;
			TextView legend;
		}

		private AdapterManagerCommunicationsAdvanced(Context context, ArrayList<Communication> arrayList) {
			originalValues = arrayList;
			displayedValues = originalValues;
			inflater = LayoutInflater.from(context);
		}

		public Context getContext() {
			return context;
		}

		@Override
		public int getCount()
		{
			return displayedValues.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position rather than the Communication. Code that needs the data reads
			// displayedValues directly.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Shows the storage icon in the background colour in place of the letter. disableEditing
		 * uses it for rows whose first character is special.
		 */
		private void enableIcon(ImageView icon, TextView labelIcon) {
			labelIcon.setVisibility(View.GONE);
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.ic_storage_black_24dp);
			icon.setColorFilter(ThemeManager.getXmlAttrColor(CommunicationListingActivity.this, R.attr.colorBackground), PorterDuff.Mode.SRC_IN);
		}

		private void enableLabel(ImageView icon, TextView labelIcon, String letter) {
			icon.setVisibility(View.GONE);
			labelIcon.setVisibility(View.VISIBLE);
			labelIcon.setText(letter);
		}

		/**
		 * Shows a check mark on the secondary colour to mark a selected row.
		 */
		private void enableEditing(ImageView icon, TextView labelIcon, RelativeLayout parentIcon) {
			labelIcon.setVisibility(View.GONE);
			icon.setVisibility(View.VISIBLE);
			parentIcon.setBackgroundTintList(ColorStateList.valueOf(ThemeManager.getXmlAttrColor(CommunicationListingActivity.this, R.attr.colorSecondary)));
			icon.setImageResource(R.drawable.ic_check_black_24dp);
			icon.setColorFilter(ThemeManager.getXmlAttrColor(CommunicationListingActivity.this, R.attr.colorOnSecondary), PorterDuff.Mode.SRC_IN);
		}

		/**
		 * Undoes enableEditing: it restores the row's own colour, then shows either the storage
		 * icon or the given letter, with the same test that getView uses.
		 */
		private void disableEditing(ImageView icon, TextView labelIcon, RelativeLayout parentIcon, String letter, int parentColor, Communication communication) {
			icon.setVisibility(View.GONE);
			parentIcon.setBackgroundTintList(ColorStateList.valueOf(parentColor));
			if (CommunicationManager.isFirstCharSpecialChar(communication)) {
				enableIcon(icon, labelIcon);
			}
			else {
				enableLabel(icon, labelIcon, letter);
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			final ViewHolder holder;

			// A new row view gets its child views looked up once and stored in the tag. A recycled
			// view reuses the holder from its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.layout_list_view_communication, parent, false);

				holder.linearLayoutMain = convertView.findViewById(R.id.linear_layout_main);
				holder.parentIcon = convertView.findViewById(R.id.relative_layout_icon);
				holder.icon = convertView.findViewById(R.id.image_view_icon);
				holder.labelIcon = convertView.findViewById(R.id.text_view_icon);
				holder.label = convertView.findViewById(R.id.text_view_label);
				holder.subLabel = convertView.findViewById(R.id.text_view_sub_label);
				holder.legend = convertView.findViewById(R.id.text_view_legend);

				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Every bind resets the colour, icon and text, because a recycled view may still show
			// another row's check mark or style.
			holder.parentIcon.setBackgroundTintList(ColorStateList.valueOf(CommunicationManager.getColorCode(displayedValues.get(position), CommunicationListingActivity.this)));

			if (CommunicationManager.isFirstCharSpecialChar(displayedValues.get(position))) {
				holder.labelIcon.setVisibility(View.GONE);
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.ic_storage_black_24dp);
				holder.icon.setColorFilter(ThemeManager.getXmlAttrColor(CommunicationListingActivity.this, R.attr.colorBackground), PorterDuff.Mode.SRC_IN);
			}
			else {
				// The badge shows the first character of the URL, for example "a" for a URL that
				// starts with "a".
				String label = displayedValues.get(position).getUrl().substring(0,1);
				holder.icon.setVisibility(View.GONE);
				holder.labelIcon.setVisibility(View.VISIBLE);
				holder.labelIcon.setText(label);
				holder.labelIcon.setTextColor(ThemeManager.getXmlAttrColor(CommunicationListingActivity.this, R.attr.colorBackground));
			}

			holder.label.setText(displayedValues.get(position).getFullAddress());
			holder.subLabel.setText(CommunicationManager.getCommunicationContentLastTimestamp(displayedValues.get(position)));

			// A communication with unseen exchanges gets a bold label and a bold, accented legend
			// of up to 3 lines. Otherwise the legend is plain and kept to one line. Both cases end
			// long text with an ellipsis.
			if (CommunicationManager.isUnseenExchangeInCommunication(displayedValues.get(position))) {
				holder.label.setTypeface(Typeface.DEFAULT_BOLD);
				holder.legend.setTypeface(Typeface.DEFAULT_BOLD);
				holder.legend.setTextColor(ThemeManager.getXmlAttrColor(CommunicationListingActivity.this, R.attr.colorOnBackgroundAccent));
				holder.legend.setSingleLine(false);
				holder.legend.setMaxLines(3);
				holder.legend.setEllipsize(TextUtils.TruncateAt.END);
			}
			else {
				holder.label.setTypeface(Typeface.DEFAULT);
				holder.legend.setTypeface(Typeface.DEFAULT);
				holder.legend.setTextColor(ThemeManager.getXmlAttrColor(CommunicationListingActivity.this, R.attr.colorOnBackground));
				holder.legend.setSingleLine(true);
				holder.legend.setMaxLines(1);
				holder.legend.setEllipsize(TextUtils.TruncateAt.END);
			}

			String communicationContentLastValue = CommunicationManager.getCommunicationContentLastValue(displayedValues.get(position));

			holder.legend.setText(communicationContentLastValue);

			// The listeners are set again on every bind, so they capture this bind's position and
			// holder.
			holder.linearLayoutMain.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// A long click outside selection mode starts it with this row as the first
					// selection. During selection mode it does nothing, but it still returns true
					// so that no click follows.
					if (!editing) {

						editing = true;

						if (editingCommunicationList == null) {
							editingCommunicationList = new ArrayList<>();
						}
						editingCommunicationList.add(displayedValues.get(position));

						enableEditing(holder.icon, holder.labelIcon, holder.parentIcon);
						onChangeMenuEdit();
						updateMenuTitleEdit(editingCommunicationList.size());
					}
					return true;
				}
			});

			holder.linearLayoutMain.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (editing) {

						// Membership is tested by id. isAlreadySelected is only a scratch flag for this
						// click and is reset to false after the removal.
						if (editingCommunicationList != null && editingCommunicationList.size() > 0) {
							for (Communication communication : editingCommunicationList) {
								if (communication.getId() == displayedValues.get(position).getId()) {
									isAlreadySelected = true;
								}
							}
						}

						// Deselects the row. If it was the last selection, selection mode ends
						// through the editing flag and the default menu, without resetMenu, so the
						// list stays empty instead of returning to null.
						if (isAlreadySelected) {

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

							// Restores the row's letter or icon and its own colour in place, so
							// the whole list does not need a redraw.
							String labelIconDefault = displayedValues.get(position).getUrl().substring(0,1);
							disableEditing(holder.icon, holder.labelIcon, holder.parentIcon, labelIconDefault, CommunicationManager.getColorCode(displayedValues.get(position), CommunicationListingActivity.this), displayedValues.get(position));
						}
						else {

							// Otherwise the row joins the selection and gets the check mark, and
							// the count in the toolbar goes up by one.
							if (editingCommunicationList == null) {
								editingCommunicationList = new ArrayList<>();
							}
							editingCommunicationList.add(displayedValues.get(position));

							enableEditing(holder.icon, holder.labelIcon, holder.parentIcon);
							updateMenuTitleEdit(editingCommunicationList.size());
						}
					}
					else {
						// Outside selection mode a click opens the communication, passing its id
						// as the intent extra.
						openCommunication(displayedValues.get(position).getId());
					}
				}
			});

			// After the normal badge is drawn above, selected rows get their check mark again.
			// This keeps the selection visible when views are recycled during a scroll.
			if (editing) {
				if (editingCommunicationList != null && editingCommunicationList.size() > 0) {
					for (Communication communication : editingCommunicationList) {
						if (displayedValues.get(position).getId() == communication.getId()) {
							enableEditing(holder.icon,holder.labelIcon, holder.parentIcon);
						}
					}
				}
			}

			return convertView;
		}

		@Override
		public Filter getFilter()
		{
			// Created on first use and then reused.
			if (filter == null) filter = new Filter() {

				@Override
				protected void publishResults(CharSequence sequence, FilterResults results)
				{
					// Replaces the rows with the result, updates the empty-data layout with the
					// no-results legend, and redraws.
					displayedValues = (ArrayList<Communication>) results.values;

					if (displayedValues.size() != 0) {
						layoutEmptyData.setVisibility(View.GONE);
					}
					else {
						layoutEmptyData.setVisibility(View.VISIBLE);
						DialogManager.throwLayoutEmptyData(CommunicationListingActivity.this, 0, R.string.communication_listing_activity_filter_no_results);
					}

					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence sequence)
				{
					FilterResults results = new FilterResults();
					ArrayList<Communication> filteredArray = new ArrayList<Communication>();

					// Recovers a full list from the displayed rows if originalValues is ever null.
					if (originalValues == null) {
						originalValues = new ArrayList<Communication>(displayedValues);
					}

					// An empty query hands back originalValues itself, so displayedValues is again
					// the same list as communicationArrayList.
					if (sequence == null || sequence.length() == 0) {
						results.count = originalValues.size();
						results.values = originalValues;
					}
					else {
						// The match is a case-insensitive prefix test on the full address. For
						// example, the query "Ab" becomes "ab", which keeps an entry whose full
						// address starts with "AB" or "ab" and drops one that only contains "ab"
						// later on.
						sequence = sequence.toString().toLowerCase();
						for (int i = 0; i < originalValues.size(); i++) {
							if (originalValues.get(i).getFullAddress().toLowerCase().startsWith(sequence.toString())) {
								// Matches are the instances held in communicationArrayList, so the
								// selection acts on the stored communications.
								filteredArray.add(originalValues.get(i));
							}
						}
						results.count = filteredArray.size();
						results.values = filteredArray;
					}

					return results;
				}
			};
			return filter;
		}
	}
}
