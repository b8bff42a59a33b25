/*
 * Drives the settings screen on a simulated device under Robolectric and checks that each row's
 * tap or dialog choice both stores its setting and changes what the app then does. One long test
 * builds six recent videos, opens settings from the main toolbar and walks the rows in a fixed
 * order. The helpers row, choose and text tap a row, pick a dialog list item and confirm it, and
 * read a row's description. The order matters: the recent count is cut before the list is cleared,
 * Wi-Fi is off for the first share tap, and exit-clear is switched on early so the final quit
 * empties the recent list.
 */
package com.belnovio.scd;

import static com.belnovio.scd.FileListTest.click;
import static com.belnovio.scd.FileListTest.dialogTitle;
import static com.belnovio.scd.FileListTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Html;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.scd.host.Phone;
import com.belnovio.share.RemoteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingTest {
	/**
	 * Set once the settings activity is on top; row and text read views from it, so they work only
	 * after that point.
	 */
	SettingActivity settings;

	/** Taps a settings row. */
	void row(int id) {
		// performClick returns false when the view has no click listener, so a row that does
		// nothing fails here.
		assertTrue(settings.findViewById(id).performClick());
	}

	String text(int id) {
		return ((TextView)settings.findViewById(id)).getText().toString();
	}

	/** Picks item i of the shown choice dialog and presses OK. */
	static void choose(int i) {
		// The item view comes from the adapter, so the list's item-click handling runs as it would
		// for a touch. The choice is only applied when DialogButton1 is pressed afterwards.
		ListView l = (ListView)Phone.dialog().findViewById(R.id.DialogContentList);
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		click(Phone.dialog(), R.id.DialogButton1);
	}

	static Intent started() {
		// getNextStartedActivity removes the request it returns, so two calls in a row give two
		// different requests.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void everyRowWritesItsSettingAndItsReaderFollows() throws Exception {
		Phone phone = new Phone();
		// Six copies of one clip give six recent entries, one more than the recent count chosen
		// later, so the cut can be seen.
		File dcim = new File(Phone.storage(), "DCIM");
		File clip = Videos.make(new File(dcim, "c0.mp4"), 4, false);
		for (int i = 1; i < 6; i++)
			Files.copy(clip.toPath(), new File(dcim, "c" + i + ".mp4").toPath());
		MReliPlayerActivity main = startMain(phone);
		DatabaseHelper db = DatabaseHelper.getInstance();
		for (int i = 0; i < 6; i++)
			db.insertRecentVideoFile(new File(dcim, "c" + i + ".mp4").getPath(), null, 0);
		db.close();
		assertEquals(6, VideoData.getRecentVideoFile().size());
		main.findViewById(R.id.ToolbarSetting).performClick();
		phone.run(300);
		settings = (SettingActivity)phone.top();

		row(R.id.SettingRecentCount);
		// Item 0 is expected to mean 5: the stored six entries drop to five at once, and the
		// description shows the new number.
		choose(0);
		assertEquals(5, Setting.getRecentCount());
		assertEquals(5, VideoData.getRecentVideoFile().size());
		assertEquals(settings.getString(R.string.setting_recentcount_desc) + "5", text(R.id.SettingRecentCountDesc));

		// Switched on here so the quit at the end of the test clears the recent list.
		row(R.id.SettingExitClearRecent);
		assertTrue(Setting.getExitClearRecent());
		assertEquals(settings.getString(R.string.setting_exit_clear_recent_select), text(R.id.SettingExitClearDesc));
		// The current value is read first, so the toggle check holds whichever way the setting
		// starts.
		boolean next = Setting.getAutoPlayNext();
		row(R.id.SettingPlayNext);
		assertEquals(!next, Setting.getAutoPlayNext());
		assertEquals(settings.getString(next ? R.string.setting_playselected : R.string.setting_playnext), text(R.id.SettingPlayNextDesc));

		boolean percent = Setting.getFastByChoice();
		// The unit flag changes how the stored interval index is shown: index 3 reads as 30
		// seconds in one unit and 10% in the other. Toggling back keeps index 3 and only swaps the
		// text.
		row(R.id.SettingIntervalByPercent);
		assertEquals(!percent, Setting.getFastByChoice());
		row(R.id.SettingInterval);
		choose(3);
		assertEquals(3, Setting.getPlayInterval());
		assertEquals(settings.getString(R.string.setting_interval_desc) + (percent ? "30 seconds" : "10%"), text(R.id.SettingIntervalDesc));
		row(R.id.SettingIntervalByPercent); // back: the same step in the other unit
		assertEquals(settings.getString(R.string.setting_interval_desc) + (percent ? "10%" : "30 seconds"), text(R.id.SettingIntervalDesc));

		row(R.id.layout_style);
		choose(1);
		assertEquals("white", Setting.getPlayStyle());
		assertEquals(settings.getString(R.string.setting_playstyle_desc) + "white", text(R.id.text_style_desc));
		row(R.id.layout_fontsize);
		choose(2);
		assertEquals(21, Setting.getPlayFontSize());
		assertEquals(settings.getString(R.string.setting_fontsize_desc) + "21", text(R.id.SettingFontSizeDesc));
		row(R.id.SettingDecode);
		choose(1);
		assertEquals(1, Setting.getPlayDecodeIndex());
		assertEquals(settings.getString(R.string.setting_decode_desc) + "Software decoder", text(R.id.SettingDecodeDesc));
		row(R.id.layout_upgradeinterval);
		choose(2);
		assertEquals(2, Setting.getUpgradeIntervalIndex());
		assertEquals(settings.getString(R.string.setting_upgradeinterval_desc) + "Never", text(R.id.SettingUpgradeIntervalDesc));

		// sharing needs Wi-Fi
		row(R.id.layout_openshare);
		// With Wi-Fi off, the first tap only shows a toast and leaves sharing off.
		assertEquals(settings.getString(R.string.link_title), ShadowToast.getTextOfLatestToast());
		assertFalse(Setting.getSettingIsOpenShare());
		Phone.wifi(true);
		row(R.id.layout_openshare);
		assertTrue(Setting.getIsOpenShare());
		assertEquals(settings.getString(R.string.setting_openshare_desc1), text(R.id.openshare_desc));
		// Runs the looper in 100 ms steps, up to 100 times, until the start flag drops, so the
		// next tap does not arrive while the start is still running.
		for (int i = 0; i < 100 && MReliPlayerActivity._startShareHandlerFlag; i++)
			phone.run(100);
		row(R.id.layout_openshare);
		assertFalse(Setting.getIsOpenShare());
		assertEquals(settings.getString(R.string.setting_openshare_desc2), text(R.id.openshare_desc));
		for (int i = 0; i < 100 && MReliPlayerActivity._stopShareHandlerFlag; i++)
			phone.run(100);

		// the share name: at most 20 characters, a lone "." refused
		row(R.id.layout_settingsharename);
		// The name editor is taken as child 4 of the dialog content.
		EditText name = (EditText)((android.view.ViewGroup)Phone.dialog().findViewById(R.id.DialogContent)).getChildAt(4);
		name.setText("");
		// Each append is checked as it is typed. "Kitchen" plus "." is refused as the lone dot,
		// and the 14 digits would make 21 characters, one past the limit. "Kitchen" stays, and
		// "-phone" then fits at 13 characters.
		name.append("Kitchen");
		name.append(".");
		name.append("12345678901234");
		assertEquals("Kitchen", name.getText().toString());
		name.append("-phone");
		click(Phone.dialog(), R.id.DialogButton1);
		assertEquals("Kitchen-phone", RemoteService.getServiceName());
		assertEquals(settings.getString(R.string.setting_sharename_des) + "Kitchen-phone", text(R.id.settingsharenamedesc));

		row(R.id.SettingClearRecent);
		click(Phone.dialog(), R.id.DialogButton1);
		assertEquals(0, VideoData.getRecentVideoFile().size());

		// tip, about, thanks, feedback
		row(R.id.layout_tipreli);
		// Tip opens a view request for comments_url; started removes it so the feedback check
		// below sees its own request.
		Intent tip = started();
		assertEquals(Intent.ACTION_VIEW, tip.getAction());
		assertEquals(settings.getString(R.string.comments_url), tip.getDataString());
		row(R.id.layout_aboutreli);
		TextView about = (TextView)Phone.dialog().findViewById(R.id.SettingAboutHtml);
		// The about text is passed as the failure message, so a wrong version shows what was
		// there.
		assertTrue(about.getText().toString(), about.getText().toString().contains("Version 1.0.0"));
		click(Phone.dialog(), R.id.DialogButton3);
		row(R.id.layout_thanks);
		assertEquals(settings.getString(R.string.setting_thanks), dialogTitle());
		click(Phone.dialog(), R.id.DialogButton3);
		row(R.id.layout_feedback);
		Intent mail = started();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent)mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// search: the folder screen opens with the found folders, the settings close
		row(R.id.Search_video);
		// Polls for up to 50 steps of 100 ms for the folder screen; by then the settings activity
		// must already be destroyed.
		for (int i = 0; i < 50 && !(phone.top() instanceof FolderListActivity); i++)
			phone.run(100);
		assertTrue(settings.isDestroyed());
		phone.back();
		phone.run(300);
		assertEquals(main, phone.top());

		// leaving the app clears the recent list now
		db = DatabaseHelper.getInstance();
		db.insertRecentVideoFile(clip.getPath(), null, 0);
		assertEquals(1, db.getRecentVideoFile().size());
		phone.quit();
		assertEquals(0, db.getRecentVideoFile().size());
		db.close();
	}
}
