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

import com.selmevel.android.apluscommon.CHistoryFragmentAdapter;
import com.selmevel.android.apluscommon.RemoteMenu;
import com.selmevel.android.common.Utils;
import com.selmevel.android.vcelibrary.LHistory;
import com.selmevel.android.vcelibrary.LSessions;
import com.selmevel.android.vcelibrary.VCache;
import com.selmevel.android.vcelibrary.VcxDownloadAsync;

import java.util.ArrayList;

/**
 * The history tab: the finished exams, each of which can be taken again from its saved answers
 * or removed.
 */
public class HistoryFragment extends Fragment implements CHistoryFragmentAdapter.Listener,
		VcxDownloadAsync.RestoreListener, LHistory.RestoreListener {

	private View layout;
	private CHistoryFragmentAdapter adapter;
	private ArrayList<LHistory> entries;
	/** The entry being retaken, from its cache load until its state is restored. */
	private LHistory retakeEntry;

	public void updateLayout() {
		// The activity may refresh the tabs before this one has a view.
		if (layout == null) {
			return;
		}
		final TextView nrOfEntriesTv = (TextView) layout.findViewById(R.id.aplusf_subtitle);
		final ImageView logoIv = (ImageView) layout.findViewById(R.id.aplusf_iv);
		final Button clearBtn = (Button) layout.findViewById(R.id.aplusf_clear);

		LHistory.getAll(getActivity(), new LHistory.GetAllListener() {
			public void onGetAllCompleted(ArrayList<LHistory> result) {
				if (!isAdded()) {
					return;
				}
				entries = result;
				adapter.notify(entries);
				// Plurals append "s" to the resource text, as in the exams tab.
				if (entries.size() > 0) {
					String tvText = entries.size() + getString(R.string.fhistory_nrofentries);
					if (entries.size() > 1) {
						tvText += "s";
					}
					nrOfEntriesTv.setText(tvText);
					logoIv.setVisibility(View.INVISIBLE);
					clearBtn.setEnabled(true);
				} else {
					nrOfEntriesTv.setText(R.string.fhistory_noentries);
					logoIv.setVisibility(View.VISIBLE);
					clearBtn.setEnabled(false);
				}
			}
		});
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.aplus_fragment, null);

		((TextView) layout.findViewById(R.id.aplusf_supertitle)).setText(R.string.fhistory_title);
		((ImageView) layout.findViewById(R.id.aplusf_title_logo)).setBackgroundResource(R.drawable.icon_chart);
		((Button) layout.findViewById(R.id.aplusf_clear)).setText(R.string.fhistory_clear);

		ListView historyLv = (ListView) layout.findViewById(R.id.aplusf_lv);
		adapter = new CHistoryFragmentAdapter(getActivity(), this);
		updateLayout();

		layout.findViewById(R.id.aplusf_clear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clearHistory();
			}
		});
		historyLv.setDivider(null);
		historyLv.setAdapter(adapter);
		return layout;
	}

	private void clearHistory() {
		new AlertDialog.Builder(getActivity(), R.style.Dialog_Alert).setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.fhistory_entries_will_be_removed).setMessage(R.string.fhistory_are_you_sure)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LHistory.removeAll(getActivity(), new LHistory.RemoveAllListener() {
						public void onRemoveAllCompleted() {
							updateLayout();
							Toast.makeText(getActivity(), R.string.fhistory_entries_removed, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}).setNegativeButton(R.string.cancel, null).show();
	}

	private void deleteEntry(final int nr) {
		new AlertDialog.Builder(getActivity(), R.style.Dialog_Alert).setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.fhistory_delete_entry).setMessage(R.string.fhistory_are_you_sure)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					LHistory.remove(getActivity(), nr, new LHistory.RemoveListener() {
						public void onRemoveCompleted() {
							updateLayout();
							Toast.makeText(getActivity(), R.string.fhistory_entry_removed, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * The exam is loaded from the cache first, because the saved answers are restored into the
	 * exam in memory.
	 */
	private void retakeEntry(int nr) {
		LHistory entry = entries.get(nr);
		if (!VCache.isCached(entry.getVceCacheName())) {
			Toast.makeText(getActivity(), R.string.fhistory_not_available, Toast.LENGTH_SHORT).show();
			return;
		}
		retakeEntry = entry;
		new VcxDownloadAsync(this, getActivity(), null, false).execute("", entry.getVceCacheName());
	}

	public void onClickedRetakeEntry(final int nr) {
		// Slot 0 retakes the entry and slot 2 deletes it; the others are unused.
		int[] drawablesIds = new int[] { R.drawable.rlayer1_0, -1, R.drawable.rlayer1_2, -1, -1 };
		int[] toastIds = new int[] { R.string.fhistory_retake, -1, R.string.fhistory_delete_entry, -1, -1 };
		LHistory entry = entries.get(nr);
		new RemoteMenu(getActivity(), new RemoteMenu.Listener() {
			public void onClick(RemoteMenu menu, int button) {
				if (button == 0) {
					retakeEntry(nr);
				} else if (button == 2) {
					deleteEntry(nr);
				}
			}
		}, entry.getVceNr(), entry.getVceTitle(), drawablesIds, toastIds).show();
	}

	public void onVceDownloadEnded(int result, LSessions.SavedData savedCurrState, boolean removeSession) {
		if (result == VcxDownloadAsync.RESULT_OK) {
			LHistory.restore(this, retakeEntry.getState());
		} else {
			Toast.makeText(getActivity(), R.string.fhistory_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts the questions through the activity, so that the score comes back under
	 * SHOWSCORE_REQUESTCODE, once ValidateVcx allows the exam. A retake adds no new history entry.
	 */
	public void onStateRestored(LHistory.RestoreParams p, LHistory.SavedData d) {
		Intent intent = new Intent(getActivity(), ShowQuestionsActivity.class);
		intent.putExtra(Utils.RETAKEHISTORY, true);
		if (p != null) {
			intent.putExtra(Utils.EXAMNR, p.examNr);
			intent.putExtra(Utils.SETLETNR, p.setletNr);
			intent.putExtra(Utils.SECTIONNR, p.showSectionNrs);
			intent.putExtra(Utils.ALLOWBACKWARDS, !p.moveForwardOnly);
			intent.putExtra(Utils.ALLOWSHOWANSWERS, p.allowShowAnswers);
			intent.putExtra(Utils.ALLOWCALCULATOR, p.allowCalculator);
			intent.putExtra(Utils.ALLOWREVIEW, p.allowReview);
			intent.putExtra(Utils.DISPLAYTIMER, p.displayTimer);
			intent.putExtra(Utils.ALWAYSSHOWSOLUTION, p.trainingMode);
			intent.putExtra(Utils.RANGESTART, p.rangeStart);
			intent.putExtra(Utils.RANGENR, p.rangeNr);
		} else {
			intent.putExtra(Utils.EXAMNR, retakeEntry.getExamNr());
		}
		if (d != null) {
			intent.putExtra(Utils.SEED, d.seed);
			intent.putExtra(Utils.NROFQUESTIONS, d.nrOfQuestions);
			intent.putExtra(Utils.WRONGCOUNT, d.wrongCount);
		}
		retakeEntry = null;
		if (ValidateVcx.isValid(getActivity(), intent, CompManActivity.SHOWSCORE_REQUESTCODE)) {
			getActivity().startActivityForResult(intent, CompManActivity.SHOWSCORE_REQUESTCODE);
		}
	}
}
