/*
 * Shows the exams that were saved part way, in a tab, and lets the user resume or delete each one.
 * onCreateView builds the view and the adapter, then calls updateLayout, which lists the saved
 * states asynchronously; its callback replaces states, refreshes the adapter and sets the header.
 * Tapping a row opens a RemoteMenu. Resuming goes through restoreState, then VcxDownloadAsync,
 * then onVceDownloadEnded, then LSessions.restore and finally onStateRestored, which starts the
 * questions once ValidateVcx allows it. Every removal is followed by updateLayout, so the list and
 * states stay in step.
 */
package com.selmevel.android.compmanplayer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmevel.android.apluscommon.CStatesFragmentAdapter;
import com.selmevel.android.apluscommon.RemoteMenu;
import com.selmevel.android.common.Utils;
import com.selmevel.android.vcelibrary.LSessions;
import com.selmevel.android.vcelibrary.VCache;
import com.selmevel.android.vcelibrary.VcxDownloadAsync;

import java.util.ArrayList;

/**
 * The saved states tab: exams saved part way, each of which can be resumed (removing the saved
 * state or keeping it) or deleted.
 */
public class StatesFragment extends Fragment implements CStatesFragmentAdapter.Listener,
		VcxDownloadAsync.RestoreListener, LSessions.RestoreListener {

	/**
	 * The inflated tab view. It is null until onCreateView runs, and updateLayout checks for that.
	 */
	private View layout;
	/**
	 * Created in onCreateView before the first updateLayout, whose listing callback calls
	 * adapter.notify.
	 */
	private CStatesFragmentAdapter adapter;
	/**
	 * The latest result of LSessions.list, the same list handed to the adapter, so a row position
	 * passed to onClickedRestoreState indexes into it. It is null until the first listing
	 * completes.
	 */
	private ArrayList<LSessions.SavedData> states;

	public void updateLayout() {
		// The activity may refresh the tabs before this one has a view.
		if (layout == null) {
			return;
		}
		// The views are looked up before the asynchronous listing, so the callback can use them as
		// finals.
		final TextView nrOfEntriesTv = (TextView) layout.findViewById(R.id.aplusf_subtitle);
		final ImageView logoIv = (ImageView) layout.findViewById(R.id.aplusf_iv);
		final Button clearBtn = (Button) layout.findViewById(R.id.aplusf_clear);

		// The states are listed from the cache folders, so the cache root must be known.
		VCache.initialize(getActivity());
		LSessions.list(new LSessions.ListListener() {
			public void onListCompleted(ArrayList<LSessions.SavedData> result) {
				// The callback can arrive after the fragment is detached, and getString needs an
				// attached fragment.
				if (!isAdded()) {
					return;
				}
				states = result;
				adapter.notify(states);
				// Plurals append "s" to the resource text, as in the exams tab.
				if (states.size() > 0) {
					// Three states give "3" plus the resource text plus "s"; a single state gets
					// no suffix.
					String tvText = states.size() + getString(R.string.states_nrofentries);
					if (states.size() > 1) {
						tvText += "s";
					}
					nrOfEntriesTv.setText(tvText);
					// The logo shows only while the list is empty, and Clear is enabled only when
					// there is something to clear.
					logoIv.setVisibility(View.INVISIBLE);
					clearBtn.setEnabled(true);
				} else {
					nrOfEntriesTv.setText(R.string.states_noentries);
					logoIv.setVisibility(View.VISIBLE);
					clearBtn.setEnabled(false);
				}
			}
		});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.aplus_fragment, null);

		((TextView) layout.findViewById(R.id.aplusf_supertitle)).setText(R.string.states_title);
		((ImageView) layout.findViewById(R.id.aplusf_title_logo)).setBackgroundResource(R.drawable.icon_clock);
		((Button) layout.findViewById(R.id.aplusf_clear)).setText(R.string.states_clear);

		ListView statesLv = (ListView) layout.findViewById(R.id.aplusf_lv);
		// The adapter reports taps back to this fragment, through onClickedRestoreState.
		adapter = new CStatesFragmentAdapter(getActivity(), this);
		updateLayout();

		layout.findViewById(R.id.aplusf_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearStates();
			}
		});
		statesLv.setDivider(null);
		statesLv.setAdapter(adapter);
		return layout;
	}

	/**
	 * Asks for confirmation first. removeAll reports back through its listener, and only then are
	 * the list and the toast refreshed.
	 */
	private void clearStates() {
		new AlertDialog.Builder(getActivity(), R.style.Dialog_Alert).setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.states_entries_will_be_removed).setMessage(R.string.states_are_you_sure)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LSessions.removeAll(new LSessions.RemoveAllListener() {
						public void onAllRemoved() {
							updateLayout();
							Toast.makeText(getActivity(), R.string.states_entries_removed, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * Asks for confirmation first. Here remove takes no listener, and updateLayout runs right
	 * after it to reload the list.
	 */
	private void deleteState(final LSessions.SavedData state) {
		new AlertDialog.Builder(getActivity(), R.style.Dialog_Alert).setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.states_delete_entry).setMessage(R.string.states_entry_will_be_removed)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LSessions.remove(state);
					updateLayout();
					Toast.makeText(getActivity(), R.string.states_entry_removed, Toast.LENGTH_SHORT).show();
				}
			}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * The exam is loaded from the cache first, because the saved answers are restored into the
	 * exam in memory.
	 */
	private void restoreState(LSessions.SavedData state, boolean removeSession) {
		// The result comes back in onVceDownloadEnded, with the same state and removeSession flag.
		new VcxDownloadAsync(this, getActivity(), state, removeSession).execute("", state.vcefile);
	}

	/**
	 * nr is the row position, used as an index into states.
	 */
	public void onClickedRestoreState(int nr) {
		// Slot 0 resumes and removes the saved state, slot 1 resumes and keeps it, slot 2 deletes it.
		int[] drawablesIds = new int[] { R.drawable.rlayer1_0s, R.drawable.rlayer1_1s, R.drawable.rlayer1_2, -1, -1 };
		int[] toastIds = new int[] { R.string.states_retake, R.string.states_retakekeep, R.string.states_delete_entry, -1, -1 };
		// The state is taken now, so the menu acts on the row that was tapped even if states is
		// replaced while the menu is open.
		final LSessions.SavedData state = states.get(nr);
		// The menu's title is the exam file, and its subtitle is the save date, time and percent.
		new RemoteMenu(getActivity(), new RemoteMenu.Listener() {
			public void onClick(RemoteMenu menu, int button) {
				// Any button other than 0, 1 or 2 does nothing.
				switch (button) {
				case 0:
					restoreState(state, true);
					break;
				case 1:
					restoreState(state, false);
					break;
				case 2:
					deleteState(state);
					break;
				}
			}
		}, state.vcefile, state.date + " " + state.time + "  " + state.percent, drawablesIds, toastIds).show();
	}

	public void onVceDownloadEnded(int result, LSessions.SavedData savedCurrState, boolean removeSession) {
		// On success, LSessions.restore rebuilds the session and calls onStateRestored on this
		// fragment.
		if (result == VcxDownloadAsync.RESULT_OK) {
			LSessions.restore(this, savedCurrState, removeSession);
		} else {
			Toast.makeText(getActivity(), R.string.fhistory_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts the questions where the state left them, through the activity, so that the score comes
	 * back under SHOWSCORE_REQUESTCODE, once ValidateVcx allows the exam.
	 */
	public void onStateRestored(LSessions.RestoreParams p, LSessions.SavedData state, boolean removeSession) {
		// The state is removed before p is checked, so with removeSession it is dropped even when
		// p is null and nothing starts.
		if (removeSession) {
			LSessions.remove(state);
			updateLayout();
		}
		if (p == null) {
			Toast.makeText(getActivity(), R.string.fhistory_not_available, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(getActivity(), ShowQuestionsActivity.class);
		intent.putExtra(Utils.EXAMNR, p.examNr);
		intent.putExtra(Utils.SETLETNR, p.setletNr);
		intent.putExtra(Utils.SECTIONNR, p.showSectionNrs);
		intent.putExtra(Utils.COUNT, p.count);
		intent.putExtra(Utils.CURPOSITION, p.currentPosition);
		// The intent carries the inverse of moveForwardOnly.
		intent.putExtra(Utils.ALLOWBACKWARDS, !p.moveForwardOnly);
		intent.putExtra(Utils.ALLOWSHOWANSWERS, p.allowShowAnswers);
		intent.putExtra(Utils.ALLOWCALCULATOR, p.allowCalculator);
		intent.putExtra(Utils.ALLOWREVIEW, p.allowReview);
		intent.putExtra(Utils.DISPLAYTIMER, p.displayTimer);
		// Training mode shows up in the questions as always showing the solution.
		intent.putExtra(Utils.ALWAYSSHOWSOLUTION, p.trainingMode);
		intent.putExtra(Utils.RANGESTART, p.rangeStart);
		intent.putExtra(Utils.RANGENR, p.rangeNr);
		// The seed, the question count and the wrong count come from the saved state, not from the
		// restore parameters.
		intent.putExtra(Utils.SEED, state.seed);
		intent.putExtra(Utils.NROFQUESTIONS, state.nrOfQuestions);
		intent.putExtra(Utils.WRONGCOUNT, state.wrongCount);
		// A false result means either a refusal, already shown as an alert, or a password dialog,
		// which starts the intent itself.
		if (ValidateVcx.isValid(getActivity(), intent, CompManActivity.SHOWSCORE_REQUESTCODE)) {
			getActivity().startActivityForResult(intent, CompManActivity.SHOWSCORE_REQUESTCODE);
		}
	}
}
