/*
 * Robolectric tests of the static helpers that the engine calls back into: keyboard, loading
 * dialog, save export, device info, Crypto, alert dialogs and file loading. Each runs against a
 * game started by GameTestBase.startGame. Some checks come after idle, which lets work posted to
 * the main looper take effect first. File loads are checked through the engine list and loadedData
 * that the base class's shadows fill.
 */
package com.pelrorix.engine.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameUtilsTest extends GameTestBase {

	@Test
	public void keyboardOpensAndCloses() {
		MainActivity main = startGame();
		InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The show is checked after idling the main looper; the hide is checked straight after its
		// call.
		AndroidRenderer.OpenKeyBoard(1);
		idle();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		AndroidRenderer.CloseKeyBoardConsole();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void loadingDialogShowsAndHides() {
		startGame();
		// Argument 0 shows the loading dialog and 1 hides it, and the same dialog object is
		// checked both times.
		EUtils.showDialogLoading(0);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		EUtils.showDialogLoading(1);
		idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void saveExportCopiesTheFile() throws Exception {
		MainActivity main = startGame();
		File save = new File(main.getFilesDir(), "save.dat");
		Files.write(save.toPath(), "level 3".getBytes());
		// The copy lands under Pelrorix_logs/<package> on external storage, named after the file
		// plus a '-' suffix, with the same bytes.
		EUtils.exportFile(save.getPath());
		File[] copies = new File(Environment.getExternalStorageDirectory(), "Pelrorix_logs/" + main.getPackageName()).listFiles();
		assertTrue(copies[0].getName().startsWith("save.dat-"));
		assertEquals("level 3", new String(Files.readAllBytes(copies[0].toPath())));
	}

	@Test
	public void deviceNameVersionAndScreenSize() {
		MainActivity main = startGame();
		ShadowBuild.setManufacturer("acme");
		ShadowBuild.setModel("Tab 7");
		// The manufacturer is capitalised and put before the model, but when the model already
		// starts with it, as "acme tab" does, only the model is given, capitalised: "Acme tab".
		assertEquals("Acme Tab 7", EUtils.getDeviceName());
		ShadowBuild.setModel("acme tab");
		assertEquals("Acme tab", EUtils.getDeviceName());

		// checkAndroidVersionApi returns the running SDK level, 35 here, which checkAndroidVersion
		// has no name for.
		assertEquals(35, EUtils.checkAndroidVersionApi());
		assertEquals("Unkown", EUtils.checkAndroidVersion());	// newer than the levels it names
		// The level is changed by reflection and put back in finally, so a failed assertion cannot
		// leave 23 in place for later tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
		try {
			assertEquals("MARSHMALLOW", EUtils.checkAndroidVersion());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}

		assertEquals(2, EUtils.getScreenSize());	// normal
		assertTrue(EUtils.getScreenSize(main) > 0);
	}

	@Test
	public void cryptoRoundTripAndDeviceId() {
		MainActivity main = startGame();
		Crypto crypto = new Crypto();
		String encrypted = crypto.encrypt("seed1234", "saved game");
		assertEquals("saved game", crypto.decrypt("seed1234", encrypted));
		// Decrypting with a different key gives null instead of throwing.
		assertNull(crypto.decrypt("otherkey", encrypted));

		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		// The ID is the first 8 characters of ANDROID_ID: "0123456789abcdef" gives "01234567".
		assertEquals("01234567", crypto.generateID());
	}

	@Test
	public void infoAndWarningDialogs() {
		MainActivity main = startGame();
		// Constructing a DialogTemplate is enough to show the dialog once the looper idles; it
		// also sets ActivityWillBeShown, which keeps the pause under the dialog unreported.
		new DialogTemplate(1, "Info", "Saved");
		idle();
		assertTrue(main.ActivityWillBeShown);
		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Saved", shadowOf(info).getMessage());
		new DialogTemplate(2, "Warning", "Offline");
		idle();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		// Each DialogTemplate shows a new AlertDialog rather than reusing the previous one.
		assertNotSame(info, warning);
		assertEquals("Warning", shadowOf(warning).getTitle());
		assertTrue(warning.isShowing());
	}

	@Test
	public void assetsAndExpansionEntriesReachTheEngine() throws Exception {
		MainActivity main = startGame();
		engine.clear();
		EUtils.loadFileFromAssets("game_data.txt");
		InputStream in = main.getAssets().open("game_data.txt");
		byte[] expected = new byte[in.available()];
		in.read(expected);
		assertArrayEquals(expected, loadedData);
		// A missing asset sends null to the engine, recorded as "file 0".
		EUtils.loadFileFromAssets("missing.bin");
		assertNull(loadedData);

		// an entry stored in the expansion zip: its data's offset and length within the file
		String pkg = main.getPackageName();
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/main.15." + pkg + ".obb");
		obb.getParentFile().mkdirs();
		byte[] data = "level one data".getBytes();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
		ZipEntry entry = new ZipEntry("levels/one.bin");
		// A STORED entry needs its size and CRC set beforehand, because ZipOutputStream writes no
		// data descriptor for it; the data then lies uncompressed in the file.
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(data.length);
		CRC32 crc = new CRC32();
		crc.update(data);
		entry.setCrc(crc.getValue());
		zip.putNextEntry(entry);
		zip.write(data);
		zip.close();
		// Searching the file as ISO-8859-1 text, where each byte maps to one char, makes the index
		// equal to the data's byte offset.
		int offset = new String(Files.readAllBytes(obb.toPath()), "ISO-8859-1").indexOf("level one data");
		EUtils.getFdInfo("levels/one.bin");
		EUtils.getFdInfo("levels/missing.bin");
		// A missing entry is reported to the engine as offset 0 and length 0.
		assertEquals(Arrays.asList("file " + expected.length, "file 0", "fd " + offset + " " + data.length, "fd 0 0"), engine);
	}
}
