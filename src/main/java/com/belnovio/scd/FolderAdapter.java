/*
 * Turns a list of HashMaps with the keys FilePath, FileName, IsDirectory, Date, FileSize, Icon
 * and, when checkboxes are enabled, Selected into folder_item_layout rows. The disableCheckBox
 * flag hides the checkbox and enter arrow on folder rows; otherwise those controls call the
 * current FolderListActivity to enter, add or remove a folder and write the new state back into
 * the row's map. The isPopup flag shows the full path instead of the date and hides folder icons.
 * Video rows prefer the sample thumbnail VideoData holds for the path.
 */
package com.belnovio.scd;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class FolderAdapter extends BaseAdapter {
	
	private LayoutInflater _inflater;
	/**
	 * The caller's list is kept as given, so checkbox changes are written into the caller's maps.
	 */
	private ArrayList<HashMap<String, Object>> _mData;
	private OnClickListener _onClickListener;
	private boolean _diableCheckBox;
	private boolean _isPopup;
	
   public FolderAdapter(Context context, ArrayList<HashMap<String, Object>> data, OnClickListener onclickChecker, boolean disableCheckBox, boolean isPopup) {
       _inflater = LayoutInflater.from(context);
       _mData = data;
       _onClickListener = onclickChecker;
       _diableCheckBox = disableCheckBox;
       _isPopup = isPopup;
   }
	
	@Override
	public int getCount() {
		return _mData.size();
	}

	@Override
	public Object getItem(int arg0) {
		return _mData.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int arg0, View arg1, ViewGroup arg2) {
		// Recycled rows are reused; every branch below sets the checkbox, enter arrow and icon
		// visibility so no state carries over from a previous row.
		View resultView = arg1;
		if (resultView == null){
			resultView = _inflater.inflate(R.layout.folder_item_layout, null);
		}
		HashMap<String, Object> itemData = _mData.get(arg0);
		
		final CheckBox cb = (CheckBox) resultView.findViewById(R.id.FolderItemCheckBox);
		final ImageView enter = (ImageView) resultView.findViewById(R.id.FolderItemEnter);
		boolean isDirectory = (Boolean) itemData.get("IsDirectory");
		String path = (String) itemData.get("FilePath");
		// When true, both the popup path text and the displayed name go through
		// Utility.getCovertPath.
		boolean needCovertPath = Utility.needCovertPath(path);
		if (isDirectory){
			if (_diableCheckBox){
				enter.setVisibility(View.GONE);
				cb.setVisibility(View.GONE);
			} else {
				// The activity is captured when the row is bound; if it is null, clicks still
				// update the row's "Selected" value but call nothing.
				final FolderListActivity instance = FolderListActivity.getInstance();
				final String s = path;
				if (_isPopup){
					enter.setVisibility(View.GONE);
				} else {
					enter.setVisibility(View.VISIBLE);
					enter.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View view) {
							if (instance != null)
								instance.EnterFolder(s);
						}
					});
				}
				if (Utility.isApplicableFolder(path)){
					cb.setVisibility(View.VISIBLE);
					// Applicable folder rows must carry a Boolean "Selected" entry, or unboxing a
					// missing value throws.
					cb.setChecked((Boolean) itemData.get("Selected"));
					cb.setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View v) {
							// Falls back to the captured checkbox if no view is passed in.
							CheckBox checker = v != null ? (CheckBox)v : cb;
							if (checker.isChecked()){
								if (instance != null) instance.AddFolder(s);
							} else {
								if (instance != null) instance.RemoveFolder(s);
							}
							
							// Paths are matched ignoring case and only the first match is updated,
							// so a redraw shows the new state.
							int size = getCount();
							for (int i = 0; i < size; i++){
								String key = (String) _mData.get(i).get("FilePath");
								if (s.equalsIgnoreCase(key)){
									_mData.get(i).put("Selected", checker.isChecked());
									break;
								}
							}
							// The external listener runs after the folder list and row data are
							// updated.
							if (_onClickListener != null) _onClickListener.onClick(v);
						}				
					});
				} else {
					cb.setVisibility(View.GONE);
					cb.setOnClickListener(null);
				}
			}
			
			
			
			if (_isPopup){
				TextView filePathTv = (TextView) resultView.findViewById(R.id.FolderItemPath);
				filePathTv.setText(needCovertPath? Utility.getCovertPath(path) : path);
			} else {
				TextView fileDateTv = (TextView) resultView.findViewById(R.id.FolderItemPath);
				fileDateTv.setText((String) itemData.get("Date"));
			}
			

			ImageView icon = (ImageView) resultView.findViewById(R.id.FolderItemIcon);
			
			if (_isPopup){
				icon.setVisibility(View.GONE);
			} else {
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource((Integer) itemData.get("Icon"));
			}
		} else {
			if (VideoData.isVideo(path)){
				enter.setVisibility(View.GONE);
				if (_diableCheckBox){
					cb.setVisibility(View.GONE);
				} else {
					// INVISIBLE still takes up the checkbox's space, unlike GONE, so file rows
					// keep the same layout as folder rows.
					cb.setVisibility(View.INVISIBLE);
				}
					TextView fileSizeTv = (TextView) resultView.findViewById(R.id.FolderItemPath);
					fileSizeTv.setText((String) itemData.get("FileSize"));

					ImageView icon = (ImageView) resultView.findViewById(R.id.FolderItemIcon);
					icon.setVisibility(View.VISIBLE);
					FileItem item = VideoData.getContainsVideo(path);
					// An empty or missing sample falls back to the row's icon resource.
					if(item != null && item.Sample != null && !item.Sample.isEmpty()){
						icon.setImageURI(Uri.parse(item.Sample));
					} else {
						icon.setImageResource((Integer) itemData.get("Icon"));
					}
			} else {
				enter.setVisibility(View.GONE);
				if (_diableCheckBox){
					cb.setVisibility(View.GONE);
				} else {
					cb.setVisibility(View.INVISIBLE);
				}
				
				TextView fileSizeTv = (TextView) resultView.findViewById(R.id.FolderItemPath);
				fileSizeTv.setText((String) itemData.get("FileSize"));

				ImageView icon = (ImageView) resultView.findViewById(R.id.FolderItemIcon);
				icon.setVisibility(View.VISIBLE);
				icon.setImageResource((Integer) itemData.get("Icon"));
			}
		}
		
		TextView fileNameTv = (TextView) resultView.findViewById(R.id.FolderItemName);
		// The name comes from the "FileName" entry, which bindData may already have replaced with
		// a display name.
		fileNameTv.setText(needCovertPath? Utility.getCovertPath((String) itemData.get("FileName")) : (String) itemData.get("FileName"));

		return resultView;
	}

}
