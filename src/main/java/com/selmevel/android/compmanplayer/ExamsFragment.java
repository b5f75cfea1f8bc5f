/*
 * A support-library fragment that lists the stored exam entries, groups them into folders, and
 * lets the user open, regroup, reorder or delete them. updateLayout asks LExams for the names in
 * currentVceFolder and passes them to the adapter. It then rebuilds the subtitle, the logo, the
 * clear button and the top-level vceFolders list. The adapter calls back through the three
 * listener methods to change folder, start an entry or open the options menu. Each menu or dialog
 * action changes storage through LExams, LHistory or LSessions and then refreshes, either here or
 * through the hosting CompManActivity. onCreateView must run first, because it creates the layout
 * and the adapter that updateLayout uses.
 */
package com.selmevel.android.compmanplayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmevel.android.apluscommon.RemoteMenu;
import com.selmevel.android.vcelibrary.LExams;
import com.selmevel.android.vcelibrary.LHistory;
import com.selmevel.android.vcelibrary.LSessions;
import com.selmevel.android.vcelibrary.VCache;
import com.selmevel.android.vcelibrary.VcxDownloadAsync;

import java.util.ArrayList;

public class ExamsFragment extends Fragment implements ExamsFragmentAdapter.ExamsFragmentAdapterListener {

  /**
   * Root view inflated in onCreateView; every findViewById in updateLayout goes through it, so it
   * is null until onCreateView has run.
   */
  private View layout;
  private ExamsFragmentAdapter adapter;

  /**
   * An empty string means the top level; any other value is the group being listed. The adapter
   * gets its own copy through adapter.notify on each reload.
   */
  private String currentVceFolder = "";
  /**
   * Replaced by each getAllFor result; the positions given to the menu, delete and move actions
   * index into this list.
   */
  ArrayList<String> vceCacheNames;
  /**
   * Group names collected only while at the top level; inside a folder it keeps the last top-level
   * list, which the add-to-group dialog offers as choices.
   */
  private ArrayList<String> vceFolders = new ArrayList<String>();

  private boolean isInFolder() {
    return currentVceFolder.length() > 0 ? true : false;
  }

  private void setExams(ArrayList<String> exams) {
    vceCacheNames = exams;
  }

  public void updateLayout() {

    // True only when VcxDownloadAsync reports no instances; passed to getAllFor as its third
    // argument.
    boolean cleanDirectories = VcxDownloadAsync.instances().isEmpty();
    
    TextView nrOfEntitiesTv = (TextView) layout.findViewById(R.id.examsf_subtitle);
    ImageView logoIv = (ImageView) layout.findViewById(R.id.examsf_iv);
    Button clearBtn = (Button) layout.findViewById(R.id.examsf_clear);
    
    // Initialized before getAllFor and the getVceDetails lookups in the callback.
    VCache.initialize(getActivity());
    LExams.getAllFor(getActivity(), currentVceFolder, cleanDirectories, new LExams.GetAllForListener() {
      public void onGetAllForCompleted(ArrayList<String> exams) {
        
        setExams(exams);
        // The adapter receives the same list object, so it and this fragment always index the same
        // names.
        adapter.notify(currentVceFolder, vceCacheNames);
        
        // Plural forms are made by appending "s" when a count is above one; for example, one entry
        // gives "1" plus the entries string, and three give the same text with "s" added.
        if (vceCacheNames.size() > 0) {
          String tvText = Integer.valueOf(vceCacheNames.size()).toString()
              + getActivity().getResources().getText(R.string.exams_nrofentries);
          if (vceCacheNames.size() > 1) {
            tvText += "s";
          }
          if (!isInFolder()) {
            vceFolders.clear();
            // Counts every name whose details carry a non-empty group, so each such name adds one
            // to the group count.
            for (String cacheName : vceCacheNames) {
              VCache.vceDetails details = VCache.getVceDetails(cacheName);
              if (details.vceGroup.length() > 0) {
                vceFolders.add(details.vceGroup);
              }
            }
            if (vceFolders.size() > 0) {
              tvText = "";
              // Example: 5 names, 2 of them grouped, gives nrOfFiles 3 and the text "3" + entries
              // + "s, 2" + groups + "s". With 2 names that are both grouped, the file part and the
              // comma are skipped.
              int nrOfFiles = vceCacheNames.size() - vceFolders.size();
              if (nrOfFiles > 0) {
                tvText = tvText + nrOfFiles + getActivity().getResources().getText(R.string.exams_nrofentries);
              }
              if (nrOfFiles > 1) {
                tvText += "s";
              }
              if (nrOfFiles > 0) {
                tvText += ", ";
              }
              tvText = tvText + vceFolders.size() + getActivity().getResources().getText(R.string.exams_nrofgroups);
              if (vceFolders.size() > 1) {
                tvText += "s";
              }
            }
          } else { // is in a folder
            // Inside a folder, the folder name is put before the count, as in "Net: 2" + entries +
            // "s".
            tvText = currentVceFolder + ": " + tvText;
          }
          nrOfEntitiesTv.setText(tvText);
          logoIv.setVisibility(View.INVISIBLE);
          clearBtn.setEnabled(true);
        } else {
          // With no names, the no-entries text and the logo are shown and clearing is disabled,
          // since there is nothing to remove.
          nrOfEntitiesTv.setText(R.string.exams_noentries);
          logoIv.setVisibility(View.VISIBLE);
          clearBtn.setEnabled(false);
        }
        
      }
    });
    
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    // Inflated without a parent; the fragment machinery attaches the returned view.
    layout = inflater.inflate(R.layout.exams_fragment, null);
    
    ((TextView) layout.findViewById(R.id.examsf_supertitle)).setText(R.string.exams_title);
    ((ImageView) layout.findViewById(R.id.examsf_title_logo)).setBackgroundResource(R.drawable.icon_docs);

    ListView examsLv = (ListView) layout.findViewById(R.id.examsf_lv);
    adapter = new ExamsFragmentAdapter(getActivity(), this);

    // The adapter already exists here, so the load callback can notify it; it is attached to the
    // ListView a few lines later.
    updateLayout();

    Button clearBtn = (Button) layout.findViewById(R.id.examsf_clear);
    clearBtn.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        deleteAllVceFiles();
      }
    });
    
    examsLv.setDivider(null);
    examsLv.setAdapter(adapter);
    
    return layout;
    
  }

  /**
   * Empty names are ignored; the download task is given an empty first argument and the file name
   * as the second.
   */
  private void startVce(String fileName) {
    
    if (fileName.length() > 0) {
      VcxDownloadAsync vda = new VcxDownloadAsync(getActivity(), ProgressDialog.STYLE_SPINNER);
      vda.execute(new String[] { "", fileName });
    }
    
  }

  /**
   * pos indexes vceCacheNames. On confirmation the entry is deleted first, then its history, then
   * its sessions; each removal is started from the previous one's callback, and only the last one
   * refreshes the activity and shows the toast. The cast requires the host activity to be a
   * CompManActivity.
   */
  private void deleteVceFile(final int pos) {
    
    new AlertDialog.Builder(getActivity(), R.style.Dialog_Alert).setIcon(R.drawable.ic_dialog_alert)
        .setTitle(R.string.exams_delete_entry).setMessage(vceCacheNames.get(pos) + getString(R.string.exams_delete_are_you_sure))
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Read when Yes is pressed, so it uses the list as it is at that moment.
            final String exam = vceCacheNames.get(pos);
            LExams.delete(getActivity(), exam);
            LHistory.removeAllFor(getActivity(), exam, new LHistory.RemoveAllListener() {
              public void onRemoveAllCompleted() {
                LSessions.removeAllFor(exam, new LSessions.RemoveAllForListener() {
                  public void onAllForRemoved() {
                    ((CompManActivity) getActivity()).updateLayout();
                    Toast.makeText(getActivity(), R.string.exams_deleted, Toast.LENGTH_SHORT).show();
                  }
                });
              }
            });
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        }).show();
    
  }

  /**
   * Confirmation removes all exams first, then all sessions, then all history, chained through the
   * callbacks, before the activity refresh and toast.
   */
  private void deleteAllVceFiles() {
    
    new AlertDialog.Builder(getActivity(), R.style.Dialog_Alert).setIcon(R.drawable.ic_dialog_alert)
        .setTitle(R.string.exams_entries_will_be_removed).setMessage(R.string.exams_are_you_sure)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            LExams.deleteAll(getActivity(), new LExams.DeleteAllListener() {
              public void onDeleteAllCompleted() {
                LSessions.removeAll(new LSessions.RemoveAllListener() {
                  public void onAllRemoved() {
                    LHistory.removeAll(getActivity(), new LHistory.RemoveAllListener() {
                      public void onRemoveAllCompleted() {
                        ((CompManActivity) getActivity()).updateLayout();
                        Toast.makeText(getActivity(), R.string.exams_entries_removed, Toast.LENGTH_SHORT).show();
                      }
                    });
                  }
                });
              }
            });
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        }).show();
    
  }

  /**
   * pos indexes vceCacheNames. The button index in the listener follows the order of the two
   * arrays: open, group, delete, up, down.
   */
  private void showFileOptionsMenu(final int pos) {
    
    int[] drawablesIds = new int[] {
      R.drawable.rlayer1_0,
      R.drawable.rlayer1_1in,
      R.drawable.rlayer1_2,
      R.drawable.rlayer1_3,
      R.drawable.rlayer1_4
    }; // image per menu button
    // Inside a folder, the group button uses the out image and the remove-from-group toast.
    if (isInFolder()) {
      drawablesIds[1] = R.drawable.rlayer1_1out;
    }
    // Example with 3 entries: pos 0 has its move-up slot set to -1 in place of a drawable id, and
    // pos 2 has its move-down slot set the same way.
    if (pos == 0) {
      drawablesIds[3] = -1;
    }
    if (pos == vceCacheNames.size() - 1) {
      drawablesIds[4] = -1;
    }
    int[] toastIds = new int[] {
      R.string.exams_open_entry,
      R.string.exams_add_to_group,
      R.string.exams_delete_entry,
      R.string.exams_move_up,
      R.string.exams_move_down
    }; // Toast title per menu button
    if (isInFolder()) {
      toastIds[1] = R.string.exams_remove_from_group;
    }
    // The menu header shows the selected entry's number and title.
    VCache.vceDetails details = VCache.getVceDetails(vceCacheNames.get(pos));
    String rheader1 = details.vceNumber;
    String rheader2 = details.vceTitle;
    
    // A local class so the listener can read pos and the fragment's state captured from this call.
    class FileOptionsMenuListener implements RemoteMenu.Listener {
      public FileOptionsMenuListener() {
      }

      public void onClick(final RemoteMenu menu, int button) {
        switch (button) {
        
        case 0:
          startVce(vceCacheNames.get(pos));
          break;
        case 1:
          
          if (!isInFolder()) {
            
            // At the top level, a dialog offers the existing group names plus a text field for a
            // new or chosen name.
            final View layout = ((LayoutInflater) menu.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.exams_new_folder, null);
            
            ListView groupList = (ListView) layout.findViewById(R.id.exams_folders);
            // The adapter reads vceFolders, the list built during the last top-level reload.
            groupList.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.exams_new_folder_adapter, vceFolders));
            groupList.setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider));
            groupList.setDividerHeight(1);
            View groupListSep = layout.findViewById(R.id.exams_folders_sep);
            
            groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EditText name = (EditText) layout.findViewById(R.id.exams_new_folder);
                name.setText(vceFolders.get(position));
              }

            });
            // The separator is hidden when there are no groups to list above it.
            if (vceFolders.size() == 0) {
              groupListSep.setVisibility(View.GONE);
            }
            
            AlertDialog.Builder builder = new AlertDialog.Builder(menu.getContext(), R.style.Dialog_Alert);
            builder.setTitle(R.string.exams_select).setView(layout).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.add, null);
            // The positive button's listener is set after show(), because getButton only returns
            // the button once the dialog is shown. A blank trimmed name leaves the group unchanged
            // but still closes the dialog.
            final AlertDialog newFolderDialog = builder.create();
            newFolderDialog.show();
            newFolderDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
              public void onClick(View v) {
                EditText name = (EditText) layout.findViewById(R.id.exams_new_folder);
                String folder = name.getText().toString().trim();
                if (folder.length() > 0) {
                  // The view switches into the target folder, so the reload lists that group's
                  // contents.
                  currentVceFolder = folder;
                  LExams.changeGroup(getActivity(), vceCacheNames.get(pos), currentVceFolder);
                  updateLayout();
                }
                newFolderDialog.dismiss();
              }
            });
            
          } else { // remove from folder
            // Removing from a group returns the view to the top level.
            currentVceFolder = "";
            LExams.removeGroup(getActivity(), vceCacheNames.get(pos));
            updateLayout();
          }
          break;
        case 2:
          
          deleteVceFile(pos);
          break;
        case 3:
          
          // The stored order is changed first and then reloaded, so the list shows the new order.
          LExams.moveUp(getActivity(), vceCacheNames.get(pos));
          updateLayout();
          Toast.makeText(getActivity(), R.string.exams_moved_up, Toast.LENGTH_SHORT).show();
          break;
        case 4:
          
          LExams.moveDown(getActivity(), vceCacheNames.get(pos));
          updateLayout();
          Toast.makeText(getActivity(), R.string.exams_moved_down, Toast.LENGTH_SHORT).show();
          break;
        }
        // Reached after every button, including delete, whose confirmation dialog is already open
        // by then.
        menu.dismiss();
      }
    }

    RemoteMenu.Listener menuListener = new FileOptionsMenuListener();
    RemoteMenu rmenu = new RemoteMenu(getActivity(), menuListener, rheader1, rheader2, drawablesIds, toastIds);
    rmenu.show();
    
  }

  /**
   * Called by the adapter; an empty folder returns to the top level.
   */
  public void onUpdateLayout(String folder) {
    currentVceFolder = folder;
    updateLayout();
  }

  public void onStartVce(String vceName) {
    startVce(vceName);
  }

  public void onShowFileOptionsMenu(int pos) {
    showFileOptionsMenu(pos);
  }

}
